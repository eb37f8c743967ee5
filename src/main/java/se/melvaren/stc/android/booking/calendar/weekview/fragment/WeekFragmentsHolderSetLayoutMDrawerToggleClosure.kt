package se.melvaren.stc.android.booking.calendar.weekview.fragment

import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentActivity

import se.melvaren.stc.android.R

/**
 * The view must be a DrawerLayout or the cast throws; no toolbar is passed.
 */
class WeekFragmentsHolderSetLayoutMDrawerToggleClosure(private val holder: WeekFragmentsHolder,
                                activity: FragmentActivity,
                                view: View) : ActionBarDrawerToggle(activity, view as DrawerLayout, null, R.string.drawer_open, R.string.drawer_close) {

    /** Called when a drawer has settled in a completely closed state. */
    override fun onDrawerClosed(drawerView: View) {
        // Rebuilds the options menu to match the drawer state; throws if the fragment is detached.
        holder.activity!!.supportInvalidateOptionsMenu()
    }

    /** Called when a drawer has settled in a completely open state. */
    override fun onDrawerOpened(drawerView: View) {
        holder.activity!!.supportInvalidateOptionsMenu()
    }

    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
        super.onDrawerSlide(drawerView, slideOffset)

        // Keep the sliding drawer above the other children of the layout
        holder.view!!.findViewById<DrawerLayout>(R.id.drawer_layout).bringChildToFront(drawerView)
        holder.view!!.findViewById<DrawerLayout>(R.id.drawer_layout).requestLayout()
    }

    /**
     * Every item is reported as consumed and super is not called, so the toggle's own home-button
     * handling never runs.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return true
    }
}
