/*
 * Holds the schedule rows, today's label, whether access is open now and the template's
 * description.
 */
package se.melvaren.stc.android.schedule.detail

data class ScheduleDetailUIModel(val schedulePartList: List<SchedulePartListModel>,
                                 val currentDay: String,
                                 val isProvidingAccess: Boolean,
                                 val scheduleName: String)
