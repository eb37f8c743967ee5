/*
 * Runs the booking tab. It switches between a month calendar, a pager of week pages and a schedule
 * child fragment, and turns the presenter's BookingMessages into changes on screen. onViewCreated
 * registers the holder as INSTANCE, stores the sheet's behaviour in the companion, and wires each
 * button and calendar listener to the presenter; the presenter answers through handleMessage.
 * SET_SELECTED_CONTAINER asks for the areas. LOAD_UNLOADING_AREAS then builds the area boxes,
 * requests notifications for the selected month and shows the saved view. UPDATE_CALENDAR replaces
 * weekEvents and the dots, and the week pages read their events back through getWeekEvents, which
 * leaves out unticked areas.
 */
package se.melvaren.stc.android.booking.calendar.weekview.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.tabs.TabLayout
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.MaterialCalendarView

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.joda.time.DateTime

import se.melvaren.stc.android.R
import se.melvaren.stc.android.authentication.accesskey.AccessKeyActivity
import se.melvaren.stc.android.booking.BookingMessage
import se.melvaren.stc.android.booking.BookingPresenter
import se.melvaren.stc.android.booking.BookingTypeSelectionDialog
import se.melvaren.stc.android.booking.CurrentDayDecorator
import se.melvaren.stc.android.booking.bottomsheet.BottomBookingDetailsFragment
import se.melvaren.stc.android.booking.bottomsheet.BottomMessageFragment
import se.melvaren.stc.android.booking.bottomsheet.ViewPagerAdapterBottomSheet
import se.melvaren.stc.android.booking.calendar.weekview.adapter.MyWeekPagerAdapter
import se.melvaren.stc.android.booking.calendar.weekview.helper.ActoreTypeConverter
import se.melvaren.stc.android.booking.calendar.weekview.helper.seconds
import se.melvaren.stc.android.booking.calendar.weekview.listner.WeekFragmentListener
import se.melvaren.stc.android.booking.calendar.weekview.model.Event
import se.melvaren.stc.android.booking.notification.NotificationListActivity
import se.melvaren.stc.android.booking.schedule.BookingScheduleFragment
import se.melvaren.stc.android.config.ServiceLocator
import se.melvaren.stc.android.database.entites.TableBookingUnloadingArea
import se.melvaren.stc.android.database.entites.TableWaitingArea
import se.melvaren.stc.android.notification.ContainerTreeSelectionActivity
import se.melvaren.stc.android.notification.new_.NewNotificationActivity
import se.melvaren.stc.android.utils.DatePickerNew

/**
 * The booking tab: the month calendar with dots on booked days, the week view (a pager of
 * [WeekFragment]s) and the schedule view, the unloading/waiting areas to show, and the bottom sheet
 * with the details of a chosen booking.
 */
class WeekFragmentsHolder : CalendarFragmentHolder(), WeekFragmentListener {

    /**
     * The view keys are saved with presenter.saveSelectedView and compared with
     * getCurrentSelectedView and message.calenderView, so the strings must match on both sides.
     */
    companion object {
        const val CALENDAR_VIEW = "calendar_view"
        const val WEEK_VIEW = "week_view"
        const val SCHEDULE_VIEW = "schedule_view"
        /**
         * setupWeekPager builds week offsets from -75 to 75 (151 / 2 is 75 in integer division).
         * That gives 151 pages, with the selected week at index 75.
         */
        private const val PREFILLED_WEEKS = 151
        /**
         * The same tag is used to show the dialog and to find it again in onViewCreated after
         * recreation.
         */
        private const val BOOKING_TYPE_TAG = "booking_type"
        /**
         * onActivityResult handles only results that carry this request code.
         */
        private const val CONTAINER_REQUEST = 9877

        /**
         * Set in onViewCreated. onDestroyView clears it only while it still refers to that same
         * holder, so tearing down one holder never clears a different one that registered since.
         */
        var INSTANCE: WeekFragmentsHolder? = null
        /**
         * Kept in the companion so the static hideBottomSheet can reach the current sheet without
         * an instance. onViewCreated replaces it and onDestroyView sets it to null.
         */
        private var bottomSheetBehaviour: BottomSheetBehavior<View>? = null

        /**
         * Returns a new holder on every call; it does not read INSTANCE.
         */
        fun getInstance(): WeekFragmentsHolder = WeekFragmentsHolder()

        /** Hides the details sheet; false when it was open (the back press is used up). */
        fun hideBottomSheet(): Boolean {
            // With no stored behaviour (no view) or a sheet that is already hidden, it changes
            // nothing and returns true.
            val behaviour = bottomSheetBehaviour ?: return true
            if (behaviour.state == BottomSheetBehavior.STATE_HIDDEN) return true
            behaviour.state = BottomSheetBehavior.STATE_HIDDEN
            return false
        }
    }

