/*
 * Loads the current driver's route for the overview screen, caches it, and sends its actors to the
 * UI grouped by delivery status. loadActors builds one Rx chain. It reads the user token, gets
 * containers from the local database or from the cached response, and fetches either a specific
 * route or the user's route for a date. It then adds unloading areas and route containers from the
 * database to build a private RouteResponse. A successful load stores routeId and routeResponse,
 * which routeSelectionClicked, onActorSelected and sendActorToUI read later. reOpen stores an
 * actor id that reOpenConfirmed or reOpenCancelled later uses and clears.
 */
package se.melvaren.stc.android.route.overview

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.util.Locale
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
import se.melvaren.stc.android.database.entites.TableUnloadingArea
import se.melvaren.stc.android.net.StcAPI
import se.melvaren.stc.android.net.model.Container
import se.melvaren.stc.android.net.model.Route
import se.melvaren.stc.android.route.ActorUIModel
import se.melvaren.stc.android.route.detail.ActorTransfer

/**
 * The constructor is private, so instances come only from getInstance, which keeps one shared
 * presenter until destroy is called.
 */
class RouteOverviewPresenter private constructor(
    bus: RxBus,
    private val api: StcAPI,
    private val spManager: SharedPrefManager,
    private val database: STCDatabase
) : BasePresenter<RouteOverviewMessage>(bus) {

    companion object {
        const val FORKLIFT = "FORKLIFT"
        const val MANPOWER = "MANPOWER"
        const val TOOLS = "TOOLS"
        const val CRANE = "CRANE"
        const val TRUCK = "TRUCK"

        /**
         * Holds the shared presenter. Its route id, container id and cached response therefore
         * outlive a single view until destroy sets this back to null.
         */
        private var INSTANCE: RouteOverviewPresenter? = null

        fun getInstance(
            bus: RxBus,
            api: StcAPI,
            spManager: SharedPrefManager,
            database: STCDatabase
        ): RouteOverviewPresenter {
            // When an instance already exists, the arguments of later calls are ignored, so only
            // the first caller's bus, api, preferences and database are used.
            return INSTANCE
                ?: let {
                    val newInstance = RouteOverviewPresenter(
                        bus,
                        api,
                        spManager,
                        database
                    )
                    INSTANCE = newInstance
                    newInstance
                }
        }
    }

    /**
     * True from the start of a network load until its success or error handler runs. It stops a
     * second plain load from starting on top of it.
     */
    private var isRequestingRoute = false
    /**
     * The pending load's subscription. It is kept so that a refresh can dispose it before starting
     * a new one.
     */
    private var routeRequest: Disposable? = null
    private var routeId: String? = null
    private var blcContainerId: String? = null
    private var routeResponse: RouteResponse? = null
    /**
     * Set by reOpen and read in onActorSelected. When the selected actor matches it,
     * populateActorDetail is told that the actor is being reopened.
     */
    private var reopenActorId: String? = null

    fun setInitialRouteAndContainerIfNeeded(routeId: String, blcContainerId: String) {
        // Only fills empty values, so a route already picked through updateRoute or a finished
        // load is not overwritten when the screen passes its initial arguments again.
        if (this.routeId == null || this.blcContainerId == null) {
            this.routeId = routeId
            this.blcContainerId = blcContainerId
        }
    }

    fun loadActors(isRefresh: Boolean = false,  date: String) {
        showLoader()

        // A non-refresh call made while a load is running returns right away. The loader it just
        // showed is hidden when the running load finishes. A refresh call disposes the running
        // load and starts over.
        if (isRequestingRoute) {
            if (!isRefresh) {
                return
            }
            routeRequest?.dispose()
        }

        // Reuse the cached response when it still belongs to the selected route
        val cachedResponse = this.routeResponse
        // A cached response is reused only for non-refresh calls, and only when its route id
        // equals the current routeId. A refresh always goes back to the network.
        if (cachedResponse != null && !isRefresh && cachedResponse.route.blcRouteId == this.routeId) {
            hideLoader()
            sendActorToUI(cachedResponse)
            return
        }

        isRequestingRoute = true

        routeRequest = api.run {
            // defer reads the token when the chain is subscribed rather than when it is built.
            Observable
                .defer { Observable.just(spManager.userToken) }
                .flatMap { token ->
                    val currentResponse = this@RouteOverviewPresenter.routeResponse
                    // On the first load, containers come from the containerMeDAO and
                    // availableBookingTypeMeDAO tables. After that, the cached response's
                    // containers are reused, and the database is not read again for them.
                    if (currentResponse == null) {
                        val availableBookingTypes = database.availableBookingTypeMeDAO().getAll()
                        val containers =
                                database.containerMeDAO().getAll().map {
                                    // containerId, containerType and description must be non-null
                                    // in every stored row. Each built container starts with an
                                    // empty children list.
                                    Container(
                                        containerId = it.containerId!!,
                                        containerType = it.containerType!!,
                                        parentContainerID = it.parentContainerID,
                                        description = it.description!!,
                                        availableBookingTypes = availableBookingTypes
                                    ).apply {
                                        children = mutableListOf()
                                    }
                                }
                        // An empty container table ends the chain with "no_container". The error
                        // handler turns this into the logout dialog.
                        if (containers.isNotEmpty())
                            Observable.just(Pair(token, containers))
                        else
                            Observable.error(IllegalStateException("no_container"))
                    } else {
                        Observable.just(Pair(token, currentResponse.containers))
                    }
                }
                .flatMap { (token, containers) ->
                    val forRouteId: Observable<Route>
                    // When both routeId and blcContainerId are known, that exact route is fetched.
                    // Otherwise every route for the date across all container ids is requested.
                    if (this@RouteOverviewPresenter.routeId != null && this@RouteOverviewPresenter.blcContainerId != null) {
                        println("__+_+_+ 0")
                        forRouteId = api.getRoute(("$token"), this@RouteOverviewPresenter.blcContainerId!!, this@RouteOverviewPresenter.routeId!!)
                            .flatMap {
                                Observable.just(it)
                            }
                    } else {
                        println("__+_+_+ 1")
                        forRouteId = api.getRoutes(token, date, containers.map { it.containerId })
                            .flatMap {
                                println("__+_+_+ 2")
                                // Picks the first route whose driver is the logged-in user. For
                                // example, if three routes come back and none has driverUserId
                                // equal to spManager.userId, the chain fails with "no_routes" and
                                // message 9 is sent.
                                it.firstOrNull { route -> route.driverUserId == spManager.userId }
                                    ?.let { routeResponse -> Observable.just(routeResponse) }
                                    ?: Observable.error(IllegalStateException("no_routes"))
                            }
                    }
                    forRouteId.flatMap { route ->
                        println("__+_+_+ 3")
                        val unloadingAreas = database.unloadingAreaDAO().all
                        Observable.just(Pair(route, unloadingAreas))
                    }.flatMap { (routeResponse, unloadingAreas) ->
                            println("__+_+_+ 4")
                            // The route's containers and booking types come from containerDAO and
                            // availableBookingTypeDAO, not the "Me" tables read in the first step.
                            val tableContainers = database.containerDAO().all
                            val availableBookingTypes = database.availableBookingTypeDAO().all
                            val containers = tableContainers.map {
                                Container(
                                    containerId = it.containerId!!,
                                    containerType = it.containerType!!,
                                    parentContainerID = it.parentContainerID,
                                    description = it.description!!,
                                    availableBookingTypes = availableBookingTypes
                                ).apply {
                                    children = mutableListOf()
                                }
                            }

                            Observable.just(Triple(routeResponse, unloadingAreas, containers))
                        }
                        .flatMap { (routeResponse, unloadingAreas, routeContainers) ->
                            println("__+_+_+ 5")
                            // containers here is the list from the first step, captured from the
                            // enclosing lambda. routeContainers is the containerDAO list built
                            // just above.
                            Observable.just(RouteResponse(
                                containers = containers,
                                routeId = routeResponse.blcRouteId,
                                route = routeResponse,
                                routeContainers = routeContainers,
                                routeUnloadingAreas = unloadingAreas
                            )
                            )

                        }
                }
        }
            .applyTokenRefreshForUser(api, spManager)
            .applySchedulers()
            .subscribe({ response ->
                hideLoader()
                isRequestingRoute = false
                // routeId takes the loaded route's blcRouteId, so the cache check on the next
                // loadActors call matches this response. blcContainerId is left as it was.
                this@RouteOverviewPresenter.routeId = response.routeId
                this@RouteOverviewPresenter.routeResponse = response
                sendMessageToUI(
                    RouteOverviewMessage(10)
                )

                sendActorToUI(response)
            }, {
                hideLoader()
                isRequestingRoute = false
                // Only the two named IllegalStateException messages produce a message. An
                // IllegalStateException with any other message just hides the loader.
                if (it is IllegalStateException) {
                    when (it.message) {
                        "no_routes" -> {
                            sendMessageToUI(
                                RouteOverviewMessage(9)

                            )

                        }
                        "no_container" -> {
                            sendLogoutDialogMessage(R.string.sorry, R.string.no_container_found)

                        }
                    }
                } else {
                    handleError(it)
                }
            })
    }

    /**
     * Does nothing when neither id has changed. Otherwise it forces a refresh, which disposes any
     * running load and skips the cache.
     */
    fun updateRoute(routeId: String, blcContainerId: String, date: String) {
        if (this.routeId != routeId || this.blcContainerId != blcContainerId) {
            this.routeId = routeId
            this.blcContainerId = blcContainerId
            loadActors(true, date)
        }
    }

    /**
     * Stores the actor id first, so that confirming the dialog (message 11) knows which actor to
     * reopen.
     */
    fun reOpen(actorId: String) {
        this.reopenActorId = actorId
        val dialogDescriptor = DialogDescriptor(
            DialogType.POSITIVE_NEGATIVE,
            R.string.re_open,
            R.string.re_open_message,
            R.string.yes,
            negativeText = R.string.no
        )

        sendMessageToUI(RouteOverviewMessage(11, dialogDescriptor))
    }

    fun reOpenConfirmed() {
        // onActorSelected runs before reopenActorId is cleared. Because of this order, its actorId
        // == reopenActorId check is true for the confirmed actor.
        reopenActorId?.let {
            onActorSelected(it, true)
        }
        reopenActorId = null
    }

    fun reOpenCancelled() {
        reopenActorId = null
    }

    /**
     * Clearing INSTANCE makes the next getInstance build a fresh presenter with no route,
     * container or cached response.
     */
    override fun destroy() {
        INSTANCE = null
    }

    private fun handleError(error: Throwable) {
        // Unauthorized and invalid-credential errors both clear the preferences and ask for a new
        // login. A network error and every other error only show a toast.
        when (type(error)) {
            Error.NETWORK_ERROR -> {
                showToast(R.string.network_error)
            }
            Error.UNAUTHORIZED -> {
                notifyLoginRequired()
            }
            Error.INVALID_CREDENTIALS -> {
                notifyLoginRequired()
            }
            else -> {
                showToast(R.string.something_went_wrong)
            }
        }
    }

    fun notifyLoginRequired() {
        // Preferences are cleared before message 3 is sent, so the saved user token and flags are
        // gone by the time the UI reacts.
        spManager.clear()
        sendMessageToUI(RouteOverviewMessage(
            3
        ))
    }

    fun routeSelectionClicked() {
        // Does nothing until a route has loaded. Afterwards it sends the ids of the containers
        // from the first load step.
        this.routeResponse?.containers?.let {
            val containerIds = it.map {it.containerId}
            sendMessageToUI(RouteOverviewMessage(ArrayList(containerIds)))
        }

    }

    /**
     * Returns silently when no route is cached, when the actor id is not on the route, or when the
     * route's blcContainerId matches no cached container.
     */
    fun onActorSelected(actorId: String, enableBottomSheet: Boolean) {
        val response = routeResponse
        if (response != null) {
            val actor = response.route.actors.firstOrNull { it.actorID == actorId }
            if (actor != null) {
                val route = response.route
                val container = response.containers.firstOrNull { it.containerId == route.blcContainerId }
                if (container != null) {
                    // The unloading area comes from the actor's first access entry, and the
                    // container description and colour shown in the detail are derived from it.
                    // The actor's accessList must therefore not be empty.
                    val unloadingArea = response.routeUnloadingAreas.firstOrNull { it.unloadingAreaID == actor.accessList[0].unloadingAreaID }
                    val containerUnloadingArea = response.routeContainers.firstOrNull { it.containerId == unloadingArea?.containerID }
                    ActorTransfer.getInstance().populateActorDetail(route.blcRouteId, route.reference, route.routeDate, containerUnloadingArea?.description, unloadingArea?.color, actor,
                        spManager.showDetailedRoute, actorId == reopenActorId)

                    // The detail is enabled only when the assign flag, the today-or-future flag
                    // and enableBottomSheet are all true. Both preference flags must be non-null.
                    val enableDetail = spManager.isAssign!! && spManager.isTodayOrFuture!! && enableBottomSheet

                    sendMessageToUI(
                            RouteOverviewMessage(actorId, route.blcRouteId, container.containerId, enableDetail)
                    )

                }
            }
        }

    }

    private fun showToast(messageRes: Int){
        sendMessageToUI(RouteOverviewMessage(-3, messageRes))
    }

    private fun showLoader(){
        sendMessageToUI(RouteOverviewMessage(1))

    }

    private fun hideLoader(){
        sendMessageToUI(RouteOverviewMessage(2))
    }

    private fun sendLogoutDialogMessage(titleRes: Int, messageRes: Int, buttonRes: Int = R.string.ok) {
        val dialogDescriptor = DialogDescriptor(
            DialogType.POSITIVE,
            titleRes,
            messageRes,
            buttonRes
        )

        sendMessageToUI(RouteOverviewMessage(4, dialogDescriptor))
    }

    private fun sendActorToUI(response: RouteResponse) {
        var actorUIModelMap = mutableMapOf<DeliveryStatus, MutableList<ActorUIModel>>()
        // When the route has no delivery statuses, the UI still gets the route reference together
        // with an empty map.
        if (response.route.deliveryStatuses == null) {
            sendMessageToUI(RouteOverviewMessage( response.route.reference,  actorUIModelMap))
            return
        }

        with(response.route) {
            for (actor in actors) {
                // Actors without access entries are skipped entirely, because time, unloading area
                // and recipient all come from accessList[0].
                if (actor.accessList.isEmpty()) continue

                // Times come from the first schedule definition of the first schedule. For
                // example, 08:00 and 09:30 produce "08:00 - 09:30".
                val startTime = actor
                    .accessList[0]
                    .schedules[0]
                    .scheduleDefinitions[0]
                    .validFrom!!

                val endTime = actor
                    .accessList[0]
                    .schedules[0].scheduleDefinitions[0]
                    .validTo!!


                val time = "${startTime.toString("HH:mm", Locale.ENGLISH)} - ${endTime.toString("HH:mm", Locale.ENGLISH)}"

                val Weight = arrayListOf<String>()

                val unloadingAreaID = (actor.accessList[0].unloadingAreaID)
                val unloadingArea1 = response.routeUnloadingAreas.firstOrNull { it.unloadingAreaID == unloadingAreaID }
                val container = response.routeContainers.firstOrNull { it.containerId == unloadingArea1?.containerID }

                // isCompleted stays true only if every package group has status
                // DELIVERY_CONFIRMED. The empty-list check below also marks an actor with no
                // package groups as not completed.
                var isCompleted = true
                var weightCount = 0
                for (packageGroup in actor.packageGroups) {
                    if (packageGroup.statusDescription != "DELIVERY_CONFIRMED") {
                        isCompleted = false
                    }
                    // Counts package items across all groups. For example, groups holding 2 and 3
                    // items give "5".
                    for (item in packageGroup.packageItems) {
                        weightCount++
                    }
                }

                if (actor.packageGroups.isEmpty()) isCompleted = false

                // The delivery status is matched by actor id. If none matches, the model gets a
                // null status and the actor is left out of the map.
                val currentDeliveryState =  response.route.deliveryStatuses!!.firstOrNull { it.actorID == actor.actorID }

                val recipientCompany = actor.accessList[0].recipientCompany

                // The recipient company is wrapped in parentheses when present and stays null
                // otherwise.
                val actor = ActorUIModel(
                    actor.actorID,
                    actor.accessList[0].unloadingArea,
                    recipientCompany?.let { "($it)" },
                    time,
                    Weight.contains(FORKLIFT),
                    Weight.contains(MANPOWER),
                    Weight.contains(TOOLS),
                    Weight.contains(CRANE),
                    Weight.contains(TRUCK),
                    isCompleted,
                    "$weightCount",
                    container?.description,
                    unloadingArea1?.color,
                    currentDeliveryState?.status
                )

                if (currentDeliveryState != null) {
                    // Both complete and partial deliveries go into the Delivered group. Any status
                    // outside these four strings gives null, and that actor appears in no group.
                    val status = when (currentDeliveryState.status) {
                        "DELIVERY_COMPLETE" -> DeliveryStatus.Delivered
                        "DELIVERY_PARTIAL" -> DeliveryStatus.Delivered
                        "UNABLE_TO_DELIVER" -> DeliveryStatus.NotDelivered
                        "CREATED" -> DeliveryStatus.Pending
                        else -> null
                    }

                    if (status !== null) {
                        // Appends to the status's existing list or starts a new one, so actors
                        // keep the order they have on the route within each group.
                        if (actorUIModelMap.containsKey(status)) {
                            val actors = actorUIModelMap[status]
                            actors?.let {
                                it.add(actor)
                            }
                        } else {
                            actorUIModelMap[status] = mutableListOf<ActorUIModel>().apply {
                                add(actor)
                            }
                        }
                    }

                }
            }
        }

        sendMessageToUI(RouteOverviewMessage( response.route.reference,  actorUIModelMap))
    }

    /**
     * containers holds the first-step list (the "Me" tables or the earlier cache). routeContainers
     * holds the containerDAO rows used for unloading-area descriptions. routeUnloadingAreas links
     * each actor's unloading area to its container and colour.
     */
    private data class RouteResponse(
        val containers: List<Container>,
        val routeId: String, val route:
        Route,
        val routeContainers:
        List<Container>,
        val routeUnloadingAreas: List<TableUnloadingArea>
    )

}
