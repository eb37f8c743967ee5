/*
 * Loads one month of bookings, arrival notifications and waiting-area (WA) notifications for a
 * container and turns them into calendar Events grouped by week and day. It pushes the result to
 * the view as BookingScheduleMessage objects. requestBookings chains four API calls in one Rx
 * stream, passing the token and date range forward in tuples; each stage appends to one shared
 * event list that later stages read. On success the week list is replaced, while the event list
 * and the day decorators are added to what earlier calls left. updateUnloadingAreas then filters
 * that week list by the unloading and waiting areas marked isShow, giving the current-month
 * schedule. One shared instance lives from getInstance until destroy, and refresh repeats the
 * month, year and container of the last requestBookings call.
 */
package se.melvaren.stc.android.booking.schedule

import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.format.DateFormat
import android.text.style.ImageSpan
import android.util.Log
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.simplemobiletools.commons.extensions.toInt
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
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
import se.melvaren.stc.android.booking.bottomsheet.BottomBookingDetailsPresenter
import se.melvaren.stc.android.booking.calendar.weekview.helper.ActoreTypeConverter
import se.melvaren.stc.android.booking.calendar.weekview.helper.seconds
import se.melvaren.stc.android.booking.calendar.weekview.model.Event
import se.melvaren.stc.android.config.Error
import se.melvaren.stc.android.config.RxBus
import se.melvaren.stc.android.config.SharedPrefManager
import se.melvaren.stc.android.config.applySchedulers
import se.melvaren.stc.android.config.applyTokenRefreshForUser
import se.melvaren.stc.android.config.type
import se.melvaren.stc.android.database.STCDatabase
import se.melvaren.stc.android.database.dao.EventsDao
import se.melvaren.stc.android.net.StcAPI
import se.melvaren.stc.android.net.model.ActorSearch
import se.melvaren.stc.android.net.model.Notification
import se.melvaren.stc.android.net.model.PackageGroup
import se.melvaren.stc.android.net.model.PackageGroupImage
import se.melvaren.stc.android.net.model.WANotification
import se.melvaren.stc.android.notification.detail.edit.PackageGroupPhotoModel
import se.melvaren.stc.android.notification.new_.UpdateNewNotificationMessage
import se.melvaren.stc.android.utils.Quadruple
import se.melvaren.stc.android.utils.SexTuple

/**
 * The constructor is private, so code outside the class goes through getInstance and shares the
 * lists below until destroy clears the instance.
 */