    /**
     * The vertical offset shared by the week pages. scrollTo stores it and moves the hour column,
     * and currScrollY hands it back to the pages through the listener interface.
     */
    var weekScrollY = 0
    /**
     * Replaced as a whole on each UPDATE_CALENDAR. The private setter keeps writes inside the
     * holder, and getWeekEvents filters it for each page.
     */
    var weekEvents: List<Event> = emptyList()
        private set
    /**
     * A one-shot flag. The next SET_SELECTED_CONTAINER passes it to requestUnloadingAreas and then
     * resets it to false; a container picked in the tree sets it to true.
     */
    private var fetchUnloadingAreas = false
    private var fromNotification = false
    /**
     * The start of each week page in seconds (multiplied by 1000 before a DateTime is built). The
     * list index is the pager position, and setupWeekPager rebuilds the list.
     */
    private var weekTimestamps = ArrayList<Long>()
    private var weekAdapter: MyWeekPagerAdapter? = null
    /**
     * The start, in seconds, of the week on screen. setupWeekPager and each page change set it,
     * and shouldGoToTodayBeVisible compares it with the start of the current week.
     */
    private var currentWeekTs = 0L
    /**
     * Both lists come from the last LOAD_UNLOADING_AREAS, and unloadingAreas is also re-read on
     * REFRESH_VIEW. Their isShow flags decide the ticks in showAreas and what getWeekEvents leaves
     * out.
     */
    private var unloadingAreas: List<TableBookingUnloadingArea> = emptyList()
    private var waitingAreas: List<TableWaitingArea> = emptyList()

    /**
     * The selected date to the minute, in the default time zone. A slot tapped at 10:00 gives a
     * value ending in "T10:00", which openNewNotification passes to the new-booking form.
     */
    override val newEventDayCode: String
        get() = DateTime(presenter.getCurrentSelectedDate()).toString("yyyy-MM-dd'T'HH:mm")

