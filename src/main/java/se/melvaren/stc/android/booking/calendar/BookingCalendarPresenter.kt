/*
 * Loads one month of notifications and bookings for a selected container, turns them into
 * week-view events and calendar-day decorators, and sends them to the UI as BookingCalendarMessage
 * objects on the bus. requestBookings builds the month range and fetches notifications grouped by
 * day, then bookings, and merges both into one event list. It passes the accumulated events to
 * updateUnloadingAreas, which keeps events for shown unloading areas plus the unnamed notification
 * events. Fetched months are remembered so repeats are skipped until a refresh, and an in-flight
 * flag drops calls made while a request runs.
 */
package se.melvaren.stc.android.booking.calendar

import android.graphics.Color
import android.text.format.DateFormat

import com.expandable.weekview.WeekViewEvent
import com.prolificinteractive.materialcalendarview.CalendarDay

import io.reactivex.Observable

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.ISODateTimeFormat

import se.melvaren.stc.android.R
import se.melvaren.stc.android.base.BasePresenter
import se.melvaren.stc.android.base.DialogDescriptor
import se.melvaren.stc.android.base.DialogType
import se.melvaren.stc.android.booking.BookingRequest
import se.melvaren.stc.android.booking.CurrentDayDecorator
import se.melvaren.stc.android.booking.schedule.ScheduleWeekUiModel
import se.melvaren.stc.android.config.Error
import se.melvaren.stc.android.config.RxBus
import se.melvaren.stc.android.config.SharedPrefManager
import se.melvaren.stc.android.config.applySchedulers
import se.melvaren.stc.android.config.applyTokenRefreshForUser
import se.melvaren.stc.android.config.type
import se.melvaren.stc.android.database.STCDatabase
import se.melvaren.stc.android.database.entites.TableBookingDetails
import se.melvaren.stc.android.net.StcAPI
import se.melvaren.stc.android.net.model.ActorSearch
import se.melvaren.stc.android.net.model.Notification
import se.melvaren.stc.android.net.model.UnloadingAreaBooking
import se.melvaren.stc.android.utils.Quadruple

class BookingCalendarPresenter private constructor(bus: RxBus, private val api: StcAPI, private val spManager: SharedPrefManager, private val database: STCDatabase) : BasePresenter <BookingCalendarMessage>(bus) {

    companion object {
        private var instance: BookingCalendarPresenter? = null
        /**
         * Keeps one presenter per process: the first call's bus, API, preferences and database are
         * kept, and later arguments are ignored until destroy clears the instance.
         */
        fun getInstance(bus: RxBus, api: StcAPI, spManager: SharedPrefManager, database: STCDatabase): BookingCalendarPresenter {
            return instance ?: BookingCalendarPresenter(bus, api, spManager, database).also { instance = it }
        }

        const val MANPOWER = "MANPOWER"
        const val TOOLS = "TOOLS"
        const val TRUCK = "TRUCK"
        const val CRANE = "CRANE"
        const val FORKLIFT = "FORKLIFT"
    }

    /**
     * Sent unchanged as the actor-type filter in every BookingRequest.
     */
    private var actorTypeFilter: List<String> = listOf("PASS", "SLOT", "MILKRUN")

    private var selectedContainerId: String? = null
    private var selectedViewType: String? = null
    private var currentSelectedDate: Calendar? = null

    /**
     * Only declared here; no method in this class reads or writes it.
     */
    private var actorTypeFilterMap: HashMap<String, Array<String>>? = null

    /**
     * Sent unchanged as the optional-items list in every BookingRequest.
     */
    private var includeOptionalItems: List<String> = listOf("PACKAGE_GROUPS_ITEMS")

    /**
     * Holds the latest getBookings response; it is cleared and refilled on every successful
     * booking fetch.
     */
    private var bookingsActorSearch: ArrayList<ActorSearch> = ArrayList()

    private var scheduleViewWeekList: ArrayList<ScheduleWeekUiModel> = ArrayList()

