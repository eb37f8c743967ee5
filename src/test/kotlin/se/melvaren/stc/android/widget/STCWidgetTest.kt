/*
 * Drives the home-screen widget through APPWIDGET_UPDATE broadcasts and through clicks on the view
 * Robolectric renders for the bound widget id, with gates coming from the app host's server data.
 * setUp binds the id to STCWidget, sets its size options and routes the computation scheduler to a
 * TestScheduler, so timed steps advance only when a test moves that clock; tearDown resets it.
 * Each update() waits until the load has visibly ended, and loadedGates reads the gate list from
 * the widget's own LOAD_FINISHED broadcast. Tests check gate order and open state, codes and ring
 * colours, the details panel, and the app launch that the widget's taps start.
 */
package se.melvaren.stc.android.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import java.time.DayOfWeek
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import se.melvaren.stc.android.AppHost
import se.melvaren.stc.android.R
import se.melvaren.stc.android.gate.GateFragment
import se.melvaren.stc.android.gate.GateHost
import se.melvaren.stc.android.gate.GateHost.NEAR_CP1
import se.melvaren.stc.android.net.model.GateLite
import se.melvaren.stc.android.route.BLCUserTabActivity
import se.melvaren.stc.android.splash.SplashActivity
import se.melvaren.stc.stubs.StcServer
import se.melvaren.stc.stubs.StcServer.Companion.arr
import se.melvaren.stc.stubs.StcServer.Companion.str

