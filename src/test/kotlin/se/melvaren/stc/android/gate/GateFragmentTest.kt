/*
 * Tests the gate tab of a signed-in staff user end to end, against the stub server. openTab adds a
 * GateFragment to a bare activity and waits until its gate list shows rows. tapGate sets the
 * device position through GateHost, taps a gate row and then runs the location service the app
 * asked the platform to start. The opening tests fill the reason dialog with
 * GateHost.openWithReason, then check the toast, the refusal dialog or the jobs the server stored.
 * The last test follows the schedules link to the list screen and then to a schedule's detail
 * screen.
 */
package se.melvaren.stc.android.gate

import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import se.melvaren.stc.android.AppHost
import se.melvaren.stc.android.R
import se.melvaren.stc.android.base.STCDialog
import se.melvaren.stc.android.gate.GateHost.FAR
import se.melvaren.stc.android.gate.GateHost.NEAR_CP1
import se.melvaren.stc.android.gate.GateHost.NEAR_CP2
import se.melvaren.stc.android.schedule.detail.ScheduleDetailActivity
import se.melvaren.stc.android.schedule.list.ScheduleListActivity
import se.melvaren.stc.stubs.StcServer
import se.melvaren.stc.stubs.StcServer.Companion.str

/** The gate tab of a staff user, the access schedules. */
@RunWith(RobolectricTestRunner::class)
class GateFragmentTest {

    private lateinit var server: StcServer
    /**
     * Set by openTab. The view helpers below read through it, so openTab must run before any of
     * them.
     */
    private lateinit var fragment: GateFragment

    @Before
    fun setUp() {
        server = AppHost.start()
        // Stores the token, user, containers and checkpoints of a staff session before any screen
        // is opened.
        GateHost.signInStaff()
    }

    private fun openTab(): GateFragment {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        fragment = GateFragment()
        // commitNow attaches the fragment at once, so its view exists before waitFor starts
        // polling it.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // Waits for the gate list to load from the server before any test reads it.
        AppHost.waitFor { gateNames().isNotEmpty() }
        return fragment
    }

    /**
     * A getter, so it reads from the current fragment's view each time.
     */
    private val rvGates get() = fragment.requireView().findViewById<RecyclerView>(R.id.rvGates)
    /**
     * Reads only the RecyclerView's laid-out children, not all adapter items, which is enough for
     * the two gates the list shows.
     */
    private fun gateNames() = (0 until rvGates.childCount).map { rvGates.getChildAt(it).findViewById<TextView>(R.id.tvGate).text.toString() }
    /**
     * The newest dialog fragment the tab shows, or null when it shows none.
     */
    private fun dialog() = fragment.childFragmentManager.fragments.filterIsInstance<DialogFragment>().lastOrNull()

    private fun tapGate(name: String, position: Pair<Double, Double>, mock: Boolean = false) {
        // Set before the tap, so the position is already in place when the started service is run
        // below.
        GateHost.setPosition(position.first, position.second, mock)
        // An unknown name gives -1 here, getChildAt(-1) returns null, and performClick then
        // throws.
        val index = gateNames().indexOf(name)
        rvGates.getChildAt(index).performClick()
        AppHost.waitFor { true }
        // Without this the location service is only recorded as started, and no fix reaches the
        // fragment.
        GateHost.runStartedLocationService()
    }

    private fun shownDialogMessage(): String {
        // dialog() returns the newest dialog fragment, so this waits until that is an STCDialog
        // and not the reason dialog.
        AppHost.waitFor { dialog() is STCDialog }
        // The STCDialog's dialog is cast to a platform AlertDialog so that its shadow can read the
        // message.
        return shadowOf((dialog() as STCDialog).dialog as android.app.AlertDialog).message.toString()
    }

    @Test
    fun staffOpensAGateFromTheGateTab() {
        openTab()
        assertEquals(listOf("Gate 1", "Gate 2"), gateNames())
        tapGate("Gate 1", NEAR_CP1)
        GateHost.openWithReason(fragment, "900900")
        AppHost.waitFor { ShadowToast.getTextOfLatestToast() == fragment.getString(R.string.opening_request_sent) }
        val job = server.objects("jobs").single()
        // The tapped Gate 1 is sent as checkpoint CP-1, and the Going to work reason picked in the
        // dialog is sent as the request payload.
        assertEquals("CP-1", job.str("CheckpointID"))
        assertEquals(fragment.getString(R.string.going_to_work), job.str("RequestPayload"))
    }

