/*
 * Robolectric tests that start the app host with a staff session, open the booking calendar
 * fragment in week view on 14 May 2030 for container C-110, and check which events it builds from
 * the server's bookings and what a tap on one shows. setUp must run first: it signs in through the
 * app's own API and stores the generated token, so the fragment's requests are authenticated. open
 * then waits until the event list can be read, moves the week view to the day and gives it a size,
 * so the drawing and touch coordinates in the tests land on known hours.
 */
package se.melvaren.stc.android.booking

import android.view.MotionEvent
import androidx.fragment.app.FragmentActivity
import com.expandable.weekview.WeekView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import se.melvaren.stc.android.AppHost
import se.melvaren.stc.android.R
import se.melvaren.stc.android.booking.calendar.BookingCalendarFragment
import se.melvaren.stc.android.config.generateToken
import se.melvaren.stc.android.net.model.UnloadingAreaBooking
import java.util.Calendar

/** The week view: the month's bookings of the container from the server, laid out per day and area. */
@RunWith(RobolectricTestRunner::class)
class BookingCalendarTest {

    @Before
    fun setUp() {
        // Starts the host first, since the locator used on the next lines comes from it.
        AppHost.start()
        // blockingFirst waits for the sign-in reply, so the token is stored before any test opens
        // the fragment.
        val auth = AppHost.locator.api.authenticateUser("staff@stc.example", "Staff#2024").blockingFirst()
        AppHost.locator.spManager.userToken = generateToken(auth.accessToken)
    }

    private fun open(areas: ArrayList<UnloadingAreaBooking>): BookingCalendarFragment {
        // Midnight with milliseconds cleared, so the same instant goes to getInstance and to
        // goToDate.
        val day = Calendar.getInstance().apply { set(2030, Calendar.MAY, 14, 0, 0, 0); set(Calendar.MILLISECOND, 0) }
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = BookingCalendarFragment.getInstance(Calendar.MAY, 2030, "C-110", areas, BookingCalendarFragment.WEEK_VIEW, day)
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // Reading calenderEvents is wrapped in runCatching, so the wait polls until a read no
        // longer throws rather than failing on the first try.
        AppHost.waitFor { runCatching { fragment.calenderEvents }.isSuccess }
        // Without this layout the view has no size, so the draw and the tap coordinates in the
        // test would hit nothing.
        fragment.requireView().findViewById<WeekView>(R.id.weekView).apply { goToDate(day); layout(0, 0, 1400, 2400) }
        return fragment
    }

    @Test
    fun theWeekShowsTheContainersBookingsAndATapOpensOne() {
        // One unloading area, UA-1, with a colour and the visibility left at its default.
        val fragment = open(arrayListOf(UnloadingAreaBooking("UA-1", "#FF8800")))
        // A-400 (14 May 08-09) and A-100 (2024-2099, all day) at C-110; A-402 is another container's, A-401 TENTATIVE
        assertEquals(setOf("654321" to true, "400111" to false), fragment.calenderEvents.map { it.mPin to it.isAllDay }.toSet())
        // single fails if the pin matches no event or more than one.
        val event = fragment.calenderEvents.single { it.mPin == "400111" }
        assertEquals(14 to 8, event.startTime[Calendar.DAY_OF_MONTH] to event.startTime[Calendar.HOUR_OF_DAY])
        assertEquals("08:00 : 09:00", event.time)

        val weekView = fragment.requireView().findViewById<WeekView>(R.id.weekView)
        weekView.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1400, 2400, android.graphics.Bitmap.Config.ARGB_8888)))
        // Worked value: 40 + 8.5 × 600 − 3600 = 1540 px, at 600 px per hour after tap scrolls 3600
        // px.
        tap(weekView, 100f, 40f + 8.5f * 600 - 3600f) // 14 May is the first column; 08:30 after a 6-hour scroll
        assertEquals("Clicked UA-1", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun hiddenUnloadingAreasLeaveTheirBookingsOut() {
        val fragment = open(arrayListOf(UnloadingAreaBooking("UA-1", "#FF8800", false)))
        // The same area with its third argument false yields no events at all.
        assertEquals(emptyList<String>(), fragment.calenderEvents.map { it.name })
    }

    /**
     * A drag from y 2000 to −1600 first scrolls the view 3600 px up, then a short down and up at
     * (x, y) acts as the tap.
     */
    private fun tap(view: WeekView, x: Float, y: Float) {
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400f, 2000f, 0))
        view.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 400f, 2000f - 3600f, 0))
        view.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 400f, 2000f - 3600f, 0))
        view.onTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_DOWN, x, y, 0))
        view.onTouchEvent(MotionEvent.obtain(0, 110, MotionEvent.ACTION_UP, x, y, 0))
    }
}