/** The home-screen widget as the launcher drives it (APPWIDGET_UPDATE broadcasts, taps on its views). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class STCWidgetTest {

    private lateinit var server: StcServer
    private val manager get() = AppWidgetManager.getInstance(AppHost.app)
    /**
     * Read anew on each access, so it reflects the widget's current rendering.
     */
    private val view: View get() = shadowOf(manager).getViewFor(ID)
    /**
     * Set as the computation scheduler in setUp, so delays such as the details timeout pass only
     * through advanceTimeBy.
     */
    private val timer = TestScheduler()

    @Before
    fun setUp() {
        server = AppHost.start()
        RxJavaPlugins.setComputationSchedulerHandler { timer }
        // Binds the id to STCWidget before any options or broadcasts target it.
        shadowOf(manager).bindAppWidgetId(ID, ComponentName(AppHost.app, STCWidget::class.java))
        manager.updateAppWidgetOptions(ID, bundleOf(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH to 250, AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT to 80))
    }

    @After
    fun tearDown() {
        // Resets the handler, so later tests use the real computation scheduler.
        RxJavaPlugins.setComputationSchedulerHandler(null)
    }

    /** The launcher's update of the placed widget (no extras), until the load has finished. */
    private fun update() {
        // Targets STCWidget explicitly and names only this widget's id.
        AppHost.app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(ComponentName(AppHost.app, STCWidget::class.java))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(ID)))
        // The load counts as finished only when the overlay is hidden and the refresh icon is
        // visible.
        AppHost.waitFor { view.findViewById<View>(R.id.overlay).visibility != View.VISIBLE && view.findViewById<View>(R.id.ivRefresh).visibility == View.VISIBLE }
    }

    /** The gates the widget's load handed to itself (its own LOAD_FINISHED broadcast). */
    private fun loadedGates(): List<GateLite> = shadowOf(AppHost.app).broadcastIntents
            .last { it.getStringExtra(STCWidget.STATE) == STCWidget.LOAD_FINISHED }.getParcelableArrayListExtra(STCWidget.GATES)!!

    private fun text(id: Int) = view.findViewById<TextView>(id).text.toString()
    private fun shown(id: Int) = view.findViewById<View>(id).visibility == View.VISIBLE

    private fun tap(id: Int) {
        // After the click, a waitFor on true is the same pause used after other taps.
        view.findViewById<View>(id).performClick()
        AppHost.waitFor { true }
    }

    /** The colour of the ring drawn for gate [n] (its top middle). */
    private fun ringColour(n: Int): Int {
        // Throws ClassCastException if the ring's drawable is not a BitmapDrawable.
        val bitmap = (view.findViewById<ImageView>(RINGS[n - 1]).drawable as BitmapDrawable).bitmap
        // A 2dp stroke in whole pixels. The pixel at mid width and that many rows down is sampled,
        // so density 1.5 gives row 3.
        val stroke = (2 * AppHost.app.resources.displayMetrics.density).toInt()
        return bitmap.getPixel(bitmap.width / 2, stroke)
    }

    /** The app opened by the widget's intent: the start screen, then the tab screen it opens. */
    private fun openApp(splashIntent: Intent): BLCUserTabActivity {
        // The splash is built from the widget's intent. The activity it starts during setup
        // supplies the tab screen's intent, and nextStartedActivity would be null without it.
        val splash = Robolectric.buildActivity(SplashActivity::class.java, splashIntent).setup().get()
        return Robolectric.buildActivity(BLCUserTabActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
    }

    /**
     * Throws NoSuchElementException if actor A-900 is absent.
     */
    private fun actorA900(): JsonObject = server.objects("actors").first { it.str("ActorID") == "A-900" }

    /** A gate of A-900 at [geo], giving access in the Swedish week-seconds [parts]. */
    private fun addGate(id: String, name: String, geo: String, vararg parts: Pair<Long, Long>) {
        // Each pair becomes one schedule part with WeekStart and WeekStop in seconds.
        val templateParts = JsonArray().apply { parts.forEach { p -> add(JsonObject().apply { addProperty("WeekStart", p.first); addProperty("WeekStop", p.second) }) } }
        // Appends to A-900 an access set for checkpoint id with one schedule template holding
        // those parts.
        actorA900().arr("AccessSets").add(JsonObject().apply {
            addProperty("AccessSetID", "AS-$id"); addProperty("CheckPointID", id); addProperty("Checkpoint", name); addProperty("GeoLocation", geo)
            add("ScheduleTemplates", JsonArray().apply { add(JsonObject().apply { addProperty("Description", name); add("ScheduleParts", templateParts) }) })
        })
    }

    /**
     * Seconds since Monday 00:00 of the current week in Stockholm time. For example, Tuesday 01:00
     * gives 86400 + 3600 = 90000.
     */
    private fun nowInWeek() = ZonedDateTime.now(ZoneId.of("Europe/Stockholm")).let { now ->
        ChronoUnit.SECONDS.between(now.toLocalDate().with(DayOfWeek.MONDAY).atStartOfDay(now.zone), now)
    }

    @Test
    fun staffOpensTheNearestGateFromTheWidget() {
        // Places the device near CP-1, and the widget orders gates by distance from here.
        GateHost.setPosition(NEAR_CP1.first, NEAR_CP1.second)
        GateHost.signIn(email = "staff@stc.example", password = "Staff#2024")
        update()
        // Only two gates exist here, so the third slot stays hidden.
        assertEquals(listOf("CP-1", "CP-2"), loadedGates().map { it.gateID })
        assertTrue(shown(R.id.gate1Container) && shown(R.id.gate2Container) && !shown(R.id.gate3Container))
        // The code is the first three letters of the name, so Gate 1 gives Gat.
        assertEquals("Gat", text(R.id.tvGate1Code))

        tap(R.id.ivGate1Ring)
        assertTrue(shown(R.id.detailsContainer) && shown(R.id.tvOpen))
        assertEquals("Gate 1", text(R.id.tvGateName))
        assertEquals(AppHost.app.getString(R.string.distance_metre_placeholder, 12), text(R.id.tvGateDistance)) // 12.5 m

        // Open does not open the gate in the widget. It starts SplashActivity with the gate as the
        // OPEN_GATE extra.
        tap(R.id.tvOpen)
        val splashIntent = shadowOf(AppHost.app).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, splashIntent.component!!.className)
        val gate = splashIntent.getParcelableExtra<GateLite>(SplashActivity.OPEN_GATE)!!
        assertEquals("CP-1", gate.gateID)
        // the details fall back to the gates after 15 s
        timer.advanceTimeBy(15, TimeUnit.SECONDS)
        AppHost.waitFor { !shown(R.id.detailsContainer) }
        assertTrue(shown(R.id.gate1Container))

        // the start screen hands the gate on to the tab screen, whose Gate tab opens it as a tap on its row does
        val tabs = openApp(splashIntent)
        // The gate is opened only once the Gate tab's fragment is resumed.
        AppHost.waitFor { tabs.supportFragmentManager.fragments.any { it is GateFragment && it.isResumed } }
        GateHost.runStartedLocationService()
        // Opening with a reason makes the server record one job, for CP-1.
        GateHost.openWithReason(tabs.supportFragmentManager.fragments.filterIsInstance<GateFragment>().single(), "900900")
        AppHost.waitFor { server.objects("jobs").isNotEmpty() }
        assertEquals("CP-1", server.objects("jobs").single().str("CheckpointID"))
        assertNull(tabs.intent.getParcelableExtra<GateLite>(SplashActivity.OPEN_GATE)) // opened once: a new view of the tab opens it no more
    }

    @Test
    fun theNearestThreeGatesByDistanceOpenOnesMarked() {
        // The current week time, used to place schedule windows around now.
        val now = nowInWeek()
        addGate("CP-3", "Far gate", "59.4000, 18.2000", 0L to 604799L)                  // ~10 km, open
        // The % 604800 keeps the window inside one week: now = 604000 gives a start of 611200 %
        // 604800 = 6400.
        addGate("CP-4", "Near closed", "59.3296, 18.0690", (now + 7200) % 604800 to (now + 7300) % 604800) // ~40 m, closed now
        // coerceAtLeast(0) keeps the start from going negative in the first ten minutes after
        // Monday 00:00.
        addGate("CP-5", "Open window", "59.3310, 18.0720", (now - 600).coerceAtLeast(0) to now + 600)      // ~270 m, open now
        actorA900().arr("AccessSets").first { it.asJsonObject.str("CheckPointID") == "CP-2" }.asJsonObject
                .add("ScheduleTemplates", JsonArray())                                       // no schedule: closed
        GateHost.setPosition(NEAR_CP1.first, NEAR_CP1.second)
        GateHost.signIn(email = "staff@stc.example", password = "Staff#2024")
        update()

        val gates = loadedGates()
        // Only the three nearest gates are kept, ordered by distance whether or not they are open.
        assertEquals(listOf("CP-1", "CP-4", "CP-2"), gates.map { it.gateID })
        assertEquals(listOf(true, false, false), gates.map { it.isActive })
        assertTrue(gates.zipWithNext().all { (a, b) -> a.distance <= b.distance })
        assertEquals(listOf("Gat", "Nea", "Gat"), listOf(R.id.tvGate1Code, R.id.tvGate2Code, R.id.tvGate3Code).map { text(it) })
        val blue = AppHost.app.getColor(R.color.blue)
        val red = AppHost.app.getColor(R.color.red)
        // Open gates draw a blue ring and closed ones a red ring.
        assertEquals(listOf(blue, red, red), (1..3).map { ringColour(it) })

        // a closed gate's details offer no opening
        tap(R.id.ivGate2Ring)
        assertEquals("Near closed", text(R.id.tvGateName))
        assertTrue(shown(R.id.detailsContainer))
        assertFalse(shown(R.id.tvOpen))

        // the window gate is open once the nearer ones are gone
        actorA900().arr("AccessSets").removeAll { it.asJsonObject.str("CheckPointID") in setOf("CP-2", "CP-4") }
        update()
        // With CP-2 and CP-4 gone, CP-5 and CP-3 move up, and all three are open.
        assertEquals(listOf("CP-1" to true, "CP-5" to true, "CP-3" to true), loadedGates().map { it.gateID to it.isActive })

        // a refresh the server fails says so
        server.array("actors").remove(actorA900())
        update()
        assertTrue(shown(R.id.tvInfo))
        assertEquals(AppHost.app.getString(R.string.something_went_wrong), text(R.id.tvInfo))
    }

    @Test
    fun withoutSessionOrLocationPermissionTheWidgetSendsToTheApp() {
        // Without a session, the widget asks the user to log in and shows no gates.
        update()
        assertEquals(AppHost.app.getString(R.string.login_blc), text(R.id.tvInfo))
        assertFalse(shown(R.id.gate1Container))

        GateHost.signIn(email = "staff@stc.example", password = "Staff#2024")
        // Signed in but with location denied, the widget asks for the permission instead.
        shadowOf(AppHost.app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        update()
        assertEquals(AppHost.app.getString(R.string.allow_location), text(R.id.tvInfo))
        // Tapping the info text opens the app with the NEAREST_DOOR extra set.
        tap(R.id.tvInfo)
        val splashIntent = shadowOf(AppHost.app).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, splashIntent.component!!.className)
        assertTrue(splashIntent.getBooleanExtra(SplashActivity.NEAREST_DOOR, false))
        // the Gate tab asks for the location permission
        val tabs = openApp(splashIntent)
        AppHost.waitFor { shadowOf(tabs).lastRequestedPermission?.requestedPermissions?.contains(android.Manifest.permission.ACCESS_FINE_LOCATION) == true }
    }

    companion object {
        /**
         * The one widget id that every test binds, sizes and updates.
         */
        const val ID = 7
        /**
         * Ring ImageViews by gate slot; ringColour(n) reads entry n - 1.
         */
        val RINGS = listOf(R.id.ivGate1Ring, R.id.ivGate2Ring, R.id.ivGate3Ring)
    }
}
