// Stand-in for com.expandable.weekview.MonthLoader (not served): the week view asks its listener for the events
// of each month it shows (month 1-12).
package com.expandable.weekview

object MonthLoader {
    interface MonthChangeListener {
        fun onMonthChange(newYear: Int, newMonth: Int): List<WeekViewEvent>
    }
}
