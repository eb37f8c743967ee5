/*
 * Room entity for the permission table: one permission name per row, keyed by an id the database
 * assigns when left at 0.
 */
package se.melvaren.stc.android.database.entites

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "permission")
class TablePermission {
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0
    @ColumnInfo(name = "permission_name")
    var permissionName: String? = null
}
