/*
 * Drives the booking calendar screen. It picks the container whose bookings are shown and loads
 * notifications, bookings and waiting-area notifications for a three-month window into calendar
 * events, then sends results and status changes to the UI as numbered BookingMessage values. The
 * three fetches run as one RxJava chain in that order, each step passing on the token, the growing
 * event list and the date window, and the last step groups the events into week and day models.
 * Fetched events are merged into in-memory lists and the database event table, and each month is
 * requested once until clearEvents or a refresh empties the key list. Bottom-sheet and
 * notification messages arriving on the RxBus trigger deletes, updates, confirm or deny calls and
 * refreshes. One shared instance holds all of this state, so the container and the view must be
 * set through getSelectedContainer/setContainer and setView before calls that read them with !!.
 */
package se.melvaren.stc.android.booking

import android.graphics.Color
import android.os.Handler
import android.os.Looper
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
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.ISODateTimeFormat

import se.melvaren.stc.android.R
import se.melvaren.stc.android.base.BasePresenter
import se.melvaren.stc.android.booking.bottomsheet.BottomBookingDetailsPresenter
import se.melvaren.stc.android.booking.bottomsheet.BottomMessagePresenter
import se.melvaren.stc.android.booking.calendar.weekview.helper.ActoreTypeConverter
import se.melvaren.stc.android.booking.calendar.weekview.helper.seconds
import se.melvaren.stc.android.booking.calendar.weekview.model.Event
import se.melvaren.stc.android.booking.schedule.ScheduleDayUiModel
import se.melvaren.stc.android.booking.schedule.ScheduleWeekUiModel
import se.melvaren.stc.android.config.BLCPermissions
import se.melvaren.stc.android.config.Error
import se.melvaren.stc.android.config.RxBus
import se.melvaren.stc.android.config.SharedPrefManager
import se.melvaren.stc.android.config.applySchedulers
import se.melvaren.stc.android.config.applyTokenRefreshForUser
import se.melvaren.stc.android.config.generatePermissions
import se.melvaren.stc.android.config.type
import se.melvaren.stc.android.database.STCDatabase
import se.melvaren.stc.android.database.entites.TableBookingDetails
import se.melvaren.stc.android.database.entites.TableBookingUnloadingArea
import se.melvaren.stc.android.net.StcAPI
import se.melvaren.stc.android.net.model.ActorSearch
import se.melvaren.stc.android.net.model.Container
import se.melvaren.stc.android.net.model.Notification
import se.melvaren.stc.android.net.model.PackageGroup
import se.melvaren.stc.android.net.model.PackageGroupImage
import se.melvaren.stc.android.net.model.UnloadingAreaBooking
import se.melvaren.stc.android.net.model.WANotification
import se.melvaren.stc.android.notification.NotificationRootPresenter
import se.melvaren.stc.android.notification.detail.NotificationDetailUIModel
import se.melvaren.stc.android.notification.detail.edit.PackageGroupPhotoModel
import se.melvaren.stc.android.notification.new_.NewNotificationMessage
import se.melvaren.stc.android.notification.new_.UpdateNewNotificationMessage
import se.melvaren.stc.android.utils.Quadruple
import se.melvaren.stc.android.utils.SexTuple

/**
 * Reached only through getInstance, so every caller shares these fields, the init-time bus
 * subscription and the composite of running requests.
 */
