/*
 * Loads one day's booking notifications, turns them into grouped UI models and sends them to the
 * view as NotificationMessage objects over the bus. The companion keeps one shared presenter, and
 * destroy drops that instance and disposes the bus subscription. requestNotifications builds an Rx
 * chain that reads the user token and resolves a container list, either from the root
 * BookingPresenter or rebuilt from the database. It then calls the API for the day's window and
 * attaches image models to every package group. On success it caches the list and hands it to
 * sendNotificationsToUI, which splits it into created and arrived lists filtered by the date and
 * an optional search term; onNotificationSelected later looks items up in that cached list.
 */
package se.melvaren.stc.android.booking.notification

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import org.joda.time.format.DateTimeFormat
import org.joda.time.format.ISODateTimeFormat

import se.melvaren.stc.android.R
import se.melvaren.stc.android.base.BasePresenter
import se.melvaren.stc.android.booking.BookingPresenter
import se.melvaren.stc.android.config.Error
import se.melvaren.stc.android.config.RxBus
import se.melvaren.stc.android.config.SharedPrefManager
import se.melvaren.stc.android.config.applySchedulers
import se.melvaren.stc.android.config.applyTokenRefreshForUser
import se.melvaren.stc.android.config.resolveLocale
import se.melvaren.stc.android.config.type
import se.melvaren.stc.android.database.STCDatabase
import se.melvaren.stc.android.net.StcAPI
import se.melvaren.stc.android.net.model.Container
import se.melvaren.stc.android.net.model.Notification
import se.melvaren.stc.android.net.model.PackageGroup
import se.melvaren.stc.android.net.model.PackageGroupImage
import se.melvaren.stc.android.notification.detail.NotificationTransfer
import se.melvaren.stc.android.notification.detail.edit.PackageGroupPhotoModel
import se.melvaren.stc.android.notification.overview.NotificationMessage
import se.melvaren.stc.android.notification.overview.NotificationUIModel
import se.melvaren.stc.android.notification.overview.NotificationUIModelContainer
import se.melvaren.stc.android.notification.overview.UpdateNotificationMessage

/**
 * Bound to one date string, which sets the API time window, filters which notifications are shown
 * and is attached to every message sent to the UI.
 */
