/*
 * Room access to available_booking_type that inserts rows, clears the table and reads only the
 * BookingType strings.
 */
package se.melvaren.stc.android.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import se.melvaren.stc.android.database.entites.TableAvailableBookingType

@Dao
interface AvailableBookingTypeDAO {
    @Insert
    fun insert(bookingType: TableAvailableBookingType): Long?

    @Query("DELETE FROM available_booking_type")
    fun deleteAll()

    @get:Query("SELECT BookingType FROM available_booking_type")
    val all: List<String>

    /**
     * An unknown containerId gives an empty list.
     */
    @Query("SELECT BookingType FROM available_booking_type WHERE ContainerID =:containerId")
    fun getBookingTypesByContainerId(containerId: String): List<String>
}
