/*
 * Keeps one presenter per day string and loads that day's delivery notifications for the selected
 * container, turning them into upcoming and delivered UI models sent over the bus. The container
 * selection and list live in the shared NotificationRootPresenter, so every cached day presenter
 * reads and writes the same selection. requestNotifications reads the token, resolves a container
 * (from rootPresenter or the local database), calls the API, attaches images to package groups,
 * caches the result and pushes it to the UI. Other methods act on that cache and selection, doing
 * nothing when either is missing. destroy removes a presenter from the shared map.
 */
package se.melvaren.stc.android.notification.overview

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.ISODateTimeFormat
import se.melvaren.stc.android.R
import se.melvaren.stc.android.base.BasePresenter
import se.melvaren.stc.android.config.BLCPermissions
import se.melvaren.stc.android.config.Error
import se.melvaren.stc.android.config.RxBus
import se.melvaren.stc.android.config.SharedPrefManager
import se.melvaren.stc.android.config.applySchedulers
import se.melvaren.stc.android.config.applyTokenRefreshForUser
import se.melvaren.stc.android.config.generatePermissions
import se.melvaren.stc.android.config.resolveLocale
import se.melvaren.stc.android.config.type
import se.melvaren.stc.android.database.STCDatabase
import se.melvaren.stc.android.net.StcAPI
import se.melvaren.stc.android.net.model.Container
import se.melvaren.stc.android.net.model.Notification
import se.melvaren.stc.android.net.model.PackageGroup
import se.melvaren.stc.android.net.model.PackageGroupImage
import se.melvaren.stc.android.notification.NotificationRootPresenter
import se.melvaren.stc.android.notification.detail.NotificationTransfer
import se.melvaren.stc.android.notification.detail.edit.PackageGroupPhotoModel
import se.melvaren.stc.android.notification.search.NotificationSearchPresenter

/**
 * Holds the user token, the chosen container id and the container list between the two flatMap
 * steps of requestNotifications.
 */
private typealias ActorTuple = Triple<String, String, List<Container>>

/**
 * The constructor is private, so instances come only from getInstance and stay registered in
 * PRESENTER_MAP under their date.
 */
