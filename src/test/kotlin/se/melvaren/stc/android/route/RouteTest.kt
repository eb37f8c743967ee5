/*
 * Runs the route selection, route overview and stop delivery flows under Robolectric, against a
 * server object whose JSON data each test edits and asserts on. setUp starts the app host, resets
 * the routes to a freshly built server's copy dated today, empties deliveries, signs a user in,
 * seeds the local database with two containers, their unloading areas and the user, and then
 * records every bus message. Tests either build activities and tap their views, pausing with
 * AppHost.waitFor, or call presenters directly and wait, through received, for the bus message
 * that ends each step. Assertions then read the server's routes and deliveries to see what the app
 * sent.
 */
package se.melvaren.stc.android.route

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Environment
import android.view.View
import android.widget.CheckedTextView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.gson.JsonObject
import com.prolificinteractive.materialcalendarview.CalendarDay
import java.io.File
import org.joda.time.LocalDate
import org.joda.time.DateTimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import se.melvaren.stc.android.AppHost
import se.melvaren.stc.android.R
import se.melvaren.stc.android.base.BaseMessage
import se.melvaren.stc.android.base.STCDialog
import se.melvaren.stc.android.config.generateToken
import se.melvaren.stc.android.database.entites.TableContainer
import se.melvaren.stc.android.database.entites.TableContainerMe
import se.melvaren.stc.android.database.entites.TableUnloadingArea
import se.melvaren.stc.android.database.entites.TableUser
import se.melvaren.stc.android.recipient.RecipientSelectorActivity
import se.melvaren.stc.android.route.detail.RouteDetailActivity
import se.melvaren.stc.android.route.detail.RouteDetailMessage
import se.melvaren.stc.android.route.detail.RouteDetailPresenter
import se.melvaren.stc.android.route.detail.SignatureActivity
import se.melvaren.stc.android.route.overview.DeliveryStatus
import se.melvaren.stc.android.route.overview.RouteOverviewMessage
import se.melvaren.stc.android.route.overview.RouteOverviewPresenter
import se.melvaren.stc.android.utils.DatePickerNew
import se.melvaren.stc.stubs.StcServer
import se.melvaren.stc.stubs.StcServer.Companion.str

/** Picking or taking over a route, and the route overview with its delivery, against the STC server stand-in. */
@RunWith(RobolectricTestRunner::class)
class RouteTest {

    /**
     * Set in setUp from AppHost.start(). Its data holds the JSON arrays routes and deliveries,
     * which the app's calls change and the tests read.
     */
    private lateinit var server: StcServer
    /**
     * A getter, so each access reads AppHost.locator at call time and sees what the host set up in
     * setUp, not the value at construction.
     */
    private val locator get() = AppHost.locator
    /**
     * Today's date in Stockholm time in ISO form (yyyy-MM-dd). It is used both as every route's
     * date and as the day the screens open on.
     */
    private val today = LocalDate.now(DateTimeZone.forID("Europe/Stockholm")).toString()
    /**
     * Every bus message since setUp, in arrival order. Each access locks the list, because the bus
     * subscriber appends to it while the test thread reads it.
     */
    private val messages = mutableListOf<Any>()

    @Before
    fun setUp() {
        // Starts the app host. The returned server's data is what the app's API calls read and
        // write in the assertions below.
        server = AppHost.start()
        // JsonObject.add replaces the existing routes property, so each test starts from the
        // routes a newly built server holds.
        server.data.add("routes", StcServer().data["routes"])
        // Deliveries start empty, so tests can wait for deliveries().isNotEmpty() and then take
        // single().
        server.data.add("deliveries", com.google.gson.JsonArray())
        // Puts every route at midnight today with a +02:00 offset. The screens opened on today
        // list only routes of that day, as the day-switching test shows.
        routes().forEach { it.addProperty("RouteDate", "${today}T00:00:00.000+02:00") }
        // Signs in through the app's own API and stores the tokens and the user id, so later calls
        // run as user U-1.
        val auth = locator.api.authenticateUser("staff@stc.example", "Staff#2024").blockingFirst()
        locator.spManager.userToken = generateToken(auth.accessToken)
        locator.spManager.refreshToken = auth.refreshToken
        locator.spManager.userId = "U-1"
        // The !! operators make setup fail at once if the database or a DAO is null.
        val db = locator.database!!
        // C-110 and C-120 go into both the containerMe and the container tables, with the same
        // type and description.
        listOf("C-110" to "Building A", "C-120" to "Building B").forEach { (id, d) ->
            db.containerMeDAO()!!.insert(TableContainerMe().apply { containerId = id; containerType = "PROJECT"; description = d })
            db.containerDAO()!!.insert(TableContainer().apply { containerId = id; containerType = "PROJECT"; description = d })
        }
        // Each container gets one unloading area with its own colour.
        listOf(Triple("UA-1", "C-110", "#FF8800"), Triple("UA-2", "C-120", "#3366CC")).forEach { (id, c, color) ->
            db.unloadingAreaDAO()!!.insert(TableUnloadingArea().apply { unloadingAreaID = id; containerID = c; this.color = color })
        }
        // This user's full name is what the takeover writes as DriverUserFullName and what the
        // detail screen shows as the default recipient.
        db.userDAO()!!.insert(TableUser().apply { userId = "U-1"; firstName = "Sara"; lastName = "Lind" })
        // Records every bus message for received() to search.
        locator.bus.toObservable().subscribe { synchronized(messages) { messages += it } }
    }

