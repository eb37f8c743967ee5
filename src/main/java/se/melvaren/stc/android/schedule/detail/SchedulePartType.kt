/*
 * Kinds of schedule cell, grouped by the adapter into day, time, header and footer views.
 */
package se.melvaren.stc.android.schedule.detail

enum class SchedulePartType {
    Day,
    AvailableDay,
    CurrentDay,
    Time,
    CurrentTime,
    AvailableTime,
    Header,
    Footer
}
