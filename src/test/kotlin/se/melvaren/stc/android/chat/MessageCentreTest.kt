/*
 * Drives the tab screen BLCUserTabActivity under Robolectric against the server that AppHost.start
 * returns, and checks its MessageFragment: the type filters and search, the chat list, what
 * tapping each kind of row opens, the push-type settings dialog, and the failure paths. setUp
 * stores the session, the notification-centre permission, one BLC notification and its push before
 * any test calls centre(). Tests that need more data also add it to server.data before centre(),
 * so the first load sees it. The rows and open helpers lay the list out at a fixed size before
 * reading its children, and every wait goes through AppHost.waitFor.
 */
package se.melvaren.stc.android.chat

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import se.melvaren.stc.android.AppHost
import se.melvaren.stc.android.R
import se.melvaren.stc.android.authentication.accesskey.AccessKeyActivity
import se.melvaren.stc.android.booking.bottomsheet.BottomBookingDetailsFragment
import se.melvaren.stc.android.booking.bottomsheet.BottomMessageFragment
import se.melvaren.stc.android.booking.bottomsheet.ViewPagerAdapterBottomSheet
import se.melvaren.stc.android.booking.notification.NotificationListActivity
import se.melvaren.stc.android.config.generateToken
import se.melvaren.stc.android.database.entites.TablePermission
import se.melvaren.stc.android.route.BLCUserTabActivity
import se.melvaren.stc.stubs.StcServer
import se.melvaren.stc.stubs.waNotification
import java.time.Duration

/** The notification centre as the chat tab of the tab screen: inbox by type, chat list, opening items, push types. */
@RunWith(RobolectricTestRunner::class)
class MessageCentreTest {

    /**
     * The server from AppHost.start, whose data JSON holds what the app loads; tests edit it
     * before or after centre(), depending on whether the first load should see the change.
     */
    private lateinit var server: StcServer
    /**
     * Set by centre() and replaced after controller.recreate() in the settings test; used for its
     * fragment manager, its started intents and its strings.
     */
    private lateinit var screen: BLCUserTabActivity
    /**
     * Kept so the settings test can recreate the same activity while its dialog is showing.
     */
    private lateinit var controller: ActivityController<BLCUserTabActivity>
    /**
     * A getter, so each use reads AppHost.locator.spManager afresh instead of a value captured
     * before setUp ran AppHost.start.
     */
    private val sp get() = AppHost.locator.spManager

    @Before
    fun setUp() {
        // Comes first because every line below reads AppHost.locator, and the seeding at the end
        // needs the server.
        server = AppHost.start()
        // the session the e-mail sign-in leaves (token, user, language); the notification centre permission
        sp.userToken = generateToken(AppHost.locator.api.authenticateUser("staff@stc.example", "Staff#2024").blockingFirst().accessToken)
        // U-1 is also the userId of the push below, a member of the chat channels, and the users
        // record whose unsubscribed list the settings test reads.
        sp.userId = "U-1"
        sp.language = "sv"
        // Both !! throw if the database or its DAO is missing, which fails setup before any screen
        // is built.
        AppHost.locator.database!!.permissionDAO()!!.insert(TablePermission().apply { permissionName = "MOBILE_NOTIFICATION_CENTER" })
        // a BLC delivery notification and its push
        if (!server.data.has("notifications")) server.data.add("notifications", com.google.gson.JsonArray())
        // N-1 is the Data of the push added next, so opening the BLC row finds this notification.
        // Its container C-110 is the one the second test stores as selected before rebuilding the
        // notification list.
        server.data.getAsJsonArray("notifications").add(StcServer.parse("""{"containerId": "C-110", "BLCNotificationID": "N-1", "DestinationContainerID": "C-110",
            "PlateNo": "BLC123", "EstimatedArrival": "2030-05-15T10:00:00", "IsExpress": false, "PackageGroups": [], "StatusDescription": "CREATED",
            "Actors": [], "IsStockOrder": false, "DeletedStatus": 0, "PinCode": "123456"}"""))
        // Unlike notifications above, no array is created here, so the data must already hold
        // pushNotifications. This push is the BLC row expected first among the four in
        // theInboxByTypeAndTheChatList; the other three come from data the server already holds.
        server.data.getAsJsonArray("pushNotifications").add(StcServer.parse("""{"userId": "U-1", "MessageID": "P-4", "Title": "Delivery",
            "Message": "BLC123 arrives", "Type": "BLCNOTIFICATION", "ShortCode": "BLC", "Data": "N-1", "CreatedAt": "2030-05-13T13:00:00", "IsRead": true}"""))
    }

