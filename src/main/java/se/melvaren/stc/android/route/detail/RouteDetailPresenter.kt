/*
 * Runs the detail screen for one actor (stop) on a route by pushing numbered RouteDetailMessage
 * codes to the UI through the bus, for example 1 and 2 to show and hide the loader, -3 for a
 * toast, and -1 and -2 to open and close a progress message. It builds the actor detail from the
 * ActorTransfer cache, or else from the local database joined with api.getRoute, and keeps it in
 * actorDetail. Most other actions stay idle until that detail is loaded. Comments and a chosen
 * recipient are held here and checked by signClicked and deliver before a delivery body is posted.
 * One shared instance comes from getInstance, and destroy clears it along with the cache.
 */
package se.melvaren.stc.android.route.detail

import com.google.gson.Gson
import io.reactivex.Observable
import org.joda.time.DateTime
import se.melvaren.stc.android.R
import se.melvaren.stc.android.base.BasePresenter
import se.melvaren.stc.android.base.DialogDescriptor
import se.melvaren.stc.android.base.DialogType
import se.melvaren.stc.android.config.Error
import se.melvaren.stc.android.config.LogManager
import se.melvaren.stc.android.config.RxBus
import se.melvaren.stc.android.config.SharedPrefManager
import se.melvaren.stc.android.config.applySchedulers
import se.melvaren.stc.android.config.applyTokenRefreshForUser
import se.melvaren.stc.android.config.getErrorByCode
import se.melvaren.stc.android.config.type
import se.melvaren.stc.android.database.STCDatabase
import se.melvaren.stc.android.net.StcAPI
import se.melvaren.stc.android.net.model.Container
import se.melvaren.stc.android.net.model.DeliveryPackageItem
import se.melvaren.stc.android.net.model.DeliveryRequestBody

/**
 * The constructor is private, so instances come only from getInstance. The container, route and
 * actor ids stay fixed for the life of the instance.
 */