    private fun routes() = server.data.getAsJsonArray("routes").map { it.asJsonObject }
    /**
     * Throws NoSuchElementException if no route has that BLCRouteID.
     */
    private fun route(id: String) = routes().first { it.str("BLCRouteID") == id }
    /**
     * Returns the StatusDescription of the actor's entry in the route's ActorDeliveryStatus array.
     * It throws if that actor has no entry.
     */
    private fun status(routeId: String, actorId: String) = route(routeId).getAsJsonArray("ActorDeliveryStatus")
        .map { it.asJsonObject }.first { it.str("ActorID") == actorId }.str("StatusDescription")
    private fun deliveries() = server.data.getAsJsonArray("deliveries").map { it.asJsonObject }
    /**
     * Waits until some recorded message is a T that matches cond, then returns the latest match.
     * The list is cleared only in overview(), so a match left over from an earlier step of the
     * same test also ends the wait.
     */
    private inline fun <reified T> received(crossinline cond: (T) -> Boolean = { true }): T {
        AppHost.waitFor { synchronized(messages) { messages.any { it is T && cond(it) } } }
        return synchronized(messages) { messages.last { it is T && cond(it) } as T }
    }

    /**
     * Waits for the dialog fragment with this tag and clicks the positive button of its
     * AlertDialog. It then calls waitFor on true, the same pause these tests use after other taps.
     */
    private fun clickPositive(fragments: () -> List<Fragment>, tag: String) {
        AppHost.waitFor { fragments().any { it.tag == tag } }
        ((fragments().first { it.tag == tag } as STCDialog).dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppHost.waitFor { true }
    }

    /**
     * Opens the route screen for C-110 today and takes R-2 from the other drivers' list.
     * Confirming both dialogs reassigns R-2 on the server, saves it as the last route and posts
     * RouteChangedMessage.
     */
    @Test
    fun aDriverTakesOverAnotherDriversRouteOnTheRouteScreen() {
        val intent = Intent(AppHost.app, RouteSelectorActivity::class.java)
            .putExtra("container_ids", arrayListOf("C-110")).putExtra("date", today)
        val activity = Robolectric.buildActivity(RouteSelectorActivity::class.java, intent).setup().get()
        AppHost.waitFor { activity.findViewById<ViewPager>(R.id.pager)?.adapter != null }
        // The other drivers' list is expected on page 1. The fragment is then found by holding two
        // routes, not by its position.
        activity.findViewById<ViewPager>(R.id.pager).currentItem = 1
        AppHost.waitFor { true }
        val root = activity.supportFragmentManager.fragments.first()
        // Walks two levels of child fragments and picks the selector fragment whose adapter holds
        // two routes. first throws if none does.
        val others = root.childFragmentManager.fragments.first().childFragmentManager.fragments
            .map { it as RouteSelectorFragment }.first { it.adapter.routes.size == 2 }
        val list = others.requireView().findViewById<RecyclerView>(R.id.rvItems)
        // Measuring and laying out by hand gives the RecyclerView bounds so that it binds view
        // holders. Without this, position 1 may have no holder and the !! would throw.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        // Position 1 is expected to hold R-2, the route that the assertions below check.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        AppHost.waitFor { activity.findViewById<Button>(R.id.btnDone).isShown }
        activity.findViewById<Button>(R.id.btnDone).performClick()
        // Confirms the change dialog. The success dialog appearing afterwards shows that the
        // reassignment went through.
        clickPositive({ root.childFragmentManager.fragments }, "route_change_dialog")
        AppHost.waitFor { root.childFragmentManager.fragments.any { it.tag == "route_change_success_dialog" } }
        assertEquals("U-1", route("R-2").str("DriverUserID"))
        assertEquals("Sara Lind", route("R-2").str("DriverUserFullName"))
        clickPositive({ root.childFragmentManager.fragments }, "route_change_success_dialog")
        // Confirming success finishes the activity after the chosen route and container have been
        // stored.
        AppHost.waitFor { activity.isFinishing }
        assertEquals("R-2", locator.spManager.lastRouteId)
        assertEquals("C-110", locator.spManager.lastBlcContainerId)
        assertEquals("R-2", received<RouteChangedMessage>().selectedRouteId)
    }

    @Test
    fun theRouteScreenShowsTheRoutesOfEachDayChosen() {
        // R-2 moves to tomorrow, with a +01:00 offset. From here on, today lists only R-1 and
        // tomorrow only R-2.
        val tomorrow = LocalDate.parse(today).plusDays(1).toString()
        route("R-2").addProperty("RouteDate", "${tomorrow}T00:00:00.000+01:00")
        val intent = Intent(AppHost.app, RouteSelectorActivity::class.java)
            .putExtra("container_ids", arrayListOf("C-110")).putExtra("date", today)
        val io = TestScheduler() // the day not known yet: a tap on the next day does nothing
        // While this handler is set, all io() work is queued on the TestScheduler and does not
        // run. Today's load is therefore still pending when ivNextDay is tapped.
        RxJavaPlugins.setIoSchedulerHandler { io }
        // The finally block resets the handler even if setup throws. Only work scheduled during
        // setup and the first tap stays on the held scheduler.
        val activity = try {
            Robolectric.buildActivity(RouteSelectorActivity::class.java, intent).setup().get().also { it.findViewById<View>(R.id.ivNextDay).performClick() }
        } finally { RxJavaPlugins.setIoSchedulerHandler(null) }
        // Runs the held work, so today's routes load after the tap that was ignored.
        io.triggerActions()
        val root = activity.supportFragmentManager.fragments.first()
        // Collects route ids from selector fragments that are added and have a view, found under
        // pages that are added and not being removed. distinct counts a route listed in several
        // such fragments once.
        fun shown(): List<String> = root.childFragmentManager.fragments.filter { it.isAdded && !it.isRemoving }
            .flatMap { it.childFragmentManager.fragments }.filterIsInstance<RouteSelectorFragment>()
            .filter { it.isAdded && it.view != null }.flatMap { f -> f.adapter.routes.map { it.blcRouteId } }.distinct()
        AppHost.waitFor { shown() == listOf("R-1") }
        activity.findViewById<android.view.View>(R.id.ivNextDay).performClick()
        // The next day shows R-2, and going back brings R-1 again.
        AppHost.waitFor { shown() == listOf("R-2") }
        activity.findViewById<android.view.View>(R.id.ivPreviousDay).performClick()
        AppHost.waitFor { shown() == listOf("R-1") }
    }

    @Test
    fun theDatePickersOkGivesTheDayItShowsSelected() {
        val intent = Intent(AppHost.app, RouteSelectorActivity::class.java)
            .putExtra("container_ids", arrayListOf("C-110")).putExtra("date", today)
        // Tapping this header opens the date picker, and the header text shows the day chosen.
        val header = Robolectric.buildActivity(RouteSelectorActivity::class.java, intent).setup().get().findViewById<TextView>(R.id.tvNotifDate)
        // LocalDate.now() in the default zone, unlike today, which uses Stockholm time.
        val now = LocalDate.now()
        // A day in the same month other than today: tomorrow on the 1st, otherwise yesterday. Its
        // cell is then visible in the month the picker opens on.
        val other = (if (now.dayOfMonth == 1) now.plusDays(1) else now.minusDays(1)).toString()
        // Opens the picker from the header, lets choose act on it, presses OK and returns the
        // header text that results.
        fun pick(choose: (DatePickerNew) -> Unit): String {
            AppHost.tap(header)
            // Throws ClassCastException if the latest dialog is not a DatePickerNew.
            val picker = ShadowDialog.getLatestDialog() as DatePickerNew
            choose(picker)
            AppHost.tap(picker.findViewById(R.id.tvOk))
            AppHost.waitFor { true }
            return header.text.toString()
        }
        // Finds the shown CheckedTextView whose date, read through getDate by reflection, is the
        // other day. The month is shifted by 1, so a CalendarDay month of 4 maps to LocalDate
        // month 5.
        val tapOther: (DatePickerNew) -> Unit = { picker ->
            fun cell() = AppHost.views(picker.window!!.decorView).firstOrNull { v -> v is CheckedTextView && v.isShown &&
                (v.javaClass.getMethod("getDate").apply { isAccessible = true }.invoke(v) as CalendarDay).let { LocalDate(it.year, it.month + 1, it.day).toString() == other } }
            AppHost.waitFor { cell() != null }
            AppHost.tap(cell()!!)
        }
        // A chosen day other than today shows as its plain ISO date, while today shows through the
        // today_date string.
        assertEquals(other, pick(tapOther))
        // Today, then OK: today, not the day tapped before
        assertEquals(AppHost.app.getString(R.string.today_date, now.toString()), pick { AppHost.tap(it.findViewById(R.id.tvTodayBtn)) })
        // OK alone: the day the picker opens on (today)
        pick(tapOther)
        assertEquals(AppHost.app.getString(R.string.today_date, now.toString()), pick { })
    }

    /**
     * Builds the presenter for C-110 and marks its view visible before requesting. It passes
     * isToday only when the date is today's, then waits for ROUTES_LOADED, after which
     * RouteRepo.instance holds the routes the tests read.
     */
    private fun selectionPresenter(date: String) = RouteSelectionPresenter.getInstance(locator.bus, locator.api, locator.spManager,
        arrayListOf("C-110"), true, locator.logManager, locator.database!!).also {
        it.isViewVisible = true
        it.requestRoutes(date = date, isToday = date == today, isFuture = false)
        received<RouteSelectionMessage> { m -> m.type == RouteSelectionMessage.ROUTES_LOADED }
    }

    @Test
    fun aPastRouteIsNotTakenOverAndOwnRoutesNeedNoConfirmation() {
        val yesterday = LocalDate.parse(today).minusDays(1).toString()
        // Moves every route to yesterday, so the selection runs with isToday false.
        routes().forEach { it.addProperty("RouteDate", "${yesterday}T00:00:00.000+02:00") }
        val presenter = selectionPresenter(yesterday)
        // Only R-1 belongs to U-1. R-2 belongs to U-9, as checked below.
        assertEquals(listOf("R-1"), RouteRepo.instance.myRoutes!!.map { it.blcRouteId })
        // Choosing another driver's route first asks for confirmation, through a
        // CHANGE_ROUTE_DIALOG message that carries a descriptor.
        presenter.doneClicked(RouteRepo.instance.allRoutes!!.first { it.blcRouteId == "R-2" }, yesterday, RouteSelectionPresenter.ASSIGN)
        assertNotNull(received<RouteSelectionMessage> { it.type == RouteSelectionMessage.CHANGE_ROUTE_DIALOG }.descriptor)
        // Confirming the change on a past day ends in a something_went_wrong toast, leaves R-2
        // with U-9 and stores isTodayOrFuture as false.
        presenter.changeRoute()
        assertEquals(R.string.something_went_wrong, received<RouteSelectionMessage> { it.type == BaseMessage.SHOW_TOAST }.resId)
        assertEquals("U-9", route("R-2").str("DriverUserID"))
        assertEquals(false, locator.spManager.isTodayOrFuture)

        // Choosing one's own route posts RouteChangedMessage directly, with no dialog, and stores
        // the ASSIGN mode as isAssign.
        presenter.doneClicked(RouteRepo.instance.myRoutes!!.first(), yesterday, RouteSelectionPresenter.ASSIGN)
        assertEquals("R-1", received<RouteChangedMessage>().selectedRouteId)
        assertEquals(true, locator.spManager.isAssign)
    }

    private fun overview(): Map<DeliveryStatus, List<String>> {
        // Cleared first, so the ACTORS_LOADED found below comes from this load and not from an
        // earlier one.
        synchronized(messages) { messages.clear() }
        // Loads the actors of R-1 in C-110 for today and returns their ids grouped by delivery
        // status.
        RouteOverviewPresenter.getInstance(locator.bus, locator.api, locator.spManager, locator.database!!).apply {
            isViewVisible = true
            setInitialRouteAndContainerIfNeeded("R-1", "C-110")
            loadActors(true, today)
        }
        return received<RouteOverviewMessage> { it.type == RouteOverviewMessage.ACTORS_LOADED }.actors!!
            .mapValues { (_, actors) -> actors.map { it.actorId } }
    }

    /** The detail screen of stop A-501, its recipient shown. */
    private fun openStop(): RouteDetailActivity {
        // The recipient field filling with the signed-in user's full name marks the stop's detail
        // as loaded.
        val intent = Intent(AppHost.app, RouteDetailActivity::class.java).putExtra("route_id", "R-1")
            .putExtra("actor_id", "A-501").putExtra("container_id", "C-110").putExtra("enable_bottom_sheet", true)
        val activity = Robolectric.buildActivity(RouteDetailActivity::class.java, intent).setup().get()
        AppHost.waitFor { activity.findViewById<EditText>(R.id.etRecipient).text.toString() == "Sara Lind" }
        return activity
    }

    @Test
    fun aStopIsDeliveredWithSignatureAndPhotosOnTheDetailScreen() {
        // Before any delivery, both stops of R-1 are pending.
        assertEquals(mapOf(DeliveryStatus.Pending to listOf("A-501", "A-502")), overview())
        shadowOf(AppHost.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = openStop()
        assertTrue(AppHost.texts(activity).containsAll(listOf("Dock 1", "(STC Test AB)", "Building A", "+46 8 123 456", "2")))
        assertTrue(AppHost.texts(activity).any { it.startsWith("Route RT-1001, ") })
        // the stop's phone number: Android grants CALL_PHONE only if the manifest declares it, then the dialer opens
        val dialer = ComponentName("com.android.dialer", "com.android.dialer.Dialer")
        // Telephony and a dialer that matches ACTION_DIAL on tel: are registered, so a dial intent
        // from the tap has an activity to resolve to.
        shadowOf(activity.packageManager).apply {
            setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
            addActivityIfNotPresent(dialer)
            addIntentFilterForActivity(dialer, IntentFilter(Intent.ACTION_DIAL).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("tel") })
        }
        activity.findViewById<TextView>(R.id.tvPhone).performClick()
        // The tap asks for a permission. The answer given here is granted for each permission the
        // manifest declares and denied for any other.
        val asked = shadowOf(activity).lastRequestedPermission
        val declared = activity.packageManager.getPackageInfo(activity.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, asked.requestedPermissions
            .map { if (it in declared) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }.toIntArray())
        // The dial intent carries the number exactly as shown, spaces included.
        assertEquals("tel:+46 8 123 456", shadowOf(activity).nextStartedActivity.dataString)

        val pictures = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // One photo is placed in STC/R-1_A-501 under the pictures directory, and the delivery body
        // then carries exactly one photo.
        File(pictures, "STC/R-1_A-501").apply { mkdirs() }.resolve("photo.png").writeBytes(PNG)
        activity.findViewById<Button>(R.id.btnSign).performClick()
        AppHost.waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(SignatureActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The signature file is written before RESULT_OK is fed back, because that result carries
        // no data.
        File(pictures, "STC/signature.png").writeBytes(PNG)
        shadowOf(activity).receiveResult(Intent(activity, SignatureActivity::class.java), Activity.RESULT_OK, null)

        // The delivery is sent after the signature result, and the server stores its body in
        // deliveries.
        AppHost.waitFor { deliveries().isNotEmpty() }
        val body = deliveries().single()
        assertEquals("U-1", body.str("RecieverUserID"))
        // Both package items of A-501 are sent, in this order, as DELIVERY_CONFIRMED.
        assertEquals(listOf("PI-11", "PI-12"), body.getAsJsonArray("PackageItems").map { (it as JsonObject).str("PackageItemID") })
        assertTrue(body.getAsJsonArray("PackageItems").all { (it as JsonObject).str("Status") == "DELIVERY_CONFIRMED" })
        assertTrue(!body.str("Signature").isNullOrEmpty())
        assertEquals(1, body.getAsJsonArray("Photos").size())
        assertEquals(false, body["DeliveryWithoutSignature"].asBoolean)
        // The server marks A-501 complete, and a fresh overview moves it to Delivered while A-502
        // stays pending.
        assertEquals("DELIVERY_COMPLETE", status("R-1", "A-501"))
        assertEquals(mapOf(DeliveryStatus.Delivered to listOf("A-501"), DeliveryStatus.Pending to listOf("A-502")), overview())
    }

    @Test
    fun aRecipientTypedByNameBecomesTheStopsRecipient() {
        val activity = openStop()
        // Tapping the field starts the recipient selector. Its intent is used both to build that
        // activity and to return its result.
        activity.findViewById<EditText>(R.id.etRecipient).performClick()
        AppHost.waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val request = shadowOf(activity).nextStartedActivity
        val selector = Robolectric.buildActivity(RecipientSelectorActivity::class.java, request).setup().get()
        // Typing is done only once the selector has enabled its field.
        AppHost.waitFor { selector.findViewById<EditText>(R.id.etRecipient).isEnabled }
        selector.findViewById<EditText>(R.id.etRecipient).setText("Jonas Vik")
        selector.findViewById<Button>(R.id.btnAdd).performClick()
        AppHost.waitFor { selector.isFinishing }
        // The selector's result intent is fed back as the answer to the request that started it.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(selector).resultIntent)
        AppHost.waitFor { activity.findViewById<EditText>(R.id.etRecipient).text.toString() == "Jonas Vik" }
    }

    /**
     * Requests the stop's detail and waits for a RouteDetailMessage of type 4, the type from which
     * the tests take actorDetail.
     */
    private fun detailPresenter(actorId: String) = RouteDetailPresenter.getInstance(locator.bus, locator.api, locator.spManager,
        "C-110", "R-1", actorId, locator.logManager, locator.appGson, locator.database!!).also {
        it.isViewVisible = true
        it.requestDetail()
        received<RouteDetailMessage> { m -> m.type == 4 }
    }

    @Test
    fun aPartialDeliveryNeedsACommentAndSendsOnlyTheCheckedItems() {
        val presenter = detailPresenter("A-501")
        // Unchecks the second item of the first package group in the loaded detail. Only PI-11 is
        // sent later, which shows that the presenter reads this flag.
        received<RouteDetailMessage> { it.type == 4 }.actorDetail!!.packageGroups[0].items[1].isSelected = false
        // With the third flag set and no comments, the presenter stops at a no_comments toast and
        // sends nothing.
        presenter.deliver(null, emptyList(), true, false)
        assertEquals(R.string.no_comments, received<RouteDetailMessage> { it.type == BaseMessage.SHOW_TOAST }.resId)
        // Any comment lets the delivery go through, and the map's value becomes the body's
        // Comment.
        presenter.comments = hashMapOf("damaged" to "Damaged material")
        presenter.deliver(null, emptyList(), true, false)
        AppHost.waitFor { deliveries().isNotEmpty() }
        val body = deliveries().single()
        assertEquals(listOf("PI-11"), body.getAsJsonArray("PackageItems").map { (it as JsonObject).str("PackageItemID") })
        assertEquals("Damaged material", body.str("Comment"))
        // This delivery is sent without a signature and sets the stop's status to
        // DELIVERY_PARTIAL.
        assertEquals(true, body["DeliveryWithoutSignature"].asBoolean)
        assertEquals("DELIVERY_PARTIAL", status("R-1", "A-501"))
    }

    @Test
    fun noDeliveryMarksEveryItemUnableAndTheStopNotDelivered() {
        val presenter = detailPresenter("A-502")
        // With the fourth flag set, A-502's only item is sent as UNABLE_TO_DELIVER with no
        // receiver, and the overview then lists A-502 as NotDelivered.
        presenter.deliver(null, emptyList(), false, true)
        AppHost.waitFor { deliveries().isNotEmpty() }
        val body = deliveries().single()
        assertEquals("UNABLE_TO_DELIVER", (body.getAsJsonArray("PackageItems").single() as JsonObject).str("Status"))
        assertEquals(null, body.str("RecieverUserID"))
        assertEquals(mapOf(DeliveryStatus.Pending to listOf("A-501"), DeliveryStatus.NotDelivered to listOf("A-502")), overview())
    }

    @Test
    fun aNormalDeliveryNeedsASignature() {
        val presenter = detailPresenter("A-501")
        // With both flags false and no signature, the presenter shows an add_signature toast and
        // nothing reaches the server.
        presenter.deliver(null, emptyList(), false, false)
        assertEquals(R.string.add_signature, received<RouteDetailMessage> { it.type == BaseMessage.SHOW_TOAST }.resId)
        assertTrue(deliveries().isEmpty())
    }

    companion object {
        /** A 1x1 PNG. */
        private val PNG = android.util.Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", 0)
    }
}
