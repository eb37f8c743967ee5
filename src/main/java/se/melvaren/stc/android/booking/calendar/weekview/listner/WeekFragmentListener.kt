/*
 * Lets a week page share its vertical scroll with the host, fetch events for a start and end time,
 * and report taps on events or empty slots.
 */
package se.melvaren.stc.android.booking.calendar.weekview.listner

import se.melvaren.stc.android.booking.calendar.weekview.model.Event

interface WeekFragmentListener {
    val currScrollY: Int
    fun scrollTo(y: Int)
    fun updateHoursTopMargin(margin: Int)
    fun getWeekEvents(startTs: Long, endTs: Long): List<Event>
    fun onEventClicked(event: Event)
    fun onSlotClicked(startTs: Long)
}
