/*
 * Declares Room access to the unloading_area_booking table. It can bulk-insert while replacing
 * conflicting rows, delete every row, read every row through the all property, or set isShow on
 * rows matching an UnloadingAreaID.
 */
package se.melvaren.stc.android.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import se.melvaren.stc.android.database.entites.TableBookingUnloadingArea

@Dao
interface UnloadingAreaBookingDAO {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(unloadingAreas: List<TableBookingUnloadingArea>)

    @Query("DELETE FROM unloading_area_booking")
    fun deleteAll()

    @get:Query("SELECT * FROM unloading_area_booking")
    val all: List<TableBookingUnloadingArea>

    @Query("UPDATE unloading_area_booking SET isShow =:isSet WHERE UnloadingAreaID =:unloadingAreaId")
    fun updateIsSet(isSet: Boolean, unloadingAreaId: String)
}
