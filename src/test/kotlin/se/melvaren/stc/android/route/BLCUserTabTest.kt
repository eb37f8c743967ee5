/*
 * Tests of the main tab screen opened after a staff sign-in, and of how the stored permission
 * names decide its pages. signInStaff signs in through GateHost, runs the tab presenter once
 * against the stored permissions, then replaces the permission table with a chosen list before
 * building the tab screen. The tests check the full page list, no-permission pages with their
 * support ticket, and a permission set that allows no tab at all.
 */
package se.melvaren.stc.android.route

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import se.melvaren.stc.android.AppHost
import se.melvaren.stc.android.R
import se.melvaren.stc.android.authentication.accesskey.AccessKeyActivity
import se.melvaren.stc.android.code.STCViewPager
import se.melvaren.stc.android.database.entites.TablePermission
import se.melvaren.stc.android.gate.GateHost
import se.melvaren.stc.android.route.root.NoPermissionFragment

/** A staff sign-in opens the main tab screen with the tabs its stored permissions allow. */
@RunWith(RobolectricTestRunner::class)
class BLCUserTabTest {

    /**
     * A getter, so each read goes to the locator that AppHost.start has just set up.
     */
    private val spManager get() = AppHost.locator.spManager

    @Before
    fun setUp() {
        AppHost.start()
    }

    /** Signs in through the sign-in screen; returns the tab screen it opens. */
    private fun signInStaff(permissions: (List<String>) -> List<String>): BLCUserTabActivity {
        // Signs in on the sign-in screen, which starts the tab screen when it succeeds.
        val signIn = GateHost.signIn(email = "staff@stc.example", password = "Staff#2024")
        AppHost.waitFor { shadowOf(signIn).peekNextStartedActivity() != null }
        val next = shadowOf(signIn).nextStartedActivity
        assertEquals(BLCUserTabActivity::class.java.name, next.component!!.className)
        val dao = AppHost.locator.database!!.permissionDAO()
        // The permission names that the sign-in stored.
        val stored = dao.getAll().map { it.permissionName!! }
        // This runs before the table is replaced, so the first page list posted on the bus comes
        // from the full stored set.
        BLCUserTabPresenter.getInstance(AppHost.locator.bus, AppHost.locator.api, spManager, AppHost.locator.database!!).run {
            isViewVisible = true // as the screen does when shown: the pages for the stored permissions
            isViewVisible = false
        }
        // The table is emptied and refilled with the test's chosen names, so the screen built next
        // reads only those.
        dao.deleteAll()
        permissions(stored).forEach { dao.insert(TablePermission().apply { permissionName = it }) }
        return Robolectric.buildActivity(BLCUserTabActivity::class.java, next).setup().get()
    }

    private fun adapter(screen: BLCUserTabActivity): BLCUserTabPagerAdapter {
        AppHost.waitFor { screen.findViewById<STCViewPager>(R.id.blcUserRootPager).adapter != null }
        return screen.findViewById<STCViewPager>(R.id.blcUserRootPager).adapter as BLCUserTabPagerAdapter
    }

    @Test
    fun staffLandsOnTheTabsItsPermissionsAllow() {
        val messages = mutableListOf<Any>()
        val l = AppHost.locator
        // Messages are guarded with a lock because the subscriber and the test thread both touch
        // the list.
        l.bus.toObservable().subscribe { synchronized(messages) { messages += it } }
        // all of staff's permissions: every tab
        val screen = signInStaff { names -> names }
        // The first message carrying page types, posted by the presenter run inside signInStaff.
        val pages = synchronized(messages) { messages.filterIsInstance<BLCUserTabMessage>().first { it.pageTypes != null }.pageTypes!! }
        // With every permission, all six pages appear in this order.
        assertEquals(listOf(PageType.Gate, PageType.Chat, PageType.Route, PageType.Booking, PageType.Notifications, PageType.Settings), pages.map { it.first })
        assertTrue(pages.drop(1).all { it.second })
        // Only the first page, Gate, can be off, and its flag follows mAEnabled.
        assertEquals(spManager.mAEnabled, pages[0].second)
        val types = adapter(screen).types
        // The pager shows exactly the pages the presenter posted.
        assertEquals(pages, types)
        assertTrue(screen.supportFragmentManager.fragments.none { it is NoPermissionFragment })
    }

    @Test
    fun tabsWithoutTheirPermissionListsShowTheNoPermissionScreen() {
        val screen = signInStaff { listOf("CONTAINER_READ", "USER_READ", "MOBILE_BLC_DELIVERY", "MOBILE_CALENDAR") }
        val adapter = adapter(screen)
        // With only these names, Route and Booking are listed but disabled, and Settings is
        // enabled.
        assertEquals(listOf(PageType.Route to false, PageType.Booking to false, PageType.Settings to true), adapter.types)
        // A disabled page is filled with the no-permission fragment.
        assertTrue(adapter.getItem(0) is NoPermissionFragment)
        assertTrue(adapter.getItem(1) is NoPermissionFragment)
        // the Routes page's ticket names its own screen, though the Booking page was made after it
        AppHost.waitFor { screen.supportFragmentManager.fragments.count { it is NoPermissionFragment } == 2 }
        screen.supportFragmentManager.fragments.first { it is NoPermissionFragment }.requireView().findViewById<View>(R.id.btnRaiseSupportTicket).performClick()
        AppHost.waitFor { AppHost.server.array("emails").size() > 0 }
        // The support ticket arrives as an email whose body begins with the screen code of the
        // Routes page.
        assertTrue(AppHost.server.array("emails")[0].asJsonObject.get("Body").asString.startsWith("Screen :03-01<br/>"))
    }

    @Test
    fun noTabsClearsTheSessionAndLeadsBackToSignIn() {
        // CONTAINER_READ alone allows no page.
        val screen = signInStaff { listOf("CONTAINER_READ") }
        AppHost.waitFor { screen.supportFragmentManager.findFragmentByTag(BLCUserTabActivity.NO_ACCESS_DIALOG_TAG) != null }
        // The session token is already cleared while the dialog is still open.
        assertEquals("", spManager.userToken)
        screen.onPositiveClicked(BLCUserTabActivity.NO_ACCESS_DIALOG_TAG)
        // Confirming the dialog returns to AccessKeyActivity.
        assertEquals(AccessKeyActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }
}
