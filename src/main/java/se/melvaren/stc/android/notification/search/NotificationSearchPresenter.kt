/*
 * Fetches the notifications for one container and one day from StcAPI, caches the list, and turns
 * it into UI models, optionally narrowed by a search term. Loader, toast, login, list and
 * selection messages go out through sendMessageToUI. One shared instance lives in the companion
 * object, and destroy clears it together with the bus subscription. An UpdateNotificationMessage
 * for the same date drops the cache and forces a new fetch. The isRequesting flag stops a second
 * fetch from starting while one is pending.
 */
package se.melvaren.stc.android.notification.search

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.ISODateTimeFormat
import se.melvaren.stc.android.R
import se.melvaren.stc.android.base.BasePresenter
import se.melvaren.stc.android.config.Error
import se.melvaren.stc.android.config.RxBus
import se.melvaren.stc.android.config.SharedPrefManager
import se.melvaren.stc.android.config.applySchedulers
import se.melvaren.stc.android.config.applyTokenRefreshForUser
import se.melvaren.stc.android.config.resolveLocale
import se.melvaren.stc.android.config.type
import se.melvaren.stc.android.net.StcAPI
import se.melvaren.stc.android.net.model.Notification
import se.melvaren.stc.android.notification.detail.NotificationTransfer
import se.melvaren.stc.android.notification.overview.NotificationUIModel
import se.melvaren.stc.android.notification.overview.UpdateNotificationMessage

