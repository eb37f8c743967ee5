/*
 * Tests the day overview of notifications, a notification's detail and arrival, and editing and
 * deleting through the edit presenter, against the server from AppHost.start.
 * startAsStaffAtBuildingA, also used by NewNotificationTest, clears the seeded notifications and
 * signs in; setUp then primes NotificationRootPresenter's instance with container C-110. Each test
 * adds its own notifications through notification(), which stores both a notification and a BLC
 * actor and returns the stored JSON object. Tests then drive fragments and activities under
 * Robolectric, or call the presenters and api directly and watch the bus, and finally read back
 * what the server stored.
 */
package se.melvaren.stc.android.notification

import android.content.Intent
import android.view.View
import android.widget.Button
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import com.google.gson.JsonObject
import com.xwray.groupie.ExpandableGroup
import com.xwray.groupie.GroupAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import se.melvaren.stc.android.AppHost
import se.melvaren.stc.android.R
import se.melvaren.stc.android.notification.NotificationRootFragment
import se.melvaren.stc.android.config.generateToken
import se.melvaren.stc.android.notification.detail.NotificationDetailActivity
import se.melvaren.stc.android.notification.detail.NotificationDetailPresenter
import se.melvaren.stc.android.notification.detail.edit.NotificationEditActivity1
import se.melvaren.stc.android.notification.overview.NotificationExpandableHeaderItem
import se.melvaren.stc.android.notification.overview.NotificationFragment
import se.melvaren.stc.android.notification.overview.NotificationHandledItem
import se.melvaren.stc.android.notification.overview.NotificationNotifiedItem
import se.melvaren.stc.stubs.StcServer
import se.melvaren.stc.stubs.StcServer.Companion.str

/** The stand-in without its seed notifications; staff signed in (token and refresh token), Building A (C-110) chosen. */
internal fun startAsStaffAtBuildingA(): StcServer = AppHost.start().also { server ->
    server.data.remove("notifications")
    // blockingFirst waits for the sign-in result on the test thread.
    val auth = AppHost.locator.api.authenticateUser("staff@stc.example", "Staff#2024").blockingFirst()
    // The access token goes through generateToken, while the refresh token is stored as returned.
    AppHost.locator.spManager.userToken = generateToken(auth.accessToken)
    AppHost.locator.spManager.refreshToken = auth.refreshToken
    // C-110 is the container that every notification() row and every open() call uses.
    AppHost.locator.spManager.selectedContainerID = "C-110"
}

