/*
 * Loads paged push notifications and chats, notification types, bookings and arrival notices
 * through StcAPI, and reports every outcome to the UI as MessageListMessage values through
 * sendMessageToUI. Each request defers reading the stored token, runs through
 * applyTokenRefreshForUser and applySchedulers, and answers with progress, data and error
 * messages. The three paged lists share the currantPage and allPagesCount counters: callToNextPage
 * advances them and refreshPushNotificationList resets the page. Booking and notification
 * responses are turned into calendar Event objects by setBookingEvent, setWANotificationEvent and
 * setNotificationEvent before they are sent.
 */
package se.melvaren.stc.android.chat

import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.format.DateFormat
import android.text.style.ImageSpan
import android.util.Log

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
import org.joda.time.format.DateTimeFormatter
import org.joda.time.format.ISODateTimeFormat

import se.melvaren.stc.android.R
import se.melvaren.stc.android.base.BasePresenter
import se.melvaren.stc.android.booking.calendar.weekview.helper.ActoreTypeConverter
import se.melvaren.stc.android.booking.calendar.weekview.helper.seconds
import se.melvaren.stc.android.booking.calendar.weekview.model.Event
import se.melvaren.stc.android.config.Error
import se.melvaren.stc.android.config.RxBus
import se.melvaren.stc.android.config.SharedPrefManager
import se.melvaren.stc.android.config.SocketConnection
import se.melvaren.stc.android.config.applySchedulers
import se.melvaren.stc.android.config.applyTokenRefreshForUser
import se.melvaren.stc.android.config.like
import se.melvaren.stc.android.config.type
import se.melvaren.stc.android.database.STCDatabase
import se.melvaren.stc.android.net.StcAPI
import se.melvaren.stc.android.net.model.ActorSearch
import se.melvaren.stc.android.net.model.Notification
import se.melvaren.stc.android.net.model.NotificationType
import se.melvaren.stc.android.net.model.PackageGroup
import se.melvaren.stc.android.net.model.PackageGroupImage
import se.melvaren.stc.android.net.model.Response
import se.melvaren.stc.android.net.model.ResponseData
import se.melvaren.stc.android.net.model.WANotification
import se.melvaren.stc.android.notification.detail.edit.PackageGroupPhotoModel

/**
 * The constructor is private, so instances come only from getInstance in the companion object.
 */
