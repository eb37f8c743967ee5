/*
 * Room data-access interface for the event_types table: reads every row, or one row by id, title
 * or caldav calendar id; upserts a row, with REPLACE overwriting on key conflict; and deletes rows
 * as entities or by caldav calendar id.
 */
package com.simplemobiletools.calendar.pro.interfaces

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy.REPLACE
import androidx.room.Query
import se.melvaren.stc.android.booking.calendar.weekview.model.EventType

@Dao
interface EventTypesDao {
    @Query("SELECT * FROM event_types")
    fun getEventTypes(): List<EventType>

    /**
     * Compares titles with SQLite's NOCASE collation, so ASCII case is ignored, and returns null
     * when no row matches.
     */
    @Query("SELECT id FROM event_types WHERE title = :title COLLATE NOCASE")
    fun getEventTypeIdWithTitle(title: String): Long?

    @Query("SELECT * FROM event_types WHERE id = (:id)")
    fun getEventTypeWithId(id: Long): EventType?

    @Query("SELECT * FROM event_types WHERE caldav_calendar_id = (:calendarId)")
    fun getEventTypeWithCalDAVCalendarId(calendarId: Int): EventType?

    @Insert(onConflict = REPLACE)
    fun insertOrUpdate(eventType: EventType): Long

    @Delete
    fun deleteEventTypes(eventTypes: List<EventType>)

    @Query("DELETE FROM event_types WHERE caldav_calendar_id IN (:ids)")
    fun deleteEventTypesWithCalendarId(ids: List<Int>)
}