/** The notifications of a day per container, a notification's detail, arrival, edit and delete. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class NotificationTest {

    private lateinit var server: StcServer
    /**
     * Every arrival below is built from this day, and the overview and detail screens are opened
     * for it.
     */
    private val day = "2030-05-14"

    @Before
    fun setUp() {
        server = startAsStaffAtBuildingA()
        // The instance is set up before any screen is built, with the single container C-110; the
        // Container arguments are positional.
        NotificationRootPresenter.getInstance(AppHost.locator.bus, AppHost.locator.api, AppHost.locator.spManager).apply {
            selectedContainerId = "C-110"
            containers = arrayListOf(se.melvaren.stc.android.net.model.Container("C-110", "PROJECT", "C-100", "Building A", listOf("BLC")))
        }
    }

    /**
     * The related actor id is A-9 followed by the id, so N-1 gives A-9N-1, the actorID that the
     * detail and edit calls pass.
     */
    private fun notification(id: String, arrival: String, actual: String? = null) = JsonObject().apply {
        addProperty("containerId", "C-110"); addProperty("BLCNotificationID", id)
        addProperty("DestinationContainerID", "C-110"); addProperty("DestinationContainer", "Building A")
        // When actual is null, addProperty stores a JSON null, so the ActualArrival key exists
        // with a null value.
        addProperty("PlateNo", "ABC123"); addProperty("EstimatedArrival", arrival); addProperty("ActualArrival", actual)
        addProperty("RelatedActorID", "A-9$id"); addProperty("IsExpress", false)
        add("PackageGroups", com.google.gson.JsonParser.parseString("""[{"PackageGroupID":"PG-1","Reference":"R1","OrderNo":"O1","SupplierName":"Acme",
            "StatusDescription":"CREATED","PackageItems":[{"PackageItemID":"PI-1","Height":1,"Width":1,"Length":1,"Weight":2,"Description":"Gips",
            "TrackingReference":"T-1","PackageType":"Kartong","StatusDescription":"CREATED"}],"Images":[]}]"""))
        // In the overview test, N-2 is the only ARRIVED notification, and it is the one expected
        // under handled.
        add("RequestedResources", com.google.gson.JsonArray()); addProperty("StatusDescription", if (actual == null) "CREATED" else "ARRIVED")
        // The same pin is set on the notification and on its actor; the pin test sends a different
        // one.
        add("Actors", com.google.gson.JsonArray()); addProperty("IsStockOrder", false); addProperty("DeletedStatus", 0); addProperty("PinCode", "654321")
    }.also {
        // The object added here is the one returned, and tests read it later expecting the
        // server's changes on it.
        server.array("notifications").add(it)
        server.array("actors").add(JsonObject().apply { addProperty("ActorID", "A-9$id"); addProperty("ActorType", "BLC"); addProperty("PinCode", "654321") })
    }

    @Test
    fun theOverviewGroupsTheDaysNotificationsIntoNotifiedAndHandled() {
        // N-1 and N-2 fall on the day and N-3 on the next, so only two notifications and their two
        // headers are expected.
        notification("N-1", "${day}T10:00:00")
        notification("N-2", "${day}T08:00:00", "${day}T09:00:00")
        notification("N-3", "2030-05-15T10:00:00")
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = NotificationFragment.getInstance(day)
        // commitNow adds the fragment at once, so its view exists on the next line.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val adapter = fragment.requireView().findViewById<RecyclerView>(R.id.rvNotifications).adapter as GroupAdapter<*>
        AppHost.waitFor { adapter.itemCount > 0 }
        // The expected order is a header with N-1 as notified, then a header with N-2, the one
        // with an actual arrival, as handled.
        val items = (0 until adapter.itemCount).map { adapter.getItem(it) }
        assertEquals(listOf(NotificationExpandableHeaderItem::class.java, NotificationNotifiedItem::class.java,
                NotificationExpandableHeaderItem::class.java, NotificationHandledItem::class.java), items.map { it.javaClass })
        // all four rows one under another on the screen, the suppliers shown as they are
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.rvNotifications)
        // Exact specs of 400 by 2000 pixels, so that all four rows are bound.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 400, 2000)
        assertEquals(4, list.childCount)
        // Each row's top lies at or below the previous row's bottom, so no two rows overlap.
        assertTrue((1 until 4).all { list.getChildAt(it).top >= list.getChildAt(it - 1).bottom })
        assertTrue(AppHost.texts(host).contains("Acme"))
        // The request log must hold a GET of C-110's notifications that got a 200.
        assertTrue(server.requests.any { it.startsWith("GET /containers/C-110/notifications") && it.endsWith("200") })

        // the tab's day arrows before the day is known: a tap does nothing, then the day shows
        val io = TestScheduler()
        // Only io work scheduled while the root fragment is created and the arrow tapped lands on
        // the TestScheduler, so the tap happens before the day has loaded. The finally block
        // restores the default io scheduler even if the tap throws.
        RxJavaPlugins.setIoSchedulerHandler { io }
        val root = NotificationRootFragment()
        try {
            host.supportFragmentManager.beginTransaction().replace(android.R.id.content, root).commitNow()
            root.requireView().findViewById<View>(R.id.ivNextDay).performClick()
        } finally { RxJavaPlugins.setIoSchedulerHandler(null) }
        // Runs the held io work; only after this is the date expected to show.
        io.triggerActions()
        AppHost.waitFor { root.requireView().findViewById<android.widget.TextView>(R.id.tvNotifDate).text.isNotEmpty() }
    }

    /**
     * Returns the stored notification's PackageGroups array.
     */
    private fun group(n: JsonObject) = n.getAsJsonArray("PackageGroups")

    @Test
    fun theDetailShowsTheNotificationAndMarkingArrivedStoresTheArrival() {
        notification("N-1", "${day}T10:00:00")
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The actorID matches the related actor that notification() made for N-1.
        NotificationDetailActivity.open(host, day, "C-110", "N-1", false, actorID = "A-9N-1")
        val screen = Robolectric.buildActivity(NotificationDetailActivity::class.java,
                org.robolectric.Shadows.shadowOf(host).nextStartedActivity).setup()
        val detail = screen.get()
        AppHost.waitFor { AppHost.texts(detail).contains("ABC123") }
        // The Arrived button shows because N-1 has no actual arrival yet.
        assertTrue(detail.findViewById<Button>(R.id.btnArrived).isShown)
        // Called on the presenter directly instead of through a time picker.
        detail.presenter.updateArrival(org.joda.time.DateTime.parse("${day}T11:30:00"))
        AppHost.waitFor { server.objects("notifications")[0].str("StatusDescription") == "ARRIVED" }
        // The arrival is stored with milliseconds, as the .000 shows.
        assertEquals("${day}T11:30:00.000", server.objects("notifications")[0].str("ActualArrival"))
        AppHost.waitFor { ShadowToast.getTextOfLatestToast() == detail.getString(R.string.marked_as_arrived) }
        // a section folds under its header; the edit form's express row and package groups are taps of their own
        AppHost.tap(detail.findViewById(R.id.notificationOverview))
        // Tapping the overview header hides its container; the tap on the resources title below
        // has no check of its own.
        assertEquals(View.GONE, detail.findViewById<View>(R.id.notificationOverviewContainer).visibility)
        AppHost.tap(detail.findViewById(R.id.resourcesTitle))
        NotificationEditActivity1.openForResult(detail, 333, day, "C-110", "N-1", false, "A-9N-1") // what ivEdit opens for an editor
        // nextStartedActivityForResult takes the intent that openForResult queued.
        val editing = Robolectric.buildActivity(NotificationEditActivity1::class.java,
                org.robolectric.Shadows.shadowOf(detail).nextStartedActivityForResult.intent).setup()
        val edit = editing.get()
        // The ?. gives the string null while the field is missing, so the wait goes on until the
        // plate is loaded.
        AppHost.waitFor { edit.findViewById<android.widget.EditText>(R.id.etPlateNo)?.text.toString() == "ABC123" }
        AppHost.tap(edit.findViewById(R.id.express))
        // The seeded notification is not express, so tapping the row turns the switch on.
        assertTrue(edit.findViewById<android.widget.Switch>(R.id.cbExpress).isChecked)
        AppHost.tap(edit.findViewById(R.id.btnPackageGroups))
        AppHost.waitFor { edit.supportFragmentManager.findFragmentByTag("package_groups") != null }
        // The edit screen is taken down before the detail screen below.
        editing.pause().stop().destroy()
        // the screen left: its refresh, still on its way, can't re-create the one kept detail presenter in the next test
        screen.pause().stop().destroy()
    }

    @Test
    fun editSavesTheDiffOfGroupsAndItemsAndDeleteRemovesTheNotification() {
        val stored = notification("N-1", "${day}T10:00:00")
        val bus = AppHost.locator.bus
        // Every bus message is kept, so that waits can look for edit messages by type.
        val messages = mutableListOf<Any>()
        val sub = bus.toObservable().subscribe { messages += it }
        val presenter = se.melvaren.stc.android.notification.detail.edit.NotificationEditPresenter.getInstance(
                bus, AppHost.locator.api, AppHost.locator.spManager, day, "C-110", "N-1", "A-100")
        // No view is attached; the flag is set directly before the notification is requested.
        presenter.isViewVisible = true
        presenter.requestNotification()
        AppHost.waitFor { messages.any { it is se.melvaren.stc.android.notification.detail.edit.NotificationEditMessage && it.notification != null } }
        // The edits below go to this object's lists and to the presenter, and the test expects all
        // of them in the save.
        val n = messages.filterIsInstance<se.melvaren.stc.android.notification.detail.edit.NotificationEditMessage>().first { it.notification != null }.notification!!
        presenter.updatePlateNo("XYZ789")
        val items = n.packageGroups[0].packageItems as MutableList
        items[0].weight = 7.0
        // Appends a copy of the first item with an empty id and tracking reference T-2.
        items.add(items[0].copy(packageItemID = "", trackingReference = "T-2"))
        presenter.addPackageGroup(se.melvaren.stc.android.net.model.PackageGroup("", null, "R2", "O2", "Beta", "CREATED",
                arrayListOf(), arrayListOf(), emptyList(), "x", arrayListOf(), linkedSetOf(), arrayListOf(), linkedSetOf()))
        presenter.saveNotification()
        // On timeout, the error carries the server's request log and the type of each message
        // seen, instead of a bare timeout.
        runCatching { AppHost.waitFor { messages.any { it is se.melvaren.stc.android.notification.detail.edit.NotificationEditMessage && it.type == 7 } } }
            .onFailure { throw AssertionError(server.requests.toString() + messages.map { (it as? se.melvaren.stc.android.base.BaseMessage)?.type }) }
        assertEquals("XYZ789", stored.str("PlateNo"))
        // One group from notification() plus the Beta group added above.
        assertEquals(2, group(stored).size())
        val items0 = group(stored)[0].asJsonObject.getAsJsonArray("PackageItems")
        assertEquals(listOf("T-1", "T-2"), items0.map { it.asJsonObject.str("TrackingReference") })
        // A delta of 0.0 requires exactly 7.0.
        assertEquals(7.0, items0[0].asJsonObject.get("Weight").asDouble, 0.0)
        assertEquals("Beta", group(stored)[1].asJsonObject.str("SupplierName"))

        // A second save with nothing changed since the first; the wait accepts any toast or a -3
        // message, and neither is checked further.
        presenter.saveNotification()
        AppHost.waitFor { ShadowToast.getTextOfLatestToast() != null || messages.any { it is se.melvaren.stc.android.notification.detail.edit.NotificationEditMessage && it.type == -3 } }
        // The delete must end in a type 6 message and an empty notifications array.
        presenter.deleteNotification()
        AppHost.waitFor { messages.any { it is se.melvaren.stc.android.notification.detail.edit.NotificationEditMessage && it.type == 6 } }
        assertTrue(server.objects("notifications").isEmpty())
        // Stops appending to messages once the test is done.
        sub.dispose()
    }

    @Test
    fun editingNeedsActorWriteAndAWrongPinIsRefused() {
        val stored = notification("N-1", "${day}T10:00:00")
        val api = AppHost.locator.api
        val token = AppHost.locator.spManager.userToken
        // The range spans the whole day, from 00:00:00.000 to 23:59:59.999, and index 0 is N-1.
        val n = api.getNotifications(token, "C-110", "${day}T00:00:00.000", "${day}T23:59:59.999").blockingFirst()[0]
        assertEquals(1, n.packageGroups[0].packageItems.size)
        // A pin different from the one notification() stored.
        n.pinCode = "000000"
        val wrongPin = runCatching { api.updateNotification(token, "C-110", "N-1", n).blockingAwait() }.exceptionOrNull()
        // If the call succeeded, wrongPin is null and the cast throws, which also fails the test.
        assertEquals(400, (wrongPin as retrofit2.HttpException).code())
        // takeUnless turns the stored JSON null into a Kotlin null, so this checks that the
        // refused update left no arrival.
        assertEquals(null, stored.get("ActualArrival").takeUnless { it.isJsonNull })
        assertFalse(generatePermissionsOf(listOf("BLC_READ")).canEditNotification)
        // ACTOR_WRITE alone is enough to edit; BLC_READ alone is not.
        assertTrue(generatePermissionsOf(listOf("ACTOR_WRITE")).canEditNotification)
    }

    /**
     * Shortens the calls above to the config helper.
     */
    private fun generatePermissionsOf(names: List<String>) = se.melvaren.stc.android.config.generatePermissions(names)
}
