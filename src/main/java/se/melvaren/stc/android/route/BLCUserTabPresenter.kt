/*
 * Presenter for a tabbed user screen that turns stored permissions into a list of pages and loads
 * single bookings, waiting-area notifications and delivery notifications from the API as calendar
 * Event objects for the view. checkBLCStatus runs whenever the view becomes visible; the three
 * loaders take the user token from SharedPrefManager, call StcAPI with token refresh and
 * schedulers applied, and build the Event on the success path. setBookingEvent,
 * setWANotificationEvent and setNotificationEvent do the mapping, using the local database for
 * area colours. Results, errors and the logout signal all reach the view as BLCUserTabMessage
 * values sent through the shared RxBus.
 */
package se.melvaren.stc.android.route

import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.format.DateFormat
import android.text.style.ImageSpan
import android.util.Log


import io.reactivex.Observable

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.joda.time.DateTime
import org.joda.time.LocalDateTime
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.ISODateTimeFormat

import se.melvaren.stc.android.R
import se.melvaren.stc.android.base.BasePresenter
import se.melvaren.stc.android.base.DialogDescriptor
import se.melvaren.stc.android.base.DialogType
import se.melvaren.stc.android.booking.calendar.weekview.helper.ActoreTypeConverter
import se.melvaren.stc.android.booking.calendar.weekview.helper.seconds
import se.melvaren.stc.android.booking.calendar.weekview.model.Event
import se.melvaren.stc.android.config.Error
import se.melvaren.stc.android.config.RxBus
import se.melvaren.stc.android.config.SharedPrefManager
import se.melvaren.stc.android.config.applySchedulers
import se.melvaren.stc.android.config.applyTokenRefreshForUser
import se.melvaren.stc.android.config.generatePermissions
import se.melvaren.stc.android.config.type
import se.melvaren.stc.android.database.STCDatabase
import se.melvaren.stc.android.database.entites.TableContainer
import se.melvaren.stc.android.net.StcAPI
import se.melvaren.stc.android.net.model.ActorSearch
import se.melvaren.stc.android.net.model.Notification
import se.melvaren.stc.android.net.model.PackageGroup
import se.melvaren.stc.android.net.model.PackageGroupImage
import se.melvaren.stc.android.net.model.WANotification
import se.melvaren.stc.android.notification.detail.edit.PackageGroupPhotoModel

/**
 * The constructor is private, so callers obtain the shared instance through getInstance in the
 * companion object.
 */
class BLCUserTabPresenter private constructor(private val bus: RxBus, private val api: StcAPI, private val spManager: SharedPrefManager, private val database: STCDatabase) : BasePresenter<BLCUserTabMessage>(bus) {


    /**
     * Empty marker posted on the bus by searchClicked; listeners react to its type alone, since it
     * carries no data.
     */
    class SearchMessage

    /**
     * Guard meant to stop checkBLCStatus from re-entering while it is still running.
     */
    private var isRequesting: Boolean = false

    /**
     * Every time the view becomes visible the page list is rebuilt, so permission changes stored
     * in the database show up without restarting the screen.
     */
    override var isViewVisible: Boolean
        get() = super.isViewVisible
        set(value) {
            super.isViewVisible = value
            if (value) {
                checkBLCStatus()
            }
        }