    @After
    fun tearDown() {
        // The ?. skips close() when no socket was made, as in tests that never open a sheet.
        AppHost.locator.socketConnection.mSocket?.close() // the bottom sheet's chat connects; each test starts a new app
    }

    /** The tab screen of a user with the notification centre; its chat tab. */
    private fun centre(): MessageFragment {
        // setup() takes the activity through create, start and resume; the controller is kept for
        // recreate().
        controller = Robolectric.buildActivity(BLCUserTabActivity::class.java).setup()
        screen = controller.get()
        // Waits until a MessageFragment is both added and resumed, so that pick and rows can use
        // its view.
        AppHost.waitFor { screen.supportFragmentManager.fragments.any { it is MessageFragment && it.isResumed } }
        // single() throws on none or on more than one MessageFragment, so a second copy fails the
        // test here.
        return screen.supportFragmentManager.fragments.filterIsInstance<MessageFragment>().single()
    }

    private fun MessageFragment.pick(id: Int) = requireView().findViewById<RadioButton>(id).performClick()

    /**
     * measure(0, 0) passes unspecified specs, and layout then gives 1080 by 4000 pixels, so the
     * RecyclerView binds a child for each row that fits. Rows beyond that height would be missing
     * from rows() and out of reach for open.
     */
    private fun laidOut(rv: RecyclerView) = rv.apply { measure(0, 0); layout(0, 0, 1080, 4000) }

    /** The list's rows: short code, title, message, unread mark shown. */
    private fun MessageFragment.rows(): List<List<Any>> = laidOut(requireView().findViewById(R.id.rvMessages)).let { rv ->
        (0 until rv.childCount).map { i ->
            val row = rv.getChildAt(i)
            // Each row becomes four cells: three texts, then whether ivIsReaded is visible. For
            // example: ["BLC", "Delivery", "BLC123 arrives", false].
            listOf(R.id.tvShortCode, R.id.tvTitle, R.id.tvMessage).map { row.findViewById<TextView>(it).text.toString() } +
                    (row.findViewById<View>(R.id.ivIsReaded).visibility == View.VISIBLE)
        }
    }

    /** Taps the row showing [text]. */
    private fun MessageFragment.open(text: String) = laidOut(requireView().findViewById(R.id.rvMessages)).let { rv ->
        rv.getChildAt(rows().indexOfFirst { text in it }).performClick()
    }

    @Test
    fun theInboxByTypeAndTheChatList() {
        val centre = centre()
        centre.pick(R.id.all)
        // waitFor polls until four rows are present; asserting at once could see an empty list.
        AppHost.waitFor { centre.rows().size == 4 }
        // The last cell is true only for the WA and SLOT rows, and the order is BLC, WA, SLOT,
        // GATE.
        assertEquals(listOf(listOf("BLC", "Delivery", "BLC123 arrives", false), listOf("WA", "Waiting area", "XYZ789 waits in Waiting area North", true),
                listOf("SLOT", "Booking", "New booking at UA-1", true), listOf("GATE", "Gate", "Gate 2 out of order", false)), centre.rows())
        // Each type button must leave exactly one row, its short code alone: warning keeps SLOT,
        // critical keeps GATE, wa keeps WA and blc keeps BLC.
        for ((id, code) in listOf(R.id.warning to "SLOT", R.id.critical to "GATE", R.id.wa to "WA", R.id.blc to "BLC")) {
            centre.pick(id)
            AppHost.waitFor { centre.rows().map { it[0] } == listOf(code) }
        }
        // Back on all, so the search below runs over all four rows.
        centre.pick(R.id.all)
        AppHost.waitFor { centre.rows().size == 4 }
        centre.requireView().findViewById<EditText>(R.id.etvSearch).setText("gate") // search in the shown page
        // There is no wait here, so the filter must apply by the time setText returns; only GATE
        // may remain.
        assertEquals(listOf("GATE"), centre.rows().map { it[0] })

        centre.pick(R.id.chat)
        AppHost.waitFor { centre.rows().isNotEmpty() }
        // take(3) drops the last cell; the chat row's message holds the two member names, one per
        // line.
        assertEquals(listOf("CHAT", "WA-0002", "Sara Lind\nNils Ek"), centre.rows().single().take(3))
    }

