/*
 * Drives the visitor's screen from an access-key sign-in through gate opening, plate changes, the
 * access countdown and a cancelled booking. setUp puts the device in the Stockholm zone and starts
 * a fresh app. open then signs in through GateHost, builds ActorActivity from the intent the
 * sign-in started, and waits until the actor rows are loaded. Tests edit the server's records
 * (actors, checkpoints) before or after open to steer what the app receives. Each test then checks
 * both what the screen or its dialog shows and what the server stored, such as job status and poll
 * counts.
 */
package se.melvaren.stc.android.actor

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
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
import org.robolectric.shadows.ShadowDialog
import se.melvaren.stc.android.AppHost
import se.melvaren.stc.android.R
import se.melvaren.stc.android.authentication.accesskey.AccessKeyActivity
import se.melvaren.stc.android.base.STCDialog
import se.melvaren.stc.android.gate.GateHost
import se.melvaren.stc.stubs.StcServer
import se.melvaren.stc.stubs.StcServer.Companion.arr
import se.melvaren.stc.stubs.StcServer.Companion.str
import java.time.OffsetDateTime

/** The visitor's screen after an access-key sign-in. */
@RunWith(RobolectricTestRunner::class)
class ActorActivityTest {

    private lateinit var server: StcServer
    private lateinit var screen: ActorActivity
    /**
     * Looked up on the server on each use, so a test sees the actor record as the app's requests
     * have left it, and can edit it before the app reads it.
     */
    private val actor get() = server.objects("actors").first { it.str("ActorID") == "A-100" }

    @Before
    fun setUp() {
        // a device in Sweden: booking times and the Swedish time in the same zone
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Europe/Stockholm"))
        // Joda keeps its own default zone apart from the JVM's, so both are set; the countdown
        // test writes ValidFrom with java.time in the JVM zone.
        org.joda.time.DateTimeZone.setDefault(org.joda.time.DateTimeZone.forID("Europe/Stockholm"))
        server = AppHost.start()
    }

    /** Signs in with the access key; the sign-in opens ActorActivity. */
    private fun open(): ActorActivity {
        // Uses the access key and PIN that sign in as actor A-100.
        val signIn = GateHost.signIn(accessKey = "123456", pin = "654321")
        // Reading nextStartedActivity consumes it, so the first non-null intent is kept in next.
        // On timeout, the error message carries the server's request log, the screen texts and the
        // last toast.
        try { AppHost.waitFor { shadowOf(signIn).nextStartedActivity?.let { next = it } != null } }
        catch (e: IllegalStateException) { throw IllegalStateException("${server.requests} ${AppHost.texts(signIn)} ${org.robolectric.shadows.ShadowToast.getTextOfLatestToast()}", e) }
        assertEquals(ActorActivity::class.java.name, next!!.component!!.className)
        screen = Robolectric.buildActivity(ActorActivity::class.java, next).setup().get()
        // The add-plate label means the actor rows are loaded; waiting for it keeps tests from
        // reading a screen that is still waiting for the actor request.
        try { AppHost.waitFor { AppHost.texts(screen).contains(screen.getString(R.string.add_vehicle_number_plate)) } }
        catch (e: IllegalStateException) { throw IllegalStateException("${server.requests} ${AppHost.texts(screen)}", e) }
        return screen
    }

    private var next: android.content.Intent? = null
    private val rvGates get() = screen.findViewById<RecyclerView>(R.id.rvGates)
    private fun shownDialogMessage(): String {
        // Waits until an STCDialog is the last fragment, then reads the message from the platform
        // AlertDialog it wraps.
        AppHost.waitFor { screen.supportFragmentManager.fragments.lastOrNull() is STCDialog }
        val d = (screen.supportFragmentManager.fragments.last() as DialogFragment).dialog as android.app.AlertDialog
        return shadowOf(d).message.toString()
    }

