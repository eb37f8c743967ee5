/*
 * Builds the fragments, titles and tab icons for a tabbed pager from the `types` list, where each
 * entry pairs a PageType with a permission flag. Every lookup is chosen by the PageType at a
 * position. When the flag is false, a NoPermissionFragment with a code string takes the place of
 * the real page, except for Chat, which ignores the flag. Item IDs are baseId plus position, and
 * getItemPosition reports every page as gone, so a data-set refresh after notifyChangeInPosition
 * builds fresh fragments instead of reusing ones cached under old IDs.
 */
package se.melvaren.stc.android.route

import android.content.Context

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import se.melvaren.stc.android.R
import se.melvaren.stc.android.base.BaseFragment
import se.melvaren.stc.android.base.BaseMessage
import se.melvaren.stc.android.base.BasePresenter
import se.melvaren.stc.android.booking.calendar.weekview.fragment.WeekFragmentsHolder
import se.melvaren.stc.android.chat.MessageFragment
import se.melvaren.stc.android.code.SlidingTabLayout
import se.melvaren.stc.android.gate.GateFragment
import se.melvaren.stc.android.notification.NotificationRootFragment
import se.melvaren.stc.android.route.root.NoPermissionFragment
import se.melvaren.stc.android.route.root.SelectionOverviewRootFragment
import se.melvaren.stc.android.settings.SettingsFragment

class BLCUserTabPagerAdapter(
    private val context: Context,
    var types: List<Pair<PageType, Boolean>>,
    fm: FragmentManager,
    private val isDebug: Boolean
) : FragmentPagerAdapter(fm), SlidingTabLayout.TabIconProvider {
    /**
     * Offset added to every item ID. It only grows, so IDs handed out earlier are never reused.
     */
    private var baseId: Long = 0
    override fun getPageIconResId(position: Int): Int {
        return when (types[position].first) {
            PageType.Gate -> R.drawable.ic_gate
            PageType.Route -> R.drawable.ic_blc
            PageType.Settings -> R.drawable.ic_cog
            PageType.Notifications -> R.drawable.ic_material_manager
            PageType.Booking -> R.drawable.ic_booking
            PageType.Chat -> R.drawable.ic_notification
        }
    }

    /**
     * Returns a new fragment on each call. FragmentPagerAdapter calls this only when no fragment
     * is stored under a tag built from getItemId, so moving baseId is what forces new instances.
     */
    override fun getItem(position: Int): BaseFragment<out BasePresenter<out BaseMessage>> {
        return when (types[position].first) {
            PageType.Gate -> {
                // The second value of the pair decides between the real page and the no-permission
                // page.
                if (types[position].second) {
                    GateFragment()
                } else {
                    NoPermissionFragment.newInstance("02-01")
                }
            }

            PageType.Route -> {
                if (types[position].second) {
                    SelectionOverviewRootFragment()
                } else {
                    NoPermissionFragment.newInstance("03-01")
                }
            }

            PageType.Settings -> {
                if (types[position].second) {
                    SettingsFragment.getInstance(false, isDebug)
                } else {
                    NoPermissionFragment.newInstance("")
                }
            }

            PageType.Notifications -> {
                if (types[position].second) {
                    NotificationRootFragment()
                } else {
                    NoPermissionFragment.newInstance("05-01")
                }
            }

            PageType.Booking -> {
                if (types[position].second) {
                    WeekFragmentsHolder.getInstance()
                } else {
                    NoPermissionFragment.newInstance("04-01")
                }
            }

            // Chat has no permission branch, so its flag is never read.
            PageType.Chat -> MessageFragment.newInstance()
        }
    }

    override fun getCount(): Int {
        return types.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return when (types[position].first) {
            PageType.Gate -> context.getString(R.string.gates)
            PageType.Route -> context.getString(R.string.blc_route)
            PageType.Settings -> context.getString(R.string.settings)
            PageType.Notifications -> context.getString(R.string.notifications)
            PageType.Booking -> context.getString(R.string.booking)
            PageType.Chat -> context.getString(R.string.chat)
        }
    }

    /**
     * For example, with baseId 5, position 2 gets ID 7.
     */
    override fun getItemId(position: Int): Long {
        return baseId + position
    }

    /**
     * Example: with count 4, n 1 and baseId 0, baseId becomes 5. The IDs for positions 0 to 3 move
     * from 0 to 3 up to 5 to 8, so none of them matches a fragment from the old set.
     */
    fun notifyChangeInPosition(n: Int) {
        // shift the ID returned by getItemId outside the range of all previous fragments
        baseId += (count + n).toLong()
    }

    /**
     * Treats every existing page as removed on a data-set change, so the pager drops all current
     * pages and asks for them again.
     */
    override fun getItemPosition(item: Any): Int {
        return POSITION_NONE
    }
}
