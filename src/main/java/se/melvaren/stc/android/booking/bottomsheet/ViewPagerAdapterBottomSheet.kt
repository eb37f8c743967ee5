/*
 * Holds the bottom sheet's pages in two parallel lists, where index i is both the fragment and its
 * tab title. Pages are appended in call order, and removeFragment empties both lists.
 */
package se.melvaren.stc.android.booking.bottomsheet

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

/** The bottom sheet's pages (booking details, chat) with their tab titles. */
class ViewPagerAdapterBottomSheet(manager: FragmentManager) : FragmentStatePagerAdapter(manager) {

    /**
     * Kept the same length as titles by addFragment; getPageTitle indexes it with the same
     * position.
     */
    private val fragments = ArrayList<Fragment>()
    private val titles = ArrayList<String>()

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size

    override fun getPageTitle(position: Int): CharSequence = titles[position]

    fun addFragment(fragment: Fragment, title: String) {
        fragments.add(fragment)
        titles.add(title)
    }

    fun removeFragment() {
        // Does not notify the pager; it sees the new count only after notifyDataSetChanged is
        // called.
        fragments.clear()
        titles.clear()
    }

    fun getFragment(position: Int): Fragment = fragments[position]
}
