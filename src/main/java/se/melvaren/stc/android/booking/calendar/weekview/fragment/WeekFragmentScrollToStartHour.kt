/*
 * When invoked, scrolls the week fragment to an hour's row, first capping the scroll view height
 * at the content height minus one dp.
 */
package se.melvaren.stc.android.booking.calendar.weekview.fragment

import se.melvaren.stc.android.R

class WeekFragmentScrollToStartHour(
    private val fullHeight: Int, private val fragment: WeekFragment, private val hour:
    Int
) : () -> Unit {
    override fun invoke() {
        // Limit the scroll view to the full height when it is taller
        if (fullHeight < fragment.scrollView.height) {
            fragment.scrollView.layoutParams.height = fullHeight - fragment.res.getDimension(R.dimen.one_dp).toInt()
        }
        println("-=-=-=-=-=-=-=-=-=-=-=-   : $hour")
        val hourInt = if (hour != -1) hour else fragment.config.startWeeklyAt

        var scrollTo = (fragment.rowHeight * hourInt).toInt()
        // Never scrolls upward: rowHeight 40 and hour 8 give 320, but a current scroll of 500
        // stays 500.
        scrollTo = Math.max(fragment.listener?.currScrollY ?: 0, scrollTo)

        fragment.updateScrollY(scrollTo)
    }
}
