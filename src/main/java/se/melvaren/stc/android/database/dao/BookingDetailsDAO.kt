/*
 * Room access to booking_details that bulk-inserts with replace, clears the table and lists every
 * row.
 */
package se.melvaren.stc.android.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import se.melvaren.stc.android.database.entites.TableBookingDetails

@Dao
interface BookingDetailsDAO {
    /**
     * REPLACE overwrites a stored row that clashes with an incoming one instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(bookingDetails: List<TableBookingDetails>)

    @Query("DELETE FROM booking_details")
    fun deleteAll()

    @get:Query("SELECT * FROM booking_details")
    val all: List<TableBookingDetails>
}