    private fun openGate1() {
        // The position is set before the click, so the location service the click starts reads it;
        // runStartedLocationService then runs that service.
        GateHost.setPosition(GateHost.NEAR_CP1.first, GateHost.NEAR_CP1.second)
        rvGates.getChildAt(0).performClick()
        AppHost.waitFor { true }
        GateHost.runStartedLocationService()
    }

    @Test
    fun visitorSeesTheBookingAndOpensAGate() {
        open()
        val texts = AppHost.texts(screen)
        assertTrue(texts.containsAll(listOf("Gate 1", "654321", "Dock 1", "Sara Lind", "STC Test AB")))
        openGate1()
        assertEquals(screen.getString(R.string.gate_opened), shownDialogMessage())
        // Opening the gate made exactly one job on the server, and it reached COMPLETED after
        // three polls.
        val job = server.objects("jobs").single()
        assertEquals("COMPLETED", job.str("CurrentStatus"))
        assertEquals(3, job.get("polls").asInt)
    }

    @Test
    fun aGateThatNeverReportsEndsThePollingAfterFiveTries() {
        open()
        // With this flag set, the checkpoint never reports. The app gives up after five polls and
        // shows the unable-to-open message naming the contact.
        server.objects("checkpoints").first { it.str("CheckpointID") == "CP-1" }.addProperty("jammed", true)
        openGate1()
        assertEquals(screen.getString(R.string.unable_to_open_gate_with_contact, "STC Test AB"), shownDialogMessage())
        assertEquals(5, server.objects("jobs").single().get("polls").asInt)
    }

    @Test
    fun thePlateNumberIsChanged() {
        open()
        val rows = screen.findViewById<RecyclerView>(R.id.rvActor)
        (0 until rows.childCount).mapNotNull { rows.getChildAt(it).findViewById<Button>(R.id.btnAddVehicleNumber) }
                .first { it.text == screen.getString(R.string.add) }.performClick()
        AppHost.waitFor { true }
        // The plate dialog is taken to be the last AlertDialog shown; if there is none, the error
        // lists every dialog shown.
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull() ?: error(ShadowDialog.getShownDialogs().toString())
        dialog.findViewById<EditText>(R.id.etPlateNumber)!!.setText("ABC123")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppHost.waitFor { AppHost.texts(screen).contains("ABC123") }
        // The new plate is checked on screen and in the server's actor record, so it was sent and
        // not only shown.
        assertEquals("ABC123", actor.str("PlateNo"))
    }

    @Test
    fun beforeTheAccessWindowACountdownShowsAndNoGate() {
        val part = actor.arr("AccessSets")[0].asJsonObject.arr("Schedules")[0].asJsonObject.arr("ScheduleParts")[0].asJsonObject
        // ValidFrom is set two hours ahead. With the 15-minute PreFlex, access opens in 1 h 45
        // min, so the countdown reads 0d 01:4x whatever seconds pass before it is read.
        part.addProperty("ValidFrom", OffsetDateTime.now().plusHours(2).withNano(0).toString())
        open()
        val countDown = screen.findViewById<TextView>(R.id.tvCountDown)
        assertTrue(countDown.isShown)
        // opens 15 minutes (PreFlex) before the valid-from time
        assertTrue(countDown.text.toString(), countDown.text.startsWith("Access opens in 0d 01:4"))
        // Before the access window, no gate rows are listed.
        assertEquals(0, rvGates.childCount)
    }

    @Test
    fun aCancelledBookingSignsTheVisitorOut() {
        open()
        // The server now reports the booking as cancelled; the refresh below asks for the actor
        // again without reopening the screen.
        actor.addProperty("state", "CANCELLED")
        // The refresher is only looked up; the refresh is requested directly on the presenter.
        screen.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.refresher).let {
            screen.presenter.requestActor(isRefresh = true)
        }
        assertEquals(screen.getString(R.string.booking_cancelled_message), shownDialogMessage())
        val d = (screen.supportFragmentManager.fragments.last() as DialogFragment).dialog as android.app.AlertDialog
        // Confirming the dialog signs the visitor out, which starts the sign-in screen.
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        AppHost.waitFor { true }
        assertEquals(AccessKeyActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }
}
