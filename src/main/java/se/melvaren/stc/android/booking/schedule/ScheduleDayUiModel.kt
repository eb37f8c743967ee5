package se.melvaren.stc.android.booking.schedule

import se.melvaren.stc.android.booking.calendar.weekview.model.Event

/** One day of the schedule view: its label ("dd EEE, MMM yyyy") and the events on it. */
class ScheduleDayUiModel {
    var date: String? = null

    var events: List<Event>? = null
}