class BookingSchedulePresenter private constructor(private val bus: RxBus,
                                                   private val api: StcAPI,
                                                   private val spManager: SharedPrefManager,
                                                   private val database: STCDatabase) :
    BasePresenter<BookingScheduleMessage>(bus) {
    /**
     * Disposed at the start of each requestBookings and again in destroy.
     */
    private var disposable: CompositeDisposable? = null
    /**
     * Bus subscription made in init, kept so destroy can dispose it.
     */
    private var messageSubscription: Disposable? = null
    /**
     * Raw results of the latest getBookings call; cleared and refilled on each call rather than
     * appended to.
     */
    private var bookingsActorSearch: ArrayList<ActorSearch>
    /**
     * Week models from the latest successful requestBookings, replaced each time; this is the
     * default input of updateUnloadingAreas.
     */
    private var scheduleViewWeekList: ArrayList<ScheduleWeekUiModel>
    /**
     * Every Event from each successful requestBookings is appended here and never cleared, and the
     * whole list is inserted into the events DAO after each success.
     */
    private var calenderEventDetails: ArrayList<Event>
    /**
     * Day decorators, appended on each success in the same way as calenderEventDetails.
     */
    private var calendarEvents: ArrayList<CurrentDayDecorator>
    /**
     * Filtered result of updateUnloadingAreas, which updateCurrentMonth sends again without
     * recomputing it.
     */
    private var currentMonthSchedule: ArrayList<ScheduleWeekUiModel>
    /**
     * Seeded from the saved preference and overwritten by each requestBookings; refresh reads it
     * with !!.
     */
    private var currentSelectedContainerID: String?
    private var actorTypeFilter: List<String>
    /**
     * Sent with actorTypeFilter as the two list arguments of each BookingRequest.
     */
    private var includeOptionalItems: List<String>
    /**
     * requestBookings returns at once while this is true; both of its subscribe callbacks set it
     * back to false.
     */
    private var isRequesting = false
    init {
        actorTypeFilter = listOf("PASS", "SLOT", "MILKRUN", "TENTATIVE")
        includeOptionalItems = listOf("PACKAGE_GROUPS_ITEMS")
        bookingsActorSearch = arrayListOf()
        scheduleViewWeekList = arrayListOf()
        calenderEventDetails = arrayListOf()
        calendarEvents = arrayListOf()
        currentMonthSchedule = arrayListOf()
        currentSelectedContainerID = spManager.selectedContainerID

        // An UpdateNewNotificationMessage on the bus reloads the stored month on the main thread.
        // Because refresh uses !! on month and year, such a message arriving before the first
        // requestBookings throws.
        messageSubscription =
            bus.toObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { msg: Any? ->
                when (msg) {
                    is UpdateNewNotificationMessage -> refresh()
                }
            }
    }

    companion object {
        private var instance: BookingSchedulePresenter? = null
        /**
         * If an instance exists it is returned and the new arguments are ignored; a presenter is
         * built only on the first call, or on the first call after destroy.
         */
        fun getInstance(bus: RxBus,
                        api: StcAPI,
                        spManager: SharedPrefManager,
                        database: STCDatabase): BookingSchedulePresenter =
                instance ?: BookingSchedulePresenter(bus, api, spManager, database).also {
                    instance = it
                }
        /**
         * Values of requestedResources.resourceType that setBookingEvent matches.
         */
        const val TOOLS = "TOOLS"
        const val CRANE = "CRANE"
        const val FORKLIFT = "FORKLIFT"
        const val MANPOWER = "MANPOWER"
        const val TRUCK = "TRUCK"

    }

    /**
     * Precondition: requestBookings must already have run, since month, year and the container id
     * are read with !!.
     */
    fun refresh(fromBottomSheet: Boolean = false) {
        requestBookings(month!!, year!!, currentSelectedContainerID!!, fromBottomSheet)
    }

    private fun requestUpdateWANotificationStatus(id: String, status: Int) {
        showLoader()

        val observable = Observable.defer {
            Observable.just(spManager.userToken)
        }.flatMap { token: String ->
            api.confirmDenyWANotification(token, id, status)
                .flatMap {
                    Observable.just(it)
                }
        }
        val loginObservable = applySchedulers(
            applyTokenRefreshForUser(observable, api, spManager)
        )
        loginObservable.subscribe({
            refresh()
        }, { error: Throwable? ->
            handleError(type(error!!))
            hideLoader()
        })
    }




    /**
     * month is 1-based. The chain is: token, then the month's start and end timestamps, then
     * notifications grouped per arrival day, then bookings, then WA notifications. Then all events
     * are grouped into weeks and days. Each stage appends to one event list, so the order of the
     * stages decides what setWANotificationEvent can see.
     */
    fun requestBookings(month: Int,
                        year: Int,
                        selectedContainerId: String,
                        fromBottomSheet:Boolean = false) {
        if (isRequesting) {
            return
        }
        // Stored so that refresh can repeat the same request.
        this.month = month
        this.year = year
        currentSelectedContainerID = selectedContainerId
        showLoader()
        // Disposes the previous composite before a new load starts.
        disposable?.dispose()
        val observable = Observable.defer {
            Observable.just(spManager.userToken)
        }.flatMap { token: String ->
            val formatter = ISODateTimeFormat.dateTime()
            // The day is set to 1 before YEAR and MONTH, so that a current day such as 31 cannot
            // roll into the next month when MONTH changes. MONTH is 0-based, hence month - 1.
            val cal: Calendar = Calendar.getInstance()
            cal.set(Calendar.DAY_OF_MONTH, 1)
            cal.set(Calendar.YEAR, year)
            cal.set(Calendar.MONTH, month - 1)
            val dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd")
            val sdf = SimpleDateFormat("yyyy-MM-dd")
            val date: String = sdf.format(cal.time)
            // Length of the requested month, e.g. 30 for month 4, and 28 or 29 for month 2
            // depending on the year.
            val lastDay: Int = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
            // Last day at 23:59:59.999 in the default zone. ISO output ends in an offset, and
            // removing "Z" changes the text only when that zone is UTC.
            val end = DateTime.parse(date, dateTimeFormatter).withDayOfMonth(lastDay).withHourOfDay(23)
                .withMinuteOfHour(59).withSecondOfMinute(59).withMillisOfSecond(999).toString(formatter).replace("Z","")
            // First day at 00:00:00.000, formatted the same way as end.
            val start = DateTime.parse(date, dateTimeFormatter).withDayOfMonth(1).withHourOfDay(0).withMinuteOfHour(0)
                .withSecondOfMinute(0).withMillisOfSecond(0).toString(formatter).replace("Z","")
            // Tuple order is token, container, end, start; later stages read the fields by
            // position, with end third and start fourth.
            Observable.just(Quadruple(token, selectedContainerId, end, start))
        }.flatMap { rsp: Quadruple<String, String, String, String> ->
            val formatter = ISODateTimeFormat.dateTime()
            val token = rsp.first
            val container_Id = rsp.second
            val end = rsp.third
            val start = rsp.fourth
            // The API receives start before end, and the container comes from the closure rather
            // than from the tuple.
            return@flatMap api.getBookingNotifications(token,selectedContainerId,start,end)
                    .flatMap { notifications ->

                        val map: MutableMap<String, MutableList<Notification>> = mutableMapOf()
                        // The key is the text before the first "T" of estimatedArrival, i.e. its
                        // date part, so all notifications arriving on one day share a key.
                        for (notification in notifications){
                            val key = notification.estimatedArrival.toString().split("T")[0];
                            if(!map.containsKey(key)){
                                map[key] = mutableListOf()
                            }
                            map[key]!!.add(notification);
                        }

                        val notificationsList: ArrayList<Event> = arrayListOf()
                        // One Event per arrival date, with start and end both at midnight of that
                        // date; map.values keeps the order in which the dates were first seen.
                        for (group in map.values){
                            val startDate = group[0].estimatedArrival;
                            notificationsList.add(setNotificationEvent(DateTime.parse(startDate.toString().split("T")[0], DateTimeFormat.forPattern("yyyy-MM-dd")).toString((formatter)).replace("Z",""),DateTime.parse(startDate.toString().split("T")[0], DateTimeFormat.forPattern("yyyy-MM-dd")).toString((formatter)).replace("Z",""), group))
                        }

                        // From here the list holds only the notification events, and bookings and
                        // WA notifications are added to it next.
                        Observable.just(Quadruple(token, notificationsList, end, start))
                    }
        }.flatMap { rsp: Quadruple<String, ArrayList<Event>, String, String> ->
            val formatter = ISODateTimeFormat.dateTime()
            val token = rsp.first
            val notificationsList: ArrayList<Event> = rsp.second
            val start = rsp.fourth
            val end = rsp.third
            val referenceCodesList = ArrayList<String>()
            val currentDayDecorators:ArrayList<CurrentDayDecorator> = arrayListOf();
            // Only the selected container is sent as a reference code.
            referenceCodesList.add(selectedContainerId)
            return@flatMap api.getBookings(token,BookingRequest(start,end,actorTypeFilter,referenceCodesList,includeOptionalItems)).flatMap { bookings ->
                bookingsActorSearch.clear()
                bookingsActorSearch.addAll(bookings)
                val bookingsEvents:ArrayList<Event> = arrayListOf();
                bookingsActorSearch.forEach{
                    // If a booking has no first access, schedule or definition, has a null
                    // validFrom or validTo, or throws in setBookingEvent, it is printed and left
                    // out while the other bookings go on.
                    try{
                        val endDate = it.accessList[0].schedules[0].scheduleDefinitions[0].validTo
                        val startDate = it.accessList[0].schedules[0].scheduleDefinitions[0].validFrom
                        // The ISO text includes millis and an offset; setBookingEvent parses only
                        // its leading yyyy-MM-dd'T'HH:mm:ss part.
                        val bookingEvent = setBookingEvent(it, startDate!!.toString(formatter), endDate!!.toString(formatter))
                        // Added to the shared list so that setWANotificationEvent can find it
                        // later by actorId.
                        notificationsList.add(bookingEvent)
                        bookingsEvents.add(bookingEvent)
                        // startTS is in seconds, hence the * 1000. monthOfYear is 1-based, so 1 is
                        // subtracted for CalendarDay.from; the decorator marks the booking's start
                        // day.
                        val endDay = CalendarDay.from(DateTime(bookingEvent.startTS*1000).year, DateTime(bookingEvent.startTS*1000).monthOfYear-1, DateTime(bookingEvent.startTS*1000).dayOfMonth)
                        currentDayDecorators.add(CurrentDayDecorator(spManager.context,endDay))
                    } catch (
                            e: Exception
                    ) {
                        println(e)
                    }
                }
                // Order is token, events, decorators, end, start, raw bookings; end is now fourth
                // and start fifth.
                Observable.just(SexTuple(token,notificationsList, currentDayDecorators as ArrayList<CurrentDayDecorator>,end, start, bookings))
            }
        }.flatMap { sxTuple: SexTuple<String, ArrayList<Event>, ArrayList<CurrentDayDecorator>, String, String, List<ActorSearch>> ->
            val formatter = ISODateTimeFormat.dateTime()
            val token = sxTuple.first
            val notificationsList: ArrayList<Event> = sxTuple.second
            val currentDayDecorators: ArrayList<CurrentDayDecorator> = sxTuple.third
            val end = sxTuple.fourth
            val start = sxTuple.fifth
            val list = sxTuple.sixth as List<ActorSearch>
            return@flatMap api.getBookingWANotifications(token, selectedContainerId, start, end).flatMap { notifications ->
                for (notification in notifications){
                    // Falls back to actualArrival when there is no estimated arrival.
                    val endDate = if(notification.estimatedarrival != null) notification.estimatedarrival else notification.actualArrival;
                    // The event spans from midnight of the arrival date to midnight of the next
                    // day, e.g. an arrival on the 14th gives the 14th 00:00 to the 15th 00:00.
                    val dummyEndDate = DateTime.parse(endDate.toString().split("T")[0], DateTimeFormat.forPattern("yyyy-MM-dd")).plusDays(1).toString((formatter)).replace("Z","");
                    val dummyStartDate = DateTime.parse(endDate.toString().split("T")[0], DateTimeFormat.forPattern("yyyy-MM-dd")).toString((formatter)).replace("Z","");
                    // Gets the list built so far (notification, booking and earlier WA events) so
                    // it can attach a tentative actor.
                    val notificationEvent = setWANotificationEvent(dummyStartDate, dummyEndDate, notification, notificationsList )
                    notificationsList.add(notificationEvent);
                    val endDay = CalendarDay.from(DateTime(notificationEvent.startTS*1000).year, DateTime(notificationEvent.startTS*1000).monthOfYear-1, DateTime(notificationEvent.startTS*1000).dayOfMonth)
                    currentDayDecorators.add(CurrentDayDecorator(spManager.context,endDay))
                }

                 val events = notificationsList

                // Keys are ISO week numbers, so days early in January can carry week 52 or 53 of
                // the year before.
                val calenderEvents = events.groupBy { DateTime(it.startTS * 1000).weekOfWeekyear }
                // Day keys are text in the default locale; format receives a Long of milliseconds.
                val sdf = SimpleDateFormat("dd EEE, MMM yyyy")
                val weekEventsList: MutableList<ScheduleWeekUiModel> = mutableListOf()
                val weekEventsListMap: Map<Int, List<Event>> = calenderEvents
                for (category in weekEventsListMap.entries) {
                    // groupBy keeps keys in order of first appearance, so days in a week follow
                    // list order (notifications, then bookings, then WA events), not calendar
                    // order.
                    val dayEvents = category.value.groupBy {
                        sdf.format((it.startTS.toLong() * 1000)).toString()
                    }
                    val dayList: MutableList<ScheduleDayUiModel> = mutableListOf()
                    for (day in dayEvents.entries) {
                        val dayEventsUI = ScheduleDayUiModel()
                        dayEventsUI.date = day.key
                        dayEventsUI.events = day.value
                        dayList.add(dayEventsUI)
                    }
                    val weekEventsUI = ScheduleWeekUiModel()
                    weekEventsUI.weekNo = category.key
                    weekEventsUI.events = dayList
                    weekEventsList.add(weekEventsUI)
                }

                val sortedSchedules = mutableListOf<ScheduleWeekUiModel>()
                sortedSchedules.addAll(weekEventsList)

                // A week is ranked by the first event of its first day in list order, which is not
                // always its earliest event. distinct drops only models that are equal to each
                // other.
                val sortedEvents = sortedSchedules.sortedWith(
                    compareBy{ it.events!![0].events!![0].startTS * 1000 }
                    ).distinct()

                Observable.just(
                    Triple(notificationsList, sortedEvents, currentDayDecorators)
                )
            }
        }

        val loginObservable = applySchedulers(
            applyTokenRefreshForUser(observable, api, spManager)
        )
        loginObservable.subscribe({ triple ->
            isRequesting = false;
            // Appended, so events from earlier months or containers stay in these lists; the week
            // list just below is replaced.
            calenderEventDetails.addAll(triple.first)
            calendarEvents.addAll(triple.third)
            scheduleViewWeekList = arrayListOf()
            scheduleViewWeekList.addAll(triple.second)
            val eventDAO: EventsDao = database.eventDAO()
            // Each success inserts the whole accumulated list, not only the new events.
            eventDAO.insertAll(calenderEventDetails)
            sendMessageToUI(BookingScheduleMessage(scheduleViewWeekList, calendarEvents, ArrayList(database.unloadingAreaBookingDAO().all)))
            // Tells the bottom sheet through the bus that its reload has finished.
            if (fromBottomSheet){
                bus.send(BottomBookingDetailsPresenter.UpdateBookingDetails("bottom_sheet_wa_update_done", null))
            }

        }, { error ->
            isRequesting = false;
            hideLoader()
            // A stream error of IllegalStateException with the message "no_notification" gets its
            // own toast; every other error goes through handleError.
            if(error is IllegalStateException && error.message == "no_notification"){
                val dialogDescriptor = DialogDescriptor(DialogType.POSITIVE, R.string.sorry, R.string.problem_loading_detail, R.string.ok)
                showToast(R.string.problem_loading_detail)
            }else{
                handleError(type(error))
            }
        })
    }

    /**
     * Builds the calendar Event for one booking from its first access entry. The start and end
     * text is parsed as local time, and resources, colour, times and actor type are filled in,
     * with the booking itself serialized into objectList.
     */
    private fun setBookingEvent(booking: ActorSearch, startDate: String, endDate: String): Event {
        // parse(String) stops after the pattern and ignores the rest of the text, so millis and
        // offset in the ISO input are dropped.
        val existingDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
        val timeFormat = SimpleDateFormat("HH:mm", Locale.ENGLISH)
        val startCalendar = Calendar.getInstance()
        val endCalendar = Calendar.getInstance()
        startCalendar.time = existingDateFormat.parse(startDate)
        endCalendar.time = existingDateFormat.parse(endDate)

        // Each date adds 10·year + 11·monthIndex + 12·day. For start and end on the same day the
        // sum is twice that plus the pin; e.g. monthIndex 2 and day 5 add 22 + 60 = 82 per date on
        // top of the year terms.
        val id =
            startCalendar.get(Calendar.YEAR).times(10) +
                startCalendar.get(Calendar.MONTH).times(11) +
                startCalendar.get(Calendar.DATE).times(12) + // Notification event will have same ID
                endCalendar.get(Calendar.YEAR).times(10) +
                endCalendar.get(Calendar.MONTH).times(11) +
                endCalendar.get(Calendar.DATE).times(12) +
                booking.pinCode.toInt() // Keep booking event ID different from notification event

        // Both timestamps are truncated to the whole minute before being turned into seconds.
        val startTS = DateTime(startCalendar.timeInMillis).withSecondOfMinute(0).withMillisOfSecond(0).seconds()
        val endTS = DateTime(endCalendar.timeInMillis).withSecondOfMinute(0).withMillisOfSecond(0).seconds()
        val event = Event(startTS, endTS, id = id.toLong(), title = "", mAllDay = false)
        event.mPin = booking.pinCode
        var reference = ""
        var supplier = ""
        // Joins the values across package groups, e.g. references "A" and "B" become "A, B"; with
        // no package groups both stay empty.
        for (packageGroup in booking.packageGroups){
            if(reference.isNotEmpty())
                reference = "$reference, ${packageGroup.reference}"
            else
                reference = packageGroup.reference
            if(supplier.isNotEmpty())
                supplier = "$supplier, ${packageGroup.supplierName}"
            else
                supplier = packageGroup.supplierName
        }
        event.mReference = reference
        event.mSupplier = supplier
        // A null creator throws here, and the try in requestBookings then skips this booking.
        event.mBookedBy = booking.createdByUserName!!
        event.mAdditionalInfo = if(booking.comment.isNullOrEmpty()) "" else booking.comment
        event.allDayValueOne = booking.usageTimes.toString()
        event.allDayValueTwo = booking.maxUsageTimes.toString()
        // The unloading area id becomes the event name, which updateUnloadingAreas groups by.
        if(booking.accessList[0].unloadingAreaID != null)
            event.name = booking.accessList[0].unloadingAreaID!!
        val str = SpannableStringBuilder()

        // Every resource type is recorded for event.resources, including types outside the five
        // constants.
        val actorTypes = mutableListOf<String>()
        booking.accessList[0].requestedResources.forEach {
            when (it.resourceType) {
                TRUCK -> {
                    str.append(" ", ImageSpan(spManager.context, R.drawable.ic_truck_lb), 0);
                    str.append("  ")
                }

                CRANE -> {
                    str.append(" ", ImageSpan(spManager.context, R.drawable.ic_crane_lb), 0);
                    str.append("  ")
                }
                FORKLIFT -> {
                    str.append(" ", ImageSpan(spManager.context, R.drawable.ic_fork_lb), 0);
                    str.append("  ")
                }
                MANPOWER -> {
                    str.append(" ", ImageSpan(spManager.context, R.drawable.ic_people_lb), 0);
                    str.append("  ")
                }
                TOOLS -> {
                    str.append(" ", ImageSpan(spManager.context, R.drawable.ic_tools_lb), 0);
                    str.append("  ")
                }
            }
            actorTypes.add(it.resourceType)
        }
        event.resources = ActoreTypeConverter.toString(actorTypes)
        event.actorId = booking.actorID
        // Spanning more than one calendar day marks the event all-day.
        if (startCalendar.get(Calendar.YEAR) != endCalendar.get(Calendar.YEAR) || startCalendar.get(Calendar.DAY_OF_YEAR) != endCalendar.get(Calendar.DAY_OF_YEAR)) {
            event.mAllDay = true
        }
        event.mIsNotification = false
        // The last matching area wins. A PASS booking matches every area and so takes the last
        // area's colour; with no match the color stays at the Event default.
        var unloadingAreasList = database.unloadingAreaBookingDAO().all
        for (unloadingArea in unloadingAreasList) {
            if(unloadingArea.UnloadingAreaID == booking.accessList[0].unloadingAreaID || booking.actorType == "PASS")
                event.color = Color.parseColor(unloadingArea.rgbColourCode)
        }
        // E.g. "08:00 : 16:30", from start and end in 24-hour form.
        event.time = timeFormat.format(startCalendar.time) + " : " + timeFormat.format(endCalendar.time)

        // SLOT bookings are shown with the actor type DIRECT; other types are copied, and a null
        // type throws.
        if ("SLOT" == booking.actorType) {
            event.actorType = "DIRECT"
        } else {
            event.actorType = booking.actorType!!
        }
        event.actorId = booking.actorID
        event.objectList = ActoreTypeConverter.fromActorSearchJson(booking)
        return event
    }

    /**
     * Filters the given weeks (by default the last loaded ones) by area visibility, keeps
     * non-empty days and weeks, and stores the result as currentMonthSchedule. It sends a message
     * but does not send requests to the API.
     */
    fun updateUnloadingAreas(events:ArrayList<ScheduleWeekUiModel> = scheduleViewWeekList) {
        // The unloading areas are read on the calling thread, before the deferred work starts.
        var unloadingAreasList = database.unloadingAreaBookingDAO().all
        var scheduleViewWeekListLocal:ArrayList<ScheduleWeekUiModel> = arrayListOf()

        val observable = Observable.defer {
            Observable.just(spManager.userToken)
        }.flatMap { token: String ->

            for (scheduleEvent in events) {
                val scheduleViewListLocal = ScheduleWeekUiModel()
                var events: MutableList<ScheduleDayUiModel> = mutableListOf()
                for (localEvents in scheduleEvent.events!!) {
                    //for events
                    val dayEvents: MutableList<Event> = mutableListOf()
                    // The same day's events indexed by unloading area (name), by actor type, and
                    // by notification kind.
                    val eventListing = localEvents.events!!.groupBy { event -> event.name }
                    val eventListingActor = localEvents.events!!.groupBy { actorEvents -> actorEvents.actorType }
                    val eventListingNotification =
                        localEvents.events!!
                            .filter { notificationEvents -> notificationEvents.mIsNotification && !notificationEvents.isWANotification }
                    val eventListingWaNotification =
                        localEvents.events!!
                            .filter { notificationEvents -> notificationEvents.mIsNotification && notificationEvents.isWANotification}
                                .groupBy{wa_notificationEvents -> wa_notificationEvents.status}
                    for (unloadingArea in unloadingAreasList!!) {
                        if (unloadingArea.isShow!! && eventListing.containsKey(unloadingArea.UnloadingAreaID)) {
                            dayEvents.addAll(eventListing.getValue(unloadingArea.UnloadingAreaID!!))
                        }
                        // An area with id "pass" controls visibility of all PASS bookings of the
                        // day.
                        if (unloadingArea.UnloadingAreaID == "pass" && unloadingArea.isShow!! && eventListingActor.containsKey("PASS")) {
                            dayEvents.addAll(eventListingActor.getValue("PASS"))
                        }
                    }

                    //notification
                    if (!eventListingNotification.isNullOrEmpty())
                        // Plain notification events are kept whatever areas are shown.
                        dayEvents.addAll(eventListingNotification)

                    // Waiting areas are read again for every day.
                    var wanotificationList = database.waitingAreaDAO().all;

                    for( waNotifications in  wanotificationList){
                        if(waNotifications.isShow!! && eventListingWaNotification.containsKey(waNotifications.waitingAreaId)){
                            dayEvents.addAll(eventListingWaNotification.getValue(waNotifications.waitingAreaId))
                        }
                    }

                    val dayList = ScheduleDayUiModel()
                    dayList.date = localEvents.date
                    // Events inside a day are ordered by start time.
                    dayList.events = dayEvents.sortedWith(compareBy { it.startTS })

                    // Days left with no visible events are dropped.
                    if (!dayEvents.isNullOrEmpty()) {
                        events.add(dayList)
                    }
                }
                scheduleViewListLocal.weekNo = scheduleEvent.weekNo
                // Dates are compared as "dd EEE, MMM yyyy" text, so days sort by their leading day
                // number, e.g. "03 …" before "12 …".
                scheduleViewListLocal.events = events.sortedWith(compareBy { it.date })
                // Weeks left with no days are dropped.
                if (scheduleViewListLocal.events!!.isNotEmpty()) {
                    scheduleViewWeekListLocal.add(scheduleViewListLocal)
                }
            }
            Observable.just(scheduleViewWeekListLocal)
        }
        val loginObservable = applySchedulers(
            observable
        )
        loginObservable.subscribe({
            hideLoader()
            currentMonthSchedule = it
            sendMessageToUI(BookingScheduleMessage(7, currentMonthSchedule, calendarEvents))
        }, { error ->
            hideLoader()
            handleError(type(error!!))
        })
    }

    private var month: Int? = null
    private var year: Int? = null

    /**
     * Sends the last filtered schedule again without recomputing it.
     */
    fun updateCurrentMonth() {
        sendMessageToUI(BookingScheduleMessage(7, currentMonthSchedule, calendarEvents))
    }

    /**
     * Reapplies the area filters to the last loaded week list.
     */
    fun updateView() {
        updateUnloadingAreas()
    }

    /**
     * Unauthorized and invalid-credential errors log the user out; a network error and every other
     * case each show a toast.
     */
    private fun handleError(error: Error?) {
        when (error) {
            Error.NETWORK_ERROR -> showToast(R.string.network_error)
            Error.UNAUTHORIZED, Error.INVALID_CREDENTIALS -> notifyLoginRequired()
            else -> showToast(R.string.something_went_wrong)
        }
    }

    /**
     * Clears the saved preferences before telling the view.
     */
    private fun notifyLoginRequired() {
        spManager.clear()
        sendMessageToUI(BookingScheduleMessage(3))

    }

    /**
     * These helpers differ only in the integers passed to BookingScheduleMessage.
     */
    private fun showLoader() {
        sendMessageToUI(BookingScheduleMessage(1))
    }

    private fun hideLoader() {
        sendMessageToUI(BookingScheduleMessage(2))
    }

    private fun showToast(resId: Int) {
        sendMessageToUI(BookingScheduleMessage(-3, resId))
    }

    private fun showProgress(resId: Int) {
        sendMessageToUI(BookingScheduleMessage(-1, resId))
    }

    private fun hideProgress() {
        sendMessageToUI(BookingScheduleMessage(-2))
    }

    /**
     * Builds one all-day grey Event for all notifications arriving on one date. It counts CREATED
     * against other statuses, flags whether any package group has images, and serializes the group
     * after attaching its images.
     */
    private fun setNotificationEvent(startDate: String, endDate: String, group: List<Notification>): Event {
        val existingDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        val startCalendar = Calendar.getInstance()
        val endCalendar = Calendar.getInstance()
        startCalendar.time = existingDateFormat.parse(startDate)
        endCalendar.time = existingDateFormat.parse(endDate)
        startCalendar.set(
            Calendar.DATE,
            DateFormat.format("MM", existingDateFormat.parse(startDate)).toString().toInt()
        )
        startCalendar.set(
            Calendar.YEAR,
            DateFormat.format("yyyy", existingDateFormat.parse(startDate)).toString().toInt()
        )
        startCalendar.set(
            Calendar.DATE,
            DateFormat.format("dd", existingDateFormat.parse(startDate)).toString().toInt()
        )
        endCalendar.set(
            Calendar.DATE,
            DateFormat.format("MM", existingDateFormat.parse(endDate)).toString().toInt()
        )
        endCalendar.set(
            Calendar.YEAR,
            DateFormat.format("yyyy", existingDateFormat.parse(endDate)).toString().toInt()
        )
        endCalendar.set(
            Calendar.DATE,
            DateFormat.format("dd", existingDateFormat.parse(endDate)).toString().toInt()
        )

        // The id uses only the start date, e.g. monthIndex 2 and day 5 add 22 + 60 on top of
        // 10·year; a WA event on the same date gets the same id.
        val id =
            startCalendar.get(Calendar.YEAR).times(10) +
                startCalendar.get(Calendar.MONTH).times(11) +
                startCalendar.get(Calendar.DATE).times(12)

        val startTS = DateTime(startCalendar.timeInMillis).withSecondOfMinute(0).withMillisOfSecond(0).seconds()
        val endTS = DateTime(endCalendar.timeInMillis).withSecondOfMinute(0).withMillisOfSecond(0).seconds()
        val event = Event(startTS, endTS, id = id.toLong(), title = "", mAllDay = false)

        event.mAllDay = true
        event.allDayValueOne = startDate.toString()
        event.allDayValueTwo = endDate.toString()
        event.imaageAvailable = false
        event.color = spManager.context.resources.getColor(R.color.darkerGrey)
        event.mIsNotification = true
        // A CREATED status counts as confirmed, and every other status counts as pending.
        var confirmed = 0
        var pending = 0
        for (notification in group) {
            if (notification.statusDescription == "CREATED") {
                confirmed++
            } else {
                pending++
            }
            for (packageGroups in notification.packageGroups) {
                if (packageGroups.images.isNotEmpty()) {
                    event.imaageAvailable = true
                }
            }
        }
        // Replaces the date strings set above, e.g. three notifications with one CREATED give "2"
        // and "1".
        event.allDayValueOne = pending.toString()
        event.allDayValueTwo = confirmed.toString()
        Log.d("log notification", "$pending/$confirmed")
        // Images are sorted into lists before the group reaches fromNotificationJson, so that call
        // already sees the filled lists.
        for (notification in group) {
            for (packageGroup in notification.packageGroups) {
                assignImagesToPackageGroup(packageGroup, packageGroup.images)
            }
            for (actor in notification.actors){
                for (packageGroup in actor.packageGroups) {
                    assignImagesToPackageGroup(packageGroup, packageGroup.images)
                }
            }

        }
        event.objectList = ActoreTypeConverter.fromNotificationJson(group)
        return event
    }

    /**
     * Builds one all-day grey Event for a single WA notification, copying its channel, names,
     * unread count and status. If it has a related actor and is not Expected, it also attaches the
     * first matching event from notificationList as its tentative actor.
     */
    private fun setWANotificationEvent(startDate: String, endDate: String, group:WANotification, notificationList:ArrayList<Event>): Event {
        val existingDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        val startCalendar = Calendar.getInstance()
        val endCalendar = Calendar.getInstance()
        startCalendar.time = existingDateFormat.parse(startDate)
        endCalendar.time = existingDateFormat.parse(endDate)
        startCalendar.set(
            Calendar.DATE,
            DateFormat.format("MM", existingDateFormat.parse(startDate)).toString().toInt()
        )
        startCalendar.set(
            Calendar.YEAR,
            DateFormat.format("yyyy", existingDateFormat.parse(startDate)).toString().toInt()
        )
        startCalendar.set(
            Calendar.DATE,
            DateFormat.format("dd", existingDateFormat.parse(startDate)).toString().toInt()
        )
        endCalendar.set(
            Calendar.DATE,
            DateFormat.format("MM", existingDateFormat.parse(endDate)).toString().toInt()
        )
        endCalendar.set(
            Calendar.YEAR,
            DateFormat.format("yyyy", existingDateFormat.parse(endDate)).toString().toInt()
        )
        endCalendar.set(
            Calendar.DATE,
            DateFormat.format("dd", existingDateFormat.parse(endDate)).toString().toInt()
        )

        val id =
            startCalendar.get(Calendar.YEAR).times(10) +
                startCalendar.get(Calendar.MONTH).times(11) +
                startCalendar.get(Calendar.DATE).times(12)

        val startTS = DateTime(startCalendar.timeInMillis).withSecondOfMinute(0).withMillisOfSecond(0).seconds()
        val endTS = DateTime(endCalendar.timeInMillis).withSecondOfMinute(0).withMillisOfSecond(0).seconds()
        val event = Event(startTS, endTS, id = id.toLong(), title = "", mAllDay = false)

        event.mAllDay = true
        event.allDayValueOne = startDate.toString()
        event.allDayValueTwo = endDate.toString()
        event.imaageAvailable = false
        event.color = spManager.context.resources.getColor(R.color.darkerGrey)
        event.mIsNotification = true
        var confirmed = 0
        var pending = 0

                event.allDayValueOne = pending.toString()
                event.allDayValueTwo = confirmed.toString()
                Log.d("log notification", "$pending/$confirmed")

            // The fields below carry the notification's identifiers into the Event for use
            // elsewhere.
            event.channelId = group.channelId
            event.supplierName = group.supplierName
            event.waitingAreaName = group.waitingAreaName
            // A null unread count leaves the Event default untouched.
            if (group?.unReadCount != null)
                event.unReadCount = group?.unReadCount!!.toInt()
            event.isWANotification = true
            event.relatedActor = group.relatedActorId
            event.referenceCode = group.ReferenceCode
            event.groupId = group.recipientUserGroupId
            // The letter prefixes give these values the text order Proposed, Expected, Confirmed,
            // Denied, which differs from the numeric code order; any other code leaves status
            // unchanged.
            when (group.status) {
                0 -> event.status = "A_Proposed"
                1 -> event.status = "C_Confirmed"
                2 -> event.status = "D_Denied"
                3 -> event.status = "B_Expected"
            }
            event.objectList = ActoreTypeConverter.fromWANotificationJson(group)
            event.waNotificationId = group.waNotificationId

       // Skipped when there is no related actor or the status is B_Expected.
       if(group.relatedActorId != null && (event.status != "B_Expected")){
           val checkTentative:ArrayList<Event> = arrayListOf()

           // Of the events built here, only booking events set actorId, so matches are normally
           // bookings; the first one in list order is used.
           for (entry in notificationList){
               if (entry.actorId == group.relatedActorId)
                   checkTentative.add(entry)
           }

           if(checkTentative.isNotEmpty()){
               val tentativeActor = checkTentative[0] as Event
               event.tentativeActor = ActoreTypeConverter.fromActorEventToJson(tentativeActor)
           }
       }

        return event
    }


    /**
     * Images of type 1 go to goodsImages and type 2 to docImages; other types are ignored. A
     * missing list is created on first use, and a list that is not a MutableList is left
     * unchanged.
     */
    private fun assignImagesToPackageGroup(
        packageGroup: PackageGroup,
        images: List<PackageGroupImage>
    ) {
        images.filter { it.type == 1 }.forEach {
            if (packageGroup.goodsImages == null) packageGroup.goodsImages = mutableListOf()
            (packageGroup.goodsImages as? MutableList)?.add(PackageGroupPhotoModel(it.imageId, it.path, false))
        }
        images.filter { it.type == 2 }.forEach {
            if (packageGroup.docImages == null) packageGroup.docImages = mutableListOf()
            (packageGroup.docImages as? MutableList)?.add(PackageGroupPhotoModel(it.imageId, it.path, false))
        }
    }

    /**
     * Reads the saved preference, which may differ from the container passed to the last
     * requestBookings.
     */
    fun getSelectedContainerId(): String? {
        return spManager.selectedContainerID
    }

    @Synchronized
    fun addDisposable(disposable: Disposable?) {
        if (disposable == null) {
            return
        }
        this.disposable?.add(disposable)
    }

    /**
     * Clearing instance makes the next getInstance build a fresh presenter with empty lists.
     */
    override fun destroy() {
        messageSubscription?.dispose()
        disposable?.let {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
        instance = null
    }

}
