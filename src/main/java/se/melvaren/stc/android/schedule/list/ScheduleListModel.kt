/*
 * Holds one schedule row: display name, id for diffing and clicks, and open/closed state.
 */
package se.melvaren.stc.android.schedule.list

data class ScheduleListModel(
        val scheduleName: String,
        val scheduleId: String,
        val isAvailableNow: Boolean
)