    /**
     * Events accumulated across fetched months; only a refresh clears it before new results are
     * added.
     */
    private var calenderEventDetails: ArrayList<WeekViewEvent> = ArrayList()
    /**
     * Day decorators accumulated in step with calenderEventDetails and cleared under the same
     * refresh rule.
     */
    private var calendarEvents: ArrayList<CurrentDayDecorator> = ArrayList()

    private var currentUnloadingAreas: ArrayList<UnloadingAreaBooking> = ArrayList()

    /**
     * True while a request is in flight, and reset on both success and error so later calls can
     * run again.
     */
    private var isRequesting = false

    /**
     * Must be called, or requestBookings given explicit arguments, before the first request,
     * because requestBookings defaults to this field with a non-null assertion.
     */
    fun setSelectedContainerId(selectedContainerId: String, currentUnloadingAreas: ArrayList<UnloadingAreaBooking>) {
        this.selectedContainerId = selectedContainerId
        this.currentUnloadingAreas = currentUnloadingAreas
    }

    /**
     * Keys of months already requested or in flight, built as month followed by year; for example
     * month 1 and year 2024 give "12024".
     */
    private var calledMonthYears: ArrayList<String> = ArrayList()

    /**
     * Each defaulted argument reads a stored field with !!, so a call that omits one before that
     * field is set throws a NullPointerException. month is a zero-based Calendar.MONTH value.
     */
    fun requestBookings(isRefresh: Boolean = false, month: Int, year: Int, selectedContainerId: String = this.selectedContainerId!!, currentUnloadingAreas: ArrayList<UnloadingAreaBooking> = this.currentUnloadingAreas, bookingDetails: ArrayList<TableBookingDetails> = this.bookingDetails, viewType: String = this.selectedViewType!!, selectedDate: Calendar = this.currentSelectedDate!!) {

        // A call made during a running request returns here before its month key is recorded, so
        // the same month can be requested again later.
        if(isRequesting) return
        if(isRefresh) {
            showLoader()
            calledMonthYears.clear()
        }

        for (s in calledMonthYears) {
            println(s)
        }

        val yyyyMM = "$month$year"

        // The key is added before the network call, so a second call for the same month is skipped
        // even while the first is still running. The error handler removes the key to allow a
        // retry.
        if(calledMonthYears.contains(yyyyMM)) return

        calledMonthYears.add(yyyyMM)

        isRequesting = true

        // These UI messages go out before the network work starts, so the stored booking rows and
        // the view type reach the UI even if the fetch fails.
        setBookingDetails(bookingDetails)
        setViewType(viewType)
        setCurrentDate(false, selectedDate)

        this.selectedContainerId = selectedContainerId
        this.currentUnloadingAreas = currentUnloadingAreas

        this.selectedViewType = viewType
        this.currentSelectedDate = selectedDate

        Observable.defer { Observable.just(spManager.userToken) }
                .flatMap { token ->
                    val formatterTime = ISODateTimeFormat.dateTime()
                    // Builds the first day of the requested month in the default time zone. For
                    // example, month 1 and year 2024 give "2024-02-01", and getActualMaximum gives
                    // 29.
                    val calendar = Calendar.getInstance()
                    calendar.set(Calendar.DAY_OF_MONTH, 1)
                    calendar.set(Calendar.YEAR, year)
                    calendar.set(Calendar.MONTH, month)
                    val dateString = SimpleDateFormat("yyyy-MM-dd").format(calendar.time)
                    val maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                    val toDateTime = DateTime.parse(dateString,
                            DateTimeFormat.forPattern("yyyy-MM-dd")).withDayOfMonth(maxDay).withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59).withMillisOfSecond(999).toString(formatterTime)
                    // toDate is the last day at 23:59:59.999 and fromDate the first day at
                    // midnight, both in Joda ISO format with any "Z" designator removed.
                    val toDate = toDateTime.replace("Z", "")

                    val fromDateTime = DateTime.parse(dateString,
                            DateTimeFormat.forPattern("yyyy-MM-dd")).withDayOfMonth(1).withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0).toString(formatterTime)
                    val fromDate = fromDateTime.replace("Z", "")

