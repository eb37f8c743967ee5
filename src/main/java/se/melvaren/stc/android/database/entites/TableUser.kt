/*
 * Room entity for the user table: one row per user, with every field except the key nullable text
 * stored under the column names given in ColumnInfo.
 */
package se.melvaren.stc.android.database.entites

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "user")
class TableUser {
    /**
     * Left at 0, this id is turned into NULL by UserDAO_Impl's insert so SQLite assigns it; any
     * other value is inserted as given.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0
    @ColumnInfo(name = "UserID")
    var userId: String? = null
    @ColumnInfo(name = "FirstName")
    var firstName: String? = null
    @ColumnInfo(name = "LastName")
    var lastName: String? = null
    @ColumnInfo(name = "UserName")
    var userName: String? = null
    @ColumnInfo(name = "RelatedActorID")
    var relatedActorId: String? = null
    @ColumnInfo(name = "Company")
    var company: String? = null
    @ColumnInfo(name = "Phone")
    var phone: String? = null
    @ColumnInfo(name = "Culture")
    var culture: String? = null
}
