/*
 * Presents the package groups of one actor on one route. It fetches the actor's detail once,
 * caches it and sends it to the UI as RouteDetailPaginatedMessage values. A single shared instance
 * is kept per container, route and actor id. requestDetail first looks in the ActorTransfer cache;
 * otherwise it reads containers, booking types and unloading areas from the local database,
 * fetches the route from the API and builds the detail from it. Errors become dialogs, toasts or a
 * login prompt through handleError, and destroy drops the shared instance.
 */
package se.melvaren.stc.android.route.detail.pagination

import io.reactivex.Observable
import se.melvaren.stc.android.R
import se.melvaren.stc.android.base.BasePresenter
import se.melvaren.stc.android.base.DialogDescriptor
import se.melvaren.stc.android.base.DialogType
import se.melvaren.stc.android.config.Error
import se.melvaren.stc.android.config.RxBus
import se.melvaren.stc.android.config.SharedPrefManager
import se.melvaren.stc.android.config.applySchedulers
import se.melvaren.stc.android.config.applyTokenRefreshForUser
import se.melvaren.stc.android.config.type
import se.melvaren.stc.android.database.STCDatabase
import se.melvaren.stc.android.net.StcAPI
import se.melvaren.stc.android.net.model.Actor
import se.melvaren.stc.android.net.model.Container
import se.melvaren.stc.android.route.detail.ActorDetailUIModel
import se.melvaren.stc.android.route.detail.ActorTransfer