class MessagePresenter private constructor(
    private val bus: RxBus,
    private val api: StcAPI,
    private val spManager: SharedPrefManager,
    private val database: STCDatabase,
    private val socketConnection: SocketConnection
) : BasePresenter<MessageListMessage>(bus) {
    private var disposable: CompositeDisposable? = null

    /**
     * Holds the bus subscription made in init.
     */
    private var messageSubscription: Disposable? = null
    /**
     * Set from totalPages on every page response. callToNextPage requests more only while
     * currantPage is below this value.
     */
    var allPagesCount = 0
    /**
     * The number of the last page requested, starting at 0. Each list fetch increments it before
     * the request goes out, so the first request asks for page 1. The counter is already advanced
     * while a request is in flight and stays advanced if that request fails.
     */
    var currantPage = 0
    /**
     * Replaced with each page's data rather than appended to, so this holds only the most recently
     * loaded page. allChats works the same way.
     */
    var allMessages: ArrayList<ResponseData> = ArrayList()
    var allChats: ArrayList<Response> = ArrayList()
    /**
     * The page size sent with every paged request.
     */
    var count: Int = 50

    init {
        // Subscribes to the bus on the main thread with an empty consumer and keeps the handle in
        // messageSubscription.
        messageSubscription = bus.toObservable().observeOn(AndroidSchedulers.mainThread()).subscribe { }
        if (disposable != null && !disposable!!.isDisposed) {
            disposable!!.dispose()
        }
    }


    /**
     * Fetches the next page of push notifications of one type. Code 1 is sent only before the
     * first page. Code 2 follows every result or failure.
     */
    fun getPushNotifications(type: String) {
        if (currantPage < 1)
            sendMessageToUI(MessageListMessage(1))
        // defer reads userToken when the chain is subscribed, not when it is built.
        val observable = Observable.defer {
            Observable.just(spManager.userToken)
        }.flatMap { token ->
            api.getPushNotification(
                token,
                ++currantPage,
                count,
                type
            ).flatMap {
                // A null totalPages throws inside flatMap, and the error consumer receives the
                // exception.
                allPagesCount = it.totalPages!!
                Observable.just(it)
            }
        }

        addDisposable(
            applyTokenRefreshForUser(observable, api, spManager).applySchedulers().subscribe({ itt ->
                allMessages = ArrayList(itt.responseData)
                sendMessageToUI(MessageListMessage(2))
                // The cast requires responseData to be an ArrayList at runtime.
                sendMessageToUI(MessageListMessage(6, itt.responseData as ArrayList<ResponseData>))
            }, { throwable ->
                handleError(throwable.type())
                sendMessageToUI(MessageListMessage(2))

            })
        )
    }

    /**
     * Same flow as getPushNotifications, but across all types, so no type filter is sent.
     */
    fun getPushNotificationsAll() {
        if (currantPage < 1)
            sendMessageToUI(MessageListMessage(1))
        val observable = Observable.defer {
            Observable.just(spManager.userToken)
        }.flatMap { token ->
            api.getPushNotificationAll(
                token,
                ++currantPage,
                count
            ).flatMap {
                allPagesCount = it.totalPages!!
                Observable.just(it)
            }
        }

        addDisposable(
            applyTokenRefreshForUser(observable, api, spManager).applySchedulers().subscribe({ itt ->
                allMessages = ArrayList(itt.responseData)
                sendMessageToUI(MessageListMessage(2))
                sendMessageToUI(MessageListMessage(6, itt.responseData as ArrayList<ResponseData>))
            }, { throwable ->
                handleError(throwable.type())
                sendMessageToUI(MessageListMessage(2))

            })
        )
    }

    /**
     * Pages through chats. Token and user id are read together, and a null in either throws inside
     * flatMap, which reaches the error consumer.
     */
    fun getChats() {
        if (currantPage < 1)
            sendMessageToUI(MessageListMessage(1))
        val observable = Observable.defer {
            Observable.just(Pair(spManager.userToken, spManager.userId))
        }.flatMap { token ->

            api.getChats(token.first!!, ++currantPage, count, token.second!!).flatMap {
                allPagesCount = it.totalPages!!
                Observable.just(it)
            }
        }

        addDisposable(
            applyTokenRefreshForUser(observable, api, spManager).applySchedulers().subscribe({ itt ->
                allChats = ArrayList(itt.response)
                sendMessageToUI(MessageListMessage(2))
                sendMessageToUI(MessageListMessage(6, itt.response as ArrayList<Response>))
            }, { throwable ->
                handleError(throwable.type())
                sendMessageToUI(MessageListMessage(2))

            })
        )
    }


    companion object {
        private var instance: MessagePresenter? = null
        /**
         * The first call builds and caches the presenter. Every later call returns that cached
         * instance and ignores its arguments.
         */
        fun getInstance(
            bus: RxBus,
            stcAPI: StcAPI,
            spManager: SharedPrefManager,
            database: STCDatabase,
            socketConnection: SocketConnection
        ): MessagePresenter {
            var instance1 = instance
            if (instance1 == null) {
                instance1 =
                    MessagePresenter(bus, stcAPI, spManager, database, socketConnection)
                instance = instance1
            }
            return instance1
        }
    }

    /**
     * "CHAT" pages chats, null pages all notifications, and any other string is used as the
     * notification type. Nothing is requested once the last page is reached; for example, with
     * allPagesCount 3 and currantPage 3, no call is made.
     */
    fun callToNextPage(currentSelected: String?) {
        if (currentSelected == "CHAT") {
            if (currantPage < allPagesCount)
                getChats()
        } else if (currentSelected == null) {
            if (currantPage < allPagesCount)
                getPushNotificationsAll()
        } else if (currantPage < allPagesCount)
            getPushNotifications(currentSelected)
    }


    private fun requestUpdateWANotificationStatus(id: String, status: Int) {
        sendMessageToUI(MessageListMessage(1))
        val observable = Observable.defer {
            Observable.just(spManager.userToken)
        }.flatMap { token ->
            api.confirmDenyWANotification(token, id, status).flatMap {
                Observable.just(it)
            }
        }
        applyTokenRefreshForUser(observable, api, spManager).applySchedulers().subscribe({ itt ->
            sendMessageToUI(MessageListMessage(10))
        }, { throwable ->
            handleError(throwable.type())
            sendMessageToUI(MessageListMessage(2))

        })
    }

    private fun updateBooking(actorSearch: ActorSearch) {

    }


    /**
     * deleteActor completes without a value, so andThen emits one "Success" item after the
     * deletion finishes. That item triggers hideProgress and code 12. This method never sends
     * showProgress itself.
     */
    fun deleteBooking(actorId: String) {
        val observable = Observable.defer {
            Observable.just(spManager.userToken)
        }.flatMap { token ->
            api.deleteActor(token, actorId).andThen(Observable.just("Success"))
        }

        addDisposable(
            applyTokenRefreshForUser(observable, api, spManager).applySchedulers().subscribe({ itt ->

                hideProgress()
                sendMessageToUI(MessageListMessage(12))

            }, { throwable ->

                hideProgress()

                handleError(throwable.type())

            })
        )

    }

    override fun destroy() {

    }

    /**
     * Loads notification types in the stored language and flattens them into one list in which
     * each group is preceded by a header item.
     */
    fun getPushNotificationTypes() {

        showProgress(R.string.requesting)
        val observable = Observable.defer {
            Observable.just(spManager.userToken)
        }.flatMap { token ->
            api.getNotificationTypes(
                token,
                spManager.language!!
            ).flatMap { Observable.just(it) }
        }

        applyTokenRefreshForUser(observable, api, spManager).applySchedulers().subscribe({ itt: List<NotificationType> ->
            val result = ArrayList<NotificationType>()
            // LinkedHashMap keeps groups in the order they first appear, and a null group is a
            // valid key of its own.
            val groupList = LinkedHashMap<String?, ArrayList<NotificationType>>()
            for (mess in itt) {
                val groupName = mess.group
                val subList = groupList[groupName]
                if (subList == null) {
                    val newNotificationTypeList: ArrayList<NotificationType> = ArrayList()
                    newNotificationTypeList.add(mess)
                    groupList[groupName] = newNotificationTypeList
                } else {
                    subList.add(mess)
                }
            }
            // Each group becomes a header with uiType 2 followed by its members. For example,
            // A(g1), B(g2), C(g1) becomes header g1, A, C, header g2, B.
            for ((k, v) in groupList) {
                val settingsHeader = NotificationType()
                settingsHeader.uiType = 2
                settingsHeader.group = k
                result.add(settingsHeader)
                result.addAll(v)
            }

            hideProgress()
            sendMessageToUI(MessageListMessage(result))
        }, { throwable ->
            hideProgress()
            handleError(throwable.type())
        })
    }


    /**
     * Looks up one actor by data and sends it to the UI as a booking Event with code 9.
     */
    fun getActor(data: String) {
        showProgress(R.string.requesting)
        val observable = Observable.defer {
            Observable.just(spManager.userToken)
        }.flatMap { token ->
            api.getActorSearch(token, data).flatMap {
                Observable.just(it)
            }
        }
        addDisposable(
            applyTokenRefreshForUser(observable, api, spManager).applySchedulers().subscribe({ itt: ActorSearch ->
                hideProgress()
                // Requires at least one access entry, one schedule and one schedule definition.
                // The validity window comes from the first of each.
                val validTo: String = itt.accessList[0].schedules[0].scheduleDefinitions[0].validTo.toString()
                val validFrom: String = itt.accessList[0].schedules[0].scheduleDefinitions[0].validFrom.toString()
                val bookingEvent: Event = setBookingEvent(itt, validFrom, validTo)
                sendMessageToUI(MessageListMessage(9, bookingEvent))

            }, { throwable ->
                hideProgress()
                handleError(throwable.type())
            })
        )
    }


    /**
     * Builds a calendar Event from an actor search result. startDate and endDate must match
     * yyyy-MM-dd'T'HH:mm:ss, otherwise parse throws.
     */
    private fun setBookingEvent(booking: ActorSearch, startDate: String, endDate: String): Event {
        val formatIncome = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
        val formatTime = SimpleDateFormat("HH:mm", Locale.ENGLISH)
        val startTime = Calendar.getInstance()
        val endTime = Calendar.getInstance()
        startTime.time = formatIncome.parse(startDate)
        endTime.time = formatIncome.parse(endDate)
        // created must be non-null. Its milliseconds become t_created.
        val offset = booking.created!!.toDateTime().millis
        // Seconds and milliseconds are zeroed before seconds() converts each time for the Event.
        val startTimeS = DateTime(startTime.timeInMillis).withSecondOfMinute(0).withMillisOfSecond(0).seconds()
        val endTimeS = DateTime(endTime.timeInMillis).withSecondOfMinute(0).withMillisOfSecond(0).seconds()
        val event = Event(
            startTimeS,
            endTimeS,
            t_created = offset
        )
        event.mPin = booking.pinCode

        var mReference: String? = ""
        var strRef: String? = ""
        var strName: String? = ""


        // References and supplier names are joined with ", " across all package groups. For
        // example, references R1 and R2 give "R1, R2". With no package groups, both stay empty.
        for(currentPackage in booking.packageGroups){
            strRef = if (strRef!!.isNotEmpty()) {
                "$strRef, ${currentPackage.reference}"
            } else {
                currentPackage.reference
            }

            strName = if (strName!!.isNotEmpty()) {
                "$strName, ${currentPackage.supplierName}"
            } else {
                currentPackage.supplierName
            }
        }

        mReference=strRef
        val mSupplierName=strName

        // A null join result is stored as an empty string.
        event.mReference = mReference ?: ""
        event.mSupplier = mSupplierName ?: ""

        event.mBookedBy = booking.createdByUserName ?: ""
        event.mAdditionalInfo =
            if (booking.comment.isNullOrEmpty()) "" else booking.comment!!
        event.allDayValueOne = booking.usageTimes.toString()
        event.allDayValueTwo = booking.maxUsageTimes.toString()
        // The name comes from the first access entry's unloading area, and only when it has one.
        if (booking.accessList[0].unloadingAreaID!=null) {

            event.setName(booking.accessList[0].unloadingAreaID!!)
        }
        val completeText = SpannableStringBuilder()
        val list = ArrayList<String?>()
        val resourcesList = booking.accessList[0].requestedResources
        // Each known resource type appends a space carrying its icon span plus two plain spaces.
        // Every type, including unlisted ones, is recorded in list, and nulls are dropped when it
        // is converted.
        for (resourcese in resourcesList) {
            when (resourcese.resourceType) {
                "MANPOWER" -> {
                    val drawable = ImageSpan(
                        spManager.context, R.drawable.ic_people_lb
                    )
                    completeText.append(" ", drawable, 0)
                    completeText.append("  ")
                }
                "TRUCK" -> {
                    val truck = ImageSpan(
                        spManager.context, R.drawable.ic_truck_lb
                    )
                    completeText.append(" ", truck, 0)
                    completeText.append("  ")
                }
                "CRANE" -> {
                    val crane = ImageSpan(
                        spManager.context, R.drawable.ic_crane_lb
                    )
                    completeText.append(" ", crane, 0)
                    completeText.append("  ")
                }
                "TOOLS" -> {
                    val tools = ImageSpan(
                        spManager.context, R.drawable.ic_tools_lb
                    )
                    completeText.append(" ", tools, 0)
                    completeText.append("  ")
                }
                "FORKLIFT" -> {
                    val fork = ImageSpan(
                        spManager.context, R.drawable.ic_fork_lb
                    )
                    completeText.append(" ", fork, 0)
                    completeText.append("  ")
                }
            }
            list.add(resourcese.resourceType)
        }
        event.resources = ActoreTypeConverter.toString(list.filterNotNull())


        // Marked all-day when start and end fall on different calendar days. For example, 23:00 on
        // one day to 01:00 on the next sets mAllDay.
        if (startTime.get(Calendar.YEAR) != endTime.get(Calendar.YEAR) || startTime.get(Calendar.DAY_OF_YEAR) != endTime.get(Calendar.DAY_OF_YEAR)) {
            event.mAllDay = true
        }
        event.mIsNotification = false
        // For a PASS actor every unloading area matches, so the last area returned by the DAO sets
        // the color and the id becomes "pass". Other actors take the color and id of the area
        // whose id equals the first access entry's area.
        val unloadingAreas = database.unloadingAreaDAO()!!.all!!
        for (unloadingArea in unloadingAreas) {
            if (unloadingArea.unloadingAreaID == booking.accessList[0].unloadingAreaID || booking.actorType == "PASS") {
                event.color = Color.parseColor(unloadingArea.color)
                if (booking.actorType != "PASS") {
                    event.unloadingAreaId = unloadingArea.unloadingAreaID
                } else {
                    event.unloadingAreaId = "pass"
                }
            }
        }
        // Shows start and end as HH:mm, for example "08:00 : 09:30".
        event.time = formatTime.format(startTime.time) + " : " + formatTime.format(endTime.time)
        // SLOT actors are shown as DIRECT. Every other type is copied and must be non-null.
        if (booking.actorType == "SLOT") {
            event.actorType = "DIRECT"
        } else {
            event.actorType = booking.actorType!!
        }
        event.actorId = booking.actorID

        val s = ActoreTypeConverter.fromActorSearchJson(booking)
        event.objectList = s
        return event
    }


    /**
     * Loads one arrival notice. When it names a related actor, that actor is loaded too and its
     * booking Event is attached as the tentative actor. Results go out as code 9, or as code 15
     * with chatPos when opened from a chat.
     */
    fun getWA(data: String, isFromChat: Boolean, chatPos: Int = -1) {
        showProgress(R.string.requesting)
        val observable = Observable.defer {
            Observable.just(spManager.userToken)
        }.flatMap { token ->
            api.getWA(token, data).flatMap {
                Observable.just(Pair(token, it))
            }
        }.flatMap { token ->
            if (token.second.relatedActorId != null) {
                // Reuses the same token. The related booking is built with setBookingEvent from
                // its first schedule definition.
                api.getActorSearch(token.first, token.second.relatedActorId!!).flatMap {
                    Observable.just(Pair(token.second, setBookingEvent(it, it.accessList[0].schedules[0].scheduleDefinitions[0].validFrom.toString(), it.accessList[0].schedules[0].scheduleDefinitions[0].validTo.toString())
                    ))
                }
            } else {
                // Without a related actor, the pair carries null in place of the booking Event.
                Observable.just(Pair(token.second, null))
            }
        }
        addDisposable(
            applyTokenRefreshForUser(observable, api, spManager).applySchedulers()
                .subscribe({ itt: Pair<WANotification, Event?> ->
                    hideProgress()
                    // actualArrival is preferred, with estimatedarrival used when it is absent. If
                    // both are null, the text "null" fails to parse and the error branch runs.
                    val date = if (itt.first.actualArrival != null) itt.first.actualArrival else itt.first.estimatedarrival

                    val format: DateTimeFormatter = ISODateTimeFormat.dateTime()


                    // Only the date part before "T" is kept and re-rendered as an ISO timestamp at
                    // local midnight. "Z" is stripped, which only changes the text when the zone
                    // is UTC. s and e are identical, so the event spans a single day.
                    val e = org.joda.time.DateTime.parse("${date}".split("T")[0],
                        DateTimeFormat.forPattern("yyyy-MM-dd"))
                        .toString(format).replace("Z", "")
                    val s = org.joda.time.DateTime.parse("${date}".split("T")[0],
                        DateTimeFormat.forPattern("yyyy-MM-dd"))
                        .toString(format).replace("Z", "")
                    val bookingEvent: Event =
                        setWANotificationEvent(s,
                            e, itt.first, itt.second
                        )
                    if (!isFromChat) {
                        sendMessageToUI(MessageListMessage(9, bookingEvent))
                    } else {
                        sendMessageToUI(
                            MessageListMessage(
                                15,
                                bookingEvent,
                                chatPost = chatPos
                            )
                        )
                    }
                }, { throwable ->
                    hideProgress()
                    handleError(throwable.type())
                })
        )
    }

    /**
     * Builds an all-day, grey notification Event from an arrival notice, optionally linking the
     * serialized tentative booking.
     */
    private fun setWANotificationEvent(startDate: String, endDate: String, group: WANotification, tentative_event: Event? = null): Event {
        val event: Event
        val formatIncome = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        val startTime = Calendar.getInstance()
        val endTime = Calendar.getInstance()

        // SimpleDateFormat.parse reads only the leading yyyy-MM-dd and ignores the rest of the ISO
        // string.
        startTime.time = formatIncome.parse(startDate)
        endTime.time = formatIncome.parse(endDate)

        val offset = group.created!!.toDateTime().millis

        startTime.set(Calendar.DATE, DateFormat.format("MM", formatIncome.parse(startDate)).toString().toInt())
        startTime.set(Calendar.YEAR, DateFormat.format("yyyy", formatIncome.parse(startDate)).toString().toInt())
        startTime.set(Calendar.DAY_OF_MONTH, DateFormat.format("dd", formatIncome.parse(startDate)).toString().toInt())

        endTime.set(Calendar.DATE, DateFormat.format("MM", formatIncome.parse(endDate)).toString().toInt())
        endTime.set(Calendar.YEAR, DateFormat.format("yyyy", formatIncome.parse(endDate)).toString().toInt())
        endTime.set(Calendar.DAY_OF_MONTH, DateFormat.format("dd", formatIncome.parse(endDate)).toString().toInt())

        val startYear = startTime.get(Calendar.YEAR)
        val startMonth = startTime.get(Calendar.MONTH)
        val startDay = startTime.get(Calendar.DAY_OF_MONTH)

        val startTimeS = DateTime(startTime.timeInMillis).withSecondOfMinute(0).withMillisOfSecond(0).seconds()
        val endTimeS = DateTime(endTime.timeInMillis).withSecondOfMinute(0).withMillisOfSecond(0).seconds()

        event = Event(starTime = startTimeS, endTime = endTimeS, t_created = offset)
        event.mAllDay = true
        // For these events, allDayValueOne and allDayValueTwo hold the start and end date strings.
        event.allDayValueOne = startDate.toString()
        event.allDayValueTwo = endDate.toString()
        event.imaageAvailable = false
        event.color = spManager.context.resources.getColor(R.color.darkerGrey)
        event.mIsNotification = true
        event.supplierName = group.supplierName
        event.waitingAreaName = group.waitingAreaName
        // A null unread count leaves the Event's own value in place.
        if (group.unReadCount != null) {
            event.unReadCount = group.unReadCount!!
        }
        event.wANotification = true
        event.relatedActor = group.relatedActorId
        event.channelId = group.channelId
        event.unloadingAreaId = group.unloadingAreaId

        // Status 0 becomes A_Proposed when a related actor exists and B_Expected otherwise. Status
        // 1 becomes C_Confirmed and 2 becomes D_Denied. Any other status leaves event.status
        // untouched.
        if (group.status == 0 && group.relatedActorId == null) {

            event.status = "B_Expected"
        } else if (group.status == 0 && group.relatedActorId != null) {
            event.status = "A_Proposed"
        } else if (group.status == 1) {
            event.status = "C_Confirmed"
        } else if (group.status == 2) {
            event.status = "D_Denied"
        }

        val s = ActoreTypeConverter.fromWANotificationJson(group)
        event.objectList = s
        event.waNotificationId = group.waNotificationId
        event.referenceCode = group.ReferenceCode
        event.groupId = group.recipientUserGroupId
        // The related booking is stored as JSON only when getWA found one.
        if (tentative_event != null) {
            event.tentativeActor = ActoreTypeConverter.fromActorEventToJson(tentative_event)
        }
        return event
    }

    /**
     * Loads one notification by data and shows it as a single-day notification Event with code 9.
     * The date is derived the same way as in getWA.
     */
    fun getBLC(data: String) {
        showProgress(R.string.requesting)
        val observable = Observable.defer {
            Observable.just(spManager.userToken)
        }.flatMap { token ->
            api.getBLC(token, data).flatMap {
                Observable.just(it)
            }
        }
        addDisposable(
            applyTokenRefreshForUser(observable, api, spManager).applySchedulers().subscribe({ itt: Notification ->
                hideProgress()
                val date = if (itt.actualArrival != null) itt.actualArrival else itt.estimatedArrival

                val format: DateTimeFormatter = ISODateTimeFormat.dateTime()


                val e = DateTime.parse("${date}".split("T")[0],
                    DateTimeFormat.forPattern("yyyy-MM-dd"))
                    .toString(format).replace("Z", "")
                val s = DateTime.parse("${date}".split("T")[0],
                    DateTimeFormat.forPattern("yyyy-MM-dd"))
                    .toString(format).replace("Z", "")

                // setNotificationEvent takes a list, so the single notification is wrapped in one.
                val notifications = ArrayList<Notification>()
                notifications.add(itt)
                val bookingEvent: Event =
                    setNotificationEvent(s, e,
                        notifications
                    )
                sendMessageToUI(MessageListMessage(9, bookingEvent))

            }, { throwable ->
                hideProgress()
                handleError(throwable.type())

            })
        )
    }

    /**
     * Builds an all-day, grey notification Event that summarizes a list of notifications and
     * copies their package images into per-type lists.
     */
    private fun setNotificationEvent(startDate: String, endDate: String, list: List<Notification>): Event {

        var created = 0
        var confirmed = 0
        val event: Event
        val formatIncome = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        val startTime = Calendar.getInstance()
        val endTime = Calendar.getInstance()

        startTime.time = formatIncome.parse(startDate)

        endTime.time = formatIncome.parse(endDate)

        startTime.set(Calendar.DATE, DateFormat.format("MM", formatIncome.parse(startDate)).toString().toInt())
        startTime.set(Calendar.YEAR, DateFormat.format("yyyy", formatIncome.parse(startDate)).toString().toInt())
        startTime.set(Calendar.DAY_OF_MONTH, DateFormat.format("dd", formatIncome.parse(startDate)).toString().toInt())
        endTime.set(Calendar.DATE, DateFormat.format("MM", formatIncome.parse(endDate)).toString().toInt())
        endTime.set(Calendar.YEAR, DateFormat.format("yyyy", formatIncome.parse(endDate)).toString().toInt())
        endTime.set(Calendar.DAY_OF_MONTH, DateFormat.format("dd", formatIncome.parse(endDate)).toString().toInt())

        // t_created receives 10×year + 11×month index + 12×day of month. For example, year 2000,
        // month index 1 and day 3 give 20000 + 11 + 36 = 20047.
        val dayKey = startTime.get(Calendar.YEAR) * 10 + startTime.get(Calendar.MONTH) * 11 + startTime.get(Calendar.DAY_OF_MONTH) * 12

        val startTimeS = DateTime(startTime.timeInMillis).withSecondOfMinute(0).withMillisOfSecond(0).seconds()
        val endTimeS = DateTime(endTime.timeInMillis).withSecondOfMinute(0).withMillisOfSecond(0).seconds()

        event = Event(starTime = startTimeS, endTime = endTimeS, t_created = dayKey.toLong())
        event.mAllDay = true
        event.imaageAvailable = false
        event.color = spManager.context.resources.getColor(R.color.darkerGrey)
        event.mIsNotification = true
        event.wANotification = false

        // Notifications whose status description is CREATED increase confirmed, and all others
        // increase created. allDayValueTwo and allDayValueOne then carry these counts.
        for (notification in list) {
            if (notification.statusDescription == "CREATED") {
                confirmed++
            } else {
                created++
            }
            for (packageGroup in notification.packageGroups) {
                // imaageAvailable becomes true as soon as any package group has at least one
                // image.
                if (packageGroup.images.isNotEmpty()) {
                    event.imaageAvailable = true
                }
            }
        }
        event.allDayValueOne = created.toString()
        event.allDayValueTwo = confirmed.toString()
        Log.d("log notification", created.toString()+"/"+ confirmed.toString())
        // Package groups directly under a notification and those under its actors both get their
        // images sorted.
        for (notification in list) {
            for (packageGroup in notification.packageGroups) {
                assignImagesToPackageGroup(packageGroup, packageGroup.images)
            }
            if (notification.actors != null) {
                for (actor in notification.actors!!) {

                    for (packageGroup in actor.packageGroups) {
                        assignImagesToPackageGroup(packageGroup, packageGroup.images)
                    }
                }
            }
        }
        val s = ActoreTypeConverter.fromNotificationJson(list)
        event.objectList = s
        return event
    }

    /**
     * Appends image type 1 to goodsImages and type 2 to docImages, creating each list on first
     * use. Other types are skipped. Calling it again on the same group appends the images a second
     * time.
     */
    private fun assignImagesToPackageGroup(
        packageGroup: PackageGroup,
        images: List<PackageGroupImage>
    ) {
        for (photo in images.filter { it.type == 1 }) {
            if (packageGroup.goodsImages == null) {
                packageGroup.goodsImages = ArrayList()
            }

            if (packageGroup.goodsImages != null)
                (packageGroup.goodsImages as MutableList).add(
                    PackageGroupPhotoModel(photo.imageId, photo.path, false)
                )
        }
        for (docs in images.filter { it.type == 2 }) {
            if (packageGroup.docImages == null) {
                packageGroup.docImages = ArrayList()
            }
            if (packageGroup.docImages != null)
                (packageGroup.docImages as MutableList).add(
                    PackageGroupPhotoModel(docs.imageId, docs.path, isInternal = false)
                )
        }
    }

    /**
     * Subscribes to one notification type. A null notificationTypeID throws inside flatMap and
     * reaches the error consumer. Success shows a toast.
     */
    fun pushNotificationSubscribe(notificationType: NotificationType) {
        showProgress(R.string.requesting)
        val observable = Observable.defer {
            Observable.just(spManager.userToken)
        }.flatMap { token ->
            api.subscribePushNotificationType(
                token,
                notificationType.notificationTypeID!!
            ).flatMap { Observable.just(it) }
        }

        addDisposable(
            applyTokenRefreshForUser(observable, api, spManager).applySchedulers().subscribe({
                hideProgress()
                showToast(R.string.notification_type_subscribe_success)
            }, { throwable ->
                hideProgress()
                handleError(throwable.type())
            })
        )
    }

    /**
     * Mirrors pushNotificationSubscribe but unsubscribes from the type.
     */
    fun pushNotificationUnSubscribe(notificationType: NotificationType) {
        showProgress(R.string.requesting)
        val observable = Observable.defer {
            Observable.just(spManager.userToken)
        }.flatMap { token ->
            api.unSubscribePushNotificationType(token, notificationType.notificationTypeID!!).flatMap { Observable.just(it) }
        }

        addDisposable(
            applyTokenRefreshForUser(observable, api, spManager).applySchedulers().subscribe({
                hideProgress()
                showToast(R.string.notification_type_unsubscribe_success)
            }, { throwable ->
                hideProgress()
                handleError(throwable.type())
            })
        )
    }

    /**
     * Resetting to 0 makes the next list fetch ask for page 1 and send code 1 again. Code 7 is
     * sent to the UI.
     */
    fun refreshPushNotificationList() {
        currantPage = 0
        sendMessageToUI(MessageListMessage(7))
    }

    /**
     * Returns, in their original order, the items whose message, shortCode or title passes like()
     * for the query. A null field becomes the text "null" before matching. The input list is not
     * modified.
     */
    fun filterSR(
        singleItemModelList: ArrayList<ResponseData>,
        query: String
    ): ArrayList<ResponseData> {
        val filteredNewsList = ArrayList<ResponseData>()
        for (news in singleItemModelList) {
            if (like(news.message.toString(), query) || like(news.shortCode.toString(), query) || like(news.title.toString(), query)) {
                filteredNewsList.add(news)
            }
        }
        return filteredNewsList
    }

    @Synchronized
    fun addDisposable(disposable: Disposable?) {
        if (disposable == null) return
        if (this.disposable != null) {
            this.disposable!!.add(disposable)
        }
    }

    /**
     * UNAUTHORIZED and INVALID_CREDENTIALS force a new login. Every other error, network errors
     * included, shows the same generic toast.
     */
    private fun handleError(error: Error) {
        when (error) {
            Error.NETWORK_ERROR -> showToast(R.string.something_went_wrong)
            Error.UNAUTHORIZED -> notifyLoginRequired()
            Error.INVALID_CREDENTIALS -> notifyLoginRequired()
            else -> showToast(R.string.something_went_wrong)
        }
    }


    /**
     * Clears all stored preferences before sending code 3.
     */
    private fun notifyLoginRequired() {
        spManager.clear()
        sendMessageToUI(MessageListMessage(3))
    }


    /**
     * Code -3 carries the string resource to show.
     */
    private fun showToast(resId: Int) {
        sendMessageToUI(MessageListMessage(-3, resId))
    }

    /**
     * Code -1 carries the string resource for the progress text.
     */
    private fun showProgress(resourceId: Int) {
        sendMessageToUI(MessageListMessage(-1, resourceId))
    }

    /**
     * Code -2 carries no payload.
     */
    private fun hideProgress() {
        sendMessageToUI(MessageListMessage(-2))
    }


}