    fun checkBLCStatus() {
        if (isRequesting)
            return
        isRequesting = true
        // Message 3 is sent before the page result and message 4 after it, so the view receives
        // the result between these two messages.
        sendMessageToUI(BLCUserTabMessage(3))

        isRequesting = false

        // Both DAO and result are force-unwrapped, so a missing DAO or a null list throws here
        // instead of yielding an empty page list.
        val all = database.permissionDAO()!!.getAll()!!
        val permissions = all.generatePermissions()
        // Each pair is a page plus whether it is usable. A page appears only when its mobile
        // feature permission is set; the second value decides if it is active. Chat and
        // Notifications both take their flag from canViewNotifications.
        val items = mutableListOf<Pair<PageType, Boolean>>()
        if (permissions.mobileOpenDoor)
            items.add(Pair(
                    PageType.Gate,
                    permissions.canOpenGates && spManager.mAEnabled))
        if (permissions.canAccessNotificationCenter)
            items.add(Pair(
                    PageType.Chat,
                    permissions.canViewNotifications))
        if (permissions.mobileBlcDelivery)
            items.add(Pair(
                    PageType.Route,
                    permissions.canDoDeliveries))
        if (permissions.mobileCalendar)
            items.add(Pair(
                    PageType.Booking,
                    permissions.enableBookingCalendar))
        if (permissions.mobileBlcNotification)
            items.add(Pair(
                    PageType.Notifications,
                    permissions.canViewNotifications))

        // Settings is appended last and always enabled, but only when at least one feature page
        // was added. For example, a user with only mobileCalendar gets Booking followed by
        // Settings.
        if (items.isNotEmpty()) {
            items.add(Pair(PageType.Settings, true))
            sendMessageToUI(BLCUserTabMessage(
                    items,
                    spManager.isDebug!!))
        } else {
            // With no pages the stored preferences are cleared before the dialog is shown, so the
            // user has to start again from a clean state.
            spManager.clear()
            sendMessageToUI(BLCUserTabMessage(
                    DialogDescriptor(
                            type = DialogType.POSITIVE,
                            title = R.string.sorry,
                            message = R.string.no_permission,
                            positiveText = R.string.ok),
                    6))
        }

        sendMessageToUI(BLCUserTabMessage(4))

    }


    fun searchClicked() {
        bus.send(SearchMessage())
    }

    /**
     * Returns (true, null) when the unloading area is unknown or belongs to the selected
     * container. Otherwise it returns false with that area's container from the database, which
     * may itself be null if no container has that ID.
     */
    fun isContainerSelected(unloadingAreaId: String): Pair<Boolean, TableContainer?> {
        database.unloadingAreaDAO()!!.getByUnloadingAreaID(unloadingAreaId)?.let { unloadingArea ->
            if (spManager.selectedContainerID != unloadingArea.containerID) {
                return Pair(false, database.containerDAO()!!.getContainerByContainerId(unloadingArea.containerID!!))
            }
        }
        return Pair(true, null)
    }

    /**
     * Loads one actor by the given search data and sends it as message 7 carrying a booking Event;
     * failures go to handleError.
     */
    fun getActor(data: String) {
        // defer reads the token at subscription time rather than when the chain is built, so the
        // current token is used.
        Observable.defer { Observable.just(spManager.userToken) }
                .flatMap { token ->
                    api.getActorSearch(token, data)
                            .flatMap { Observable.just(it) }
                }
                .applyTokenRefreshForUser(api, spManager)
                .applySchedulers()
                .subscribe({ t ->

                    val valiTo = t.accessList[0].schedules[0].scheduleDefinitions[0].validTo
                    val validFrom = t.accessList[0].schedules[0].scheduleDefinitions[0].validFrom

                    sendMessageToUI(BLCUserTabMessage(
                            7,
                            setBookingEvent(t, validFrom.toString(), valiTo.toString())))
                },
                        { e -> handleError(type(e)) })
    }

