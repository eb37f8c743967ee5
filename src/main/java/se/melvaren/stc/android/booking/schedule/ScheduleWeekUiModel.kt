/*
 * Holds one week's number and its day entries for the week list.
 */
package se.melvaren.stc.android.booking.schedule

class ScheduleWeekUiModel {
    var weekNo: Int? = null

    var events: List<ScheduleDayUiModel>? = null
}
