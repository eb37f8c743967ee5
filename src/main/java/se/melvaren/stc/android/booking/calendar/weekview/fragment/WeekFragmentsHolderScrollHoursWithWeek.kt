/*
 * When invoked, sets the hour column's scroll view to the holder's stored week scroll offset,
 * keeping hours level with the week grid.
 */
package se.melvaren.stc.android.booking.calendar.weekview.fragment

import android.view.ViewGroup

import se.melvaren.stc.android.R
import se.melvaren.stc.android.booking.calendar.weekview.view.MyScrollView

class WeekFragmentsHolderScrollHoursWithWeek(private val group: ViewGroup, private val holder: WeekFragmentsHolder) : () -> Unit {
    override fun invoke() {
        group.findViewById<MyScrollView>(R.id.week_view_hours_scrollview).scrollY = holder.weekScrollY
    }
}