    private fun setBookingEvent(booking: ActorSearch, startDate: String, endDate: String): Event {
        // Local extension that colours the event from the stored unloading areas. For a PASS actor
        // every area matches, so the colour of the last area in the list wins and the area ID
        // becomes "pass"; otherwise only the area with the matching ID applies. If nothing
        // matches, the colour and area ID are left as they were.
        fun Event.setColor(unloadingareaID: String?) {
            for (area in database.unloadingAreaDAO()!!.all!!) {
                if (area.unloadingAreaID == unloadingareaID || booking.actorType == "PASS") {
                    this.color = Color.parseColor(area.color)
                    if (booking.actorType == "PASS")
                        unloadingAreaId = "pass"
                    else {
                        unloadingAreaId = area.unloadingAreaID
                    }
                }
            }
        }
        // Both strings must begin in this pattern; SimpleDateFormat.parse reads that prefix and
        // ignores any text after it.
        val dateFormatWs = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
        val timeFormat = SimpleDateFormat("HH:mm", Locale.ENGLISH)
        val sTime = Calendar.getInstance()
        val eTime = Calendar.getInstance()
        sTime.time = dateFormatWs.parse(startDate)
        eTime.time = dateFormatWs.parse(endDate)

        // The event ID is the booking's creation time in milliseconds. Start and end are converted
        // to seconds after dropping seconds and milliseconds, so 10:15:42 is stored as 10:15:00.
        val event = Event(
                id = booking.created!!.toDateTime().millis,
                name = "",
                startSecond = DateTime(sTime.timeInMillis).withSecondOfMinute(0).withMillisOfSecond(0).seconds(),
                endSecond = DateTime(eTime.timeInMillis).withSecondOfMinute(0).withMillisOfSecond(0).seconds(),
                isNotification = false
        )

        event.mPin = booking.pinCode

        var reference = ""
        var supplier = ""

        // References and supplier names of all package groups are joined with ", ", e.g. groups R1
        // and R2 give "R1, R2".
        booking.packageGroups.forEach {
            reference = if (reference.isNotEmpty()) "$reference, ${it.reference}" else it.reference
            supplier = if (supplier.isNotEmpty()) "$supplier, ${it.supplierName}" else it.supplierName
        }

        event.mReference = reference
        event.mSupplier = supplier

        event.mBookedBy = booking.createdByUserName ?: ""

        event.mAdditionalInfo = if (booking.comment.isNullOrEmpty()) {
            ""
        } else {
            booking.comment!!
        }
        event.allDayValueOne = booking.usageTimes.toString()
        event.allDayValueTwo = booking.maxUsageTimes.toString()

        // The event name is the first access entry's unloading area ID, and stays empty when that
        // ID is null.
        booking.accessList[0].unloadingAreaID?.let {
            event.name = it
        }

        val build = SpannableStringBuilder()


        val arrayRes = mutableListOf<String?>()
        // Every resource type, including types with no icon case below, is recorded in arrayRes.
        // Known types also append an icon span followed by padding spaces to the builder.
        booking.accessList[0].requestedResources.forEach {
            when (it.resourceType) {
                "TRUCK" -> {
                    build.append(" ", ImageSpan(spManager.context, R.drawable.ic_truck_lb), 0)
                    build.append("  ")
                }
                "FORKLIFT" -> {
                    build.append(" ", ImageSpan(spManager.context, R.drawable.ic_fork_lb), 0)
                    build.append("  ")
                }
                "TOOLS" -> {
                    build.append(" ", ImageSpan(spManager.context, R.drawable.ic_tools_lb), 0)
                    build.append("  ")
                }
                "CRANE" -> {
                    build.append(" ", ImageSpan(spManager.context, R.drawable.ic_crane_lb), 0)
                    build.append("  ")
                }
                "MANPOWER" -> {
                    build.append(" ", ImageSpan(spManager.context, R.drawable.ic_people_lb), 0)
                    build.append("  ")
                }
            }
            arrayRes.add(it.resourceType)
        }
        // Null resource types are dropped before the list is serialised into the event.
        event.resources = ActoreTypeConverter.toString(arrayRes.filterNotNull())
        // The event counts as all-day when start and end fall on different calendar days,
        // comparing both year and day of year.
        if (sTime.get(Calendar.YEAR) != eTime.get(Calendar.YEAR) || sTime.get(Calendar.DAY_OF_YEAR) != eTime.get(Calendar.DAY_OF_YEAR)) {
            event.mAllDay = true
        }
        event.mIsNotification = false

        event.setColor(booking.accessList[0].unloadingAreaID)

        // Shown as start and end clock times, e.g. "08:00 : 09:30".
        event.time = timeFormat.format(sTime.time) + " : " + timeFormat.format(eTime.time)
        // SLOT actors are shown as DIRECT; any other type is copied as is and must be non-null.
        event.actorType = if (booking.actorType == "SLOT") "DIRECT" else booking.actorType!!
        event.actorId = booking.actorID

        event.objectList = ActoreTypeConverter.fromActorSearchJson(booking)

        return event
    }