    @Test
    fun tooFarFromTheGateIsRefused() {
        openTab()
        // FAR lies well away from both checkpoint positions, so the distance check refuses the
        // request.
        tapGate("Gate 1", FAR)
        GateHost.openWithReason(fragment, "900900")
        assertEquals(fragment.getString(R.string.too_far_from_checkpoint), shownDialogMessage())
        assertTrue(server.objects("jobs").isEmpty())
    }

    @Test
    fun aMockLocationIsRefusedBeforeAnyRequest() {
        openTab()
        // Requests made before the tap are dropped below, so only this tap's traffic is checked.
        val before = server.requests.size
        tapGate("Gate 1", NEAR_CP1, mock = true)
        assertEquals(fragment.getString(R.string.mocked_location_message), shownDialogMessage())
        // After a mock position, no request to an /open path may be sent.
        assertTrue(server.requests.drop(before).none { it.contains("/open") })
    }

    @Test
    fun mobileAccessWithdrawnGivesNotAllowed() {
        openTab()
        // Access is withdrawn in the server's stored actor after the tab has loaded, so only the
        // open request sees the change.
        server.objects("actors").first { it.str("ActorID") == "A-900" }.addProperty("MAIsEnabled", false)
        tapGate("Gate 1", NEAR_CP1)
        GateHost.openWithReason(fragment, "900900")
        AppHost.waitFor { ShadowToast.getTextOfLatestToast() == fragment.getString(R.string.mobile_access_not_allowed) }
    }

    @Test
    fun theNearestGateIsSelectedWhenTheSettingIsOn() {
        // The setting and a position near CP-2 are in place before the tab opens, so the fragment
        // can select a gate from its first fix.
        AppHost.locator.spManager.shouldAutoSelectNearestDoor = true
        GateHost.setPosition(NEAR_CP2.first, NEAR_CP2.second)
        openTab()
        // No tap happens here, so the service the fragment itself started is run by hand.
        GateHost.runStartedLocationService()
        AppHost.waitFor { (0 until rvGates.childCount).any { rvGates.getChildAt(it).isSelected } }
        // The index of the selected row picks the name from the same child order.
        assertEquals("Gate 2", gateNames()[(0 until rvGates.childCount).first { rvGates.getChildAt(it).isSelected }])
    }

    @Test
    fun accessSchedulesAgainstTheSwedishTime() {
        openTab()
        fragment.requireView().findViewById<TextView>(R.id.tvSchedules).performClick()
        AppHost.waitFor { true }
        val listIntent = shadowOf(fragment.requireActivity()).nextStartedActivity
        assertEquals(ScheduleListActivity::class.java.name, listIntent.component!!.className)
        // Robolectric only records the start, so the list screen is built by hand from the
        // recorded intent.
        val list = Robolectric.buildActivity(ScheduleListActivity::class.java, listIntent).setup().get()
        AppHost.waitFor { AppHost.texts(list).contains("All week") }
        val texts = AppHost.texts(list)
        // "All week" covers every second of the week; "Weekdays 06-18" only Mon-Fri 06:00-18:00 Swedish time
        val now = java.time.ZonedDateTime.now(java.time.ZoneId.of("Europe/Stockholm"))
        // Mirrors the schedule: ISO day values 1 to 5 are Monday to Friday, and hours 6 to 17 mean
        // 18:00 already counts as closed. For example, a Saturday at 10:00 expects the closed
        // text.
        val weekdaysOpen = now.dayOfWeek.value <= 5 && now.hour in 6..17
        // Each schedule's open or closed text is the next text after its name in the screen's text
        // order.
        assertEquals(list.getString(R.string.gate_open_now), texts[texts.indexOf("All week") + 1])
        assertEquals(list.getString(if (weekdaysOpen) R.string.gate_open_now else R.string.gate_close_now), texts[texts.indexOf("Weekdays 06-18") + 1])

        val rv = list.findViewById<RecyclerView>(R.id.rvSchedules)
        (0 until rv.childCount).map { rv.getChildAt(it) }.first { it.findViewById<TextView>(R.id.tvScheduleName).text == "All week" }.performClick()
        AppHost.waitFor { true }
        val detailIntent = shadowOf(list).nextStartedActivity
        assertEquals(ScheduleDetailActivity::class.java.name, detailIntent.component!!.className)
        val detail = Robolectric.buildActivity(ScheduleDetailActivity::class.java, detailIntent).setup().get()
        // The detail screen is done loading once it shows the access-now text.
        AppHost.waitFor { AppHost.texts(detail).contains(detail.getString(R.string.access_now)) }
        assertTrue(AppHost.texts(detail).contains("All week"))
    }
}
