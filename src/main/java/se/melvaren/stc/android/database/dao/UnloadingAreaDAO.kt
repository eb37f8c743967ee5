/*
 * Declares Room access to the unloading_area table: insert one row and return its row id, delete
 * every row, read every row, or look up one row by UnloadingAreaID, which gives null when none
 * matches.
 */
package se.melvaren.stc.android.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import se.melvaren.stc.android.database.entites.TableUnloadingArea

@Dao
interface UnloadingAreaDAO {
    @Insert
    fun insert(unloadingArea: TableUnloadingArea): Long?

    @Query("DELETE FROM unloading_area")
    fun deleteAll()

    @get:Query("SELECT * FROM unloading_area")
    val all: List<TableUnloadingArea>

    @Query("SELECT * FROM unloading_area WHERE UnloadingAreaID =:unloadingAreaId")
    fun getByUnloadingAreaID(unloadingAreaId: String): TableUnloadingArea?
}
