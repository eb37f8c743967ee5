/*
 * Runs the booking tab inside the tab activity under Robolectric, with a staff session and
 * Building A selected. It checks what the user sees and what reaches the server: month dots,
 * schedule and week views, area filtering, the sheet's delete, confirm, deny and update actions,
 * bookings made from a tapped slot, all-day items, and container changes. setUp records every bus
 * message, so a test can wait for a message type with sent. start signs in, trims the stored
 * permissions, sets the container and view in preferences and builds the activity. open then
 * chooses a day and waits until the seeded booking is loaded.
 */
package se.melvaren.stc.android.booking

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import com.prolificinteractive.materialcalendarview.spans.DotSpan
import org.joda.time.DateTime
import org.joda.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import se.melvaren.stc.android.AppHost
import se.melvaren.stc.android.R
import se.melvaren.stc.android.authentication.accesskey.AccessKeyActivity
import se.melvaren.stc.android.booking.bottomsheet.BottomBookingDetailsFragment
import se.melvaren.stc.android.booking.bottomsheet.BottomBookingDetailsPresenter
import se.melvaren.stc.android.booking.bottomsheet.BottomMessageFragment
import se.melvaren.stc.android.booking.bottomsheet.ViewPagerAdapterBottomSheet
import se.melvaren.stc.android.booking.notification.NotificationListActivity
import se.melvaren.stc.android.chat.ChatActivity
import se.melvaren.stc.android.net.model.Notification
import se.melvaren.stc.android.utils.DatePickerNew
import se.melvaren.stc.android.booking.calendar.weekview.fragment.WeekFragmentsHolder
import se.melvaren.stc.android.booking.calendar.weekview.helper.seconds
import se.melvaren.stc.android.booking.calendar.weekview.model.Event
import se.melvaren.stc.android.booking.schedule.BookingScheduleFragment
import se.melvaren.stc.android.booking.schedule.BookingScheduleMessage
import se.melvaren.stc.android.booking.schedule.ScheduleWeekAdapter
import se.melvaren.stc.android.database.entites.TablePermission
import se.melvaren.stc.android.gate.GateHost
import se.melvaren.stc.android.notification.ContainerTreeSelectionActivity
import se.melvaren.stc.android.notification.new_.NewNotificationActivity
import se.melvaren.stc.android.notification.new_.NewNotificationPresenter
import se.melvaren.stc.android.route.BLCUserTabActivity
import se.melvaren.stc.android.route.BLCUserTabMessage
import se.melvaren.stc.stubs.StcServer
import java.time.Duration

/** Bookings and their chat through the booking tab as the tab screen hosts it: Building A (C-110) of the seed, May 2030. */
@RunWith(RobolectricTestRunner::class)
class BookingTabTest {
    private lateinit var server: StcServer
    private lateinit var screen: BLCUserTabActivity
    private lateinit var controller: ActivityController<BLCUserTabActivity>
    private lateinit var holder: WeekFragmentsHolder
    /**
     * Read on each use, so it follows the locator that AppHost holds.
     */
    private val l get() = AppHost.locator
    /**
     * Every bus message since setUp, guarded by its own lock because the subscription and sent
     * both use it. It is never cleared within a test, so sent also matches messages from earlier
     * steps.
     */
    private val messages = ArrayList<Any>()
    private fun sent(sign: (Any) -> Boolean) = synchronized(messages) { messages.any(sign) }

    @Before
    fun setUp() {
        server = AppHost.start()
        l.bus.toObservable().subscribe { synchronized(messages) { messages += it } }
    }

    @After
    fun tearDown() {
        l.socketConnection.mSocket?.close() // a waiting-area notification's sheet connects its chat
    }