class RouteDetailPresenter private constructor(
    bus: RxBus, private val api: StcAPI, private val spManager: SharedPrefManager, private var containerId: String,
    private var routeId: String, private var actorId: String, private var logManager: LogManager, private var gson: Gson,
    private var database: STCDatabase
) : BasePresenter<RouteDetailMessage>(bus) {

    /**
     * Holds the recipient chosen in updateRecipient or resolved by name in deliver. recipientId is
     * null when no container user matched the name.
     */
    private data class SelectedRecipient(val recipientId: String?, val fullName: String, val recipientCompany: String?)

    /**
     * Prevents overlapping detail loads. It is set before subscribing and reset in both the
     * success and the error callback.
     */
    private var isRequesting = false
    /**
     * This stays uninitialized until the first successful load. Methods check isInitialized and do
     * nothing before that point.
     */
    private lateinit var actorDetail: ActorDetailUIModel
    /**
     * Only assigning a whole map runs this setter, which joins the values with ", " and sends code
     * 11. A map holding "Late" and "Gate closed" yields "Late, Gate closed" in HashMap iteration
     * order. Changing the map in place sends nothing.
     */
    var comments: HashMap<String, String> = hashMapOf()
        set(value) {
            field = value

            var comments = ""
            for (comment in field.values) {
                if (comments.isNotEmpty()) comments += ", "
                comments += comment
            }
            sendMessageToUI(RouteDetailMessage(11, comments))

        }
    private var defaultRecipientCompany: String? = null
    private var selectedRecipient: SelectedRecipient? = null

    /**
     * Code 12 asks the UI to show a yes/no dialog explaining why phone permission is needed.
     */
    fun notifyPhonePermissionDeclined() {
        val dd = DialogDescriptor(
            DialogType.POSITIVE_NEGATIVE,
            title = R.string.permission_required,
            message = R.string.phone_permission_required_message,
            positiveText = R.string.yes,
            negativeText = R.string.no
        )
        sendMessageToUI(RouteDetailMessage(12, dd))
    }

    /**
     * Same dialog pattern as the phone case, but sent under code 17 for storage access needed by
     * photos.
     */
    fun notifyStoragePermissionDeclined() {
        val dd = DialogDescriptor(
            DialogType.POSITIVE_NEGATIVE,
            title = R.string.permission_required,
            message = R.string.external_storage_required_for_photos,
            positiveText = R.string.yes,
            negativeText = R.string.no
        )
        sendMessageToUI(RouteDetailMessage(17, dd))
    }

    fun notifyImageCleanupRequired() {
        sendMessageToUI(RouteDetailMessage(15))
    }

    /**
     * Code 18 asks the user to confirm marking the stop as not delivered.
     */
    fun noDeliveryClicked() {
        val dd = DialogDescriptor(
            DialogType.POSITIVE_NEGATIVE,
            title = R.string.confirm,
            message = R.string.no_delivery_confirmation_message,
            positiveText = R.string.yes,
            negativeText = R.string.no
        )
        sendMessageToUI(RouteDetailMessage(18, dd))
    }

    /**
     * The loader is shown before the isRequesting check so a repeated call still shows it; the
     * in-flight request hides it when done. Once a detail is loaded, it and the recipient text are
     * re-sent with no network call.
     */
    fun requestDetail() {
        showLoader()
        if (isRequesting) return
        if (this::actorDetail.isInitialized) {
            hideLoader()
            requestRecipientText()
            sendMessageToUI(RouteDetailMessage(actorDetail))
            return
        }
        isRequesting = true

        // Deferring reads the token each time the chain is subscribed, not once when it is built.
        val request = Observable.defer {
            Observable.just(spManager.userToken)
        }.flatMap { token ->
            ActorTransfer.getInstance().getActorDetail(routeId, actorId)?.let { Observable.just(it) }
                ?: run {
                    // Every `!!` on the DAO results can throw inside flatMap. Rx routes such a
                    // throw to the error callback below.
                    val containersFromDB = database.containerDAO()!!.all

                    val unloadingAreaTypes = database.availableBookingTypeDAO()!!.all
                    val containers = ArrayList<Container>()
                    containersFromDB!!.forEach {
                        val container = Container(
                            it.containerId!!,
                            it.containerType!!,
                            it.parentContainerID,
                            it.description!!,
                            unloadingAreaTypes
                        )
                        // Containers start with empty children. Here they are only used to look up
                        // a description by id.
                        container.children = ArrayList()
                        containers.add(container)
                    }

                    // Unloading areas are read before the route call and paired with the
                    // containers and the route in a Triple.
                    val unloadingAreas = database.unloadingAreaDAO()!!.all
                    api.getRoute(token, containerId, routeId).flatMap { route ->
                        Observable.just(Triple(containers, unloadingAreas, route))

                    }.flatMap {
                        // When the route has no actor with this id, the chain fails with
                        // "no_actor", which the error callback turns into dialog code 5.
                        val matchingActor = it.third.actors.find { it.actorID == actorId }
                        if (matchingActor != null) {
                            // Only the first access-list entry picks the unloading area, and
                            // get(0) throws on an empty list. A missing area leaves both the
                            // container description and the color null.
                            val ual = it.second!!.find { it.unloadingAreaID == matchingActor.accessList.get(0).unloadingAreaID }
                            val container = it.first.find { it.containerId == ual?.containerID }
                            // This fills the cache from the route data and the current
                            // detailed-view preference. The entry is then read back so both paths
                            // emit the same model.
                            ActorTransfer.getInstance().populateActorDetail(
                                it.third.blcRouteId,
                                it.third.reference,
                                it.third.routeDate,
                                container?.description,
                                ual?.color, matchingActor, spManager.showDetailedRoute
                            )
                            Observable.just(ActorTransfer.getInstance().getActorDetail(routeId, actorId)!!)
                        } else Observable.error<ActorDetailUIModel> { IllegalStateException("no_actor") }
                    }
                }
        }

        // On success the detail is stored and sent, then the recipient text goes out as code 7. A
        // chosen recipient wins over the detail's recipientName; full name X with company Y is
        // shown as "X (Y)".
        request.applyTokenRefreshForUser(api, spManager).applySchedulers().subscribe({
            hideLoader()
            isRequesting = false
            actorDetail = it
            sendMessageToUI(RouteDetailMessage(actorDetail))

            if (selectedRecipient != null) {
                var name = selectedRecipient!!.fullName
                if (selectedRecipient!!.recipientCompany != null)
                    name += " (${selectedRecipient!!.recipientCompany})"
                sendMessageToUI(RouteDetailMessage(7, name))
            } else it.recipientName?.let { name ->
                sendMessageToUI(RouteDetailMessage(7, name))
            }
        }, {
            hideLoader()
            isRequesting = false
            // The no-actor case is recognized only by exception type and exact message. Every
            // other error goes to handleError.
            if (it is IllegalStateException && it.message == "no_actor") sendMessageToUI(
                RouteDetailMessage(
                    5,
                    DialogDescriptor(
                        DialogType.POSITIVE,
                        title = R.string.sorry,
                        message = R.string.problem_loading_detail,
                        positiveText = R.string.ok
                    )
                )
            )
            else
                handleError(it.type())
        })
    }

    /**
     * Sends the recipient text as code 7, preferring the chosen recipient. Otherwise it uses the
     * loaded detail's recipientName, and sends nothing if neither exists.
     */
    fun requestRecipientText() {
        if (selectedRecipient != null) {
            var name = selectedRecipient!!.fullName
            if (selectedRecipient!!.recipientCompany != null)
                name += " (${selectedRecipient!!.recipientCompany})"
            sendMessageToUI(RouteDetailMessage(7, name))
        } else if (this::actorDetail.isInitialized && actorDetail.recipientName != null) {
            var name = actorDetail.recipientName!!
            if (defaultRecipientCompany != null)
                name += " ($defaultRecipientCompany)"
            sendMessageToUI(RouteDetailMessage(7, name))
        }
    }

    /**
     * Sends the unloading area id and the current recipient name under code 6. The name is null
     * when no recipient is chosen and the detail has none.
     */
    fun onRecipientClicked() {
        if (this::actorDetail.isInitialized)
            sendMessageToUI(
                RouteDetailMessage(
                    actorDetail.unloadingAreaId, (if (selectedRecipient != null) {
                        var name = selectedRecipient!!.fullName
                        if (selectedRecipient!!.recipientCompany != null)
                            name += " (${selectedRecipient!!.recipientCompany})"
                        name
                    } else actorDetail.recipientName), 6
                )
            )
    }

    /**
     * Code 13 carries the route title and the "routeId_actorId" key. Route "R1" with actor "A7"
     * gives "R1_A7", the same key used by directoryForPhotos and startDeliveryRequest.
     */
    fun onAddPhotosClicked() {
        if (this::actorDetail.isInitialized)
            sendMessageToUI(
                RouteDetailMessage(
                    actorDetail.routeTitle, actorDetail.routeId + "_" + actorDetail.actorId, 13
                )
            )
    }

    val directoryForPhotos: String?
        get() = if (this::actorDetail.isInitialized) "${actorDetail.routeId}_${actorDetail.actorId}" else null

    /**
     * Hands the whole comments map to the UI, not the joined string.
     */
    fun onCommentClicked() {
        sendMessageToUI(RouteDetailMessage(comments))
    }

    /**
     * A manual choice replaces any earlier one, including a recipient resolved during a previous
     * deliver.
     */
    fun updateRecipient(recipientId: String?, recipientFullName: String, recipientCompany: String?) {
        selectedRecipient = SelectedRecipient(recipientId, recipientFullName, recipientCompany)
        var name = recipientFullName
        if (recipientCompany != null)
            name += " ($recipientCompany)"
        sendMessageToUI(RouteDetailMessage(7, name))
    }

    fun deliver(
        signature: String?, imageList: List<String>, deliveryWithoutSignature: Boolean,
        isNoDelivery: Boolean
    ) {
        // a delivery without signature or with unselected packages needs a comment,
        // a normal delivery needs a recipient and a signature
        if (!this::actorDetail.isInitialized) return

        // Delivering without a signature needs at least one comment.
        if (deliveryWithoutSignature && comments.isEmpty()) {
            showToast(R.string.no_comments)
            return
        }

        // For a no-delivery, every item is added as UNABLE_TO_DELIVER, so the count check below
        // always passes. Otherwise only selected items are added; with 5 items and 3 selected, 3
        // are confirmed and a comment becomes required.
        val packages = ArrayList<DeliveryPackageItem>()
        var totalItems = 0
        for (group in actorDetail.packageGroups)
            for (item in group.items) {
                totalItems++
                if (isNoDelivery) packages.add(DeliveryPackageItem(item.id, "UNABLE_TO_DELIVER"))
                else if (item.isSelected) packages.add(DeliveryPackageItem(item.id, "DELIVERY_CONFIRMED"))
            }
        if (totalItems != packages.size && comments.isEmpty()) {
            showToast(R.string.no_comments)
            return
        }
        // A no-delivery skips the recipient check.
        if (!isNoDelivery && selectedRecipient == null && actorDetail.recipientName.isNullOrBlank()) {
            showToast(R.string.must_select_recipient)
            return
        }
        // A signature is needed unless the delivery is marked without signature or as no-delivery.
        if (!deliveryWithoutSignature && signature == null && !isNoDelivery) {
            showToast(R.string.add_signature)
            return
        }

        // Opens the progress message. Both callbacks close it with -2.
        sendMessageToUI(RouteDetailMessage(-1, R.string.requesting))

        // These values are joined with "," and no space, unlike the ", " used for the UI text.
        var comments = ""
        for (comment in this.comments.values) {
            if (comments.isNotEmpty()) comments += ","
            comments += comment
        }

        // Picks the recipient: none for a no-delivery, the chosen one if set, or else a lookup
        // among the users of the area's container.
        val deliveryRequest = Observable.defer { Observable.just(spManager.userToken) }.flatMap {
            if (isNoDelivery) Observable.just(Pair<String, SelectedRecipient?>(it, null))
            else if (selectedRecipient != null) Observable.just(Pair<String, SelectedRecipient?>(it, selectedRecipient!!))
            else {
                // filter out the user id by full name
                api.getUnloadingArea(it, actorDetail.unloadingAreaId).flatMap { area ->
                    api.getUsersForContainer(it, area.containerId)
                }.flatMap { users ->
                    val recipient = users.find { actorDetail.recipientName == (it.firstName + " " + it.lastName) }
                    // The match needs exactly firstName + " " + lastName. With no match, the
                    // detail's name is still sent with a null id and company. The result is
                    // stored, so a later deliver skips the lookup. The `!!` holds because
                    // validation rejected a blank recipientName on this path.
                    val selectedRecipient = SelectedRecipient(recipient?.userId, actorDetail.recipientName!!, recipient?.company)
                    this.selectedRecipient = selectedRecipient
                    Observable.just(Pair<String, SelectedRecipient?>(it, selectedRecipient))
                }
            }
        }.flatMap {
            val selectedRecipient = it.second
            val userToken = it.first

            // The timestamp is taken when the token emits. Comments become null when empty, and
            // the last argument is true exactly when no signature was given.
            val deliveryRequest = DeliveryRequestBody(
                DateTime.now(), selectedRecipient?.recipientId,
                selectedRecipient?.fullName,
                if (comments.isNotEmpty()) comments else null,
                signature,
                packages,
                imageList,
                actorId,
                routeId,
                signature == null
            )
            api.deliver(userToken, deliveryRequest)
        }.flatMap {
            // Passes the response through unchanged.
            Observable.just(it)
        }

        // A response reporting success starts image cleanup (code 15) and then the success dialog
        // (code 9). Otherwise its status code is mapped by getErrorByCode.
        deliveryRequest.applyTokenRefreshForUser(api, spManager).applySchedulers().subscribe({
            sendMessageToUI(RouteDetailMessage(-2))
            if (it.isSuccessful) {
                notifyImageCleanupRequired()
                val dd = DialogDescriptor(
                    DialogType.POSITIVE,
                    R.string.success,
                    message = if (isNoDelivery) R.string.marked_not_delivered else R.string.delivery_success,
                    positiveText = R.string.ok
                )
                sendMessageToUI(RouteDetailMessage(9, dd))
            } else handleError(getErrorByCode(it.code()))
        }, {
            // Thrown errors are logged before the progress message closes.
            logManager.error(it)
            sendMessageToUI(RouteDetailMessage(-2))
            handleError(it.type())
        })
    }

    /**
     * Runs the same partial-selection and recipient checks as deliver, without the no-delivery
     * case. Code 8 then opens signing.
     */
    fun signClicked() {
        if (!this::actorDetail.isInitialized) return
        val packages = ArrayList<String>()
        var totalItems = 0
        for (group in actorDetail.packageGroups)
            for (item in group.items) {
                totalItems++
                if (item.isSelected) packages.add(item.id)
            }
        if (totalItems != packages.size) {
            if (comments.isEmpty()) {
                showToast(R.string.no_comments)
                return
            }
        }
        if (selectedRecipient == null && actorDetail.recipientName.isNullOrBlank()) {
            showToast(R.string.must_select_recipient)
            return
        }

        sendMessageToUI(RouteDetailMessage(8))
    }

    fun notifyImageProcessingStarted() {
        sendMessageToUI(RouteDetailMessage(-1, R.string.requesting))
    }

    fun notifyImageProcessingEnded() {
        sendMessageToUI(RouteDetailMessage(-2))
    }

    /**
     * Code 16 carries the same "routeId_actorId" key used for photos.
     */
    fun startDeliveryRequest() {
        if (!this::actorDetail.isInitialized) return

        val routeDetails = "${actorDetail.routeId}_${actorDetail.actorId}"
        sendMessageToUI(RouteDetailMessage(16, routeDetails))
    }

    /**
     * Clears stored preferences and cached images, then sends code 3 to ask the user to log in
     * again.
     */
    private fun notifyLoginRequired() {
        spManager.clear()
        notifyImageCleanupRequired()
        sendMessageToUI(RouteDetailMessage(3))
    }

    /**
     * Unauthorized and invalid-credential errors both log the user out. Network errors get their
     * own toast, and all other errors get a generic one.
     */
    private fun handleError(error: Error) {
        when (error) {
            Error.NETWORK_ERROR -> showToast(R.string.network_error)

            Error.UNAUTHORIZED -> notifyLoginRequired()

            Error.INVALID_CREDENTIALS -> notifyLoginRequired()

            else -> showToast(R.string.something_went_wrong)
        }
    }

    /**
     * Runs only on a real change. With a detail loaded, requestDetail re-sends the updated model
     * without a network call. Otherwise the new preference feeds populateActorDetail.
     */
    fun updateRouteDetailsViewPreference(showDetails: Boolean) {
        if (showDetails != spManager.showDetailedRoute) {
            spManager.showDetailedRoute = showDetails
            if (this::actorDetail.isInitialized)
                actorDetail.shouldShowDetails = showDetails
            requestDetail()
        }
    }

    private fun showLoader() {
        sendMessageToUI(RouteDetailMessage(1))
    }

    private fun hideLoader() {
        sendMessageToUI(RouteDetailMessage(2))
    }

    private fun showToast(message: Int) {
        sendMessageToUI(RouteDetailMessage(-3, message))
    }

    companion object {
        /**
         * The single shared presenter, kept until destroy.
         */
        private var presenter: RouteDetailPresenter? = null

        fun getInstance(
            bus: RxBus, api: StcAPI, spManager: SharedPrefManager, containerId: String, routeId: String,
            actorId: String, logManager: LogManager, gson: Gson, database: STCDatabase
        ): RouteDetailPresenter {
            // When an instance exists, every argument is ignored, including different route or
            // actor ids, until destroy resets it.
            if (presenter == null)
                presenter = RouteDetailPresenter(bus, api, spManager, containerId, routeId, actorId, logManager, gson, database)
            return presenter!!
        }
    }

    /**
     * Clearing both the cache and the singleton makes the next getInstance rebuild the detail for
     * its own ids.
     */
    override fun destroy() {
        ActorTransfer.getInstance().clear()
        presenter = null
    }
}