class BookingPresenter private constructor(
    private val bus: RxBus,
    private val api: StcAPI,
    private val spManager: SharedPrefManager,
    private val database: STCDatabase
) : BasePresenter<BookingMessage>(bus) {

    /**
     * The last values passed to requestNotification, which refresh reuses; month is the zero-based
     * value written into Calendar.MONTH, so 0 is January.
     */
    var month: Int? = null
    var year: Int? = null
    var week: Int? = null
    private var messageSubscription: Disposable? = null
    private var disposable: CompositeDisposable? = null
    /**
     * Read with !! by almost every request and builder below, so it must be set by setContainer or
     * getSelectedContainer first.
     */
    var selectedContainerId: String? = null
    private var selectedContainerDescription: String? = null
    private var notificationDetail: NotificationDetailUIModel? = null
    /**
     * Becomes "" when no parentless root container exists, and stays null if the stored preference
     * held no root, which makes getCurrentSelectedRootContainerID, addNewNotification and
     * updateBooking throw.
     */
    private var rootContainerId: String? = null
    /**
     * The rows shown as booking-detail options, reloaded from the database on each
     * getBookingDetailsList call.
     */
    private var bookingDetailsList = ArrayList<TableBookingDetails>()
    /**
     * All events merged across fetched months and written to the event table; the entries are
     * de-duplicated in loadData.
     */
    private var calenderEventDetails = ArrayList<Event>()
    /**
     * Keys of the form month followed by year, for example "22024" for March 2024, one for each
     * month already requested.
     */
    private var calledMonthYears = ArrayList<String>()
    /**
     * These two lists gain each fetch's week models and day decorators and are emptied only by a
     * refresh.
     */
    private var scheduleViewWeekList = ArrayList<ScheduleWeekUiModel>()
    private var calendarEvents = ArrayList<CurrentDayDecorator>()

    private var currentUnloadingAreas: List<UnloadingAreaBooking> = ArrayList()
    private var selectedView: String? = null
    private var currentSelectedDate: Calendar? = null
    private var currentSelectedMonthDate: Calendar? = null
    /**
     * Set while a fetch chain runs, so overlapping requestNotification calls return at once; both
     * the success path (in loadData) and the error handler reset it.
     */
    private var isRequesting: Boolean = false
    /**
     * Holds the latest fetch result as handed to loadData, before it is merged with earlier
     * months.
     */
    private var currentBookingResponse: Triple<List<Event>, List<ScheduleWeekUiModel>, ArrayList<CurrentDayDecorator>>? =
        null
    /**
     * Sent unchanged as the actor-type filter of every bookings request.
     */
    private var actorTypeFilter: List<String> =
        listOf("PASS", "SLOT", "MILKRUN", "TENTATIVE")

    /**
     * Sent with every bookings request so the response carries package-group items.
     */
    private var includeOptionalItems: List<String> = listOf("PACKAGE_GROUPS_ITEMS")

    private var rootPresenter: NotificationRootPresenter? = null


    init {
        // Observed on the main thread, so the sendMessageToUI calls and the Handler below run
        // there.
        messageSubscription = bus.toObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { o ->
                if (o is UpdateNewNotificationMessage || (o is NewNotificationMessage && o.isBooking!!)) {
                    sendMessageToUI(BookingMessage(12))
                } else if (o is BottomBookingDetailsPresenter.UpdateBookingDetails) {
                    when (o.btnType) {
                        "bottom_sheet_delete" -> {
                            sendMessageToUI(BookingMessage(15))
                            // Message 15 goes out before the delete starts; the event must carry
                            // an actorId or the !! throws.
                            deleteBooking(o.event!!.actorId!!)
                        }
                        "bottom_sheet_update" -> {
                            sendMessageToUI(BookingMessage(15))
                            // The stored object list is turned back into an ActorSearch now, and
                            // updateBooking runs 200 ms later on the main looper, after message 15
                            // has been handled.
                            val actorSearch = ActoreTypeConverter.toActorSearch(o.event!!.objectList)
                            Handler(Looper.getMainLooper()).postDelayed({
                                updateBooking(actorSearch!!)
                            }, 200)
                        }
                        "bottom_sheet_confirm" -> {
                            sendMessageToUI(BookingMessage(15))
                            // Confirm sends status 1 and deny (below) sends 0 for the same
                            // waiting-area notification id.
                            requestUpdateWANotificationStatus(o.event!!.waNotificationId!!, 1)
                        }
                        "bottom_sheet_deny" -> {
                            sendMessageToUI(BookingMessage(15))
                            requestUpdateWANotificationStatus(o.event!!.waNotificationId!!, 0)
                        }
                        "bottom_sheet_wa_update" -> {
                            // Refresh with fromBottomSheet set; loadData then posts
                            // "bottom_sheet_wa_update_done" on the bus, which matches none of
                            // these branches when it comes back here.
                            refresh(true)
                        }
                    }
                } else if (o is BottomMessagePresenter.UpdateMessageDetails) {
                    if (o.isFromChatActivity) {
                        sendMessageToUI(BookingMessage(18))
                    }
                }
            }
        rootPresenter = NotificationRootPresenter.getInstance(bus, api, spManager)
    }

    /**
     * Disposes the bus subscription and every request added through addDisposable;
     * requestUpdateWANotificationStatus and requestUnloadingAreas subscribe outside that
     * composite.
     */
    override fun destroy() {
        messageSubscription?.dispose()
        if (disposable != null) {
            if (!disposable!!.isDisposed) {
                disposable!!.dispose()
            }
        }
    }

    /**
     * Returns null and sends nothing while rootContainerId is null; otherwise sends message 7 with
     * the root id.
     */
    fun onNewNotificationClicked(): Unit? {
        return rootContainerId?.let {
            sendMessageToUI(BookingMessage(7, it))
        }
    }

    fun getBookingDetailsList(): ArrayList<TableBookingDetails> {
        // On first use the table is empty, so the five defaults below are built, all shown and not
        // bold: PIN, SUPPLIER, REFERENCE, BOOKED_BY and ADDITIONAL_INFO.
        bookingDetailsList = ArrayList(database.bookingDetailsDAO().all)
        if (bookingDetailsList.isEmpty()) {
            var bookingDetail = TableBookingDetails()
            bookingDetail.text = spManager.context.getString(R.string.pin)
            bookingDetail.id = "PIN"
            bookingDetail.isBold = false
            bookingDetail.isShow = true
            bookingDetailsList.add(bookingDetail)
            bookingDetail = TableBookingDetails()
            bookingDetail.text = spManager.context.getString(R.string.supplier)
            bookingDetail.id = "SUPPLIER"
            bookingDetail.isBold = false
            bookingDetail.isShow = true
            bookingDetailsList.add(bookingDetail)
            bookingDetail = TableBookingDetails()
            bookingDetail.text = spManager.context.getString(R.string.booking_reference)
            bookingDetail.id = "REFERENCE"
            bookingDetail.isBold = false
            bookingDetail.isShow = true
            bookingDetailsList.add(bookingDetail)
            bookingDetail = TableBookingDetails()
            bookingDetail.text = spManager.context.getString(R.string.booked_by)
            bookingDetail.id = "BOOKED_BY"
            bookingDetail.isBold = false
            bookingDetail.isShow = true
            bookingDetailsList.add(bookingDetail)
            bookingDetail = TableBookingDetails()
            bookingDetail.text = spManager.context.getString(R.string.addition_info)
            bookingDetail.id = "ADDITIONAL_INFO"
            bookingDetail.isBold = false
            bookingDetail.isShow = true
            bookingDetailsList.add(bookingDetail)
            // The save is posted with a one-second delay, so the list returned here exists only in
            // memory until then.
            saveBookingDetails(bookingDetailsList)
            return bookingDetailsList

        }
        return bookingDetailsList
    }

    /**
     * A view already stored in preferences wins over scheduleView, which is used and persisted
     * only when none is stored.
     */
    fun setView(isMove: Boolean = true, scheduleView: String) {
        if (spManager.bookingView != null) {
            selectedView = spManager.bookingView
        } else {
            saveSelectedView(scheduleView)
        }
    }

    fun saveSelectedView(scheduleView: String) {
        selectedView = scheduleView
        spManager.bookingView = scheduleView
    }

    fun clearEvents() {
        calenderEventDetails.clear()
        calledMonthYears.clear()
    }

    /**
     * Empties the database event table for the new container, but the in-memory events and
     * calledMonthYears stay until clearEvents or a refresh.
     */
    fun setContainer(id: String, name: String) {
        selectedContainerId = id
        selectedContainerDescription = name
        database.eventDAO().apply {
            deleteAll()
        }

        spManager.selectedContainerID = id
        spManager.selectedContainerDescription = name
        sendMessageToUI(BookingMessage(8, selectedContainerId!!, selectedContainerDescription!!))
    }

    fun getSelectedContainer() {
        // A container chosen earlier is restored from preferences, and the database is not
        // scanned.
        if (spManager.selectedContainerID != null) {
            selectedContainerId = spManager.selectedContainerID
            selectedContainerDescription = spManager.selectedContainerDescription
            rootContainerId = spManager.rootContainerID
            sendMessageToUI(BookingMessage(8, selectedContainerId!!, selectedContainerDescription!!))
            return

        }
        val containers = database.containerDAO().all

        val tempList = arrayListOf<Container>()
        for (tsc in containers) {
            // Every container is rebuilt with its available booking types and an empty child list;
            // the !! calls throw on a row that lacks an id, type or description.
            tempList.add(Container(tsc.containerId!!, tsc.containerType!!, tsc.parentContainerID, tsc.description!!, database.availableBookingTypeDAO().getBookingTypesByContainerId(tsc.containerId!!)).apply {
                this.children = arrayListOf()
            })
        }

        if (tempList.isEmpty().not()) {
            /// the root is the first container whose parent is not in the list
            var rootContainer: Container? = null
            // For example, with A (parent null) and B (parent A), A is found first because no
            // container has A's parent id; with a cycle where every parent is present, none is
            // found and no message is sent.
            for (container in tempList) {
                if (tempList.none { it.containerId == container.parentContainerID }) {
                    rootContainer = container
                    break
                }
            }
            if (rootContainer != null) {
                // A found root with a null parent and a non-empty id becomes both the selected and
                // the root container.
                if (rootContainer.parentContainerID == null && rootContainer.containerId.isNullOrEmpty().not()) {
                    selectedContainerId = rootContainer.containerId
                    rootContainerId = rootContainer.containerId
                    selectedContainerDescription = rootContainer.description

                    spManager.selectedContainerID = rootContainer.containerId
                    spManager.rootContainerID = rootContainer.containerId
                    spManager.selectedContainerDescription = rootContainer.description
                } else {
                    // Otherwise, for instance when the top container's parent id points outside
                    // the list, the first container is selected and the root id is stored as "".
                    selectedContainerId = tempList[0].containerId
                    rootContainerId = ""
                    selectedContainerDescription = tempList[0].description

                    spManager.selectedContainerID = tempList[0].containerId
                    spManager.rootContainerID = ""
                    spManager.selectedContainerDescription = tempList[0].description
                }
                sendMessageToUI(BookingMessage(8, selectedContainerId!!, selectedContainerDescription!!))
            }
        }
    }

    /**
     * Clears the guard so the call is not dropped while another fetch is running.
     */
    fun refresh(fromBottomSheet: Boolean = false) {
        isRequesting = false
        try {
            // Reuses the last month, year and week; before any request these are null, the !!
            // throws, the exception is printed and message 19 is not sent.
            requestNotification(true, month!!, year!!, week!!, fromBottomSheet)
            sendMessageToUI(BookingMessage(19))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Fetches one month's data for selectedContainerId, skipping months already requested unless
     * isRefresh clears every cache and cancels running requests first.
     */
    fun requestNotification(
        isRefresh: Boolean = false,
        month: Int,
        year: Int,
        week: Int,
        fromBottomSheet: Boolean = false
    ) {
        if (isRequesting) return
        if (isRefresh) {
            calledMonthYears.clear()
            calenderEventDetails.clear()
            calendarEvents.clear()
            scheduleViewWeekList.clear()
            database.eventDAO().apply {
                deleteAll()
            }
            // Disposing the composite cancels in-flight fetches; addDisposable then builds a new
            // composite, because a disposed CompositeDisposable disposes anything added to it.
            if (disposable != null) {
                disposable!!.dispose()
            }

        }
        this.month = month
        this.year = year
        this.week = week
        // The key is recorded before the request is sent, so a month whose request fails is
        // skipped until clearEvents or a refresh clears the list.
        val monthYear = "$month$year"
        if (calledMonthYears.contains(monthYear)) return
        calledMonthYears.add(monthYear)
        notificationDetail = null
        isRequesting = true

        // defer reads the token only when the chain is subscribed, so the token-refresh step at
        // the end of the chain can retry with a new one.
        val observable = Observable.defer { Observable.just(spManager.userToken) }
            .flatMap { token ->
                val dateTimeFormatter = ISODateTimeFormat.dateTime()
                val calendar = Calendar.getInstance()
                // The calendar keeps the current time of day but is moved to day 1 of the
                // requested month, giving startDate, for example "2024-03-01" for month 2 of 2024.
                calendar[Calendar.DAY_OF_MONTH] = 1
                calendar[Calendar.YEAR] = year
                calendar[Calendar.MONTH] = month
                val sdf = SimpleDateFormat("yyyy-MM-dd")


                val startDate = sdf.format(calendar.time)
                val days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                calendar.add(Calendar.MONTH, -2)
                calendar.add(Calendar.MONTH, 2)
                val startDateBack = sdf.format(calendar.time)
                val endDateExit = sdf.format(calendar.time)


                // For March 2024 this is April 30 2024 at 23:59:59.999, the last instant of the
                // following month, printed as ISO text; the trailing Z is removed only when the
                // zone offset is zero.
                val endDate = DateTime.parse(startDate, DateTimeFormat.forPattern("yyyy-MM-dd"))
                    .plusMonths(1).dayOfMonth().withMaximumValue()
                    .withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(
                        59
                    ).withMillisOfSecond(999).toString(dateTimeFormatter).replace("Z", "")


                // For March 2024 this is February 1 2024 at 00:00:00.000, so the window runs from
                // the previous month through the next one.
                val startDateBackNew = DateTime.parse(startDate, DateTimeFormat.forPattern("yyyy-MM-dd")).withDayOfMonth(1).minusMonths(1)
                    .withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(
                        0
                    ).withMillisOfSecond(0).toString(dateTimeFormatter).replace("Z", "")

                // The quadruple carries the token and the window into the later steps, since each
                // flatMap sees only its predecessor's output.
                Observable.just(Quadruple(token, selectedContainerId, endDate, startDateBackNew))
            }
            .flatMap { quadruple ->
                val token = quadruple.first!!
                val endDate = quadruple.third
                val startDateBackNew = quadruple.fourth
                api.getBookingNotifications(token, selectedContainerId!!, startDateBackNew, endDate)
                    .flatMap { notificationResponse ->
                        val groupByDayMap = notificationResponse.groupBy {
                            "${it.estimatedArrival}".split("T")[0]
                        }

                        val dateTimeFormatter = ISODateTimeFormat.dateTime()
                        val tempList = arrayListOf<Event>()
                        groupByDayMap.values.forEach { list ->
                            val startDate =
                                DateTime.parse(
                                    "${list[0].estimatedArrival}".split("T")[0],
                                    DateTimeFormat.forPattern("yyyy-MM-dd")
                                )
                                    .toString(dateTimeFormatter).replace("Z", "")
                            val endDateDay =
                                DateTime.parse(
                                    "${list[0].estimatedArrival}".split("T")[0],
                                    DateTimeFormat.forPattern("yyyy-MM-dd")
                                )
                                    .toString(dateTimeFormatter).replace("Z", "")

                            tempList.add(setNotificationEvent(startDate, endDateDay, list))

                        }
                        Observable.just(Quadruple(token, tempList, endDate, startDateBackNew))
                    }
            }

            ///booking api
            .flatMap { quadruple ->
                val token = quadruple.first
                val tempList = quadruple.second
                val startDateBackNew = quadruple.fourth
                val endDate = quadruple.third
                val containerArray = ArrayList<String>()
                val calendarEventsTemp = ArrayList<CurrentDayDecorator>()


                containerArray.add(selectedContainerId!!)

                // Bookings for the same window, restricted to the selected container and the actor
                // types in actorTypeFilter.
                api.getBookings(token, BookingRequest(startDateBackNew, endDate, actorTypeFilter, containerArray, includeOptionalItems))
                    .flatMap { bookingResponse ->
                        val dateTimeFormatter = ISODateTimeFormat.dateTime()
                        bookingResponse.forEach { booking ->


                            try {
                                // Only the first schedule definition of the first access entry is
                                // read; an empty list or a null time throws, the exception is
                                // printed and that booking is left out.
                                val schedule = booking.accessList[0].schedules[0]
                                val endTime = schedule.scheduleDefinitions[0].validTo
                                val startTime = schedule.scheduleDefinitions[0].validFrom
                                val mStartDate = startTime!!.toString(dateTimeFormatter)
                                val mEndDate = endTime!!.toString(dateTimeFormatter)
                                val event = setBookingEvent(booking, mStartDate, mEndDate)
                                tempList.add(event)
                                // Each booking adds a day decorator; Joda's monthOfYear is
                                // 1-based, so March becomes 2 for CalendarDay.from, and startTS is
                                // in seconds, hence the factor of 1000.
                                calendarEventsTemp.add(
                                    CurrentDayDecorator(
                                        spManager.context, CalendarDay.from(
                                            DateTime(event.startTS * 1000).year,
                                            DateTime(event.startTS * 1000).monthOfYear - 1,
                                            DateTime(event.startTS * 1000).dayOfMonth
                                        )
                                    )
                                )
                            } catch (e: Exception) {
                                println(e)
                                e.printStackTrace()
                            }

                        }
                        Observable.just(
                            SexTuple(
                                token,
                                tempList,
                                calendarEventsTemp,
                                endDate,
                                startDateBackNew,
                                bookingResponse
                            )
                        )
                    }
            }
            ///wa notification api
            .flatMap { sexTuple ->
                val token = sexTuple.first
                val tempList = sexTuple.second
                val calendarEventsTemp = sexTuple.third
                val endDate = sexTuple.fourth
                val startDateBackNew = sexTuple.fifth
                // Waiting-area notifications for the same window; each becomes a day event added
                // after the bookings.
                api.getBookingWANotifications(token, selectedContainerId!!, startDateBackNew, endDate)
                    .flatMap { waNotificationResponse ->
                        val dateTimeFormatter = ISODateTimeFormat.dateTime()
                        waNotificationResponse.forEach { notification ->

                            val dateIfActual = notification.actualArrival ?: notification.estimatedarrival
                            val startDate =
                                DateTime.parse("$dateIfActual".split("T")[0], DateTimeFormat.forPattern("yyyy-MM-dd"))
                                    .toString(dateTimeFormatter).replace("Z", "")
                            val endDateDay =
                                DateTime.parse("$dateIfActual".split("T")[0], DateTimeFormat.forPattern("yyyy-MM-dd"))
                                    .toString(dateTimeFormatter).replace("Z", "")
                            // tempList already holds this fetch's bookings, so
                            // setWANotificationEvent can find the related actor among them.
                            val event = setWANotificationEvent(startDate, endDateDay, notification, tempList)

                            tempList.add(event)
                            calendarEventsTemp.add(
                                CurrentDayDecorator(
                                    spManager.context, CalendarDay.from(
                                        DateTime(event.startTS * 1000).year,
                                        DateTime(event.startTS * 1000).monthOfYear - 1,
                                        DateTime(event.startTS * 1000).dayOfMonth
                                    )
                                )
                            )
                        }

                        // Events are bucketed by Joda week of the week-based year, then within
                        // each week by formatted day text such as "05 Tue, Mar 2024".
                        var groupedScheduleDays: MutableMap<Int, MutableList<Event>> =
                            tempList.groupBy {
                                DateTime(it.startTS * 1000).weekOfWeekyear
                            } as MutableMap<Int, MutableList<Event>>
                        val dateFormat = SimpleDateFormat("dd EEE, MMM yyyy")
                        val scheduleAgendaDays = groupedScheduleDays.map { entry ->
                            val itemsTemp = entry.value.groupBy { data ->
                                dateFormat.format(data.startTS * 1000)
                            }
                            val sceduleDay = itemsTemp.map {
                                ScheduleDayUiModel().apply {
                                    date = it.key
                                    events = it.value
                                }
                            }
                            ScheduleWeekUiModel().apply {
                                weekNo = entry.key
                                events = sceduleDay
                            }
                        }
                        val scheduleDays = ArrayList<ScheduleWeekUiModel>()
                        scheduleDays.addAll(scheduleAgendaDays)
                        // Each week sorts by the startTS of its first day's first event; groupBy
                        // keeps insertion order, so that is the event added first for the week,
                        // not always its earliest.
                        val orderedAgendaList = scheduleDays.sortedBy { it.events!![0].events!![0].startTS * 1000 }
                        val scheduleDayList = orderedAgendaList.distinct()
                        Observable.just(Triple(tempList, scheduleDayList, calendarEventsTemp))
                    }
            }.applyTokenRefreshForUser(api, spManager)
        // Message 20 goes out on both success and failure before the rest of the handling.
        addDisposable(observable
            .applySchedulers()
            .subscribe(
                { response ->
                    sendMessageToUI(BookingMessage(20))

                    loadData(response, fromBottomSheet)


                },
                { error ->
                    sendMessageToUI(BookingMessage(20))

                    isRequesting = false
                    // An IllegalStateException whose message is "no_notification" gets its own
                    // toast; every other error goes through handleError.
                    if (error is IllegalStateException && error.message == "no_notification") {
                        showToast(R.string.problem_loading_detail)
                    } else {
                        handleError(error.type())
                    }
                }
            ))

    }

    /**
     * Sends the confirm (1) or deny (0) status for one waiting-area notification; success sends
     * message 12 without hiding the loader, while failure hides it.
     */
    private fun requestUpdateWANotificationStatus(
        id: String,
        status: Int
    ) {
        showLoader()

        val observable = Observable.defer { Observable.just(spManager.userToken) }
            .flatMap { token ->
                api.confirmDenyWANotification(token!!, id, status).flatMap {
                    Observable.just(it)
                }
            }.applyTokenRefreshForUser(api, spManager)
        observable.applySchedulers()
            .subscribe(
                {
                    sendMessageToUI(BookingMessage(12))
                }, { e ->
                    handleError(e.type())
                    hideLoader()
                }
            )

    }

    /**
     * Merges one fetch into the cached lists, stores the merged events and pushes all three lists
     * to the UI.
     */
    private fun loadData(
        response: Triple<List<Event>, List<ScheduleWeekUiModel>, ArrayList<CurrentDayDecorator>>,
        fromBottomSheet: Boolean = false
    ) {
        currentBookingResponse = response
        hideLoader()
        isRequesting = false
        // the months' windows overlap: each booking, waiting-area notification and day of notifications once, as last fetched
        calenderEventDetails = ArrayList((response.first + calenderEventDetails).distinctBy { it.actorId ?: it.waNotificationId ?: it.startTS })
        // Week models and decorators are appended as they arrive and stay until the next refresh
        // clears them.
        scheduleViewWeekList.addAll(response.second)
        calendarEvents.addAll(response.third)

        database.eventDAO().apply {
            // The whole merged list is written again on each load, not only the newly fetched
            // events.
            insertAll(calenderEventDetails)
        }
        sendMessageToUI(BookingMessage(calenderEventDetails, scheduleViewWeekList, calendarEvents))
        // Only refreshes started from the bottom sheet report back to it on the bus.
        if (fromBottomSheet) {
            bus.send(BottomBookingDetailsPresenter.UpdateBookingDetails("bottom_sheet_wa_update_done", null))
        }
    }

    /**
     * Reloads unloading areas, checkpoints and container users from the server when isFetch is
     * true or the area table is empty; otherwise the stored areas are sent straight away.
     */
    fun requestUnloadingAreas(isFetch: Boolean) {
        if (isFetch || database.unloadingAreaBookingDAO().all.isEmpty()) {
            val observable = Observable.defer { Observable.just(spManager.userToken) }.flatMap { token ->
                api.getBookingUnloadingAreas(token!!, selectedContainerId!!)
                    .flatMap { response ->
                        val list = ArrayList(response)
                        // A synthetic "pass" area is appended to every fetched list, so PASS
                        // bookings have a row and a colour in the table.
                        val pass = TableBookingUnloadingArea(0, "pass", selectedContainerId!!, "Pass", "Pass", "", "#FEA47F", true, "", true)
                        list.add(pass)

                        // The area and checkpoint tables are replaced wholesale inside the chain,
                        // before the users request runs.
                        database.unloadingAreaBookingDAO().apply {
                            deleteAll()
                            insertAll(list)
                        }
                        api.getBookingCheckPoints(token, selectedContainerId!!)
                            .flatMap { checkpoints ->
                                database.checkpointsBookingDAO().apply {
                                    deleteAll()
                                    insertAll(checkpoints)
                                }
                                Observable.just(Quadruple(token, list, response, checkpoints))
                            }
                    }
                    .flatMap { quadruple ->
                        val listUnloadingArea = quadruple.second
                        val unloadingAreas = quadruple.third
                        api.getUsersForContainer(quadruple.first, selectedContainerId!!)
                            .flatMap {

                                Observable.just(Triple(listUnloadingArea, unloadingAreas, it))
                            }
                    }
            }.applyTokenRefreshForUser(api, spManager)
            observable.applySchedulers().subscribe(
                {
                    var listUnloadingArea = it.first
                    var users = it.third
                    // isShow is set on the fetched objects only, after they have been written to
                    // the table.
                    listUnloadingArea.onEach { it.isShow = true }

                    // The users response is cast to ArrayList, so any other list type throws a
                    // ClassCastException here.
                    spManager.containerUsers = users as ArrayList

                    val list = database.waitingAreaDAO().all
                    sendMessageToUI(BookingMessage(-2))
                    // selectedView is unwrapped with !!, so setView or saveSelectedView must have
                    // run before this.
                    sendMessageToUI(BookingMessage(10, listUnloadingArea!!, list!!, selectedView!!))

                },
                { error ->
                    sendMessageToUI(BookingMessage(-2))

                    handleError(error.type())
                    hideLoader()
                }
            )
        } else {
            val listUnloadingArea = database.unloadingAreaBookingDAO().all
            val list = database.waitingAreaDAO().all!!
            sendMessageToUI(BookingMessage(10, listUnloadingArea, list, selectedView!!))
        }
    }

    /**
     * deleteActor returns a completable; andThen turns its completion into one "Success" item so
     * the chain can emit a value.
     */
    fun deleteBooking(actorId: String) {
        val observable = Observable.defer { Observable.just(spManager.userToken) }
            .flatMap { token ->
                api.deleteActor(token!!, actorId).andThen(Observable.just("Success"))
            }.applyTokenRefreshForUser(api, spManager)
        addDisposable(observable
            .applySchedulers()
            .subscribe(
                {
                    hideProgress()
                    sendMessageToUI(BookingMessage(13))

                }, { e ->
                    hideProgress()
                    handleError(e.type())
                }
            )
        )

    }

    fun getUnloadingAreas(): ArrayList<TableBookingUnloadingArea> {
        return ArrayList(database.unloadingAreaBookingDAO().all)
    }

    /**
     * Network errors and credential errors get their own handling; any other Error value shows the
     * generic toast.
     */
    private fun handleError(error: Error) {
        when (error) {
            Error.NETWORK_ERROR -> showToast(R.string.network_error)
            Error.UNAUTHORIZED, Error.INVALID_CREDENTIALS -> notifyLoginRequired()
            else -> {
                showToast(R.string.something_went_wrong)
            }
        }
    }

    private fun notifyLoginRequired() {
        // Stored preferences are cleared before message 3 goes out, so the selected container and
        // view have to be set again afterwards.
        spManager.clear()
        sendMessageToUI(BookingMessage(3))
    }

    private fun showLoader() {
        sendMessageToUI(BookingMessage(1))
    }

    private fun hideLoader() {
        sendMessageToUI(BookingMessage(2))
    }

    private fun showToast(resourceId: Int) {
        sendMessageToUI(BookingMessage(-3, resourceId))
    }

    private fun showProgress(resourceId: Int) {
        sendMessageToUI(BookingMessage(-1, resourceId))
    }

    private fun hideProgress() {
        sendMessageToUI(BookingMessage(-2))
    }

    /**
     * Builds a timed calendar event from one booking, with times taken from its first schedule
     * definition and colour and area taken from the stored unloading areas.
     */
    private fun setBookingEvent(
        booking: ActorSearch,
        mStartDate: String,
        mEndDate: String?
    ): Event {
        var startDate = mStartDate
        var endDate = mEndDate
        val serverTimeFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
        val timeFormatter = SimpleDateFormat("HH:mm", Locale.ENGLISH)
        val startDateCal = Calendar.getInstance()
        val endDateCal = Calendar.getInstance()
        // The pattern stops at seconds, and parse ignores the trailing milliseconds and offset, so
        // the wall-clock time is read in the device's default zone;
        // "2024-03-05T08:30:00.000+01:00" becomes 08:30 local.
        startDateCal.time = serverTimeFormatter.parse(startDate)
        endDateCal.time = serverTimeFormatter.parse(endDate)
        // created holds the booking's creation time in milliseconds, while startTS and endTS are
        // the seconds values, with seconds and millis zeroed, that callers multiply by 1000.
        var startTs = booking.created!!.toDateTime().millis
        val startDateTime = DateTime(startDateCal.timeInMillis).withSecondOfMinute(0).withMillisOfSecond(0)
        val startTime = startDateTime.seconds()

        val endDateTime = DateTime(endDateCal.timeInMillis).withSecondOfMinute(0).withMillisOfSecond(0)
        val endTime = endDateTime.seconds()

        var event = Event()
        event.startTS = startTime
        event.endTS = endTime
        event.created = startTs
        event.locationUl = ""
        event.allDay = false
        event.mPin = booking.pinCode
        var mReference = ""
        var mSupplier: String? = ""
        // References and supplier names are joined with ", ", so groups with references R1 and R2
        // give "R1, R2".
        for (packageGroup in booking.packageGroups) {
            if (mReference.isNotEmpty()) {
                mReference += ", " + packageGroup.reference

            } else {
                mReference = packageGroup.reference

            }
            if (!mSupplier.isNullOrEmpty()) {
                mSupplier += ", " + packageGroup.supplierName

            } else {
                mSupplier = packageGroup.supplierName
            }
        }


        event.mReference = mReference
        event.mSupplier = mSupplier ?: ""
        event.mBookedBy = booking.createdByUserName ?: ""
        event.mAdditionalInfo = if (booking.comment.isNullOrEmpty().not()) booking.comment!! else ""
        event.allDayValueOne = "${booking.usageTimes}"
        event.allDayValueTwo = "${booking.maxUsageTimes}"

        if (booking.accessList[0].unloadingAreaID != null)
            event.name = booking.accessList[0].unloadingAreaID!!
        val resourcesType = java.util.ArrayList<String>()
        val resoursesBuilder = SpannableStringBuilder()
        // The resource types are collected into a list and stored on the event as text through
        // ActoreTypeConverter.
        for (requestedResource in booking.accessList[0].requestedResources) {
            val resKey = requestedResource.resourceType
            when (resKey) {
                "CRANE" -> {
                    resoursesBuilder.append(" ", ImageSpan(spManager.context, R.drawable.ic_crane_lb), 0)
                    resoursesBuilder.append("  ")
                }
                "TOOLS" -> {

                    resoursesBuilder.append(" ", ImageSpan(spManager.context, R.drawable.ic_tools_lb), 0)
                    resoursesBuilder.append("  ")
                }
                "TRUCK" -> {
                    resoursesBuilder.append(" ", ImageSpan(spManager.context, R.drawable.ic_truck_lb), 0)
                    resoursesBuilder.append("  ")


                }
                "MANPOWER" -> {
                    resoursesBuilder.append(" ", ImageSpan(spManager.context, R.drawable.ic_people_lb), 0)
                    resoursesBuilder.append("  ")


                }
                "FORKLIFT" -> {

                    resoursesBuilder.append(" ", ImageSpan(spManager.context, R.drawable.ic_fork_lb), 0)
                    resoursesBuilder.append("  ")

                }
            }
            resourcesType.add(requestedResource.resourceType)
        }
        event.resources = ActoreTypeConverter.toString(resourcesType)

        // A booking whose start and end fall on different calendar days is flagged mAllDay.
        if (startDateCal[Calendar.YEAR] != endDateCal[Calendar.YEAR] || startDateCal[Calendar.DAY_OF_YEAR] != endDateCal[Calendar.DAY_OF_YEAR]) {
            event.mAllDay = true
        }

        event.mIsNotification = false

        val unloadingAreas = database.unloadingAreaBookingDAO().all!!

        for (ua in unloadingAreas) {
            // For a PASS booking every stored area matches, so whichever area the DAO lists last
            // sets the colour, and the id is set to "pass"; with no stored areas the colour is
            // left unset.
            if (ua.UnloadingAreaID == booking.accessList[0].unloadingAreaID || booking.actorType == "PASS") {
                event.color = Color.parseColor(ua.rgbColourCode)
                if (booking.actorType != "PASS") {
                    event.unloadingAreaId= ua.UnloadingAreaID
                } else {
                    event.unloadingAreaId= "pass"

                }
            }
        }
        // For example "08:30 : 10:00".
        event.time = timeFormatter.format(startDateCal.time) + " : " + timeFormatter.format(endDateCal.time)

        // SLOT bookings are relabelled DIRECT; any other actor type is copied, and a null type
        // throws.
        if (booking.actorType == "SLOT") {
            event.actorType = "DIRECT"
        } else {
            event.actorType = booking.actorType!!
        }
        event.actorId = booking.actorID
        // The full booking is serialised into objectList, which the bottom-sheet update path later
        // converts back into an ActorSearch.
        event.objectList = ActoreTypeConverter.fromActorSearchJson(booking)
        return event
    }


    /**
     * Builds a single-day event for one waiting-area notification, shown in grey and linked to its
     * booking when the related actor was fetched in the same request.
     */
    private fun setWANotificationEvent(mStartDate: String, mEndDate: String?, waNotificationResponse: WANotification, tempList: java.util.ArrayList<Event>): Event {
        var startDate = mStartDate
        var endDate = mEndDate
        val serverTimeFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        val startDateCal = Calendar.getInstance()
        val endDateCal = Calendar.getInstance()
        // The date-only pattern reads just the day, so start and end are local midnight of the
        // same day, given the same string by the caller.
        startDateCal.time = serverTimeFormatter.parse(startDate)
        endDateCal.time = serverTimeFormatter.parse(endDate)
        val startTs = waNotificationResponse.created!!.toDateTime().millis
        startDateCal[Calendar.DAY_OF_MONTH] = DateFormat.format("MM", serverTimeFormatter.parse(startDate)).toString().toInt()
        startDateCal[Calendar.YEAR] = DateFormat.format("yyyy", serverTimeFormatter.parse(startDate)).toString().toInt()
        startDateCal[Calendar.DAY_OF_MONTH] = DateFormat.format("dd", serverTimeFormatter.parse(startDate)).toString().toInt()


        endDateCal[Calendar.DAY_OF_MONTH] = DateFormat.format("MM", serverTimeFormatter.parse(endDate)).toString().toInt()
        endDateCal[Calendar.YEAR] = DateFormat.format("yyyy", serverTimeFormatter.parse(endDate)).toString().toInt()
        endDateCal[Calendar.DAY_OF_MONTH] = DateFormat.format("dd", serverTimeFormatter.parse(endDate)).toString().toInt()


        val currentYear = startDateCal[Calendar.YEAR]
        val currentMonth = startDateCal[Calendar.MONTH]
        val currentDay = startDateCal[Calendar.DAY_OF_MONTH]
        val startDateTime = DateTime(startDateCal.timeInMillis).withSecondOfMinute(0).withMillisOfSecond(0)
        val startTime = startDateTime.seconds()

        val endDateTime = DateTime(endDateCal.timeInMillis).withSecondOfMinute(0).withMillisOfSecond(0)
        val endTime = endDateTime.seconds()

        val event = Event()
        event.startTS = startTime
        event.endTS = endTime
        event.created = startTs
        event.locationUl = ""
        event.allDay = false
        event.mAllDay = true

        event.allDayValueOne = startDate
        event.allDayValueTwo = endDate ?: ""
        event.imaageAvailable = false
        event.color = spManager.context.resources.getColor(R.color.darkerGrey)
        event.mIsNotification = true

        event.supplierName = waNotificationResponse.supplierName
        event.waitingAreaName = waNotificationResponse.waitingAreaName

        if (waNotificationResponse.unReadCount != null)
            event.unReadCount = waNotificationResponse.unReadCount!!

        event.wANotification = true
        event.relatedActor = waNotificationResponse.relatedActorId
        event.channelId = waNotificationResponse.channelId
        // Status codes 0 to 3 map to letter-prefixed texts; any other code leaves status unset.
        when (waNotificationResponse.status) {
            0 -> event.status = "A_Proposed"
            1 -> event.status = "C_Confirmed"
            2 -> event.status = "D_Denied"
            3 -> event.status = "B_Expected"
        }
        event.objectList = ActoreTypeConverter.fromWANotificationJson(waNotificationResponse)
        event.waNotificationId = waNotificationResponse.waNotificationId
        event.referenceCode = waNotificationResponse.ReferenceCode
        event.groupId = waNotificationResponse.recipientUserGroupId

        // For a related actor whose status is not B_Expected, the first event in tempList with
        // that actorId is serialised as the tentative actor; an actor outside this fetch gives
        // none.
        if(waNotificationResponse.relatedActorId != null) {
            if(event.status != "B_Expected") {
                val scheduleDayList = tempList.filter { it.actorId == waNotificationResponse.relatedActorId }
                if(scheduleDayList.isNotEmpty()) {
                    event.tentativeActor = ActoreTypeConverter.fromActorEventToJson(scheduleDayList[0])
                }
            }
        }

        return event
    }

    /**
     * Builds one grey all-day event summarising every notification of a day, with the count of
     * "CREATED" ones and of the rest.
     */
    private fun setNotificationEvent(dateStart: String, dateEnd: String, notificationResponse: List<Notification>): Event {
        var startDate = dateStart
        var endDate = dateEnd
        val serverTimeFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        val startDateCal = Calendar.getInstance()
        val endDateCal = Calendar.getInstance()
        startDateCal.time = serverTimeFormatter.parse(startDate)
        endDateCal.time = serverTimeFormatter.parse(endDate)
        startDateCal[Calendar.DAY_OF_MONTH] = DateFormat.format("MM", serverTimeFormatter.parse(startDate)).toString().toInt()
        startDateCal[Calendar.YEAR] = DateFormat.format("yyyy", serverTimeFormatter.parse(startDate)).toString().toInt()
        startDateCal[Calendar.DAY_OF_MONTH] = DateFormat.format("dd", serverTimeFormatter.parse(startDate)).toString().toInt()


        endDateCal[Calendar.DAY_OF_MONTH] = DateFormat.format("MM", serverTimeFormatter.parse(endDate)).toString().toInt()
        endDateCal[Calendar.YEAR] = DateFormat.format("yyyy", serverTimeFormatter.parse(endDate)).toString().toInt()
        endDateCal[Calendar.DAY_OF_MONTH] = DateFormat.format("dd", serverTimeFormatter.parse(endDate)).toString().toInt()


        val currentYear = startDateCal[Calendar.YEAR]
        val currentMonth = startDateCal[Calendar.MONTH]
        val currentDay = startDateCal[Calendar.DAY_OF_MONTH]

        // day-based value used as the event's creation stamp
        val tsStart = (currentYear * 10 + currentMonth * 11 + currentDay * 12).toLong()
        val startDateTime = DateTime(startDateCal.timeInMillis).withSecondOfMinute(0).withMillisOfSecond(0)
        val startTime = startDateTime.seconds()

        val endDateTime = DateTime(endDateCal.timeInMillis).withSecondOfMinute(0).withMillisOfSecond(0)
        val endTime = endDateTime.seconds()

        // With tsStart, March 5 2024 (zero-based month 2) gives 20240 + 22 + 60 = 20322 as the
        // created value.
        val event = Event(startTs = startTime, endTs = endTime, created = tsStart)
        event.mAllDay = true
        event.imaageAvailable = false
        event.color = spManager.context.resources.getColor(R.color.darkerGrey)
        event.mIsNotification = true
        event.wANotification = false

        var pending = 0
        var confirmed = 0
        // A statusDescription of "CREATED" counts as confirmed and any other value as pending, so
        // three notifications with one CREATED give pending "2" and confirmed "1".
        for (notify in notificationResponse) {
            if (notify.statusDescription == "CREATED") confirmed++
            else pending++
            for (pg in notify.packageGroups) {
                // A null images list throws here, which fails the whole fetch chain into its error
                // handler.
                if (pg.images!!.isNotEmpty()) {
                    event.imaageAvailable = true
                }
            }
        }


        event.allDayValueOne = pending.toString()
        event.allDayValueTwo = confirmed.toString()
        Log.d("log notification", "$pending/$confirmed")
        // The image lists are attached to the package groups before serialisation, so the JSON in
        // objectList carries them.
        for (notification in notificationResponse) {
            for (actor in notification.packageGroups) {
                assignImagesToPackageGroup(actor, actor.images!!)
            }
            for (actor in notification.actors) {
                for (packageGroup in actor.packageGroups) {
                    assignImagesToPackageGroup(packageGroup, packageGroup.images!!)
                }
            }
        }

        event.objectList = ActoreTypeConverter.fromNotificationJson(notificationResponse)
        return event
    }

    /**
     * position is the key passed to updateIsSet and must not be null; message 16 follows the
     * update.
     */
    fun updateUnloadingAreaList(position: String?, show: Boolean) {
        database.unloadingAreaBookingDAO().updateIsSet(show, position!!)
        sendMessageToUI(BookingMessage(16))
    }

    fun updateWaitingAreaList(position: String, show: Boolean) {
        database.waitingAreaDAO().updateIsSet(show, position)
        sendMessageToUI(BookingMessage(16))
    }

    /**
     * Handler() binds to the calling thread's looper, so this must be called on a looper thread
     * such as the main thread, and message 16 is sent one second later.
     */
    fun refreshView() {
        Handler().postDelayed({ sendMessageToUI(BookingMessage(16)) }, 1000)
    }

    /**
     * The table is replaced after a one-second delay on the calling thread's looper, and message
     * 17 follows the write.
     */
    fun saveBookingDetails(bookingDetails: ArrayList<TableBookingDetails>) {
        Handler().postDelayed({
            database.bookingDetailsDAO().deleteAll()
            database.bookingDetailsDAO().insertAll(bookingDetails)
            sendMessageToUI(BookingMessage(17))
        }, 1000)
    }

    /**
     * Images of type 1 go to goodsImages and type 2 to docImages, each list created on first use;
     * if an existing list is not mutable the image is not added.
     */
    private fun assignImagesToPackageGroup(
        actor: PackageGroup,
        images: List<PackageGroupImage>
    ) {
        images.filter { it.type == 1 }.forEach {
            if (actor.goodsImages == null) actor.goodsImages = ArrayList()
            (actor.goodsImages as? MutableList)?.add(PackageGroupPhotoModel(it.imageId, it.path, false))
        }
        images.filter { it.type == 2 }.forEach {
            if (actor.docImages == null) actor.docImages = ArrayList()
            (actor.docImages as? MutableList)?.add(PackageGroupPhotoModel(it.imageId, it.path, false))
        }
    }


    fun saveResourcesEnableDisable(value: Boolean) {
        spManager.resourcesEnableDisable = value
        sendMessageToUI(BookingMessage(17))

    }

    /**
     * Throws if the preference was never set.
     */
    fun getResourcesEnableDisable(): Boolean {
        return spManager.resourcesEnableDisable!!

    }

    fun updateBookingDetails() {
        Handler().postDelayed({ sendMessageToUI(BookingMessage(16)) }, 1000)

    }

    /**
     * Both fields then refer to the same Calendar object, so changing it through one changes the
     * other until setCurrentMonthDate replaces the month value.
     */
    fun setCurrentDate(calendar: Calendar?) {
        currentSelectedDate = calendar
        currentSelectedMonthDate = calendar
    }
    fun setCurrentMonthDate(calendar: Calendar?) { currentSelectedMonthDate = calendar }

    /**
     * Each of these getters throws if its field has not been set yet.
     */
    fun getCurrentSelectedDate() = currentSelectedDate!!
    fun getCurrentSelectedMonthDate() = currentSelectedMonthDate!!
    fun getSelectedContainerID() = selectedContainerId!!
    fun getCurrentSelectedView() = selectedView!!
    fun getCurrentSelectedRootContainerID() = rootContainerId!!
    fun getCurrentSelectedContainerDescription() = selectedContainerDescription!!

    fun getWAEnableDisable(): Boolean = spManager.isWAEnabled!!
    fun setWAEnableDisable(isEnable: Boolean) {
        spManager.isWAEnabled = isEnable
    }

    fun getSelectedContainerList(): MutableList<String?> {
        return database.availableBookingTypeDAO().getBookingTypesByContainerId(selectedContainerId!!).toMutableList()
    }

    /**
     * Message 11 is sent only if at least one booking type for the selected container is
     * non-empty; otherwise nothing happens.
     */
    fun addNewNotification(selectedBookingType: Int) {
        val bookingList = database.availableBookingTypeDAO().getBookingTypesByContainerId(selectedContainerId!!)
        var isBookingAvailable = false
        for (booked in bookingList) {
            if (booked.isNullOrEmpty().not()) {
                isBookingAvailable = true
            }
        }
        if (isBookingAvailable) {
            sendMessageToUI(BookingMessage(11, selectedContainerId!!, rootContainerId!!, selectedContainerDescription!!, bookingList, selectedBookingType))
        }
    }

    /**
     * Sends message 14 with the container's booking types and the booking to edit; called 200 ms
     * after the bottom-sheet update message.
     */
    private fun updateBooking(actorSearch: ActorSearch) {
        val bookingList = database.availableBookingTypeDAO().getBookingTypesByContainerId(selectedContainerId!!)
        sendMessageToUI(BookingMessage(14, selectedContainerId!!, rootContainerId!!, selectedContainerDescription!!, bookingList, actorSearch))
    }

    /**
     * Returns the localised name of Sunday when the preference asks for Sunday first, otherwise
     * Monday.
     */
    fun getTheDefaultFirstDay(): String {
        var firstDay = spManager.context.getString(R.string.monday)
        if (spManager.isSundayFirst) {
            firstDay = spManager.context.getString(R.string.sunday)
        }
        return firstDay
    }

    fun getPermissions(): BLCPermissions {
        val tablePermissions = database.permissionDAO().getAll()
        return generatePermissions(tablePermissions)
    }

    /**
     * Synchronised so the composite is not replaced twice when requests are added from different
     * threads.
     */
    @Synchronized
    fun addDisposable(disposable: Disposable?) {
        if (disposable == null) return
        // A new composite replaces a disposed one, since a disposed CompositeDisposable would
        // dispose each new request at once.
        if (this.disposable == null || this.disposable!!.isDisposed) {
            this.disposable = CompositeDisposable()
        }
        this.disposable?.add(disposable)
    }

    companion object {
        private var instance: BookingPresenter? = null
        fun getInstance(
            bus: RxBus,
            stcAPI: StcAPI,
            spManager: SharedPrefManager,
            database: STCDatabase
        ): BookingPresenter {
            // The first call creates the presenter with its arguments; later calls return that
            // instance and ignore theirs, and nothing in this class resets it.
            return instance ?: BookingPresenter(bus, stcAPI, spManager, database).also {
                instance = it
            }


        }
    }
}
