/*
 * Declares the operations every calendar-holding fragment offers, all abstract, on a BaseFragment
 * bound to BookingPresenter. goToToday defaults isReload to false, so callers may omit it.
 */
package se.melvaren.stc.android.booking.calendar.weekview.fragment

import se.melvaren.stc.android.base.BaseFragment
import se.melvaren.stc.android.booking.BookingPresenter

/**
 * Base class for fragments that hold the calendar view fragments.
 */
abstract class CalendarFragmentHolder : BaseFragment<BookingPresenter>() {
    abstract val newEventDayCode: String
    abstract fun refreshEvents()
    abstract fun printView()
    abstract fun showGoToDateDialog()
    abstract fun shouldGoToTodayBeVisible(): Boolean
    abstract fun goToToday(isReload: Boolean = false)
    abstract fun updateActionBarTitle()
}
