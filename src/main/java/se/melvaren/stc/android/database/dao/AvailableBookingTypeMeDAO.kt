/*
 * Inserts into, clears and reads the BookingType strings of available_booking_type_me.
 */
package se.melvaren.stc.android.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import se.melvaren.stc.android.database.entites.TableAvailableBookingTypeMe

@Dao
interface AvailableBookingTypeMeDAO {
    /**
     * A plain insert: a key conflict aborts and throws.
     */
    @Insert
    fun insert(bookingType: TableAvailableBookingTypeMe): Long?

    @Query("DELETE FROM available_booking_type_me")
    fun deleteAll()

    @Query("SELECT BookingType FROM available_booking_type_me")
    fun getAll(): List<String>
}
