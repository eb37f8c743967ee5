/*
 * Holds one schedule cell's texts, its height in row units, and its kind.
 */
package se.melvaren.stc.android.schedule.detail

data class SchedulePartListModel(
    val dayText: String,
    val timePeriod: String,
    val daySpanCount: Int,
    val type: SchedulePartType
)