class NotificationSearchPresenter private constructor(
    sharedBus: RxBus,
    private val stcAPI: StcAPI,
    private val sharedPrefManager: SharedPrefManager,
    private val containerId: String,
    private val date: String
) : BasePresenter<NotificationSearchMessage>(sharedBus) {


    /**
     * Set just before subscribing and cleared in both the success and error callbacks, so a call
     * made during a pending fetch returns early.
     */
    private var isRequesting: Boolean = false

    private var messageSubscription: Disposable? = null
    /**
     * Null means nothing is loaded yet. A non-null value lets requestNotifications skip the
     * network unless it is asked to refresh.
     */
    var notifications: List<Notification>? = null

    init {
        // Kept so destroy can dispose it. Without that, the bus would keep delivering messages to
        // a destroyed presenter.
        messageSubscription = sharedBus.toObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    when (it) {
                        is UpdateNotificationMessage -> {
                            // The dates are compared as plain strings, so only a message with
                            // exactly this presenter's date string triggers a reload.
                            if (it.date == date) {
                                notifications = null
                                // Clearing the cache first means that, until the new list arrives,
                                // notificationSearch sends nothing and onNotificationSelected
                                // finds no match.
                                requestNotifications(true)
                            }
                        }
                    }
                }
    }


    override fun destroy() {
        messageSubscription?.dispose()
        // Clearing the shared instance lets the next getInstance call build a presenter with new
        // containerId and date values.
        sharedInstance = null
    }

    fun requestNotifications(isRefresh: Boolean = false) {
        // The loader is shown before the in-flight check, so an early return still leaves it
        // visible until the pending request's callback hides it.
        showLoader()

        if (isRequesting) {
            return
        }

        if (notifications != null && !isRefresh) {
            hideLoader()
            sendNotificationsToUI(notifications!!)
            return
        }

        // The request asks for midnight of the day before date through 23:59:59.999 on date, in
        // ISO format with any "Z" removed. For a day D, the window runs from D−1 at 00:00:00.000
        // to D at 23:59:59.999.
        isRequesting = true

        // The token is read on every subscription so a refreshed token is used on retry
        Observable.defer { Observable.just(sharedPrefManager.userToken) }
                .flatMap { token ->
                    stcAPI.getNotifications(
                            token = token,
                            containerId = containerId,
                            fromDate = DateTime.parse(date, DateTimeFormat.forPattern("yyyy-MM-dd"))
                                    .minusDays(1)
                                    .toString(ISODateTimeFormat.dateTime())
                                    .replace("Z", ""),
                            toDate = DateTime.parse(date, DateTimeFormat.forPattern("yyyy-MM-dd"))
                                    .withHourOfDay(23)
                                    .withMinuteOfHour(59)
                                    .withSecondOfMinute(59)
                                    .withMillisOfSecond(999)
                                    .toString(ISODateTimeFormat.dateTime())
                                    .replace("Z", "")
                    )
                }
                .applyTokenRefreshForUser(stcAPI, sharedPrefManager)
                .applySchedulers()
                .subscribe(
                        { listResponse ->
                            notifications = listResponse
                            // The cache is stored before the loader is hidden and the list is
                            // sent, so later searches use this response.
                            hideLoader()
                            sendNotificationsToUI(notifications!!)
                            isRequesting = false
                        },
                        {
                            hideLoader()
                            // The loader is hidden and a code message is sent before the error is
                            // mapped to a toast or a logout.
                            sendMessageToUI(NotificationSearchMessage(5))
                            handleError(it.type())
                            isRequesting = false
                        }
                )
    }

    /**
     * Returns null and sends nothing when no list is cached. The term is lowercased here because
     * the matching side lowercases only the names.
     */
    fun notificationSearch(searchTerm: String) = notifications?.run {
        sendNotificationsToUI(this, searchTerm.toLowerCase())
    }

    fun onNotificationSelected(notificationId: String) {
        // The first notification with a matching id is used. An unknown id does nothing.
        val selectedNotification = notifications?.firstOrNull { it.notificationId == notificationId }
        selectedNotification?.apply {
            // The shared transfer object is filled in before the selection message is sent.
            NotificationTransfer.getInstance().populateNotification(
                    notification = this,
                    containerId = containerId,
                    date = date,
                    locale = resolveLocale(sharedPrefManager)
            )
            sendMessageToUI(NotificationSearchMessage(notificationId, containerId))
        }
    }

    private fun notifyLoginRequired() {
        // Stored preferences, including the user token, are cleared before the UI is told a login
        // is needed.
        sharedPrefManager.clear()
        sendMessageToUI(NotificationSearchMessage(3))
    }

    // Handles the error accordingly
    private fun handleError(error: Error) {
        when (error) {
            Error.NETWORK_ERROR -> showToast(R.string.network_error)
            // Both credential errors lead to the same logout path.
            Error.INVALID_CREDENTIALS, Error.UNAUTHORIZED -> notifyLoginRequired()
            else -> showToast(R.string.something_went_wrong)
        }
    }

    private fun showToast(messageResId: Int) {
        sendMessageToUI(NotificationSearchMessage(-3, messageResId))
    }

    private fun hideLoader() {
        sendMessageToUI(NotificationSearchMessage(2))
    }

    private fun showLoader() {
        sendMessageToUI(NotificationSearchMessage(1))
    }

    /**
     * Sends the pending notifications expected on the date first, then the ones that arrived on it.
     */
    private fun sendNotificationsToUI(notifications: List<Notification>, searchTerm: String = "") {
        val notificationUIModelList = mutableListOf<NotificationUIModel>()

        // The first group holds CREATED notifications whose estimated arrival falls on date and
        // that have no actual arrival yet. A CREATED notification that already has an actual
        // arrival appears in neither group.
        notifications.filter {
            it.statusDescription == "CREATED" &&
                    date == it.estimatedArrival?.toString(DateTimeFormat.forPattern("yyyy-MM-dd")) &&
                    it.actualArrival == null
        }.forEach {
            generateAndAddNotificationUIModel(notification = it, searchTerm = searchTerm, targetList = notificationUIModelList)
        }

        // The second group holds every other status whose actual arrival is on date. Items from
        // the previous day that the fetch window brought in are dropped here.
        notifications.filter {
            it.statusDescription != "CREATED" &&
                    date == it.actualArrival?.toString(DateTimeFormat.forPattern("yyyy-MM-dd"))
        }.forEach {
            generateAndAddNotificationUIModel(notification = it, searchTerm = searchTerm, targetList = notificationUIModelList)
        }

        // The list is sent even when it is empty, so the UI is cleared when nothing matches.
        sendMessageToUI(NotificationSearchMessage(notifications = notificationUIModelList))
    }

    private fun generateAndAddNotificationUIModel(
            notification: Notification,
            targetList: MutableList<NotificationUIModel>,
            searchTerm: String
    ) {
        var numberOfPackages: Int = 0
        var hasImages = false
        val supplierNames = mutableSetOf<String>()

        // Suppliers and package counts are gathered from the notification's own groups and from
        // each actor's groups. The set removes duplicate supplier names. For example, two groups
        // from one supplier with 2 and 3 items give one name and a count of 5.
        notification.packageGroups.forEach {
            supplierNames.add(it.supplierName)
            numberOfPackages += it.packageItems.size
            // Once any group has images, hasImages stays true.
            if (!hasImages) {
                hasImages = it.images.isNotEmpty()
            }
        }

        notification.actors.forEach {
            it.packageGroups.forEach {
                supplierNames.add(it.supplierName)
                numberOfPackages += it.packageItems.size
                if (!hasImages) {
                    hasImages = it.images.isNotEmpty()
                }
            }
        }

        var shouldAdd = true

        // An empty term keeps every notification. Otherwise a match in the destination name or in
        // any supplier name keeps it, and a null destination counts as no match.
        if (searchTerm.isNotEmpty()) {
            shouldAdd = notification.destinationContainerName?.toLowerCase()?.contains(searchTerm) == true ||
                    supplierNames.any { it.toLowerCase().contains(searchTerm) }
        }

        if (shouldAdd) {
            // Supplier names are joined with ", " in the order they were first added to the set.
            val allSuppliers = StringBuilder()
            supplierNames.forEach {
                if (allSuppliers.isNotEmpty()) {
                    allSuppliers.append(", ")
                }
                allSuppliers.append(it)
            }

            targetList.add(
                    NotificationUIModel(
                            notificationId = notification.notificationId,
                            destination = notification.destinationContainerName,
                            suppliers = allSuppliers.toString(),
                            packageCount = numberOfPackages.toString(),
                            isExpress = notification.isExpress,
                            hasImages = hasImages
                    )
            )
        }
    }

    companion object {
        private var sharedInstance: NotificationSearchPresenter? = null

        fun getInstance(
                bus: RxBus,
                stcAPI: StcAPI,
                spManager: SharedPrefManager,
                containerId: String,
                date: String
        ): NotificationSearchPresenter {
            // An existing instance is returned unchanged, and the arguments passed in are ignored
            // until destroy clears it.
            var presenter: NotificationSearchPresenter? = sharedInstance
            if (presenter == null) {
                presenter = NotificationSearchPresenter(sharedBus = bus, stcAPI = stcAPI, sharedPrefManager = spManager, containerId = containerId, date = date)
                sharedInstance = presenter
            }
            return presenter
        }
    }
}