class NotificationListPresenter private constructor(
    private val bus: RxBus,
    private val date: String,
    private val api: StcAPI,
    private val spManager: SharedPrefManager,
    private val database: STCDatabase) : BasePresenter<NotificationMessage>(bus) {

    /**
     * Holds at most one presenter. getInstance returns the existing one even when called with
     * another date or other dependencies, so new arguments only take effect after destroy clears
     * it.
     */
    companion object {
        private var instance: NotificationListPresenter? = null

        fun getInstance(
            bus: RxBus,
            date: String,
            api: StcAPI,
            spManager: SharedPrefManager,
            database: STCDatabase): NotificationListPresenter {
            return instance ?: NotificationListPresenter(bus, date, api, spManager, database).also {
                instance = it
            }
        }
    }

    private var messageSubscription: Disposable? = null
    /**
     * Last fetched result. It is reused by requestNotifications when no refresh is asked for, and
     * searched by onNotificationSelected.
     */
    private var notifications: List<Notification>? = null
    /**
     * Set while a request chain is running and cleared in both the success and the error callback.
     */
    private var isRequesting: Boolean = false
    /**
     * Notification passed to the latest request, reused when an UpdateNotificationMessage triggers
     * a refresh.
     */
    private var notification: Notification? = null
    private var rootPresenter: BookingPresenter? = null
    /**
     * Set from preferences at request time, then replaced by sendNotificationsToUI with the parent
     * id of the first notification's destination container.
     */
    private var selectedContainerId: String = ""

    /**
     * @see [BasePresenter.destroy]
     */
    override fun destroy() {
        // The subscription is disposed before the instance is cleared so the discarded presenter
        // stops reacting to bus traffic.
        messageSubscription?.dispose()
        instance = null
    }

    init {

        // Observed on the main thread. Only an UpdateNotificationMessage whose date equals this
        // presenter's date forces a refresh; every other message is ignored.
        messageSubscription = bus
            .toObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                when (it) {
                    is UpdateNotificationMessage -> {
                        if (it.date == date) {
                            requestNotifications(isRefresh = true, notification = notification!!)
                        }
                    }
                }
            }

        // Source of the selected container list used when building the request.
        rootPresenter = BookingPresenter.getInstance(bus, api, spManager, database)
    }


    /**
     * Returns early either when a request is already running or when a cached list exists and
     * isRefresh is false. For example, the first call fetches, and a second plain call just
     * re-sends the cache.
     */
    fun requestNotifications(isRefresh: Boolean = false, notification: Notification) {
        showLoader()
        if (isRequesting) {
            return
        }
        this.notification = notification

        if (notifications != null && !isRefresh) {
            hideLoader()
            sendNotificationsToUI(notifications!!)
            return
        }

        isRequesting = true
        // Requires a selected container id in preferences; the `!!` throws when it is absent.
        val memberId = spManager.selectedContainerID!!
        selectedContainerId = memberId
      // defer makes the token read happen when the chain is subscribed rather than when it is
      // built.
      val observable = Observable.defer { Observable.just(spManager.userToken) }
            .flatMap {
                // grab container Ids
                if (notification.destinationContainerId != null && rootPresenter!!.getSelectedContainerList() != null) {
                    // Uses the notification's own destination and the root presenter's list only
                    // when both are non-null.
                    Observable.just(Triple(it, notification.destinationContainerId!!, rootPresenter!!.getSelectedContainerList()!!))
                } else {
                    // Fallback: rebuilds Container objects from the stored rows. Each one gets the
                    // full list of available booking types and an empty children list, and the
                    // first container's id becomes the chosen id.
                    val containerMEs = database.containerMeDAO().getAll()
                    val availableBookingTypes = database.availableBookingTypeMeDAO().getAll()
                    val containers: MutableList<Container> = mutableListOf()

                    for (containerME in containerMEs) {
                        val container = Container(
                            containerId = containerME.containerId!!,
                            containerType = containerME.containerType!!,
                            parentContainerID = containerME.parentContainerID,
                            description = containerME.description!!,
                            availableBookingTypes = availableBookingTypes
                        )
                        container.children = mutableListOf<Container>()
                        containers.add(container)
                    }

                    if(containers.isNotEmpty()){
                        Observable.just(Triple(it, containers.first().containerId, containers))
                    }else{
                        // No stored containers fails the chain, which ends in the error callback
                        // below.
                        Observable.error(IllegalStateException("no_container"))
                    }

                }
            }.flatMap {
                val token = it.first
                val containerId = it.second
                val containerList = it.third

                val formatter = ISODateTimeFormat.dateTime()

                // For date D the window runs from D followed by T00:00:00.000 to D followed by
                // T23:59:59.999, covering the whole day.
                val date = this.date + "T23:59:59.999"
                val dateFrom = this.date + "T00:00:00.000"

                // The request uses selectedContainerId from preferences, not the container id
                // carried in the triple.
                api.getBookingNotifications(token, selectedContainerId, dateFrom, date).flatMap {
                    // Images are attached both to direct package groups and to those nested under
                    // each actor.
                    for (notification in it) {
                        for (packageGroup in notification.packageGroups) {
                            assignImagesToPackageGroup(packageGroup, packageGroup.images)
                        }
                        for (actor in notification.actors) {
                            for (packageGroup in actor.packageGroups) {
                                assignImagesToPackageGroup(packageGroup, packageGroup.images)
                            }
                        }
                    }
                    Observable.just(it)
                }.flatMap {
                    // Only the third element, the notification list, is read by the subscriber.
                    Observable.just(Triple(containerId, containerList, it))
                }

            }.applyTokenRefreshForUser(api, spManager)
            .applySchedulers()

        // isRequesting is cleared only after the UI has received the list.
        observable.subscribe({
            notifications = it.third
            hideLoader()
            sendNotificationsToUI(this.notifications!!)
            isRequesting = false
        }, {
            // The flag is cleared on failure as well, so a later request is not blocked.
            hideLoader()
            handleError(it.type())
            isRequesting = false
        })

    }

    private fun notifyLoginRequired() {
        // All stored preferences are cleared before the UI is told that a login is required.
        spManager.clear()
        sendMessageToUI(NotificationMessage(3, date))
    }

    private fun handleError(error: Error) {
        when (error) {
            Error.NETWORK_ERROR -> showToast(R.string.network_error)
            Error.UNAUTHORIZED, Error.INVALID_CREDENTIALS -> {
              notifyLoginRequired()
            }
            else -> {
                showToast(R.string.something_went_wrong)
            }
        }
    }

    /**
     * Sorts images by type: type 1 goes to goodsImages and type 2 to docImages, and any other type
     * is ignored. Each list is created only when its first image arrives, and images are appended
     * on every call. If an existing list is not a MutableList, the add is silently skipped.
     */
    private fun assignImagesToPackageGroup(packageGroup: PackageGroup, images: List<PackageGroupImage>?) {
        for (packageImage in images?.filter { packageGroupImage -> packageGroupImage.type == 1 }!!) {
            if (packageGroup.goodsImages == null) {
                packageGroup.goodsImages = mutableListOf()
            }
            (packageGroup.goodsImages as? MutableList)?.add(
                PackageGroupPhotoModel(
                    imageId = packageImage.imageId,
                    url = packageImage.path,
                    isInternal = false))
        }

        for (packageImage in images.filter { packageGroupImage -> packageGroupImage.type == 2 }) {
            if (packageGroup.docImages == null) {
                packageGroup.docImages = mutableListOf()
            }
            (packageGroup.docImages as? MutableList)?.add(
                PackageGroupPhotoModel(
                    imageId = packageImage.imageId,
                    url = packageImage.path,
                    isInternal = false))
        }
    }

    private fun showToast(resId: Int) {
        sendMessageToUI(NotificationMessage(-3, resId, date))
    }

    private fun hideLoader() {
        sendMessageToUI(NotificationMessage(2, date))
    }

    private fun showLoader() {
        sendMessageToUI(NotificationMessage(1, date))
    }

    fun sendNotificationsToUI(notifications: List<Notification>, searchTerm: String = "") {
        this.notifications = notifications
        // Arrival timestamps are formatted as yyyy-MM-dd and compared with this.date, so the date
        // string must use that pattern to match.
        val formatter = DateTimeFormat.forPattern("yyyy-MM-dd")
        val container = database.containerDAO()

        // Looks up the first notification's destination container and keeps the parent id of the
        // first row returned.
        if (notifications.isNotEmpty()) selectedContainerId =
            container.getContainerById(notifications[0].destinationContainerId!!)[0].parentContainerID!!

        val createdList = ArrayList<NotificationUIModel>()
        val arrivedList = ArrayList<NotificationUIModel>()

        // Created means status CREATED, an estimated arrival on this date and no actual arrival
        // yet.
        val createdNotifications = notifications.filter {
            it.statusDescription == "CREATED" &&
                    this.date == it.estimatedArrival?.toString(formatter) &&
                    it.actualArrival == null
        }

        for (notification in createdNotifications) {
            generateAndAddNotificationUIModel(notification, createdList, searchTerm)
        }

        // Arrived means any other status with an actual arrival on this date. A CREATED item that
        // already has an actual arrival lands in neither list.
        val arrivedNotifications = notifications.filter {
            it.statusDescription != "CREATED" &&
                    this.date == it.actualArrival?.toString(formatter)
        }

        for (notification in arrivedNotifications) {
            generateAndAddNotificationUIModel(notification, arrivedList, searchTerm)
        }

        // The arrived list is passed before the created list. The header name comes from the first
        // notification and is null when the list is empty.
        val notificationUIModelContainer = NotificationUIModelContainer(
            arrivedList,
            createdList,
            notifications.firstOrNull()?.destinationContainerName,
            false)

        sendMessageToUI(NotificationMessage(notificationUIModelContainer, this.date))
    }

    fun onNotificationSelected(notificationId: String) {
        // The lookup needs the cached list, so nothing happens before a fetch has succeeded.
        if (selectedContainerId != null && notifications != null) {
            val notification = notifications!!.find { it.notificationId == notificationId }
            notification?.let {
                // The shared NotificationTransfer is filled before the UI gets the selection
                // message.
                NotificationTransfer.getInstance().populateNotification(
                    notification = it,
                    date = this.date,
                    containerId = selectedContainerId,
                    locale = resolveLocale(spManager)
                )
                sendMessageToUI(NotificationMessage(
                    notificationId = it.notificationId,
                    date = this.date,
                    containerId = this.selectedContainerId,
                    actorID = it.relatedActorId
                ))
            }
        }
    }

    /**
     * Counts package items, collects supplier names without duplicates in first-seen order, and
     * notes whether any package group has images, across both direct and actor-level groups.
     */
    private fun generateAndAddNotificationUIModel(
        notification: Notification,
        targetList: MutableList<NotificationUIModel>,
        searchTerm: String
    ) {
        var packages = 0
        var imagePresent = false
        val suppliers = LinkedHashSet<String>()

        for (packageGroup in notification.packageGroups) {
            suppliers.add(packageGroup.supplierName)

            packages += packageGroup.packageItems.size

            if (!imagePresent) {
                imagePresent = packageGroup.images.isNotEmpty()
            }
        }

        for (actor in notification.actors) {
            for (packageGroup in actor.packageGroups) {
                suppliers.add(packageGroup.supplierName)

                packages += packageGroup.packageItems.size

                if (!imagePresent) {
                    imagePresent = packageGroup.images.isNotEmpty()
                }
            }
        }

        var addToList = true
        // A non-empty term keeps the notification if the lower-cased destination name or any
        // lower-cased supplier name contains it. The term itself is compared as given.
        if (searchTerm.isNotEmpty()) {
            if (notification.destinationContainerName?.toLowerCase()?.contains(searchTerm) != true
            ) {
                var found = false
                for(supplier in suppliers){
                    if(supplier.toLowerCase().contains(searchTerm)){
                        found = true
                        break
                    }
                }

                if(!found){
                    addToList = false
                }
            }
        }
        if (addToList) {
            // Suppliers are joined with ", ". For example, groups from suppliers A, B and A give
            // "A, B".
            val suppliersBuilder = StringBuilder()

            for (supplier in suppliers) {
                if (suppliersBuilder.isNotEmpty()) {
                    suppliersBuilder.append(", ")
                }
                suppliersBuilder.append(supplier)

            }

            // The package total is passed as a string, for example 3 items plus 2 items gives "5".
            targetList.add(
                NotificationUIModel(
                    notificationId = notification.notificationId,
                    destination = notification.destinationContainerName,
                    suppliers = suppliersBuilder.toString(),
                    packageCount = packages.toString(),
                    isExpress = notification.isExpress,
                    hasImages = imagePresent
                ))
        }
    }
}