    /**
     * Loads a waiting-area notification and, when it has a related actor, that actor's booking as
     * well, then sends message 7 with a notification Event. isFromChat and chatPos are accepted
     * but not read here.
     */
    fun getWA(data: String, isFromChat: Boolean, chatPos: Int = -1) {

        Observable.defer { Observable.just(spManager.userToken) }
                .flatMap { token ->
                    api.getWA(token, data)
                            .flatMap { wa ->
                                Observable.just(Pair(token, wa))
                            }
                }
                .flatMap { pair ->
                    if (pair.second.relatedActorId != null) {
                        // The related actor becomes a tentative booking Event, built the same way
                        // as in getActor and with the same need for non-empty nested lists.
                        api.getActorSearch(pair.first, pair.second.relatedActorId!!)
                                .flatMap { t ->
                                    val valiTo = t.accessList[0].schedules[0].scheduleDefinitions[0].validTo
                                    val validFrom = t.accessList[0].schedules[0].scheduleDefinitions[0].validFrom

                                    Observable.just(Pair(pair.second, setBookingEvent(t, validFrom.toString(), valiTo.toString())))
                                }
                    } else {
                        // Without a related actor the second value is null, and
                        // setWANotificationEvent then leaves tentativeActor unset.
                        Observable.just(Pair(pair.second, null))
                    }
                }
                .applyTokenRefreshForUser(api, spManager)
                .applySchedulers()
                .subscribe({ pair ->
                    val date: LocalDateTime? = pair.first.actualArrival
                            ?: pair.first.estimatedarrival
                    val formatter = ISODateTimeFormat.dateTime()
                    // Only the date before "T" is kept, then re-parsed as midnight in the default
                    // zone and printed in ISO form; a "Z" appears only for a UTC offset and is
                    // removed. Start and end are derived from the same date, so the event covers
                    // one day.
                    var str = date.toString().split("T")[0]
                    val time = DateTime.parse(str, DateTimeFormat.forPattern("yyyy-MM-dd")).toString(formatter)
                    val endTime = time.replace("Z", "")

                    str = date.toString().split("T")[0]
                    val newTime = DateTime.parse(str, DateTimeFormat.forPattern("yyyy-MM-dd")).toString(formatter)
                    val finalUpdateTime = newTime.replace("Z", "")
                    val event = setWANotificationEvent(finalUpdateTime, endTime, pair.first, pair.second)

                    sendMessageToUI(BLCUserTabMessage(
                            7,
                            event
                    ))
                },
                        { e ->
                            handleError(type(e))
                        })
    }

    /**
     * Builds an all-day, grey notification Event from a waiting-area notification; only the
     * yyyy-MM-dd prefix of the two date strings is parsed.
     */
    private fun setWANotificationEvent(startDate: String, endDate: String, group: WANotification, tentativeEvent: Event?): Event {

        val dateFormatWs = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)

        val sTime = Calendar.getInstance()
        val eTime = Calendar.getInstance()
        sTime.time = dateFormatWs.parse(startDate)
        eTime.time = dateFormatWs.parse(endDate)

        // The ID is the notification's creation time in milliseconds, so it depends only on that
        // timestamp.
        val event = Event(
                id = group.created!!.toDateTime().millis,
                name = "",
                startSecond = DateTime(sTime.timeInMillis).withSecondOfMinute(0).withMillisOfSecond(0).seconds(),
                endSecond = DateTime(eTime.timeInMillis).withSecondOfMinute(0).withMillisOfSecond(0).seconds(),
                isNotification = true
        )

        // These calls rewrite the calendars after the Event has already taken its start and end
        // seconds, so the Event's times do not depend on them.
        sTime.set(Calendar.DAY_OF_MONTH, DateFormat.format("MM", dateFormatWs.parse(startDate)).toString().toInt())
        sTime.set(Calendar.YEAR, DateFormat.format("yyyy", dateFormatWs.parse(startDate)).toString().toInt())
        sTime.set(Calendar.DATE, DateFormat.format("dd", dateFormatWs.parse(startDate)).toString().toInt())
        eTime.set(Calendar.DAY_OF_MONTH, DateFormat.format("MM", dateFormatWs.parse(endDate)).toString().toInt())
        eTime.set(Calendar.YEAR, DateFormat.format("yyyy", dateFormatWs.parse(endDate)).toString().toInt())
        eTime.set(Calendar.DATE, DateFormat.format("dd", dateFormatWs.parse(endDate)).toString().toInt())


        event.mAllDay = true

        // The all-day values keep the raw date strings passed in.
        event.allDayValueOne = startDate.toString()
        event.allDayValueTwo = endDate.toString()

        event.imaageAvailable = false
        event.color = spManager.context.resources.getColor(R.color.darkerGrey)

