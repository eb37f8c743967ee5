/*
 * Handles a date picked in the go-to-date dialog: stores the first of that month on the presenter,
 * then reloads schedule view or requests that month's notifications.
 */
package se.melvaren.stc.android.booking.calendar.weekview.fragment

import java.util.Calendar

import se.melvaren.stc.android.utils.DatePickerNew

class WeekFragmentsHolderGoToDateMonthListener(private val holder: WeekFragmentsHolder) : DatePickerNew.OnSPCalendarListener {
    override fun onCalendarChangeListener(year: Int, month: Int, dayOfMonth: Int) {

        val cals = Calendar.getInstance()
        cals.set(Calendar.MONTH, month)
        cals.set(Calendar.YEAR, year)
        cals.set(Calendar.DAY_OF_MONTH, dayOfMonth)

        // Read before the day is reset to 1, so the week number is that of the picked date.
        val weekNumber = cals.get(Calendar.WEEK_OF_YEAR)
        cals.set(Calendar.DAY_OF_MONTH, 1)
        holder.presenter.setCurrentMonthDate(cals)

        if (holder.presenter.getCurrentSelectedView() == "schedule_view") {
            holder.changeToScheduleView(true)
        } else {
            holder.presenter.requestNotification(false, month, year, weekNumber)
        }
    }
}
