/*
 * Same columns as TableContainer but stored in table myContainer, so this set of rows is kept
 * apart from TableContainer's.
 */
package se.melvaren.stc.android.database.entites

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "myContainer")
class TableContainerMe {
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0
    var containerId: String? = null
    var containerType: String? = null
    var parentContainerID: String? = null
    var description: String? = null
    var availableBookingTypes: String? = null
}