    /** Staff signs in; the booking tab (and settings) is the screen's; Building A in [view]. */
    private fun start(view: String) {
        // Staff signs in through GateHost. The tab is built from the intent that sign-in started,
        // so it sees the same session.
        val signIn = GateHost.signIn(email = "staff@stc.example", password = "Staff#2024")
        AppHost.waitFor { shadowOf(signIn).peekNextStartedActivity() != null }
        val dao = l.database!!.permissionDAO()
        // Keeps every permission that does not start with MOBILE_, plus MOBILE_CALENDAR:
        // CONTAINER_READ stays, MOBILE_CALENDAR stays, and any other MOBILE_ name goes.
        val kept = dao.getAll().map { it.permissionName!! }.filter { !it.startsWith("MOBILE_") || it == "MOBILE_CALENDAR" }
        dao.deleteAll()
        kept.forEach { dao.insert(TablePermission().apply { permissionName = it }) }
        // The container, root and booking view are set in preferences before the activity exists,
        // so the tab opens on them.
        l.spManager.run { selectedContainerID = "C-110"; selectedContainerDescription = "Building A"; rootContainerID = "C-100"; bookingView = view }
        controller = Robolectric.buildActivity(BLCUserTabActivity::class.java, shadowOf(signIn).nextStartedActivity).setup()
        screen = controller.get()
        // The holder registers itself in onViewCreated.
        AppHost.waitFor { WeekFragmentsHolder.INSTANCE != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the tab stores the default order of the booking details
        holder = WeekFragmentsHolder.INSTANCE!!
    }

    /** [start], and [day] chosen. */
    private fun open(view: String, day: DateTime) {
        start(view)
        // this month's first
        AppHost.waitFor {
            // The tab's first load must arrive (and, in the schedule view, its first population)
            // before a day is chosen, so the day's request follows it.
            sent { it is BookingMessage && it.type == BookingMessage.UPDATE_CALENDAR } &&
                (view != WeekFragmentsHolder.SCHEDULE_VIEW || sent { it is BookingScheduleMessage && it.type == BookingScheduleMessage.POPULATE_SCHEDULE })
        }
        // isReload true requests the day's month.
        holder.dateSelected(day, true)
        // Done when the booking with PIN 400111 is held and, in the schedule view, some day of
        // that year is listed.
        AppHost.waitFor { holder.weekEvents.any { it.mPin == "400111" } && (view != WeekFragmentsHolder.SCHEDULE_VIEW || schedule().keys.any { it.endsWith("2030") }) }
        layout()
    }

    private fun layout() = screen.window.decorView.run {
        // Measured and laid out at a fixed 1080 by 1920, so the pagers and lists have sizes and
        // build their children before views are searched.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
        AppHost.waitFor { true }
    }

    /**
     * The cast throws if no schedule fragment is present.
     */
    private fun scheduleFragment() = holder.childFragmentManager.findFragmentById(R.id.scheduleContainer) as BookingScheduleFragment

    /** The schedule view's days ("dd EEE, MMM yyyy") with their bookings' PINs and notifications' ids. */
    private fun scheduleDays() = ((scheduleFragment().view?.findViewById<RecyclerView>(R.id.rvSchedule)?.adapter as? ScheduleWeekAdapter)?.getAllItems()
        ?: arrayListOf()).flatMap { it.events!! }
    /**
     * Maps each day to its items: a waiting-area notification by its id, a booking by its PIN.
     */
    private fun schedule(): Map<String, List<String>> = scheduleDays().associate { day -> day.date!! to day.events!!.map { it.waNotificationId ?: it.mPin } }

    /**
     * Keeps that month's days and shortens each key to its first two characters, the day of month
     * in the "dd EEE, MMM yyyy" format.
     */
    private fun scheduleOfMay() = schedule().filterKeys { it.endsWith("May 2030") }.mapKeys { it.key.take(2) }

    private fun views(v: View = screen.window.decorView): List<View> = AppHost.views(v)

    /** The week view's drawn booking whose PIN is [pin]. */
    private fun drawn(pin: String) = views().filterIsInstance<TextView>().firstOrNull { it.parent is FrameLayout && it.text.endsWith("\n$pin") }

    /** The sheet's details: its own, or the first page of a waiting-area notification's (filled when laid out). */
    private fun sheet(): BottomBookingDetailsFragment {
        // Laid out first so the sheet's pager creates its pages; single() fails if more than one
        // details fragment exists.
        layout()
        AppHost.waitFor { holder.childFragmentManager.fragments.any { it is BottomBookingDetailsFragment } }
        return holder.childFragmentManager.fragments.filterIsInstance<BottomBookingDetailsFragment>().single()
    }

    private fun waNotification(id: String) = server.data.getAsJsonArray("waNotifications").map { it.asJsonObject }.first { it["WANotificationID"].asString == id }
    /**
     * The statuses that the app's database stores for events of that waiting-area notification.
     */
    private fun stored(waId: String) = l.database!!.eventDAO().getEventByWAId(waId).map { it.status }.toSet()
    private fun actors() = server.data.getAsJsonArray("actors")
    private fun actor(id: String) = actors().map { it.asJsonObject }.first { it["ActorID"].asString == id }
    /**
     * The first access set, and in the next helper its first schedule's first part, where a
     * booking's times are held.
     */
    private fun access(actor: JsonObject) = actor.getAsJsonArray("AccessSets")[0].asJsonObject
    private fun part(actor: JsonObject) = access(actor).getAsJsonArray("Schedules")[0].asJsonObject.getAsJsonArray("ScheduleParts")[0].asJsonObject
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()

    /** A booking of Building A like A-400 (Dock 1), stored on the server. */
    private fun book(pin: String, from: String, to: String, type: String = "SLOT") = actors().add(
        actors().map { it.asJsonObject }.first { it["ActorID"].asString == "A-400" }.deepCopy().apply {
            // The copy of A-400 is deep, so the seeded booking stays as it was. It gets the id
            // "A-" + PIN, the PIN and the type.
            addProperty("ActorID", "A-$pin"); addProperty("PinCode", pin); addProperty("ActorType", type)
            val access = getAsJsonArray("AccessSets")[0].asJsonObject
            // A PASS copy loses its unloading area.
            if (type == "PASS") access.remove("UnloadingAreaID")
            (access.getAsJsonArray("Schedules")[0].asJsonObject.getAsJsonArray("ScheduleParts")[0] as JsonObject).run {
                addProperty("ValidFrom", from); addProperty("ValidTo", to)
            }
        })

    /** A day of a month calendar as "yyyy-MM-dd" (CalendarDay months count from 0). */
    private fun text(day: CalendarDay?) = day?.let { "%d-%02d-%02d".format(it.year, it.month + 1, it.day) }
    /**
     * getDate is called by reflection on the month calendar's day views.
     */
    private fun dayOf(v: View) = text(v.javaClass.getMethod("getDate").apply { isAccessible = true }.invoke(v) as CalendarDay)

    /** The days the month calendar shows with a dot. */
    private fun dotted(): List<String> = views(holder.requireView().findViewById(R.id.bookingMonthCalendar)).filterIsInstance<CheckedTextView>()
        .filter { v -> (v.text as? Spanned)?.getSpans(0, v.text.length, DotSpan::class.java)?.isNotEmpty() == true }
        .map { dayOf(it)!! }
        .distinct().sorted()

    private fun monthCalendarDay() = text(holder.requireView().findViewById<MaterialCalendarView>(R.id.bookingMonthCalendar).selectedDate)

    @Test
    fun aBookingPushAndTheGoToDatePickerOpenTheirOwnDay() {
        start(WeekFragmentsHolder.CALENDAR_VIEW)
        // The tab's first load is over once it hides the swipe refresh.
        AppHost.waitFor { sent { it is BookingMessage && it.type == BookingMessage.HIDE_SWIPE_REFRESH } }
        // a tapped push of A-400's booking (14 May 2030): the screen fetches it (type SLOT, data A-400) and turns to it after a second
        screen.presenter.getActor("A-400")
        AppHost.waitFor { sent { it is BLCUserTabMessage && it.type == BLCUserTabMessage.GO_TO_BOOKING } }
        // The turn to the booking comes after a one-second delay, so the main looper is run a
        // second ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("2030-05-14", monthCalendarDay())
        assertNull(toast()) // no "Something went wrong" at the start

        // go to date: today preselected; a tapped day is the one gone to
        holder.requireView().findViewById<View>(R.id.btnGoToDate).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerNew
        val today = LocalDate.now()
        // The 16th, or the 17th when today is the 16th, so the tapped day always differs from the
        // preselected today and exists in every month.
        val day = today.withDayOfMonth(if (today.dayOfMonth == 16) 17 else 16).toString()
        AppHost.waitFor { views(picker.window!!.decorView).any { it is CheckedTextView && dayOf(it) == day } }
        assertEquals(today.toString(), text(picker.calendarView!!.selectedDate))
        // Only a visible cell with that date is tapped.
        views(picker.window!!.decorView).first { it is CheckedTextView && it.visibility == View.VISIBLE && dayOf(it) == day }.performClick()
        picker.findViewById<View>(R.id.tvOk).performClick()
        // The chosen day reaches the month calendar through dateSelected.
        assertEquals(day, monthCalendarDay())
    }

    @Test
    fun turningTheGoToDatePickersMonthMovesTheScheduleThere() {
        // The 15th of next month, so the booking lies outside the month the schedule opens on.
        val next = LocalDate.now().plusMonths(1).withDayOfMonth(15)
        book("800111", "${next}T08:00:00", "${next}T09:00:00")
        start(WeekFragmentsHolder.SCHEDULE_VIEW)
        AppHost.waitFor { sent { it is BookingScheduleMessage && it.type == BookingScheduleMessage.POPULATE_SCHEDULE } }
        layout()
        AppHost.tap(holder.requireView().findViewById(R.id.btnGoToDate))
        val picker = ShadowDialog.getLatestDialog() as DatePickerNew
        AppHost.tap(views(picker.window!!.decorView).first { it.contentDescription == screen.getString(R.string.next) }) // the picker's next month, no OK
        // The schedule lists the booking only if turning the picker's month alone moved the
        // schedule.
        AppHost.waitFor { schedule().any { (day, pins) -> day.startsWith("15") && "800111" in pins } }
    }

    @Test
    fun theMonthCalendarDotsBookedDaysAndAsksForTheMonthsAround() {
        waNotification("W-2").addProperty("EstimatedArrival", "2030-05-22T09:30:00")
        // Five bookings: four sit just inside and just outside both ends of the window that the
        // June request should cover, and one sits inside it.
        book("500001", "2030-03-31T22:00:00", "2030-03-31T23:00:00")
        book("500002", "2030-06-12T08:00:00", "2030-06-12T09:00:00")
        book("500003", "2030-07-31T21:00:00", "2030-07-31T22:00:00")
        book("500004", "2030-08-01T08:00:00", "2030-08-01T09:00:00")
        book("500005", "2030-07-10T08:00:00", "2030-07-10T09:00:00")
        open(WeekFragmentsHolder.CALENDAR_VIEW, DateTime(2030, 5, 14, 0, 0))
        // bookings A-400 (14th), A-401 (20th); waiting-area notifications W-1 (14th), W-2 (22nd)
        assertEquals(listOf("2030-05-14", "2030-05-20", "2030-05-22"), dotted().filter { it.startsWith("2030-05") })

        // June asks for 1 May .. 31 July: the month before and after, to their last day
        holder.dateSelected(DateTime(2030, 6, 12, 0, 0), true)
        AppHost.waitFor { holder.weekEvents.any { it.mPin == "500005" } }
        val pins = holder.weekEvents.map { it.mPin }
        // Flags in booking order. Only the two inside the window are held, so both ends are
        // inclusive to the day and nothing beyond them is loaded.
        assertEquals(listOf(false, true, true, false), listOf("500001", "500002", "500003", "500004").map { it in pins })
        // May's and June's windows overlap: each booking and notification is held once
        assertEquals(listOf(1, 1, 1), listOf("400111", "500002", "W-2").map { id -> holder.weekEvents.count { it.mPin == id || it.waNotificationId == id } })
        layout()
        // After layout, June shows a dot only on its one booked day.
        assertEquals(listOf("2030-06-12"), dotted().filter { it.startsWith("2030-06") })
    }

    @Test
    fun theScheduleListsTheDaysOfTheShownAreas() {
        book("600111", "2030-05-15T09:00:00", "2030-05-15T10:00:00", "PASS")
        open(WeekFragmentsHolder.SCHEDULE_VIEW, DateTime(2030, 5, 14, 0, 0))
        // Unloading areas come first and waiting areas after, in the holder's list order.
        val boxes = views(holder.requireView().findViewById(R.id.llAreas)).filterIsInstance<CheckBox>()
        assertEquals(listOf("Dock 1", "Dock 3", "Pass", "A_Proposed", "B_Expected", "C_Confirmed", "D_Denied"), boxes.map { it.text.toString() })
        // waiting-area notifications first (their day), then the bookings by time; PASS under the "pass" area
        assertEquals(mapOf("14" to listOf("W-1", "400111"), "15" to listOf("600111"), "20" to listOf("W-2", "401111")), scheduleOfMay())

        // hiding Dock 1, the passes and the proposed notifications leaves the expected W-2
        boxes.filter { it.text in listOf("Dock 1", "Pass", "A_Proposed") }.forEach { it.isChecked = false }
        // Only the day holding W-2 remains, since the other items belong to hidden areas.
        AppHost.waitFor { scheduleOfMay().keys == setOf("20") }
        assertEquals(listOf("W-2"), scheduleOfMay()["20"])
        // the week view leaves them out too
        val week = holder.getWeekEvents(DateTime(2030, 5, 13, 0, 0).seconds(), DateTime(2030, 5, 20, 0, 0).seconds())
        // No bookings remain once their areas are hidden; waiting-area notifications are left out
        // of this check.
        assertEquals(emptyList<String>(), week.filter { !it.isWANotification }.map { it.mPin })
    }

    @Test
    fun deletingFromTheBottomSheetRemovesTheBookingAndAFailureLeavesIt() {
        book("500111", "2030-05-15T10:00:00", "2030-05-15T11:00:00")
        open(WeekFragmentsHolder.WEEK_VIEW, DateTime(2030, 5, 14, 0, 0))
        AppHost.waitFor { drawn("400111") != null && drawn("500111") != null }

        fun delete(pin: String) {
            // Tapping the drawn booking opens the sheet through onEventClicked.
            drawn(pin)!!.performClick()
            val sheet = sheet()
            AppHost.waitFor { sheet.isResumed }
            AppHost.tap(sheet.requireView().findViewById(R.id.ivDelete))
            AppHost.waitFor { sheet.parentFragmentManager.findFragmentByTag("delete_booking") != null }
            // The confirmation's positive answer is called directly on the sheet instead of
            // tapping the dialog.
            sheet.onPositiveClicked("delete_booking")
        }
        // someone else has deleted 500111 already: the server refuses, the week keeps it
        actors().remove(actors().first { it.asJsonObject["ActorID"].asString == "A-500111" })
        // The server no longer has that booking, so the delete is refused.
        delete("500111")
        AppHost.waitFor { toast() == screen.getString(R.string.something_went_wrong) }
        // The refusal leaves the booking in the holder's list.
        assertTrue(holder.weekEvents.any { it.mPin == "500111" })

        delete("400111")
        // After the reload neither PIN is held: 400111 was deleted, and 500111 is no longer on the
        // server. isNotEmpty keeps an empty list from passing the wait.
        AppHost.waitFor { holder.weekEvents.none { it.mPin == "400111" || it.mPin == "500111" } && holder.weekEvents.isNotEmpty() }
        // The server's record is gone too.
        assertTrue(actors().none { it.asJsonObject["ActorID"].asString == "A-400" })
        layout()
        assertNull(drawn("400111"))
    }

    @Test
    fun waitingAreaNotificationsAreConfirmedAndDeniedFromTheBottomSheet() {
        open(WeekFragmentsHolder.SCHEDULE_VIEW, DateTime(2030, 5, 14, 0, 0))
        fun press(event: Event, button: Int) {
            holder.openBottomSheet(event)
            val sheet = sheet()
            AppHost.waitFor { sheet.isResumed }
            // The assert checks the button is visible before it is clicked.
            sheet.requireView().findViewById<View>(button).apply { assertEquals(View.VISIBLE, visibility) }.performClick()
        }
        // the schedule's W-1 (proposed) confirmed: stored, reloaded, and hidden with the confirmed area
        fun weekHasW1() = holder.getWeekEvents(DateTime(2030, 5, 13, 0, 0).seconds(), DateTime(2030, 5, 20, 0, 0).seconds()).any { it.waNotificationId == "W-1" }
        assertTrue(weekHasW1())
        // Opened through the schedule's own click handler, after checking that the status is
        // proposed.
        scheduleFragment().onClickEvent(scheduleDays().flatMap { it.events!! }.first { it.waNotificationId == "W-1" }.also { assertEquals("A_Proposed", it.status) })
        sheet().requireView().findViewById<View>(R.id.btnConfirm).performClick()
        // Confirming stores the confirmed status locally and drops W-1 from that day of the
        // schedule.
        AppHost.waitFor { stored("W-1") == setOf("C_Confirmed") && scheduleOfMay()["14"] == listOf("400111") }
        // The server's Status for W-1 is now 1.
        assertEquals(1, waNotification("W-1")["Status"].asInt)
        AppHost.waitFor { holder.weekEvents.any { it.waNotificationId == "W-1" && it.status == "C_Confirmed" } }
        assertTrue(!weekHasW1()) // the confirmed area is hidden at first

        // Opened with the stored event through openBottomSheet.
        press(l.database!!.eventDAO().getEventByWAId("W-1")[0], R.id.btnDeny)
        AppHost.waitFor { stored("W-1") == setOf("D_Denied") }
        // The server's Status now reads 2.
        assertEquals(2, waNotification("W-1")["Status"].asInt)

        // the vehicle is expected now: the server refuses a confirmation, nothing changes
        waNotification("W-1").addProperty("Status", 3)
        // The server refuses. The toast shows, and both the server's Status 3 and the stored
        // denied status stay as they were.
        press(l.database!!.eventDAO().getEventByWAId("W-1")[0], R.id.btnConfirm)
        AppHost.waitFor { toast() == screen.getString(R.string.something_went_wrong) }
        assertEquals(3, waNotification("W-1")["Status"].asInt)
        assertEquals(setOf("D_Denied"), stored("W-1"))
    }

    @Test
    fun theToDatePickedInTheSheetIsTheOneSentAndTheNextSheetStartsAnew() {
        // W-3 like W-1, its booking A-700111 without an unloading area
        book("700111", "2030-05-14T08:00:00", "2030-05-14T09:00:00", "PASS")
        // W-3 is copied from W-1 with a new id, a new reference and a new related booking.
        server.data.getAsJsonArray("waNotifications").add(waNotification("W-1").deepCopy().apply {
            addProperty("WANotificationID", "W-3"); addProperty("RelatedActorID", "A-700111"); addProperty("ReferenceCode", "WA-0003") })
        open(WeekFragmentsHolder.SCHEDULE_VIEW, DateTime(2030, 5, 14, 0, 0))
        // W-1's booking A-400 (14 May 08-09) moved to end on 16 May
        scheduleFragment().onClickEvent(scheduleDays().flatMap { it.events!! }.first { it.waNotificationId == "W-1" })
        val sheet = sheet()
        AppHost.waitFor { sheet.isResumed }
        AppHost.tap(sheet.requireView().findViewById(R.id.ivWAUpdate)) // the WA update form shown
        // The to-date picker opens; its callback is then called directly with the day, as a tapped
        // day would call it.
        AppHost.tap(sheet.requireView().findViewById(R.id.tvToDate))
        (ShadowDialog.getLatestDialog() as DatePickerNew).onDateSelected!!(DateTime(2030, 5, 16, 0, 0))
        sheet.requireView().findViewById<View>(R.id.btnWAUpdateConfirm).performClick()
        // Waits for a refusal toast or the details-updated message, whichever comes first.
        AppHost.waitFor { toast() != null || sent { it is BottomBookingDetailsPresenter.UpdateBookingDetails } }
        val part = actors().map { it.asJsonObject }.first { it["ActorID"].asString == "A-400" }["AccessSets"].asJsonArray[0].asJsonObject
            .getAsJsonArray("Schedules")[0].asJsonObject.getAsJsonArray("ScheduleParts")[0].asJsonObject
        // The end takes the picked day and keeps its hour.
        assertEquals("2030-05-16T09:00", part["ValidTo"].asString.take(16))
        // The progress dialog must be gone before the next sheet is opened.
        AppHost.waitFor { holder.childFragmentManager.findFragmentByTag("stc_progress") == null }

        // W-3's sheet keeps none of W-1's choices: no unloading area, nothing sent
        scheduleFragment().onClickEvent(scheduleDays().flatMap { it.events!! }.first { it.waNotificationId == "W-3" })
        // A new details fragment must replace the first one before its button is pressed.
        AppHost.waitFor { sheet() !== sheet && sheet().isResumed }
        sheet().requireView().findViewById<View>(R.id.btnWAUpdateConfirm).performClick()
        // With no unloading area, the sheet refuses to send.
        AppHost.waitFor { toast() == screen.getString(R.string.unloading_area_required) }
        // The server's record still has no unloading area.
        assertTrue(actors().map { it.asJsonObject }.first { it["ActorID"].asString == "A-700111" }["AccessSets"].asJsonArray[0].asJsonObject["UnloadingAreaID"] == null)
    }

    @Test
    fun aChosenSlotStartsANewBookingWhenTheContainerHasBookingTypes() {
        open(WeekFragmentsHolder.WEEK_VIEW, DateTime(2030, 5, 14, 0, 0))
        fun tapSlot() {
            // The day's column is the FrameLayout tagged with the day's start in seconds.
            val column = views().first { it is FrameLayout && it.tag == DateTime(2030, 5, 15, 0, 0).seconds() }
            // 10.5 rows down lands in the middle of the 10:00 row.
            val y = screen.resources.getDimension(R.dimen.weekly_view_row_height) * 10.5f
            // A down and an up at the same point count as a tap on the slot.
            column.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, y, 0))
            column.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10f, y, 0))
            AppHost.waitFor { holder.childFragmentManager.findFragmentByTag("booking_type") != null }
        }
        tapSlot()
        val dialog = holder.childFragmentManager.findFragmentByTag("booking_type") as BookingTypeSelectionDialog
        dialog.dialog!!.findViewById<View>(R.id.viewDirectDeliveryWithSlotItem).performClick()
        AppHost.waitFor { shadowOf(screen).peekNextStartedActivity() != null }
        val intent = shadowOf(screen).nextStartedActivity
        assertEquals(NewNotificationActivity::class.java.name, intent.component!!.className)
        // The form gets the selected container, the root as its parent, the slot's time from
        // newEventDayCode and the container's booking types.
        assertEquals(listOf("C-110", "C-100", "2030-05-15T10:00", "[SLOT, PASS, BLC]"), listOf(intent.getStringExtra(NewNotificationActivity.INITIAL_CONTAINER_ID),
            intent.getStringExtra(NewNotificationActivity.PARENT_CONTAINER_ID), intent.getStringExtra(NewNotificationActivity.CURRENT_SELECTED_DATE),
            intent.getStringArrayListExtra(NewNotificationActivity.CONTAINER_LIST).toString()))
        // The dialog's first option is booking type 1.
        assertEquals(1, intent.getIntExtra(NewNotificationActivity.SELECTED_BOOKING_TYPE, 0))

        /** The form opened at the slot's time, filled in and saved: the stored booking's type and start. */
        fun save(intent: Intent, fill: NewNotificationPresenter.() -> Unit): List<String> {
            // Robolectric only records the started intent, so the form activity is built from it
            // by hand.
            val form = Robolectric.buildActivity(NewNotificationActivity::class.java, intent).setup().get()
            assertEquals("2030-05-15 10:00", form.findViewById<TextView>(R.id.tvDate).text.toString())
            listOf(R.id.etRecipientName to "Erik Berg", R.id.etRecipientCompany to "Carrier AB", R.id.etRecipientPhone to "+46 70 000").forEach { (id, v) -> form.findViewById<EditText>(id).setText(v) }
            // The end is set one hour after the slot's start on the form's presenter, before the
            // caller's changes run.
            form.getPresenter().apply { toDate = DateTime(2030, 5, 15, 11, 0); toTime = toDate }.fill()
            val before = actors().size()
            form.findViewById<View>(R.id.btnSave).performClick()
            // The save is done once the server holds one more actor.
            AppHost.waitFor { actors().size() == before + 1 }
            return listOf(actors().last().asJsonObject["ActorType"].asString, part(actors().last().asJsonObject)["ValidFrom"].asString.take(16))
        }
        AppHost.waitFor { holder.childFragmentManager.findFragmentByTag("booking_type") == null }
        // With area UA-3, the saved booking is a SLOT that starts at the slot's time.
        assertEquals(listOf("SLOT", "2030-05-15T10:00"), save(intent) { selectedUnloadinArea = getUnloadingAreas().first { it.UnloadingAreaID == "UA-3" } })
        val made = actors().last().asJsonObject["PinCode"].asString
        tapSlot()
        (holder.childFragmentManager.findFragmentByTag("booking_type") as BookingTypeSelectionDialog).dialog!!.findViewById<View>(R.id.viewPassing).performClick()
        AppHost.waitFor { shadowOf(screen).peekNextStartedActivity() != null }
        // The pass option with every checkpoint saves a PASS booking at the same time.
        assertEquals(listOf("PASS", "2030-05-15T10:00"), save(shadowOf(screen).nextStartedActivity) { selectedCheckpoinst = ArrayList(getCheckPoints()) })

        // without booking types nothing is offered and nothing opens
        AppHost.waitFor { holder.childFragmentManager.findFragmentByTag("booking_type") == null }
        // With the container's booking types deleted, the dialog offers no option.
        l.database!!.availableBookingTypeDAO().deleteAll()
        tapSlot()
        val none = (holder.childFragmentManager.findFragmentByTag("booking_type") as BookingTypeSelectionDialog).dialog!!
        assertTrue(listOf(R.id.groupSLOT, R.id.groupPass, R.id.groupBLC).all { none.findViewById<View>(it).visibility == View.GONE })
        // Choosing type 1 anyway through the holder opens nothing.
        holder.onBookingTypeSelection(1)
        AppHost.waitFor { true }
        assertNull(shadowOf(screen).peekNextStartedActivity())
        // the booking made shows in the week once the tab reloads (as it does when the form has left)
        holder.presenter.refresh()
        AppHost.waitFor { holder.weekEvents.any { it.mPin == made } }

        // the screen turned while the types show: the dialog is made again as it was, its choice handed to the new tab
        AppHost.tap(holder.requireView().findViewById(R.id.btnNewBooking))
        // The screen is recreated while the types dialog is showing.
        screen = controller.recreate().get()
        // Waits for a different holder that holds the restored dialog.
        AppHost.waitFor { WeekFragmentsHolder.INSTANCE !== holder && WeekFragmentsHolder.INSTANCE?.childFragmentManager?.findFragmentByTag("booking_type") != null }
        holder = WeekFragmentsHolder.INSTANCE!!
        val types = holder.childFragmentManager.findFragmentByTag("booking_type") as BookingTypeSelectionDialog
        assertTrue(listOf(R.id.groupSLOT, R.id.groupPass, R.id.groupBLC).all { types.dialog!!.findViewById<View>(it).visibility == View.GONE })
        // The callback set again in onViewCreated reaches the new holder, and with no booking
        // types nothing opens.
        types.onBookingTypeSelection!!(1)
        AppHost.waitFor { true }
        assertNull(shadowOf(screen).peekNextStartedActivity())
    }

    @Test
    fun aDaysNotificationsAndWaitingAreaNotificationsShowInTheWeeksAllDayRowAndOpenOnTap() {
        // One notification, N-1, for Building A is added to the server data before the tab opens.
        server.data.add("notifications", JsonArray().apply { add(StcServer.parse("""{"containerId": "C-110", "BLCNotificationID": "N-1",
            "DestinationContainerID": "C-110", "PlateNo": "BLC123", "EstimatedArrival": "2030-05-21T10:00:00", "IsExpress": false, "PackageGroups": [],
            "StatusDescription": "CREATED", "Actors": [], "IsStockOrder": false, "DeletedStatus": 0, "PinCode": "123456"}""")) })
        open(WeekFragmentsHolder.WEEK_VIEW, DateTime(2030, 5, 20, 0, 0))
        // the weeks of 13 and 20 May: W-1 (14th), W-2 (Monday 20th), the 21st's notifications (pending/confirmed)
        fun allDay() = views().filter { it.id == R.id.week_all_day_holder }.flatMap { row -> views(row).filterIsInstance<TextView>() }
        // The texts are collected across every drawn week page's all-day row, leaving out items
        // that end in that other PIN.
        assertEquals(setOf("Supplier AB", "Haulage AB", "0/1"), allDay().map { it.text.toString() }.filterNot { it.endsWith("\n654321") }.toSet()) // A-100's 2024-2099 booking aside

        allDay().first { it.text == "0/1" }.performClick() // the day's notification list
        // The list screen's intent carries exactly N-1.
        val list = shadowOf(screen).nextStartedActivity
        assertEquals(NotificationListActivity::class.java.name, list.component!!.className)
        assertEquals(listOf("N-1"), list.getParcelableArrayListExtra<Notification>(NotificationListActivity.NOTIFICATION_LIST)!!.map { it.notificationId })

        // W-2's chat read on the chat screen (UPDATE_UNREAD_COUNT): the tab reloads W-2 without its unread line
        val w2 = { holder.weekEvents.first { it.waNotificationId == "W-2" } }
        // W-2 starts with one unread message.
        assertEquals(1, w2().unReadCount)
        ChatActivity.open(screen, w2(), "Nils Ek")
        // The chat screen is built from the intent that ChatActivity.open started.
        val chatScreen = Robolectric.buildActivity(ChatActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        // Reading the chat clears W-2's unread count in the tab's data, and the chat shows two
        // messages.
        AppHost.waitFor { w2().unReadCount == 0 && chatScreen.findViewById<RecyclerView>(R.id.rvChat)?.adapter?.itemCount == 2 }

        allDay().first { it.text == "Haulage AB" }.performClick() // W-2's details and its chat (CH-1)
        sheet()
        // The sheet's current event is W-2.
        assertEquals("W-2", BottomBookingDetailsFragment.currentEvent.waNotificationId)
        val pages = holder.requireView().findViewById<ViewPager>(R.id.bookingBottomViewPager).adapter as ViewPagerAdapterBottomSheet
        // A waiting-area notification gets two titled pages, details and message.
        assertEquals(listOf(R.string.booking_details, R.string.message).map { screen.getString(it) }, (0 until pages.count).map { pages.getPageTitle(it) })
        val chat = pages.getFragment(1) as BottomMessageFragment
        // The message page loads the same two chat messages.
        AppHost.waitFor { chat.view?.findViewById<RecyclerView>(R.id.rvChat)?.adapter?.itemCount == 2 }

        // the day's list opened once the session is refused: the sign-in screen takes over
        server.expireTokens(refreshTokensToo = true)
        // The list screen is built from the earlier intent after both tokens have been expired.
        val listScreen = Robolectric.buildActivity(NotificationListActivity::class.java, list).setup().get()
        AppHost.waitFor { shadowOf(listScreen).peekNextStartedActivity() != null }
        assertEquals(AccessKeyActivity::class.java.name, shadowOf(listScreen).nextStartedActivity.component!!.className)
    }

    @Test
    fun theContainerIsChosenInTheTreeUnderTheRootAndTheWeekScheduleAndDotsFollow() {
        // Building A: A-400 (14 May), A-401 and W-2 (20 May); Building B: A-402 (14 May)
        open(WeekFragmentsHolder.SCHEDULE_VIEW, DateTime(2030, 5, 14, 0, 0))
        holder.changeToCalendarView() // the schedule of Building A stays behind, hidden
        // Tapping the title asks the presenter to open the container tree.
        holder.requireView().findViewById<View>(R.id.tvBookingContainer).performClick()
        AppHost.waitFor { shadowOf(screen).peekNextStartedActivityForResult() != null }
        // The request intent is kept so its result can be delivered later.
        val request = shadowOf(screen).nextStartedActivityForResult.intent
        // The tree opens under the root container.
        assertEquals("C-100", request.getStringExtra(ContainerTreeSelectionActivity.PARENT_CONTAINER_ID))
        val tree = Robolectric.buildActivity(ContainerTreeSelectionActivity::class.java, request).setup().get()
        // The tree's list is laid out by hand so that position 1 has a view holder.
        val buildingB = { tree.findViewById<RecyclerView>(R.id.rvItems)?.run { measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)); layout(0, 0, 1080, 1920); findViewHolderForAdapterPosition(1)?.itemView } }
        AppHost.waitFor { buildingB() != null }
        assertEquals("Building B", buildingB()!!.findViewById<TextView>(R.id.tvContainer).text.toString())
        buildingB()!!.findViewById<View>(R.id.check).performClick()
        AppHost.tap(tree.findViewById(R.id.btnConfirm))
        AppHost.waitFor { tree.isFinishing }
        // The tree's result is delivered to the tab activity under the same request, which leads
        // to the holder's onActivityResult.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, shadowOf(tree).resultIntent)

        // Events reload for the new container, and the old booking is no longer held.
        AppHost.waitFor { holder.weekEvents.isNotEmpty() && holder.weekEvents.none { it.mPin == "400111" } }
        assertEquals(listOf("Building B", true), listOf(holder.requireView().findViewById<TextView>(R.id.tvBookingContainer).text.toString(), holder.weekEvents.any { it.mPin == "402111" }))
        layout()
        // Only the other building's booked day is dotted in that month.
        assertEquals(listOf("2030-05-14"), dotted().filter { it.startsWith("2030-05") })
        // an area toggled: the dots stay Building B's
        views(holder.requireView().findViewById(R.id.llAreas)).filterIsInstance<CheckBox>().first { it.text == "Pass" }.isChecked = false
        Thread.sleep(300) // the schedule's refresh, if one were left
        AppHost.waitFor { true }
        layout()
        // Toggling an area leaves the dots unchanged.
        assertEquals(listOf("2030-05-14"), dotted().filter { it.startsWith("2030-05") })
        holder.requireView().findViewById<View>(R.id.btnScheduleView).performClick()
        AppHost.waitFor { scheduleOfMay().isNotEmpty() }
        // The schedule is built anew for the new container, since SET_SELECTED_CONTAINER removed
        // the old one.
        assertEquals(mapOf("14" to listOf("402111")), scheduleOfMay())
    }

    @Test
    fun theSheetsUpdateOpensTheFormWithTheBookingsValuesAndSavingSendsThem() {
        book("600111", "2030-05-15T09:00:00", "2030-05-15T10:00:00", "PASS")
        open(WeekFragmentsHolder.WEEK_VIEW, DateTime(2030, 5, 14, 0, 0))
        AppHost.waitFor { drawn("400111") != null && drawn("600111") != null }
        /** The update form of the booking drawn with [pin], the values it shows, saved with [change]. */
        fun edit(pin: String, shown: List<String>, change: NewNotificationActivity.() -> Unit) {
            // Opens the sheet from the week view.
            drawn(pin)!!.performClick()
            val sheet = sheet()
            AppHost.waitFor { sheet.isResumed }
            // The update icon starts the form activity.
            AppHost.tap(sheet.requireView().findViewById(R.id.ivUpdate))
            // The main looper is advanced in 100 ms steps until an activity has been started.
            AppHost.waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); shadowOf(screen).peekNextStartedActivity() != null }
            val form = Robolectric.buildActivity(NewNotificationActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
            // Only visible fields are compared, so the SLOT booking shows an unloading area and
            // the PASS booking a checkpoint.
            assertEquals(shown, listOf(R.id.tvDate, R.id.tvToDate, R.id.tvUnloadingArea, R.id.tvCheckpoints, R.id.etRecipientName)
                .map { form.findViewById<TextView>(it) }.filter { it.visibility == View.VISIBLE }.map { it.text.toString() })
            form.change()
            form.findViewById<View>(R.id.btnSave).performClick()
            // The form closes once the save is accepted.
            AppHost.waitFor { form.isFinishing }
        }
        edit("400111", listOf("2030-05-14 08:00", "2030-05-14 09:00", "D1", "Sara Lind")) {
            // The area is changed through the form's presenter.
            getPresenter().selectedUnloadinArea = getPresenter().getUnloadingAreas().first { it.UnloadingAreaID == "UA-3" }
        }
        // The server holds the new area, while the recipient and the times stay as they were.
        assertEquals(listOf("UA-3", "Sara Lind", "2030-05-14T08:00", "2030-05-14T09:00"), access(actor("A-400")).let { listOf(it["UnloadingAreaID"].asString, it["RecipientName"].asString) } +
            listOf("ValidFrom", "ValidTo").map { part(actor("A-400"))[it].asString.take(16) })
        // The PASS booking's comment is entered in its additional-info field.
        edit("600111", listOf("2030-05-15 09:00", "2030-05-15 10:00", "North gate", "Sara Lind")) { findViewById<EditText>(R.id.etAdditionalInfo).setText("Ring at the gate") }
        // The server holds the comment, the booking's checkpoint and the unchanged start.
        assertEquals(listOf("Ring at the gate", "CP-1", "2030-05-15T09:00"), listOf(actor("A-600111")["Comment"].asString, access(actor("A-600111"))["CheckPointID"].asString,
            part(actor("A-600111"))["ValidFrom"].asString.take(16)))
    }
}
