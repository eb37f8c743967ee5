/*
 * Room DAO for the waitingArea table: insert, delete all, read all rows, rows matching an id, or
 * only rows flagged isShow.
 */
package se.melvaren.stc.android.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import se.melvaren.stc.android.database.entites.TableWaitingArea

@Dao
interface WaitingAreaDAO {
    @Insert
    fun insert(waitingArea: TableWaitingArea): Long?

    @Query("UPDATE waitingArea SET isShow =:isSet WHERE waitingAreaId =:wId")
    fun updateIsSet(isSet: Boolean, wId: String)

    @Query("DELETE FROM waitingArea")
    fun deleteAll()

    @get:Query("SELECT * FROM waitingArea")
    val all: List<TableWaitingArea>

    /**
     * Room stores a Boolean as 1 or 0, so a row set with updateIsSet(true, id) matches isShow=1
     * here.
     */
    @Query("SELECT * FROM waitingArea WHERE isShow=1")
    fun getIsShow(): List<TableWaitingArea>

    @Query("SELECT * FROM waitingArea WHERE waitingAreaId =:id")
    fun getById(id: String): List<TableWaitingArea>
}
