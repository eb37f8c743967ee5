/*
 * Gives the pager exactly two pages. Page 0 is RouteSelectorFragment.getInstance(false), titled
 * my_routes, and page 1 is getInstance(true), titled other_routes. Any position other than 0 is
 * treated as the second page.
 */
package se.melvaren.stc.android.route

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import se.melvaren.stc.android.R

class RouteSelectionPagerAdapter(fm: FragmentManager, private val context: Context) : FragmentStatePagerAdapter(fm) {

    override fun getItem(i: Int): Fragment {
        return if (i == 0) RouteSelectorFragment.getInstance(false)
        else
            RouteSelectorFragment.getInstance(true)
    }

    override fun getPageTitle(position: Int): CharSequence {
        return if (position == 0) context.getString(R.string.my_routes) else context.getString(R.string.other_routes)
    }

    override fun getCount(): Int {
        return 2
    }
}