        /**If is notification**/
        event.mIsNotification = true
        event.supplierName = group.supplierName
        event.waitingAreaName = group.waitingAreaName
        group.unReadCount?.let { event.unReadCount = it }
        event.wANotification = true
        event.relatedActor = group.relatedActorId
        event.channelId = group.channelId
        event.unloadingAreaId = group.unloadingAreaId

        // Any other status leaves the event's status unchanged
        if (group.status == 0 && group.relatedActorId == null) {
            event.status = "B_Expected"
        } else if (group.status == 0 && group.relatedActorId != null) {
            event.status = "A_Proposed"
        } else if (group.status == 1) {
            event.status = "C_Confirmed"
        } else if (group.status == 2) {
            event.status = "D_Denied"
        }

        event.objectList = ActoreTypeConverter.fromWANotificationJson(group)
        event.waNotificationId = group.waNotificationId
        event.referenceCode = group.ReferenceCode
        event.groupId = group.recipientUserGroupId

        // When a related booking was loaded it is stored in serialised form on the notification
        // event.
        tentativeEvent?.let {
            event.tentativeActor = ActoreTypeConverter.fromActorEventToJson(it)
        }

        return event
    }

    /**
     * Loads one delivery notification and sends message 7 with an Event built by
     * setNotificationEvent from a one-element list.
     */
    fun getBLC(data: String) {

        Observable.defer { Observable.just(spManager.userToken) }
                .flatMap { token ->
                    api.getBLC(token, data)
                            .flatMap { Observable.just(it) }
                }
                .applyTokenRefreshForUser(api, spManager)
                .applySchedulers()
                .subscribe({ t: Notification ->
                    val date: LocalDateTime? = t.actualArrival
                            ?: t.estimatedArrival
                    val formatter = ISODateTimeFormat.dateTime()
                    // The date is reduced to midnight of its day and reformatted the same way as
                    // in getWA, so start and end are the same day.
                    var str = date.toString().split("T")[0]
                    val time = DateTime.parse(str, DateTimeFormat.forPattern("yyyy-MM-dd")).toString(formatter)
                    val endTime = time.replace("Z", "")

                    str = date.toString().split("T")[0]
                    val newTime = DateTime.parse(str, DateTimeFormat.forPattern("yyyy-MM-dd")).toString(formatter)
                    val finalUpdateTime = newTime.replace("Z", "")
                    val list = mutableListOf<Notification>()
                    list.add(t)

                    val event = setNotificationEvent(finalUpdateTime, endTime, list)

                    sendMessageToUI(BLCUserTabMessage(
                            7,
                            event))
                },
                        { e ->
                            handleError(type(e))
                        })
    }

    /**
     * Merges a list of notifications into one grey all-day Event holding counts, an image flag and
     * the serialised list.
     */
    private fun setNotificationEvent(startDate: String, endDate: String, listOfNotification: List<Notification>): Event {

        val dateFormatWs = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)

        val sTime = Calendar.getInstance()
        val eTime = Calendar.getInstance()
        sTime.time = dateFormatWs.parse(startDate)
        eTime.time = dateFormatWs.parse(endDate)

        sTime.set(Calendar.DAY_OF_MONTH, DateFormat.format("MM", dateFormatWs.parse(startDate)).toString().toInt())
        sTime.set(Calendar.YEAR, DateFormat.format("yyyy", dateFormatWs.parse(startDate)).toString().toInt())
        sTime.set(Calendar.DATE, DateFormat.format("dd", dateFormatWs.parse(startDate)).toString().toInt())
        eTime.set(Calendar.DAY_OF_MONTH, DateFormat.format("MM", dateFormatWs.parse(endDate)).toString().toInt())
        eTime.set(Calendar.YEAR, DateFormat.format("yyyy", dateFormatWs.parse(endDate)).toString().toInt())
        eTime.set(Calendar.DATE, DateFormat.format("dd", dateFormatWs.parse(endDate)).toString().toInt())
        // The ID is built from the day's fields as YEAR*10 + MONTH*11 + DAY_OF_MONTH*12, with
        // MONTH zero-based; for example fields 10, 2 and 5 give 100 + 22 + 60 = 182.
        val id: Int = sTime.get(Calendar.YEAR) * 10 + sTime.get(Calendar.MONTH) * 11 + sTime.get(Calendar.DAY_OF_MONTH) * 12

        var unFinishedCout = 0
        var finishedCount = 0

        // Both values are computed after the calendar fields were set above, so they reflect those
        // changes, at whole-minute precision.
        val shovedMillis = {
            DateTime(sTime.timeInMillis).withSecondOfMinute(0).withMillisOfSecond(0)
                    .seconds()
        }()
        val shovedEndMillis = {
            DateTime(eTime.timeInMillis).withSecondOfMinute(0).withMillisOfSecond(0)
                    .seconds()
        }()

        // Created with isNotification false, but mIsNotification is set to true a few lines below.
        val event = Event(
                id = id.toLong(),
                name = "",
                startSecond = shovedMillis,
                endSecond = shovedEndMillis,
                isNotification = false
        )

        event.mAllDay = true
        event.imaageAvailable = false
        event.color = spManager.context.resources.getColor(R.color.darkerGrey)
        /**If is notification**/
        event.mIsNotification = true
        event.wANotification = false

        // Notifications with status "CREATED" count as unfinished and all others as finished. The
        // image flag turns on if any direct package group has images; groups reached through
        // actors are not checked.
        listOfNotification.forEach { notification ->
            if (notification.statusDescription == "CREATED") {
                unFinishedCout += 1
            } else {
                finishedCount += 1
            }
            notification.packageGroups.forEach { group ->
                if (group.images.isNotEmpty()) {
                    event.imaageAvailable = true
                }
            }

        }
        // allDayValueOne holds the finished count and allDayValueTwo the unfinished count, e.g.
        // one CREATED and two others give "2" and "1".
        event.allDayValueOne = finishedCount.toString()
        event.allDayValueTwo = unFinishedCout.toString()
        Log.d("log notification", "$finishedCount/$unFinishedCout")
        // Images are sorted into direct groups and groups under each actor before serialising, so
        // the JSON carries goodsImages and docImages.
        listOfNotification.forEach { notification ->
            notification.packageGroups.forEach { group ->
                assignImagesToPackageGroup(group, group.images)
            }
            notification.actors?.forEach {
                it.packageGroups.forEach { group ->
                    assignImagesToPackageGroup(group, group.images)
                }

            }
        }
        event.objectList = ActoreTypeConverter.fromNotificationJson(listOfNotification)
        return event
    }

    /**
     * Appends type 1 images to goodsImages and type 2 images to docImages and ignores other types.
     * Lists are created when null, and existing entries are kept, so calling it twice on the same
     * group adds duplicates.
     */
    private fun assignImagesToPackageGroup(group: PackageGroup, images: List<PackageGroupImage>) {

        images.filter { it.type == 1 }.forEach { t ->
            if (group.goodsImages == null) {
                group.goodsImages = mutableListOf()
            }
            (group.goodsImages as? MutableList)?.add(PackageGroupPhotoModel(t.imageId, t.path, false))
        }
        images.filter { it.type == 2 }.forEach { t ->
            if (group.docImages == null) {
                group.docImages = mutableListOf()
            }
            (group.docImages as? MutableList)?.add(PackageGroupPhotoModel(t.imageId, t.path, false))
        }
    }

    /**
     * Only UNAUTHORIZED logs the user out; every other error sends message 2.
     */
    private fun handleError(error: Error) {
        when (error) {
            Error.UNAUTHORIZED -> notifyLoginRequired()
            else -> sendMessageToUI(BLCUserTabMessage(2))
        }
    }

    private fun notifyLoginRequired() {
        // Preferences are cleared before message 1 reaches the view.
        spManager.clear()
        sendMessageToUI(BLCUserTabMessage(1))
    }

    companion object {
        private var INSTANCE: BLCUserTabPresenter? = null

        /**
         * Returns the existing instance if there is one, in which case the arguments passed in are
         * not used; otherwise it builds a new presenter and stores it.
         */
        fun getInstance(bus: RxBus, api: StcAPI, spManager: SharedPrefManager, database: STCDatabase): BLCUserTabPresenter {
            return INSTANCE ?: run {
                BLCUserTabPresenter(bus, api, spManager, database).also {
                    INSTANCE = it
                }
            }
        }
    }

    override fun destroy() {
        // Dropping the instance makes the next getInstance build a fresh presenter with the
        // dependencies it is given.
        INSTANCE = null
    }
}