class RouteDetailPaginatedPresenter private constructor(bus: RxBus,
                                                        private val api: StcAPI,
                                                        private val spManager: SharedPrefManager,
                                                        private var containerId: String,
                                                        private var routeId: String,
                                                        private var actorId: String,
                                                        private var database: STCDatabase) : BasePresenter<RouteDetailPaginatedMessage>(bus) {

    /**
     * Set while a request is in flight so that repeated calls to requestDetail do not start a
     * second subscription; it is cleared in both the success and the error callbacks.
     */
    private var isRequesting = false
    /**
     * Detail from the last successful request; once set, later calls answer from it without
     * touching ActorTransfer, the database or the network.
     */
    private var actorDetail: ActorDetailUIModel? = null

    companion object {

        /**
         * The one shared presenter; it is replaced whenever the requested ids differ and is
         * cleared by destroy.
         */
        private var instance: RouteDetailPaginatedPresenter? = null

        fun getInstance(bus: RxBus, api: StcAPI, spManager: SharedPrefManager, containerId: String, routeId: String, actorId: String, database: STCDatabase): RouteDetailPaginatedPresenter {
            val current = instance
            // The instance is reused only when all three ids match, which keeps its cached
            // actorDetail. When it is reused, the bus, api, spManager and database passed here are
            // ignored. Example: the same route with another actorId builds a new presenter with an
            // empty cache.
            if (current == null || current.containerId != containerId || current.routeId != routeId || current.actorId != actorId) {
                instance = RouteDetailPaginatedPresenter(
                        bus,
                        api,
                        spManager,
                        containerId,
                        routeId,
                        actorId,
                        database)

            }

            return instance!!
        }
    }

    fun requestDetail() {
        showLoader()

        // The loader messages above are sent even when this returns early, so a call during an
        // in-flight request shows the loader and relies on the pending request to hide it.
        if (isRequesting) return

        if (actorDetail != null) {
            hideLoader()
            sendMessageToUI(
                    RouteDetailPaginatedMessage(
                            actorDetail!!.packageGroups))
            return

        } else {
            isRequesting = true
        }

        // defer reads userToken at subscription time rather than when the chain is assembled.
        val observable = Observable.defer { Observable.just(spManager.userToken) }
                .flatMap { token ->
                    val transfer = ActorTransfer.getInstance()
                    // A detail already built in ActorTransfer skips both the database reads and
                    // the network call.
                    val generatedActorDetail = transfer.getActorDetail(routeId, actorId)
                    if (generatedActorDetail != null) {
                        return@flatMap Observable.just<ActorDetailUIModel>(generatedActorDetail)
                    } else {

                        // Fetch from local database before request

                        // Get containers from db
                        val containerTable = database
                                .containerDAO()!!
                                .all!!

                        // The same booking-type list is handed to every Container built below.
                        val availableBookingTypes = database.availableBookingTypeDAO()!!.all

                        // Convert table models to entities (and initialize booking type property)
                        val containersList = ArrayList<Container>()
                        // The !! on containerId, containerType and description throws inside
                        // flatMap for a row with a null value. RxJava turns that into an error,
                        // which reaches the generic branch of the error handler.
                        containerTable.mapTo(containersList) { containerTableModel ->
                            val container = Container(
                                    containerTableModel.containerId!!,
                                    containerTableModel.containerType!!,
                                    containerTableModel.parentContainerID,
                                    containerTableModel.description!!,
                                    availableBookingTypes)
                            // Each container starts with an empty children list; no parent/child
                            // links are built here.
                            container.children = arrayListOf()
                            container
                        }

                        val containers = containersList

                        val unloadingAreas = database.unloadingAreaDAO()!!.all

                        // The database results are bundled with the fetched route into a Triple so
                        // the next step receives all three together.
                        val actorDetailObservable = api.getRoute(token, containerId, routeId)
                                .flatMap { route ->
                                    Observable.just(
                                            Triple(
                                                    containers,
                                                    unloadingAreas,
                                                    route
                                            )
                                    )
                                }
                                .flatMap { (first, second, third) ->

                                    // Containers
                                    @Suppress("NAME_SHADOWING")
                                    val containers = first

                                    // Unloading areas
                                    @Suppress("NAME_SHADOWING")
                                    val unloadingAreas = second

                                    // Route
                                    @Suppress("NAME_SHADOWING")
                                    val route = third


                                    // The actor is matched by actorID against this presenter's
                                    // actorId; no match takes the no_actor error path below.
                                    val actors = route.actors

                                    // Find current actor
                                    val actor: Actor? = actors.find { actor1 -> actor1.actorID.equals(actorId) }

                                    // Populate if actor exists
                                    if (actor != null) {

                                        // Find unloading area for the actor's first access
                                        val unloadingArea = unloadingAreas!!
                                                .find { unloadingArea -> unloadingArea.unloadingAreaID
                                                        .equals(actor.accessList[0].unloadingAreaID) }

                                        // Container to get the description from
                                        val container = containers.find { container -> container.containerId
                                                .equals(unloadingArea?.containerID) }

                                        // Finally populate actor
                                        transfer.populateActorDetail(
                                                route.blcRouteId,
                                                route.reference,
                                                route.routeDate,
                                                container?.description,
                                                unloadingArea?.color,
                                                actor,
                                                spManager.showDetailedRoute
                                        )

                                        // Reads back the detail that populateActorDetail just
                                        // stored. The !! fails the stream if none is found under
                                        // routeId and actorId.
                                        Observable.just(transfer.getActorDetail(routeId, actorId)!!)

                                    } else {
                                        // The message text no_actor is the marker the error
                                        // handler checks to show a dialog instead of a toast.
                                        Observable.error<ActorDetailUIModel> { IllegalStateException("no_actor") }
                                    }
                                }

                        return@flatMap actorDetailObservable


                    }
                }.applyTokenRefreshForUser(api, spManager)
                .applySchedulers()

        observable.subscribe({ actorDetail ->
            hideLoader()
            // Cleared before caching so that a later call, with actorDetail now set, is served
            // from the cache.
            isRequesting = false
            this.actorDetail = actorDetail
            sendMessageToUI(
                    RouteDetailPaginatedMessage(
                            actorDetail.packageGroups))

        }) { throwable ->
            hideLoader()
            isRequesting = false
            // Only an IllegalStateException whose message is exactly no_actor gets the dialog.
            // Every other error, including other IllegalStateExceptions, sends code 3 and is
            // mapped by handleError.
            when (throwable) {
                is IllegalStateException -> if ((throwable as Throwable).message == "no_actor") {
                    val descriptor = DialogDescriptor(
                            type = DialogType.POSITIVE,
                            title = R.string.sorry,
                            message = R.string.problem_loading_detail,
                            positiveText = R.string.ok)

                    // The dialog only offers a positive button.
                    sendMessageToUI(RouteDetailPaginatedMessage(descriptor))

                } else {
                    sendMessageToUI(RouteDetailPaginatedMessage(3))
                    handleError((throwable as Throwable).type())
                }
            else -> {
                sendMessageToUI(RouteDetailPaginatedMessage(3))
                handleError((throwable as Throwable).type())
            }
            }
        }
    }

    override fun destroy() {
        instance = null
    }

    // ---
    // Handle error gracefully
    // ---

    private fun handleError(error: Error?) {
        // UNAUTHORIZED and INVALID_CREDENTIALS both require a new login; any other value,
        // including null, shows the generic toast.
        when (error) {
            Error.NETWORK_ERROR -> showToast(R.string.network_error)
            Error.UNAUTHORIZED -> notifyLoginRequired()
            Error.INVALID_CREDENTIALS -> notifyLoginRequired()
            else -> showToast(R.string.something_went_wrong)
        }
    }

    private fun showLoader() {
        // Code 4 is always sent before code 1 whenever the loader is shown.
        sendMessageToUI(RouteDetailPaginatedMessage(4))
        sendMessageToUI(RouteDetailPaginatedMessage(1))
    }

    private fun hideLoader() {
        sendMessageToUI(RouteDetailPaginatedMessage(2))
    }

    private fun showToast(message: Int) {
        // The second argument carries the string resource id of the toast text.
        sendMessageToUI(RouteDetailPaginatedMessage(-3, message))
    }

    private fun notifyLoginRequired() {
        // Stored preferences are cleared before the UI is told to log in again.
        spManager.clear()
        sendMessageToUI(RouteDetailPaginatedMessage(6))
    }
}
