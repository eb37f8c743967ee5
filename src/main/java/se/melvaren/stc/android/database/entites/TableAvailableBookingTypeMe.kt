/*
 * Room entity for table available_booking_type_me: one row pairs a container id with a booking
 * type, and id 0 lets the database assign the key.
 */
package se.melvaren.stc.android.database.entites

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "available_booking_type_me")
class TableAvailableBookingTypeMe {
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0
    @ColumnInfo(name = "ContainerID")
    var containerId: String? = null
    @ColumnInfo(name = "BookingType")
    var bookingType: String? = null
}