    @Test
    fun anItemOpensByItsShortCode() {
        // W-1's chat, with a line from Nils that Sara hasn't read
        server.data.getAsJsonArray("channels").add(StcServer.parse("""{"members": ["U-1", "U-2"], "ChannelId": "CH-2", "ChannelName": "WA-0001",
            "CustomType": "Chat", "Data": "W-1", "CreatedAt": "2030-05-13T12:05:00", "UpdatedAt": "2030-05-13T12:05:00"}"""))
        // readBy names only U-2, the sender, so for the signed-in U-1 this line is unread, and the
        // chat tab's badge below shows 1.
        server.data.getAsJsonArray("messages").add(StcServer.parse("""{"readBy": ["U-2"], "MessageID": "M-3", "Message": "At the gate",
            "ChannelID": "CH-2", "CreatedAt": "2030-05-13T12:05:00", "Sender": {"UserID": "U-2", "FirstName": "Nils", "LastName": "Ek"}}"""))
        // Ties the waiting-area notification W-1 to the channel CH-2 added above, which is what
        // gives its bottom sheet a chat page.
        server.waNotification("W-1").addProperty("ChannelId", "CH-2")
        // Built only after the seeding above, so the first load sees the new channel and message.
        val centre = centre()
        // The pager and tabs sit in the fragment's view and are reused for every item opened
        // below.
        val pager = centre.requireView().findViewById<ViewPager>(R.id.bottomViewPagerMessage)
        val tabs = centre.requireView().findViewById<TabLayout>(R.id.bottomTabMessage)
        centre.pick(R.id.all)
        AppHost.waitFor { centre.rows().size == 4 }

        // open compares whole cells, not substrings, so "WA" picks the row whose short code is WA.
        centre.open("WA") // getWA + its booking (getActorSearch): details and chat in the bottom sheet
        // as? yields null until the adapter is set, so the wait keeps polling instead of throwing.
        // A count of 2 means a details page and a chat page.
        AppHost.waitFor { (pager.adapter as? ViewPagerAdapterBottomSheet)?.count == 2 }
        // The tabs show with two pages; the SLOT case below expects them gone with one.
        assertEquals(View.VISIBLE, tabs.visibility)
        // Tab 1 is the chat page; the !! fails the test if the pager made only one tab.
        val badge = tabs.getTabAt(1)!!.view.findViewById<TextView>(R.id.tabBadge) // the chat's unread lines
        assertEquals(View.VISIBLE to "1", badge.visibility to badge.text.toString())
        // currentEvent is read through the class, not a page instance; the SLOT case below reads
        // it the same way.
        assertEquals("W-1" to "A-400", BottomBookingDetailsFragment.currentEvent.waNotificationId to BottomBookingDetailsFragment.currentEvent.relatedActor)
        assertTrue((pager.adapter as ViewPagerAdapterBottomSheet).getFragment(1) is BottomMessageFragment)
        // the sheet slid up and down again: the list is laid out in full again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // One second of main-looper time before and after the tap lets the sheet's movement finish
        // before the list is measured.
        AppHost.tap(centre.requireView().findViewById(R.id.llBottomSheetTop))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val list = centre.requireView().findViewById<RecyclerView>(R.id.rvMessages)
        // The message carries the height and the child count, so a failure shows which of the two
        // was zero.
        assertTrue("list height=${list.height} rows shown=${list.childCount}", list.height > 0 && list.childCount > 0)

        // The SLOT row opens the same booking, A-400, that the WA notification pointed to above.
        centre.open("SLOT") // the booking (getActorSearch): its details alone
        // A plain cast is enough now, since the adapter was set when WA was opened.
        AppHost.waitFor { (pager.adapter as ViewPagerAdapterBottomSheet).count == 1 }
        assertEquals(View.GONE, tabs.visibility)
        assertEquals("A-400", BottomBookingDetailsFragment.currentEvent.actorId)

        centre.open("BLC") // the BLC notification (getBLC): the day's notification list
        AppHost.waitFor { shadowOf(screen).peekNextStartedActivity() != null }
        // peekNextStartedActivity in the wait leaves the intent queued; nextStartedActivity takes
        // it, so the later wait for a started activity sees only a newer one.
        val listIntent = shadowOf(screen).nextStartedActivity
        assertEquals(NotificationListActivity::class.java.name, listIntent.component!!.className)
        // The list is read through the class and must hold only N-1 from setUp.
        assertEquals(listOf("N-1"), NotificationListActivity.list!!.map { it.notificationId })
        // the list made again after its process was gone: the notification comes from its saved state
        sp.selectedContainerID = "C-110" // the container chosen, as sign-in stores it
        val first = Robolectric.buildActivity(NotificationListActivity::class.java, listIntent).setup()
        // The state is saved from a first instance that ran while the static list was still set.
        val saved = Bundle().also { first.saveInstanceState(it) }
        first.pause().stop().destroy()
        // With the static list cleared, the second instance can get the notification only from
        // saved. isFinishing staying false shows that it did not give up without it.
        NotificationListActivity.list = null
        assertFalse(Robolectric.buildActivity(NotificationListActivity::class.java, listIntent).setup(saved).get().isFinishing)

        centre.pick(R.id.chat) // the chats, last active first
        AppHost.waitFor { centre.rows().size == 2 }
        // WA-0001 is the channel added in this test, and it is listed before WA-0002.
        assertEquals(listOf("WA-0001", "WA-0002"), centre.rows().map { it[1] })
        centre.open("WA-0002") // its WA notification's chat (getWA), the members in the title, the history

        AppHost.waitFor { shadowOf(screen).peekNextStartedActivity() != null }
        // Starting it from the tab screen only queued the intent; here it is built under
        // Robolectric.
        val chat = Robolectric.buildActivity(ChatActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        // Here the members are joined by a comma and a space, where the chat row put them on
        // separate lines.
        assertEquals("Sara Lind, Nils Ek", chat.findViewById<Toolbar>(R.id.toolbar).title)
        // Each ?. keeps the wait going until the fragment tagged chat, its view, its list and the
        // adapter all exist; two items are the history expected for this channel.
        AppHost.waitFor { chat.supportFragmentManager.findFragmentByTag("chat")?.view?.findViewById<RecyclerView>(R.id.rvChat)?.adapter?.itemCount == 2 }
    }

    @Test
    fun theListShowsItsRowsAgainAfterABookingsSheetCloses() {
        val centre = centre()
        centre.pick(R.id.all)
        // Any row is enough here, since only the SLOT row is needed.
        AppHost.waitFor { centre.rows().isNotEmpty() }
        centre.open("SLOT") // a booking's sheet before any waiting-area sheet
        // One page, because a booking alone has no chat page.
        AppHost.waitFor { (centre.requireView().findViewById<ViewPager>(R.id.bottomViewPagerMessage).adapter as? ViewPagerAdapterBottomSheet)?.count == 1 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        AppHost.tap(centre.requireView().findViewById(R.id.llBottomSheetTop))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val list = centre.requireView().findViewById<RecyclerView>(R.id.rvMessages)
        // The same check as in anItemOpensByItsShortCode, this time reached without a waiting-area
        // sheet first.
        assertTrue("list height=${list.height} rows shown=${list.childCount}", list.height > 0 && list.childCount > 0)
    }

    @Test
    fun pushTypesAreSubscribedAndUnsubscribedInTheSettingsDialog() {
        val centre = centre()
        // Each call taps the settings icon again, waits until the dialog tagged
        // NOTIFICATION_SETTING_DIALOG is showing, and returns its types list laid out so its rows
        // exist.
        fun dialog(): RecyclerView {
            centre.requireView().findViewById<View>(R.id.ivSettings).performClick()
            AppHost.waitFor { (screen.supportFragmentManager.findFragmentByTag(MessageFragment.NOTIFICATION_SETTING_DIALOG) as? NotificationSettingsDialog)?.dialog?.isShowing == true }
            return laidOut((screen.supportFragmentManager.findFragmentByTag(MessageFragment.NOTIFICATION_SETTING_DIALOG) as NotificationSettingsDialog)
                    .dialog!!.findViewById(R.id.rvNotificationTypes))
        }
        // A child with tvLable is a group header and yields its text; any other child yields its
        // text paired with its switch state, so the result mixes strings and pairs.
        fun RecyclerView.shown() = (0 until childCount).map { i ->
            getChildAt(i).let { it.findViewById<TextView>(R.id.tvLable)?.text?.toString() ?: (it.findViewById<TextView>(R.id.tvText).text.toString() to it.findViewById<SwitchCompat>(R.id.checkBox).isChecked) }
        }
        // first throws if the users data has no U-1. The result is null when the record has no
        // unsubscribed array, and an empty list when the array is empty.
        fun unsubscribed() = server.objects("users").first { it["UserID"].asString == "U-1" }.getAsJsonArray("unsubscribed")?.map { it.asString }
        // Clicks ivClose through the list's root view, then waits for the fragment to be removed,
        // so the next dialog() opens a new one.
        fun close(types: RecyclerView) {
            types.rootView.findViewById<View>(R.id.ivClose).performClick()
            AppHost.waitFor { screen.supportFragmentManager.findFragmentByTag(MessageFragment.NOTIFICATION_SETTING_DIALOG) == null }
        }

        var types = dialog() // grouped, in the app's language
        // Index 2 is the Nya bokningar row, in Swedish because setUp set the language to sv;
        // indices 0 and 3 are headers.
        assertEquals(listOf("Bookings", "Väntande fordon" to true, "Nya bokningar" to true, "Site", "Grindar" to true), types.shown())
        // Turning it off is expected to put NT-2 on U-1's unsubscribed list on the server.
        types.getChildAt(2).findViewById<SwitchCompat>(R.id.checkBox).performClick()
        AppHost.waitFor { unsubscribed() == listOf("NT-2") }
        // Each toggle must end in its own toast: unsubscribe here, and subscribe after the second
        // toggle.
        AppHost.waitFor { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.notification_type_unsubscribe_success) }
        close(types)

        types = dialog()
        // the screen turned while the dialog shows: the dialog is made again, and its switches still reach the server
        screen = controller.recreate().get()
        AppHost.waitFor { (screen.supportFragmentManager.findFragmentByTag(MessageFragment.NOTIFICATION_SETTING_DIALOG) as? NotificationSettingsDialog)?.dialog?.isShowing == true }
        types = laidOut((screen.supportFragmentManager.findFragmentByTag(MessageFragment.NOTIFICATION_SETTING_DIALOG) as NotificationSettingsDialog).dialog!!.findViewById(R.id.rvNotificationTypes))
        // The switch now shows as off, matching the unsubscribe stored above.
        assertEquals("Nya bokningar" to false, types.shown()[2])
        types.getChildAt(2).findViewById<SwitchCompat>(R.id.checkBox).performClick()
        // An empty list, not null: the array stays on the record but no longer holds NT-2.
        AppHost.waitFor { unsubscribed() == emptyList<String>() }
        AppHost.waitFor { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.notification_type_subscribe_success) }
    }

    @Test
    fun aBookingThatIsGoneOpensNothingAndARefusedSessionLeadsToSignIn() {
        val centre = centre()
        centre.pick(R.id.all)
        AppHost.waitFor { centre.rows().size == 4 }
        // The actor behind the SLOT row is removed after the rows loaded, so the row still shows
        // but opening it must fail.
        StcServer.removeWhere(server.data.getAsJsonArray("actors")) { it["ActorID"].asString == "A-400" }
        centre.open("SLOT")
        AppHost.waitFor { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.something_went_wrong) }
        // No adapter means no bottom sheet was built for the missing booking.
        assertNull(centre.requireView().findViewById<ViewPager>(R.id.bottomViewPagerMessage).adapter)

        // With both access and refresh tokens expired, the session cannot be renewed.
        server.expireTokens(refreshTokensToo = true)
        // Picking the chat page after the expiry is expected to lead to the sign-in screen.
        centre.pick(R.id.chat)
        AppHost.waitFor { shadowOf(screen).peekNextStartedActivity() != null }
        assertEquals(AccessKeyActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        // The stored user token is expected to be emptied as well.
        assertEquals("", sp.userToken)
    }
}