    /**
     * Built on every read from the locator's bus, api, preferences and database; whether reads
     * share one presenter depends on BookingPresenter.getInstance. It needs an attached fragment
     * (context!!) and a non-null database.
     */
    override fun getPresenter(): BookingPresenter = ServiceLocator.getInstance(context!!).let {
        BookingPresenter.getInstance(it.bus, it.api, it.spManager, it.database!!)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_week_fragments_holder, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered first, so code that reaches the tab through INSTANCE finds it as soon as its
        // view exists.
        INSTANCE = this
        presenter.setView(true, SCHEDULE_VIEW)
        presenter.getBookingDetailsList()
        // Today becomes the selected date before any view is shown, so the pager and the schedule
        // start around today until another date is chosen.
        val today = Calendar.getInstance()
        presenter.setCurrentDate(today)
        // The sheet starts hidden and hideable. openBottomSheet expands it; hideBottomSheet and
        // HIDE_BOTTOM_SHEET hide it.
        bottomSheetBehaviour = BottomSheetBehavior.from(view.findViewById<View>(R.id.bookingBottomSheet)).apply {
            isHideable = true
            state = BottomSheetBehavior.STATE_HIDDEN
        }
        val calendarView = view.findViewById<MaterialCalendarView>(R.id.bookingMonthCalendar)
        // A tapped day passes isReload false, so no request is made here. Paging the month
        // calendar already requests through the month listener below.
        calendarView.setOnDateChangedListener { _, day, _ ->
            dateSelected(DateTime(day.calendar.timeInMillis), false)
        }
        // CalendarDay.month counts from 0 like Calendar.MONTH, so this request uses the same month
        // base as the requests built from Calendar in this holder.
        calendarView.setOnMonthChangedListener { _, day ->
            presenter.requestNotification(false, day.month, day.year, day.calendar[Calendar.WEEK_OF_YEAR])
        }
        view.findViewById<View>(R.id.btnCalendarView).setOnClickListener { changeToCalendarView() }
        view.findViewById<View>(R.id.btnWeekView).setOnClickListener { changeToWeekView() }
        view.findViewById<View>(R.id.btnScheduleView).setOnClickListener { changeToScheduleView(false) }
        view.findViewById<View>(R.id.btnGoToDate).setOnClickListener { showGoToDateDialog() }
        // After recreation the fragment manager restores the types dialog but not its callback.
        // The dialog found under BOOKING_TYPE_TAG therefore gets its callback set again right
        // here.
        view.findViewById<View>(R.id.btnNewBooking).setOnClickListener { showBookingTypes() }
        (childFragmentManager.findFragmentByTag(BOOKING_TYPE_TAG) as? BookingTypeSelectionDialog)?.onBookingTypeSelection = WeekFragmentsHolderOnViewCreatedClosure(this)
        view.findViewById<View>(R.id.tvBookingContainer).setOnClickListener { presenter.onNewNotificationClicked() }
        view.findViewById<ViewPager>(R.id.weekViewPager).addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // The page index maps straight into weekTimestamps, so that list must be the one
                // the current adapter was built from.
                currentWeekTs = weekTimestamps[position]
                weekAdapter?.updateCalendars(position)
                val monthStart = DateTime(currentWeekTs * 1000)
                // Joda's monthOfYear runs 1..12, so subtracting 1 matches the 0-based months used
                // elsewhere; a week starting in June sends 5. The month and week are those of the
                // week's first day.
                presenter.requestNotification(false, monthStart.monthOfYear - 1, monthStart.year, monthStart.weekOfWeekyear)
            }
        })
        presenter.getSelectedContainer()
        view.findViewById<DrawerLayout>(R.id.drawer_layout).let { it.addDrawerListener(WeekFragmentsHolderSetLayoutMDrawerToggleClosure(this, requireActivity(), it)) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // INSTANCE is cleared only when it is this holder. The behaviour is always dropped, so
        // hideBottomSheet stops touching a destroyed view.
        if (INSTANCE == this) INSTANCE = null
        bottomSheetBehaviour = null
    }

    override fun handleMessage(message: Any) {
        // Messages that are not BookingMessages are ignored, and a message that handleBaseMessage
        // reports as handled goes no further.
        if (message !is BookingMessage || handleBaseMessage(message)) return
        when (message.type) {
            BookingMessage.GO_TO_LOGIN -> {
                // finishAffinity closes this task's activities before the sign-in screen starts,
                // so back does not return to the tab.
                activity?.finishAffinity()
                startActivity(Intent(activity, AccessKeyActivity::class.java))
            }
            BookingMessage.SET_SELECTED_CONTAINER -> {
                view?.findViewById<TextView>(R.id.tvBookingContainer)?.text = message.pair.second
                childFragmentManager.findFragmentById(R.id.scheduleContainer)?.let { childFragmentManager.beginTransaction().remove(it).commitNow() } // the schedule is the container's
                // The flag is passed once and then reset, so only the first container change after
                // a tree pick asks with true.
                presenter.requestUnloadingAreas(fetchUnloadingAreas)
                fetchUnloadingAreas = false
            }
            BookingMessage.LOAD_UNLOADING_AREAS -> {
                // Both lists must be present in this message; !! throws otherwise.
                unloadingAreas = message.unloadingAreas!!
                waitingAreas = message.waitingAreas!!
                showAreas()
                // The view is refreshed and the old events cleared before notifications for the
                // selected month are requested. This drops the previous container's events before
                // the new ones arrive. The view then shown is the message's, or else the saved
                // one.
                val date = presenter.getCurrentSelectedDate()
                presenter.refreshView()
                presenter.clearEvents()
                presenter.requestNotification(true, date[Calendar.MONTH], date[Calendar.YEAR], date[Calendar.WEEK_OF_YEAR])
                showView(message.calenderView ?: presenter.getCurrentSelectedView())
            }
            BookingMessage.UPDATE_CALENDAR -> {
                // The message's list is copied, then the dots and the current week page are
                // redrawn from the new data.
                weekEvents = ArrayList(message.weekEvents!!)
                addCalendarEvents(message.calendarEvents)
                refreshEvents()
            }
            BookingMessage.REFRESH_VIEW -> {
                // Re-reads the unloading areas from the presenter, so boxes toggled in the drawer
                // take effect in getWeekEvents. Only the current week page and the schedule are
                // refreshed; the month dots are left as they are.
                unloadingAreas = presenter.getUnloadingAreas()
                refreshEvents()
                (childFragmentManager.findFragmentById(R.id.scheduleContainer) as? BookingScheduleFragment)?.presenter?.updateView()
            }
            // Both types open the booking form, and openNewNotification tells them apart by type.
            BookingMessage.NEW_NOTIFICATION, BookingMessage.UPDATE_BOOKING -> openNewNotification(message)
            BookingMessage.REFRESH, BookingMessage.NOTIFICATION_DELETED, BookingMessage.UPDATE_UNREAD_COUNT -> {
                // After the presenter refreshes, a schedule that is on screen is removed and
                // rebuilt so it shows the new data.
                presenter.refresh()
                if (presenter.getCurrentSelectedView() == SCHEDULE_VIEW) changeToScheduleView(true)
            }
            // The returned flag is not needed here.
            BookingMessage.HIDE_BOTTOM_SHEET -> hideBottomSheet()
            // The tree opens at the message's container, or else at the root. Its answer comes
            // back to onActivityResult under CONTAINER_REQUEST.
            BookingMessage.SHOW_CONTAINER_SELECTION, BookingMessage.GO_TO_NEW_NOTIFICATION ->
                ContainerTreeSelectionActivity.openForResult(this, CONTAINER_REQUEST, message.containerId ?: presenter.getCurrentSelectedRootContainerID())
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result with data is used, and both extras must be present. The flag is set
        // before setContainer, so the next SET_SELECTED_CONTAINER reloads the areas.
        if (requestCode == CONTAINER_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            fetchUnloadingAreas = true
            presenter.setContainer(data.getStringExtra(ContainerTreeSelectionActivity.CONTAINER_ID)!!, data.getStringExtra(ContainerTreeSelectionActivity.CONTAINER_NAME)!!)
        }
    }

    private fun openNewNotification(message: BookingMessage) {
        // The new-booking branch passes this date to the form. The update branch passes the actor
        // instead and no date.
        val date = newEventDayCode
        if (message.type == BookingMessage.NEW_NOTIFICATION) {
            val q = message.quintuple
            NewNotificationActivity.open(activity!!, q.third!!, q.first!!, q.second!!, q.fourth!!, true, q.fifth!!, null, date)
        } else {
            val q = message.quintupleSearchActor
            // The actor's type picks the form's booking type: "PASS" gives 2, "BLC" gives 3, and
            // anything else, such as "SLOT", gives 1.
            val type = when (q.fifth!!.actorType) { "PASS" -> 2; "BLC" -> 3; else -> 1 }
            NewNotificationActivity.open(activity!!, q.third!!, q.first!!, q.second!!, q.fourth!!, true, type, q.fifth)
        }
    }

    /** The drawer's list of unloading and waiting areas, each with its show/hide box. */
    private fun showAreas() {
        val list = view?.findViewById<LinearLayout>(R.id.llAreas) ?: return
        // The list is rebuilt from scratch on every call: unloading areas first, then waiting
        // areas, each in list order.
        list.removeAllViews()
        unloadingAreas.forEach { area ->
            list.addView(CheckBox(context).apply {
                text = area.description
                // An isShow of null counts as shown; only an explicit false leaves the box
                // unticked. Each toggle goes straight to the presenter with the area's id.
                isChecked = area.isShow != false
                setOnCheckedChangeListener { _, checked -> presenter.updateUnloadingAreaList(area.UnloadingAreaID, checked) }
            })
        }
        // Waiting areas follow the same rules, and their id must be non-null when the box is
        // toggled.
        waitingAreas.forEach { area ->
            list.addView(CheckBox(context).apply {
                text = area.description
                isChecked = area.isShow != false
                setOnCheckedChangeListener { _, checked -> presenter.updateWaitingAreaList(area.waitingAreaId!!, checked) }
            })
        }
    }

    /**
     * Sets the one-shot flag that the next SET_SELECTED_CONTAINER passes to requestUnloadingAreas.
     */
    fun setFetchUnlaodingAreas(fetch: Boolean) {
        fetchUnloadingAreas = fetch
    }

    fun setFromNotification(from: Boolean) {
        fromNotification = from
    }

    fun changeToCalendarView() = showView(CALENDAR_VIEW)

    fun changeToWeekView() = showView(WEEK_VIEW)

    fun changeToScheduleView(isReload: Boolean) {
        // With isReload, the current schedule fragment is removed at once (commitNow), so showView
        // finds the container empty and builds a new schedule for the current month and areas.
        // Without it, an existing schedule is kept.
        if (isReload) childFragmentManager.findFragmentById(R.id.scheduleContainer)?.let {
            childFragmentManager.beginTransaction().remove(it).commitNow()
        }
        showView(SCHEDULE_VIEW)
    }

    private fun showView(selected: String) {
        val view = view ?: return
        // Saved first, so dateSelected and the REFRESH handling, which branch on
        // getCurrentSelectedView, follow the view now shown.
        presenter.saveSelectedView(selected)
        // Only one of the three containers is visible at a time. Hidden ones keep their content,
        // such as a built schedule fragment.
        view.findViewById<View>(R.id.bookingMonthCalendar).visibility = if (selected == CALENDAR_VIEW) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.weekViewWrapper).visibility = if (selected == WEEK_VIEW) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.scheduleContainer).visibility = if (selected == SCHEDULE_VIEW) View.VISIBLE else View.GONE
        when (selected) {
            // The week pager is rebuilt around the selected date each time the week view is shown.
            WEEK_VIEW -> setupWeekPager()
            // A schedule is created only when the container is empty. Calendar.MONTH is 0-based,
            // so +1 passes 1..12, and a selected container id is required (!!).
            SCHEDULE_VIEW -> if (childFragmentManager.findFragmentById(R.id.scheduleContainer) == null) {
                val date = presenter.getCurrentSelectedMonthDate()
                childFragmentManager.beginTransaction().replace(
                    R.id.scheduleContainer,
                    BookingScheduleFragment.getInstance(date[Calendar.MONTH] + 1, date[Calendar.YEAR], presenter.selectedContainerId!!, presenter.getUnloadingAreas())
                ).commitNow()
            }
        }
    }

    private fun weekStart(date: DateTime): DateTime {
        // The time is cut to the start of the day. For Sunday-first weeks: Joda numbers Monday 1
        // to Sunday 7, so dayOfWeek % 7 is 0 on a Sunday, and a Wednesday (3) goes back three days
        // to Sunday. Otherwise withDayOfWeek(1) gives the Monday of the same week.
        val start = date.withTimeAtStartOfDay()
        return if (ServiceLocator.getInstance(requireContext()).spManager.isSundayFirst) start.minusDays(start.dayOfWeek % 7)
        else start.withDayOfWeek(1)
    }

    private fun setupWeekPager() {
        val view = view ?: return
        // Every timestamp is built from weekStart, so each one falls on the first day of a week at
        // midnight.
        val thisWeekStart = weekStart(DateTime(presenter.getCurrentSelectedDate()))
        val thisWeek = thisWeekStart.seconds()
        // The range -75..75 gives 151 timestamps, with index 75 for the selected week. plusWeeks
        // keeps each one on the week's first day.
        weekTimestamps = ArrayList((-PREFILLED_WEEKS / 2..PREFILLED_WEEKS / 2).map { thisWeekStart.plusWeeks(it).seconds() })
        currentWeekTs = thisWeek
        // A new adapter is made on every call, replacing the pages built for the previous date.
        weekAdapter = MyWeekPagerAdapter(childFragmentManager, weekTimestamps, this)
        view.findViewById<ViewPager>(R.id.weekViewPager).apply {
            adapter = weekAdapter
            currentItem = PREFILLED_WEEKS / 2
        }
        view.findViewById<ViewGroup>(R.id.weekHoursHolder).apply {
            removeAllViews()
            // One label per hour, 00:00 to 23:00, each as tall as one week row so the labels line
            // up with the pages' rows.
            val rowHeight = resources.getDimension(R.dimen.weekly_view_row_height).toInt()
            for (hour in 0..23) addView(TextView(context).apply {
                text = String.format("%02d:00", hour)
                height = rowHeight
            })
            // Posted so the scroll runs on a later main-thread turn, after this setup. scrollTo
            // runs the same task directly.
            post(WeekFragmentsHolderScrollHoursWithWeek(view as ViewGroup, this@WeekFragmentsHolder))
        }
    }

    /** The day chosen in the month calendar or the go-to-date dialog. */
    fun dateSelected(date: DateTime, isReload: Boolean) {
        // Converted with the default locale (toCalendar(null)).
        val calendar = date.toCalendar(null)
        presenter.setCurrentDate(calendar)
        // With isReload, the date's month is requested. A tap in the month calendar passes false.
        if (isReload) presenter.requestNotification(false, calendar[Calendar.MONTH], calendar[Calendar.YEAR], calendar[Calendar.WEEK_OF_YEAR])
        // Only the view on screen is rebuilt: the week pager around the date, or a fresh schedule.
        // The calendar view gets just the selection below.
        if (presenter.getCurrentSelectedView() == WEEK_VIEW) setupWeekPager()
        else if (presenter.getCurrentSelectedView() == SCHEDULE_VIEW) changeToScheduleView(true)
        view?.findViewById<MaterialCalendarView>(R.id.bookingMonthCalendar)?.apply {
            // The month calendar moves to the date's month and marks the day, whichever view is
            // showing.
            currentDate = CalendarDay.from(calendar)
            setDateSelected(CalendarDay.from(calendar), true)
        }
    }

    /** Dots on the days with bookings. */
    fun addCalendarEvents(calendarEvents: ArrayList<CurrentDayDecorator>?) {
        val calendarView = view?.findViewById<MaterialCalendarView>(R.id.bookingMonthCalendar) ?: return
        // All decorators are removed first, so a null list simply clears the dots.
        calendarView.removeDecorators()
        // distinctBy keeps the first decorator for each day, so a day with several bookings shows
        // one dot.
        calendarEvents?.distinctBy { it.myDay }?.let { calendarView.addDecorators(it) }
    }

    fun onBookingTypeSelection(type: Int) {
        // The presenter decides what happens next; nothing here opens a form directly.
        presenter.addNewNotification(type)
    }

    private fun showBookingTypes() {
        // Null entries in the container's list are dropped before the dialog gets it. The callback
        // is set before show, and the tag lets onViewCreated find the dialog again.
        BookingTypeSelectionDialog(presenter.getSelectedContainerList().filterNotNull()).apply {
            onBookingTypeSelection = WeekFragmentsHolderOnViewCreatedClosure(this@WeekFragmentsHolder)
        }.show(childFragmentManager, BOOKING_TYPE_TAG)
    }

    /** A day's notifications open their list; a booking its details in the sheet, a waiting-area notification its details and chat. */
    fun openBottomSheet(event: Event) {
        // An all-day notification that is not a waiting-area notification opens the day's list
        // screen instead of the sheet. startTS is in seconds and is formatted as yyyy-MM-dd in the
        // default time zone.
        if (event.mAllDay && event.mIsNotification && !event.isWANotification()) {
            val date = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(event.startTS * 1000)
            return NotificationListActivity.open(activity!!, date, ArrayList(ActoreTypeConverter.toActorSearchList(event.objectList)))
        }
        val pager = view!!.findViewById<ViewPager>(R.id.bookingBottomViewPager)
        // The old adapter is dropped first, so no pages of a previous event are kept.
        pager.adapter = null
        view!!.findViewById<View>(R.id.llBookingBottomTabs).visibility = if (event.isWANotification()) View.VISIBLE else View.GONE
        // Set before the fragments are made, so they read the event being opened.
        BottomBookingDetailsFragment.currentEvent = event
        // A waiting-area notification gets a two-page pager with tabs. Any other event gets its
        // details fragment placed straight into the sheet container, replacing whatever it held.
        if (event.isWANotification()) {
            // A fragment left in the sheet container by a previous booking is removed first, so it
            // does not sit over the pager.
            childFragmentManager.findFragmentById(R.id.bookingBottomSheet)?.let { childFragmentManager.beginTransaction().remove(it).commitNow() }
            BottomMessageFragment.setCurrentEvent(event)
            pager.adapter = ViewPagerAdapterBottomSheet(childFragmentManager).apply {
                addFragment(BottomBookingDetailsFragment.newInstance(event), getString(R.string.booking_details))
                addFragment(BottomMessageFragment.newInstance(event), getString(R.string.message))
            }
            view!!.findViewById<TabLayout>(R.id.bookingBottomTab).setupWithViewPager(pager)
        } else childFragmentManager.beginTransaction()
            .replace(R.id.bookingBottomSheet, BottomBookingDetailsFragment.newInstance(event))
            .commitNow()
        // Expanded only after the content is in place.
        bottomSheetBehaviour?.state = BottomSheetBehavior.STATE_EXPANDED
    }

    /** The events of the visible areas: unloading areas shown in the drawer, waiting-area notifications when enabled. */
    override fun getWeekEvents(startTs: Long, endTs: Long): List<Event> {
        // An area with isShow null is not hidden; only an explicit false counts. Waiting areas are
        // matched by their description against an event's status.
        val hidden = unloadingAreas.filter { it.isShow == false }.map { it.UnloadingAreaID }
        val hiddenWA = waitingAreas.filter { it.isShow == false }.map { it.description }
        // An event is kept when it overlaps [startTs, endTs). An event starting exactly at endTs
        // is left out, and one ending exactly at startTs stays.
        return weekEvents.filter { it.startTS < endTs && it.endTS >= startTs }.filter {
            // In Kotlin, && binds tighter than ||. Notifications are kept, while bookings stay
            // only when they have an unloadingAreaId that is not hidden, so a booking without an
            // area is dropped. Waiting-area notifications also need the presenter's enable switch
            // on.
            if (it.isWANotification) presenter.getWAEnableDisable() && it.status !in hiddenWA
            else it.mIsNotification || it.unloadingAreaId != null && it.unloadingAreaId !in hidden
        }
    }

    override val currScrollY: Int
        get() = weekScrollY

    override fun scrollTo(y: Int) {
        // The offset is stored first, so pages that read currScrollY get the new value. The hour
        // column is then scrolled at once with the same task that setupWeekPager posts.
        weekScrollY = y
        view?.let { WeekFragmentsHolderScrollHoursWithWeek(it as ViewGroup, this).invoke() }
    }

    override fun updateHoursTopMargin(margin: Int) {
        // Nothing changes without a view; requestLayout makes the new top margin take effect.
        val hours = view?.findViewById<View>(R.id.week_view_hours_scrollview) ?: return
        (hours.layoutParams as ViewGroup.MarginLayoutParams).topMargin = margin
        hours.requestLayout()
    }

    override fun onEventClicked(event: Event) = openBottomSheet(event)

    override fun onSlotClicked(startTs: Long) {
        // startTs is in seconds. The slot's time becomes the selected date, so newEventDayCode
        // carries it into the form.
        presenter.setCurrentDate(DateTime(startTs * 1000).toCalendar(null))
        showBookingTypes()
    }

    override fun refreshEvents() {
        // Only the current page is updated, and nothing happens without a view.
        weekAdapter?.updateCalendars(view?.findViewById<ViewPager>(R.id.weekViewPager)?.currentItem ?: return)
    }

    override fun printView() {
        // Print mode is switched only for the page on screen.
        weekAdapter?.togglePrintMode(view?.findViewById<ViewPager>(R.id.weekViewPager)?.currentItem ?: return)
    }

    override fun showGoToDateDialog() {
        DatePickerNew(activity!!, -1, -1, true, true).apply {
            // A day picked in the dialog reloads through dateSelected with isReload true; month
            // changes inside the picker go to the listener.
            onDateSelected = { dateSelected(it, true) }
            setListener(WeekFragmentsHolderGoToDateMonthListener(this@WeekFragmentsHolder))
        }.show()
    }

    /**
     * True while the pager shows any week other than the current one, comparing week starts in
     * seconds.
     */
    override fun shouldGoToTodayBeVisible() = currentWeekTs != weekStart(DateTime.now()).seconds()

    /**
     * Takes the same path as a picked date.
     */
    override fun goToToday(isReload: Boolean) = dateSelected(DateTime.now(), isReload)

    override fun updateActionBarTitle() {
        view?.findViewById<TextView>(R.id.tvBookingContainer)?.text = presenter.getCurrentSelectedContainerDescription()
    }
}
