/*
 * Declares Room access to the events table: a bulk insert that replaces conflicting rows, clearing
 * the table, lookup by waNotificationId, and two updates, one keyed by eventId and one applied to
 * every row that shares a ChannelId.
 */
package se.melvaren.stc.android.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import se.melvaren.stc.android.booking.calendar.weekview.model.Event

@Dao
interface EventsDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(events: List<Event>)

    @Query("DELETE FROM events")
    fun deleteAll()

    @Query("SELECT * FROM events WHERE waNotificationId =:waNotificationId")
    fun getEventByWAId(waNotificationId: String): List<Event>

    @Query("UPDATE events SET ChannelId =:channelId WHERE eventId =:eventId")
    fun updateChannelId(channelId: String, eventId: Long)

    @Query("UPDATE events SET unReadCount =:unReadCount WHERE ChannelId =:channelId")
    fun updateUnReadCount(channelId: String, unReadCount: Int)
}
