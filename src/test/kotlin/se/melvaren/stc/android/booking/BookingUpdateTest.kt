/*
 * Robolectric tests drive the booking bottom-sheet presenter against a local stub server and judge
 * the outcome by the server's stored data and by the messages posted on the app bus. setUp starts
 * the server, stores a token from a real login and records every bus message into a shared list.
 * Each test builds a presenter, sets an area and times, calls updateDirectDelivery, then waits for
 * a particular message before asserting. The A-400 booking is fetched fresh from the server before
 * and after each update.
 */
package se.melvaren.stc.android.booking

import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.melvaren.stc.android.AppHost
import se.melvaren.stc.android.R
import se.melvaren.stc.android.base.BaseMessage
import se.melvaren.stc.android.booking.bottomsheet.BottomBookingDetailsPresenter
import se.melvaren.stc.android.config.generateToken
import se.melvaren.stc.android.database.entites.TableBookingUnloadingArea
import se.melvaren.stc.stubs.StcServer

/** The booking's bottom sheet: changing a booking's time and unloading area (updateBookings), and its refusal without an area. */
@RunWith(RobolectricTestRunner::class)
class BookingUpdateTest {
    private lateinit var server: StcServer
    /**
     * Filled in arrival order by the bus subscription; tests read it only after AppHost.waitFor
     * has seen the message they expect.
     */
    private val messages = ArrayList<Any>()

    @Before
    fun setUp() {
        server = AppHost.start()
        val l = AppHost.locator
        l.spManager.userToken = generateToken(l.api.authenticateUser("staff@stc.example", "Staff#2024").blockingFirst().accessToken)
        l.bus.toObservable().subscribe { messages.add(it) }
    }

    /**
     * Clearing selectedUnloadinArea gives each test a known starting point, and the visible flag
     * is set as if the sheet were open.
     */
    private fun presenter() = AppHost.locator.let { BottomBookingDetailsPresenter.getInstance(it.bus, it.api, it.spManager, it.database!!) }
        .apply { isViewVisible = true; selectedUnloadinArea = null }

    /**
     * Fetches May 2030 SLOT bookings for C-110 and picks A-400; single throws if none or several
     * match.
     */
    private fun a400() = AppHost.locator.api.getBookings(AppHost.locator.spManager.userToken,
        BookingRequest("2030-05-01T00:00:00", "2030-05-31T23:59:59", listOf("SLOT"), listOf("C-110"), listOf())).blockingFirst().single { it.actorID == "A-400" }

    @Test
    fun theNewTimeAndAreaAreStoredOnTheServer() {
        val booking = a400()
        with(presenter()) {
            selectedUnloadinArea = TableBookingUnloadingArea(UnloadingAreaID = "UA-2", shortDescription = "Dock 2")
            fromDate = DateTime(2030, 5, 15, 0, 0); fromTime = DateTime(2030, 5, 15, 10, 0)
            toDate = DateTime(2030, 5, 15, 0, 0); toTime = DateTime(2030, 5, 15, 11, 30)
            updateDirectDelivery(true, booking)
        }
        AppHost.waitFor { messages.any { it is BottomBookingDetailsPresenter.UpdateBookingDetails && it.btnType == "bottom_sheet_wa_update" } }
        val stored = a400()
        val part = stored.accessList[0].schedules[0].scheduleDefinitions[0]
        // take(16) keeps only yyyy-MM-ddTHH:mm, so the comparison ignores seconds and anything
        // after them.
        assertEquals(listOf("UA-2", "2030-05-15T10:00", "2030-05-15T11:30"),
            listOf(stored.accessList[0].unloadingAreaID, part.validFrom.toString().take(16), part.validTo.toString().take(16)))
    }

    @Test
    fun aRefusedUpdateLeavesNoSpinner() {
        val booking = a400()
        // The actor is deleted after the booking was fetched, so the update targets an actor the
        // server no longer holds.
        StcServer.removeWhere(server.data.getAsJsonArray("actors")) { it["ActorID"].asString == "A-400" }
        with(presenter()) {
            selectedUnloadinArea = TableBookingUnloadingArea(UnloadingAreaID = "UA-2", shortDescription = "Dock 2")
            fromDate = DateTime(2030, 5, 15, 0, 0); fromTime = DateTime(2030, 5, 15, 10, 0)
            toDate = DateTime(2030, 5, 15, 0, 0); toTime = DateTime(2030, 5, 15, 11, 30)
            updateDirectDelivery(true, booking)
        }
        AppHost.waitFor { messages.any { (it as? BaseMessage)?.type == BaseMessage.SHOW_TOAST } }
        // Skipping toasts, the last message must be HIDE_PROGRESS, proving the progress indicator
        // is dismissed on failure.
        assertEquals(BaseMessage.HIDE_PROGRESS, messages.filterIsInstance<BaseMessage>().last { it.type != BaseMessage.SHOW_TOAST }.type)
    }

    @Test
    fun withoutAnUnloadingAreaNothingIsSent() {
        presenter().updateDirectDelivery(true, a400())
        AppHost.waitFor { messages.isNotEmpty() }
        // single() also fails if any other message, such as a progress one, was posted.
        assertEquals(R.string.unloading_area_required, (messages.single() as BaseMessage).resId)
    }
}
