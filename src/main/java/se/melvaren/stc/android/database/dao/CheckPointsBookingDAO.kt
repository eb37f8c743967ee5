/*
 * Room access to checkpoints_booking: a single insert that aborts on conflict, a bulk insert that
 * replaces, clear, list all and list by ContainerID.
 */
package se.melvaren.stc.android.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import se.melvaren.stc.android.database.entites.TableCheckPointsBooking

@Dao
interface CheckPointsBookingDAO {
    @Insert
    fun insert(checkpoints_booking: TableCheckPointsBooking): Long?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(order: List<TableCheckPointsBooking>)

    @Query("DELETE FROM checkpoints_booking")
    fun deleteAll()

    @get:Query("SELECT * FROM checkpoints_booking")
    val all: List<TableCheckPointsBooking>

    /**
     * Matches on ContainerID rather than a row key, so any number of rows can come back.
     */
    @Query("SELECT * FROM checkpoints_booking WHERE ContainerID =:id")
    fun getById(id: String): List<TableCheckPointsBooking>
}