                    Observable.just(Quadruple(token, selectedContainerId, toDate, fromDate))
                }
                .flatMap { (token, selectedContainerId, toDate, fromDate) ->
                    api.getBookingNotifications(token, selectedContainerId, fromDate, toDate).flatMap { list ->
                        val eventList: ArrayList<WeekViewEvent> = ArrayList()
                        // Groups notifications by the date part before "T" of estimatedArrival, so
                        // each calendar day with notifications yields one summary event.
                        val groupedList = list.groupBy {
                            (it.estimatedArrival.toString().split("T"))[0]
                        }
                        val formatterTime = ISODateTimeFormat.dateTime()
                        // Each group becomes one all-day event that runs from that day's midnight
                        // to the next day's midnight.
                        groupedList.values.forEach {groupList ->
                            val toDateTime = DateTime.parse((groupList[0].estimatedArrival.toString().split("T"))[0],
                                    DateTimeFormat.forPattern("yyyy-MM-dd")).plusDays(1)
                                    .toString(formatterTime)
                            val toDate = toDateTime.replace("Z", "")

                            val fromDateTime = DateTime.parse((groupList[0].estimatedArrival.toString().split("T"))[0],
                                    DateTimeFormat.forPattern("yyyy-MM-dd")).toString(formatterTime)
                            val fromDate = fromDateTime.replace("Z", "")
                            eventList.add(setNotificationEvent(fromDate, toDate, groupList))
                        }
                        // This toDate and fromDate are the month bounds from the destructured
                        // tuple, not the per-day values from the loop, so the booking query covers
                        // the whole month.
                        Observable.just(Quadruple(token, eventList, toDate, fromDate))
                    }
                }
                .flatMap { (token, eventList, toDate, fromDate) ->
                    val selectedContainerIdList: ArrayList<String> = ArrayList()
                    val list: ArrayList<CurrentDayDecorator> = ArrayList()
                    // Uses the selectedContainerId argument captured by this call, not the field,
                    // so a later change to the field does not affect this request.
                    selectedContainerIdList.add(selectedContainerId)
                    api.getBookings(token, BookingRequest(fromDate, toDate,
                            actorTypeFilter,
                            selectedContainerIdList,
                            includeOptionalItems)).flatMap { bookingsList ->
                        val formatterTime = ISODateTimeFormat.dateTime()
                        bookingsActorSearch.clear()
                        bookingsActorSearch.addAll(bookingsList)
                        val bookingEventList: ArrayList<WeekViewEvent> = ArrayList()

                        bookingsActorSearch.forEach {
                            // The start and end both come from the first schedule definition of
                            // the first access entry; a booking with any empty list there throws,
                            // and the stream ends in the error handler.
                            val apiStartDateTime = ((it.accessList[0]).schedules[0]).scheduleDefinitions[0]
                            val apiEndDateTime = ((it.accessList[0]).schedules[0]).scheduleDefinitions[0]

                            val startDate = apiStartDateTime.validFrom!!.toString(formatterTime)
                            val endDate = apiEndDateTime.validTo!!.toString(formatterTime)

                            val bookingEvent = setBookingEvent(it, startDate, endDate)
                            // Booking events are appended to the same list as the notification
                            // events, so the success handler gets both kinds together.
                            eventList.add(bookingEvent)
                            bookingEventList.add(bookingEvent)
                            // Marks the booking's start day on the month calendar, adding one to
                            // the zero-based Calendar.MONTH.
                            list.add(CurrentDayDecorator(spManager.context,
                                    CalendarDay.from(bookingEvent.startTime.get(Calendar.YEAR), bookingEvent.startTime.get(Calendar.MONTH) + 1, bookingEvent.startTime.get(Calendar.DAY_OF_MONTH))))
                        }
                        Observable.just(Pair(eventList, list))
                    }
                }
                .applyTokenRefreshForUser(api, spManager)
                .applySchedulers()
                .subscribe({ (eventList, returnList) ->
                    hideLoader()
                    isRequesting = false
                    // On refresh the accumulated lists are replaced. Otherwise each newly fetched
                    // month is appended to earlier months.
                    if(isRefresh) {
                        calenderEventDetails.clear()
                        calendarEvents.clear()
                    }
                    calenderEventDetails.addAll(eventList)
                    calendarEvents.addAll(returnList)
                    updateUnloadingAreas(calenderEventDetails, currentUnloadingAreas)

                }, { e ->
                    hideLoader()
                    isRequesting = false
                    // Forgets the month key so a later call for this month fetches again.
                    calledMonthYears.remove(yyyyMM)
                    // An IllegalStateException with message "no_notification" shows a specific
                    // toast, and every other failure is mapped by its error type.
                    when (e is IllegalStateException && e.message == "no_notification") {
                        true -> {
                            val dialogDescriptor =
                                    DialogDescriptor(DialogType.POSITIVE,
                                    R.string.sorry,
                                    R.string.problem_loading_detail,
                                    R.string.ok)
                            showToast(R.string.problem_loading_detail)
                        }
                        else -> {
                            handleError(e.type())
                        }
                    }
                })
    }

    /**
     * Network errors get their own toast, and every other type, including null, gets the generic
     * message.
     */
    private fun handleError(error: Error?) {
        when(error) {
            Error.NETWORK_ERROR -> showToast(R.string.network_error)
            else -> showToast(R.string.something_went_wrong)
        }
    }

    /**
     * Builds one week-view event for a booking from ISO start and end strings and copies the
     * booking's pin, references, suppliers, comment, usage counts and area colour onto it.
     */
    private fun setBookingEvent(booking: ActorSearch, bookingStartTime: String, bookingEndTime: String): WeekViewEvent {

        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
        val formatterTime = SimpleDateFormat("HH:mm", Locale.ENGLISH)
        val calendar = Calendar.getInstance()
        val calendarEndTime = Calendar.getInstance()
        // DateFormat.parse reads only the pattern's prefix, so milliseconds and offset in the ISO
        // string are ignored and the wall-clock time is read in the default zone.
        calendar.time = formatter.parse(bookingStartTime)
        calendarEndTime.time = formatter.parse(bookingEndTime)
        // The id is a weighted sum of both dates plus the numeric pin. For 2024-03-05 to
        // 2024-03-05 with pin 1234, each date gives 20240+22+60=20322, so the id is
        // 40644+1234=41878. A pin that is not numeric throws NumberFormatException.
        val event = WeekViewEvent(((calendar.get(Calendar.YEAR)) * 10) + ((calendar.get(Calendar.MONTH)) * 11) + ((calendar.get(Calendar.DAY_OF_MONTH)) * 12) + ((calendarEndTime.get(Calendar.YEAR)) * 10) + ((calendarEndTime.get(Calendar.MONTH)) * 11) + ((calendarEndTime.get(Calendar.DAY_OF_MONTH)) * 12) + Integer.parseInt(booking.pinCode), "", calendar, calendarEndTime, false)
        var packageReference = ""
        var suppliers = ""
        event.setmPin(booking.pinCode)
        // Joins every package group's reference and supplier name into comma-separated strings.
        // For example, references A and B become "A, B".
        booking.packageGroups.forEach { packageGroups ->
            packageReference = when(packageReference.length > 0){
                true        -> {"$packageReference, ${packageGroups.reference}"}
                else        -> {packageGroups.reference}
            }
            suppliers = when(suppliers.length > 0){
                true        -> {"$suppliers, ${packageGroups.supplierName}"}
                else        -> {packageGroups.supplierName}
            }
        }
        event.setmReference(packageReference)
        event.setmSupplier(suppliers)
        event.setmBookedBy(booking.createdByUserName)
        event.setmAdditionalInfo(if(booking.comment.isNullOrEmpty()){""}else{booking.comment})
        event.allDayValueOne = booking.usageTimes.toString()
        event.allDayValueTwo = booking.maxUsageTimes.toString()
        event.setName(booking.accessList[0].unloadingAreaID)
        val listResource: ArrayList<String> = ArrayList()
        (booking.accessList[0]).requestedResources.forEach { resources ->
            listResource.add(resources.resourceType)
        }
        // Only the day-of-month is compared, so a booking that ends on a different day is shown as
        // all-day.
        if (calendar.get(Calendar.DAY_OF_MONTH) != calendarEndTime.get(Calendar.DAY_OF_MONTH)) {
            event.isAllDay = true
        }
        event.setmIsNotification(true)
        // Uses the colour of the unloading area whose id matches the booking's first access entry.
        // If no area matches, the event keeps its default colour.
        currentUnloadingAreas.forEach { uloader ->
            if(uloader.id == booking.accessList[0].unloadingAreaID){
                event.setColor(Color.parseColor(uloader.rgbColourCode))
            }
        }
        event.time = "${formatterTime.format(calendar.time)} : ${formatterTime.format(calendarEndTime.time)}"
        // SLOT bookings are labelled DIRECT, and every other actor type is shown as received.
        if (booking.actorType == "SLOT") {
            event.actorType = "DIRECT"
        }else{
            event.actorType = booking.actorType
        }
        val objectList: ArrayList<ActorSearch> = ArrayList()
        objectList.add(booking)
        event.objectList = objectList.toList()
        return event
    }

    /**
     * Builds one all-day summary event for a day's notifications. The start and end strings are
     * date-first ISO values, and only their "yyyy-MM-dd" prefix is parsed.
     */
    private fun setNotificationEvent(bookingStartTime: String, bookingEndTime: String, eventList:List<Notification>): WeekViewEvent {
        val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        val calendar = Calendar.getInstance()
        val calendarEndTime = Calendar.getInstance()
        calendar.time = formatter.parse(bookingStartTime)
        calendarEndTime.time = formatter.parse(bookingEndTime)
        calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(DateFormat.format("MM", formatter.parse(bookingStartTime)).toString()))
        calendar.set(Calendar.YEAR, Integer.parseInt(DateFormat.format("yyyy", formatter.parse(bookingStartTime)).toString()))
        calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(DateFormat.format("dd", formatter.parse(bookingStartTime)).toString()))
        calendarEndTime.set(Calendar.DAY_OF_MONTH, Integer.parseInt(DateFormat.format("MM", formatter.parse(bookingEndTime)).toString()))
        calendarEndTime.set(Calendar.YEAR, Integer.parseInt(DateFormat.format("yyyy", formatter.parse(bookingEndTime)).toString()))
        calendarEndTime.set(Calendar.DAY_OF_MONTH, Integer.parseInt(DateFormat.format("dd", formatter.parse(bookingEndTime)).toString()))

        // The id depends only on the start date. For 2024-03-05 it is 20240+2*11+5*12=20322, so
        // every notification summary for the same day gets the same id.
        val event = WeekViewEvent(((calendar.get(Calendar.YEAR)) * 10) + ((calendar.get(Calendar.MONTH)) * 11) + ((calendar.get(Calendar.DAY_OF_MONTH)) * 12), "", calendar, calendarEndTime, true)
        event.isAllDay = true
        var confirmedCount = 0
        var requestedCount = 0
        event.allDayValueOne = bookingStartTime.toString()
        event.allDayValueTwo = bookingEndTime.toString()
        event.setImaageAvailable(false)
        event.setColor(spManager.context.resources.getColor(R.color.darkerGrey))
        event.setmIsNotification(false)

        // A status of "CREATED" counts as confirmed and any other status as requested. The image
        // flag becomes true if any package group of any notification has images.
        eventList.forEach {
            if (it.statusDescription == "CREATED"){
                confirmedCount++
            } else {
                requestedCount++
            }
            it.packageGroups.forEach {
                if(it.images.isNotEmpty()){
                    event.setImaageAvailable(true)
                }
            }
        }
        // These counts replace the date strings set above, so the event finally carries the
        // requested and confirmed counts.
        event.allDayValueOne = requestedCount.toString()
        event.allDayValueTwo = confirmedCount.toString()
        event.objectList = eventList
        return  event
    }

    private var bookingDetails: ArrayList<TableBookingDetails> = ArrayList()

    fun updateUnloadingAreas(calenderEvents: ArrayList<WeekViewEvent> = calenderEventDetails, unloadingAreaBooking: ArrayList<UnloadingAreaBooking> = currentUnloadingAreas) {
        Observable.defer { Observable.just(spManager.userToken) }
                .flatMap {
                    // Groups events by name. Booking events are named by unloading-area id, and
                    // notification events keep the empty name given at construction.
                    val map =  calenderEvents.map { weekViewEvent->
                        weekViewEvent.name to weekViewEvent
                    }.groupBy { pair->
                        pair.first
                    }.mapValues {
                        it.value.map { pair ->
                            pair.second
                        }
                    }

                    val eventList: ArrayList<WeekViewEvent> = ArrayList()

                    // isShow is asserted non-null, so an area with a null flag throws and the
                    // error handler shows a toast.
                    val selectedAreas =  unloadingAreaBooking.filter {
                        it.isShow!!
                    }

                    // Events are added in the order of the shown areas. Events whose area is
                    // hidden or not listed are dropped.
                    selectedAreas.forEach { loadingArea ->
                        if(map.containsKey(loadingArea.id)) {
                            eventList.addAll(map.getValue(loadingArea.id))
                        }
                    }
                    // Notification summaries are appended after all area events regardless of
                    // which areas are shown.
                    if(map.containsKey("")) {
                        eventList.addAll(map.getValue(""))
                    }
                    Observable.just(eventList)
                }
                .applySchedulers()
                .subscribe({ list ->
                    sendMessageToUI(BookingCalendarMessage(list, selectedViewType!!))
                }, { e ->
                    handleError(e.type())
                })
    }

    /**
     * Sends every stored booking-details row to the UI; the rows come from the DAO, not from the
     * argument.
     */
    private fun setBookingDetails(bookingDetails: ArrayList<TableBookingDetails>) {
        val list = database.bookingDetailsDAO()!!.all
        val bookingDetailsArray: ArrayList<TableBookingDetails> = ArrayList(list)
        sendMessageToUI(BookingCalendarMessage(bookingDetailsArray))
    }

    fun setViewType(viewType: String) {
        sendMessageToUI(BookingCalendarMessage(viewType))
    }

    fun setCurrentDate(move: Boolean = false, calendar: Calendar){
        this.currentSelectedDate = calendar
    }

    /**
     * The UI tells these messages apart by their integer code: 1 shows the loader, 2 hides it, -3
     * shows a toast, -1 shows progress and -2 hides it.
     */
    private fun showLoader() {
        sendMessageToUI(BookingCalendarMessage(1))
    }

    private fun hideLoader() {
        sendMessageToUI(BookingCalendarMessage(2))
    }

    private fun showToast(resId: Int) {
        sendMessageToUI(BookingCalendarMessage(-3, resId))
    }

    private fun showProgress(resId: Int) {
        sendMessageToUI(BookingCalendarMessage(-1, resId))
    }

    private fun hideProgress() {
        sendMessageToUI(BookingCalendarMessage(-2))
    }

    /**
     * Clears the singleton so the next getInstance builds a new presenter with empty state.
     */
    override fun destroy() {
        instance = null
    }
}
