/*
 * Room entity for waiting areas, with nullable colour Ints and a nullable visibility flag; id 0
 * lets Room generate the key.
 */
package se.melvaren.stc.android.database.entites

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
class TableWaitingArea {
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0
    var waitingAreaId: String? = null
    var description: String? = null
    var background: Int? = null
    var textColor: Int? = null
    var isShow: Boolean? = null
}