class NotificationPresenter private constructor(
    private val bus: RxBus,
    private val date: String,
    private val api: StcAPI,
    private val spManager: SharedPrefManager,
    private val database: STCDatabase
) : BasePresenter<NotificationMessage>(bus) {

    companion object {
        /**
         * Keyed by the date string; it stays null until the first getInstance call, and destroyAll
         * drops every presenter at once so the next call starts a fresh map.
         */
        private var PRESENTER_MAP: MutableMap<String, NotificationPresenter>? = null

        /**
         * Returns the existing presenter for this date if there is one, ignoring the other
         * arguments; only the first call for a date decides its bus, API, preferences and
         * database.
         */
        fun getInstance(
            date: String,
            bus: RxBus,
            stcAPI: StcAPI,
            spManager: SharedPrefManager,
            database: STCDatabase
        ): NotificationPresenter {
            if (PRESENTER_MAP == null) PRESENTER_MAP = mutableMapOf()
            return PRESENTER_MAP!!.let {
                if (it[date] == null) {
                    it[date] = NotificationPresenter(
                        bus,
                        date,
                        stcAPI,
                        spManager,
                        database
                    )
                }
                it[date]!!
            }
        }

        fun destroyAll() {
            PRESENTER_MAP = null
        }
    }

    // Cache of the last successful load; null means nothing has loaded yet, and non-refresh
    // requests reuse it instead of calling the API.
    private var notifications: List<Notification>? = null

    private lateinit var rootPresenter: NotificationRootPresenter

    // True from the start of a load until its success or error handler runs, so overlapping calls
    // can be detected.
    private var isRequesting = false

    private var requestDisposable: Disposable? = null

    private var messageSubscription: Disposable? = null

    // Only an UpdateNotificationMessage carrying this presenter's own date triggers a forced
    // refresh; other days' presenters ignore it. destroy disposes this subscription.
    init {
        messageSubscription =
                bus.toObservable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        if (it is UpdateNotificationMessage)
                            if (it.date == this.date)
                                requestNotifications(true)
                    }

        rootPresenter = NotificationRootPresenter.getInstance(bus, api, spManager)
    }

    fun requestNotifications(isRefresh: Boolean = false) {
        showLoader()
        // While a load is running, a plain request returns (the loader stays shown), but a refresh
        // disposes the running chain and starts a new one.
        if (isRequesting) {
            if (!isRefresh) return
            requestDisposable?.dispose()
        }
        if (notifications != null && !isRefresh) {
            hideLoader()
            sendNotificationsToUI(notifications!!)
        } else {
            isRequesting = true
            // defer reads spManager.userToken when the chain is subscribed, not when it is built.
            requestDisposable = Observable.defer { Observable.just(spManager.userToken) }
                .flatMap {
                    val token = it

                    // The selection held in rootPresenter wins when both its container id and its
                    // container list are set.
                    rootPresenter.selectedContainerId?.let { selectedContainerId ->
                        rootPresenter.containers?.let { containers ->
                            return@flatMap Observable.just(ActorTuple(token, selectedContainerId, containers))
                        }
                    }

                    // Fall back to the containers stored in the local database
                    val containerMes = database.containerMeDAO()!!.getAll()
                    val availableBookingTypes = database.availableBookingTypeMeDAO()!!.getAll()
                    // Every stored row must have an id, type and description or the !! throws;
                    // each container gets the same availableBookingTypes list and an empty
                    // children list.
                    val containers = containerMes!!.map { me ->
                        Container(
                            me.containerId!!,
                            me.containerType!!,
                            me.parentContainerID,
                            me.description!!,
                            availableBookingTypes
                        ).also { it.children = mutableListOf() }
                    }

                    // With stored containers the first one becomes the selection; with none the
                    // chain fails with "no_container", which reaches the error handler.
                    if (containers.isNotEmpty()) {
                        return@flatMap Observable.just(ActorTuple(token, containers.first().containerId, containers))
                    } else {
                        return@flatMap Observable.error<ActorTuple>(IllegalStateException("no_container"))
                    }

                }

                .flatMap {
                    val token = it.first
                    val selectedContainerId = it.second
                    val containers = it.third

                    val dateTimeFormatter = ISODateTimeFormat.dateTime()

                    // End of the given day, 23:59:59.999 in the default time zone, as an ISO
                    // string with any "Z" removed.
                    val arrivalFrom = DateTime.parse(date, DateTimeFormat.forPattern("yyyy-MM-dd"))
                        .withHourOfDay(23)
                        .withMinuteOfHour(59)
                        .withSecondOfMinute(59)
                        .withMillisOfSecond(999)
                        .toString(dateTimeFormatter).replace("Z", "")
                    // Start of the same day. It is passed as the third argument and the end-of-day
                    // value as the fourth.
                    val arrivalTo = DateTime.parse(date, DateTimeFormat.forPattern("yyyy-MM-dd"))
                        .minusDays(0)
                        .toString(dateTimeFormatter).replace("Z", "")
                    return@flatMap api.getNotifications(
                        token,
                        selectedContainerId,
                        arrivalTo,
                        arrivalFrom
                    ).flatMap {
                        // Adds image models to each package group in place, both on the
                        // notification and under each actor, before the list is cached.
                        it.forEach { notification ->
                            notification.packageGroups.forEach {
                                assignImagesToPackageGroup(it, it.images)
                            }

                            notification.actors.forEach {
                                it.packageGroups.forEach {
                                    assignImagesToPackageGroup(it, it.images)
                                }
                            }
                        }

                        Observable.just(it)
                    }.flatMap {
                        // The container id and list travel with the result, so rootPresenter is
                        // updated only when the whole load succeeds.
                        Observable.just(Triple(selectedContainerId, containers, it))
                    }
                }.applyTokenRefreshForUser(api, spManager)
                .applySchedulers()
                .subscribe({
                    // The successful selection is written back before sendNotificationsToUI, which
                    // reads rootPresenter for the container name and count.
                    rootPresenter.selectedContainerId = it.first
                    rootPresenter.containers = it.second

                    notifications = it.third
                    hideLoader()

                    sendNotificationsToUI(it.third)
                    isRequesting = false
                }, {
                    // Every failure, including "no_container", ends here: the loader is hidden,
                    // the error is mapped by type, and the guard is cleared.
                    hideLoader()
                    handleError(it.type())
                    isRequesting = false
                })
        }
    }

    // Passes the cached list to the search presenter for this container and date, then sends
    // message 8. Nothing happens when no container is selected.
    fun searchClicked() {
        rootPresenter.selectedContainerId?.let { containerId ->
            NotificationSearchPresenter.getInstance(
                bus,
                api,
                spManager,
                containerId,
                date
            ).also { search ->
                search.notifications = notifications
            }

            sendMessageToUI(
                NotificationMessage(
                    8,
                    containerId,
                    date
                )
            )
        }
    }

    // Looks up the notification by id in the cache. Nothing is sent if there is no selection, no
    // cache or no match.
    fun onNotificationSelected(notificationId: String) {
        rootPresenter.selectedContainerId?.let { selectedContainerId ->
            notifications?.let { notifications ->
                notifications.firstOrNull { it.notificationId == notificationId }?.let { notification ->
                    NotificationTransfer.getInstance().apply {
                        // The NotificationTransfer singleton is filled before the message goes
                        // out, so whatever handles the message can read the notification from it.
                        populateNotification(
                            notification,
                            selectedContainerId,
                            date,
                            resolveLocale(spManager)
                        )
                    }

                    sendMessageToUI(
                        NotificationMessage(
                            notification.notificationId,
                            selectedContainerId,
                            date,
                            notification.relatedActorId
                        )
                    )
                }
            }
        }
    }

    // Returns null, sending nothing, when no container is selected.
    fun onNewNotificationClicked(): Unit? =
        rootPresenter.selectedContainerId?.let {
            sendMessageToUI(
                NotificationMessage(
                    7,
                    it,
                    date
                )
            )
        }

    fun onChangeContainerClicked(): Unit? =
        rootPresenter.containers?.let {
            // The containers are copied into a new ArrayList for the message.
            sendMessageToUI(NotificationMessage(ArrayList(it), date))
        }

    // Ignored when the id is already selected or is not in the known container list.
    fun updateContainerAndRefresh(containerId: String) {
        if (containerId != rootPresenter.selectedContainerId) {
            if (rootPresenter.containers?.any { it.containerId == containerId } == true) {
                rootPresenter.selectedContainerId = containerId
                // The selection is shared through rootPresenter, so every cached day presenter
                // reloads, not just this one.
                PRESENTER_MAP?.values?.forEach { it.requestNotifications(true) }
            }
        }
    }

    // Type 1 images go to goodsImages and type 2 to docImages; other types are dropped. Each list
    // is created only when a matching image exists, and an existing list that is not a MutableList
    // gets nothing added.
    private fun assignImagesToPackageGroup(packageGroup: PackageGroup, images: List<PackageGroupImage>) {
        images.filter {
            it.type == 1
        }.forEach {
            if (packageGroup.goodsImages == null)
                packageGroup.goodsImages = mutableListOf()

            (packageGroup.goodsImages as? MutableList)?.add(PackageGroupPhotoModel(it.imageId, it.path, false))
        }

        images.filter {
            it.type == 2
        }.forEach {
            if (packageGroup.docImages == null)
                packageGroup.docImages = mutableListOf()

            (packageGroup.docImages as? MutableList)?.add(PackageGroupPhotoModel(it.imageId, it.path, false))
        }
    }

    // Clears the stored preferences before sending code 3.
    private fun notifyLoginRequired() {
        spManager.clear()
        sendMessageToUI(NotificationMessage(3, date))
    }

    // A network error shows its own toast. An unauthorized or invalid-credentials error clears
    // preferences and sends code 3. Every other error type falls through to the generic toast.
    private fun handleError(error: Error) {
        when (error) {
            Error.NETWORK_ERROR -> {
                showToast(R.string.network_error)
                return
            }
            Error.UNAUTHORIZED -> {
                notifyLoginRequired()
                return
            }
            Error.INVALID_CREDENTIALS -> {
                notifyLoginRequired()
                return
            }
            else -> {}
        }

        showToast(R.string.something_went_wrong)
    }

    // Upcoming means status "CREATED", estimated arrival on this date and no actual arrival.
    // Delivered means any other status with actual arrival on this date. A "CREATED" notification
    // that already has an actual arrival lands in neither list.
    private fun sendNotificationsToUI(notifications: List<Notification>, searchTerm: String = "") {
        val dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd")

        val upcomingNotificationModels: MutableList<NotificationUIModel> = mutableListOf()
        val deliveredNotificationModels: MutableList<NotificationUIModel> = mutableListOf()

        notifications.filter {
            if (it.statusDescription == "CREATED")
                date == it.estimatedArrival?.toString(dateFormatter) && it.actualArrival == null
            else false
        }.forEach {
            generateAndAddNotificationUIModel(it, upcomingNotificationModels, searchTerm)
        }

        notifications.filter { it.statusDescription != "CREATED" && date == it.actualArrival?.toString(dateFormatter) }
            .forEach {
                generateAndAddNotificationUIModel(it, deliveredNotificationModels, searchTerm)
            }

        // Null when no containers are known or the selected id is not among them.
        val selectedContainerName: String? =
            rootPresenter.containers?.firstOrNull { it.containerId == rootPresenter.selectedContainerId }?.description

        // The last flag is true only when more than one container is known.
        sendMessageToUI(
            NotificationMessage(
                NotificationUIModelContainer(
                    deliveredNotificationModels,
                    upcomingNotificationModels,
                    selectedContainerName,
                    rootPresenter.containers?.size?.let { it > 1 } ?: false),
                date
            )
        )
    }

    // Gathers distinct supplier names and the summed item count from direct and actor package
    // groups. For example, groups from A (2 items), B (1) and A (3) give senders "A, B" and count
    // "6".
    private fun generateAndAddNotificationUIModel(
        notification: Notification,
        list: MutableList<NotificationUIModel>,
        searchTerm: String
    ) {
        var isThereAnyImage = false

        var displayName: String
        val senders: MutableSet<String> = mutableSetOf()
        var itemsCount = 0
        notification.packageGroups.forEach {
            displayName = it.supplierName
            senders.add(displayName)
            itemsCount += it.packageItems.size
            // The image flag reads the raw images list, so images of any type count.
            if (!isThereAnyImage) isThereAnyImage = it.images.isNotEmpty()
        }

        notification.actors.forEach {
            it.packageGroups.forEach {
                displayName = it.supplierName
                senders.add(displayName)
                itemsCount += it.packageItems.size
                if (!isThereAnyImage) isThereAnyImage = it.images.isNotEmpty()
            }
        }

        // The term is matched as given against lowercased text. Callers in this class pass no
        // term, so every notification is kept.
        val shouldAddToList = if (searchTerm.isNotEmpty()) {
            notification.destinationContainerName?.toLowerCase()?.contains(searchTerm)
                ?: false || senders.any { it.toLowerCase().contains(searchTerm) }
        } else true

        if (shouldAddToList) {
            list.add(
                NotificationUIModel(
                    notification.notificationId,
                    notification.destinationContainerName,
                    StringBuilder().also { stringBuilder ->
                        senders.forEach {
                            // The separator goes before every name except the first, keeping the
                            // set's insertion order.
                            if (stringBuilder.isNotEmpty()) stringBuilder.append(", ")
                            stringBuilder.append(it)
                        }
                    }.toString(),
                    itemsCount.toString(),
                    notification.isExpress,
                    isThereAnyImage
                )
            )
        }
    }

    // Reads all stored permission rows; a null DAO or result throws through the !!.
    fun getPermissions(): BLCPermissions {
        return generatePermissions(database.permissionDAO()!!.getAll()!!)
    }

    private fun showLoader() {
        sendMessageToUI(NotificationMessage(1, date))
    }

    private fun hideLoader() {
        sendMessageToUI(NotificationMessage(2, date))
    }

    // Sends code -3 with the string resource id for the UI to show.
    private fun showToast(messageId: Int) {
        sendMessageToUI(NotificationMessage(-3, messageId, date))
    }

    // After removal, a later getInstance for the same date builds a new presenter with a new bus
    // subscription.
    override fun destroy() {
        messageSubscription?.dispose()
        PRESENTER_MAP?.remove(date)
    }
}
