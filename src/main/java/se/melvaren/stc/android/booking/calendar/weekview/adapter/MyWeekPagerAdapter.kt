/*
 * Supplies the week view pager with one WeekFragment per week start timestamp. It keeps each
 * fragment it creates, keyed by page position, so the visible page can push changes to its
 * neighbours. getItem passes the timestamp and hour through a Bundle and attaches the shared
 * listener. The update methods look up positions pos-1, pos and pos+1 and skip any position that
 * has no recorded fragment.
 */
package se.melvaren.stc.android.booking.calendar.weekview.adapter

import android.os.Bundle
import android.util.SparseArray

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import se.melvaren.stc.android.booking.calendar.weekview.fragment.WeekFragment
import se.melvaren.stc.android.booking.calendar.weekview.listner.WeekFragmentListener

class MyWeekPagerAdapter(
    fm: FragmentManager,
    private val mWeekTimestamps: List<Long>,
    private val mListener: WeekFragmentListener,
    val hour: Int = -1
) :
    FragmentStatePagerAdapter(fm) {
    /**
     * Filled only by getItem. A position never created here returns null from get.
     */
    private val mFragments = SparseArray<WeekFragment>()
    override fun getCount(): Int {
        return mWeekTimestamps.size
    }


    override fun getItem(position: Int): Fragment {
        val bundle = Bundle()
        bundle.putLong("week_start_timestamp", mWeekTimestamps[position])
        // hour is -1 when the caller does not give one.
        bundle.putInt("hour", hour)
        val fragment: WeekFragment = WeekFragment.getInstance()
        fragment.arguments = bundle
        fragment.setListener(mListener)
        mFragments.put(position, fragment)
        println("FragmentSize ${mFragments.size()}")
        return fragment
    }

    /**
     * Only the neighbours at pos-1 and pos+1 receive the new scroll offset y; the page at pos
     * itself is not updated here.
     */
    fun updateScrollY(pos: Int, y: Int) {
        var fragment: WeekFragment? = mFragments.get(pos - 1)
        if (fragment != null) {
            fragment.updateScrollY(y)
        }
        fragment = mFragments.get(pos + 1)
        if (fragment != null) {
            fragment.updateScrollY(y)
        }
    }

    fun updateCalendars(pos: Int) {
        // Covers the page at pos and one page on each side.
        for (i in -1..1) {
            val fragment: WeekFragment? = mFragments.get(pos + i)
            if (fragment != null) {
                fragment.updateCalendar()
            }
        }
    }

    fun updateNotVisibleScaleLevel(pos: Int) {
        var fragment: WeekFragment? = mFragments.get(pos - 1)
        if (fragment != null) {
            fragment.updateNotVisibleViewScaleLevel()
        }
        fragment = mFragments.get(pos + 1)
        if (fragment != null) {
            fragment.updateNotVisibleViewScaleLevel()
        }
    }

    // Timestamps are in seconds; 86400 seconds make one day.
    fun updateVisibleDaysCount(pos: Int, count: Int, currentWeekTimestamp: Long) {
        // Neighbours are shifted by count days. For example, count 3 and a current start of
        // 1,000,000 give 740,800 on the left and 1,259,200 on the right.
        var fragment: WeekFragment? = mFragments.get(pos - 1)
        if (fragment != null) {
            fragment.updateWeekStartTimestamp(currentWeekTimestamp - count * 86400)
        }
        fragment = mFragments.get(pos + 1)
        if (fragment != null) {
            fragment.updateWeekStartTimestamp(currentWeekTimestamp + count * 86400)
        }
        // Runs after the neighbours get their new start timestamps, so all three pages apply the
        // new count with matching starts.
        for (i in -1..1) {
            val taskFragment: WeekFragment? = mFragments.get(pos + i)
            if (taskFragment != null) {
                taskFragment.updateVisibleDaysCount(count)
            }
        }
    }

    fun togglePrintMode(pos: Int) {
        val fragment: WeekFragment? = mFragments.get(pos)
        // Expects a fragment recorded at pos; if none is recorded, the forced non-null access
        // throws a NullPointerException.
        fragment!!.togglePrintMode()
    }

}
