/*
 * Loads the routes for a set of containers, caches them, and handles picking one route and, if
 * needed, moving it to the current user. requestRoutes reads the token and container ids, fetches
 * the routes and passes them to sendRoutesToUI, which fills RouteRepo with all routes and the
 * user's own routes. doneClicked either applies the route at once or asks for confirmation. After
 * confirmation the view calls changeRoute, then routeChangeAcknowledged after the success dialog.
 * Fields set by one call are read by later ones, and a single shared instance lives until destroy.
 */
package se.melvaren.stc.android.route

import io.reactivex.Observable
import se.melvaren.stc.android.R
import se.melvaren.stc.android.base.BaseMessage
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
import se.melvaren.stc.android.net.model.ChangeRouteRequestBody
import se.melvaren.stc.android.net.model.Route

/**
 * containerIds is a var because the first successful load stores the ids it actually used, whether
 * they were passed in or read from the database.
 */
class RouteSelectionPresenter private constructor(
    private val bus: RxBus,
    private val api: StcAPI,
    private val spManager: SharedPrefManager,
    private var containerIds: List<String>?,
    private val shouldPassResult: Boolean,
    private val logManager: LogManager, private val database: STCDatabase
) : BasePresenter<RouteSelectionMessage>(bus) {
    /**
     * Null until the first successful load; once set, requestRoutes serves it without a network
     * call unless isRefresh is true.
     */
    private var routes: List<Route>? = null
    /**
     * Stops a second load from starting while one is in flight.
     */
    private var isRequesting: Boolean = false
    /**
     * Set only when changeRoute gets a successful response; routeChangeAcknowledged applies the
     * route only when it is true.
     */
    private var routeChangeSucceeded: Boolean = false
    /**
     * Set by each requestRoutes call and passed on in RouteChangedMessage when a route is applied.
     */
    private var isToday: Boolean = false
    private var isFuture: Boolean = false
    /**
     * The route waiting for the user to confirm a driver change; changeRoute and
     * routeChangeAcknowledged read it.
     */
    private var selectedRoute: Route? = null

    fun requestRoutes(
        isRefresh: Boolean = false,
        fromPager: Boolean = true,
        date: String,
        isToday: Boolean,
        isFuture: Boolean
    ) {
        this.isToday = isToday
        this.isFuture = isFuture
        // The loader is shown before the in-flight check, so a repeated call during a request only
        // shows the loader and returns.
        if (fromPager) showLoader()
        if (isRequesting) return

        if (this.routes != null && !isRefresh) {
            if (fromPager) hideLoader()
            sendRoutesToUI(this.routes!!)
            return
        }

        isRequesting = true
        // defer reads the token when the stream is subscribed, not when the chain is built.
        val single = Observable.defer { Observable.just(spManager.userToken) }
            .flatMap { token ->
                // Use the given container ids, otherwise fall back to the user's stored containers
                val single = if (this.containerIds != null) Observable.just(
                    Pair(
                        token,
                        this.containerIds!!
                    )
                )
                else {
                    // With no ids given, the ids come from every stored containerMe row; an empty
                    // table ends the stream with a "no_container" error instead.
                    val meDAO = database.containerMeDAO()!!.getAll()!!;
                    if (meDAO.isNotEmpty()) {
                        val list = ArrayList<String>()
                        for (containerMe in meDAO) {
                            list.add(containerMe.containerId!!)
                        }
                        Observable.just(Pair(token, list))
                    } else {
                        Observable.error(IllegalStateException("no_container"))
                    }
                }
                single

            }
            .flatMap {
                // The response is paired with the container ids so the success handler can cache
                // both.
                api.getRoutes(it.first, date, it.second)
                    .flatMap { listRoute -> Observable.just(Pair(it.second, listRoute)) }
            }
        applySchedulers(applyTokenRefreshForUser(single, api, spManager))
            .subscribe(
                { response ->
                    hideLoader()
                    // Cleared before the cache is written, so a later call can start a new load.
                    isRequesting = false
                    this.containerIds = response.first
                    this.routes = response.second
                    sendRoutesToUI(routes!!)
                },
                { throwable ->
                    if (fromPager) {
                        hideLoader()
                        showRetry()
                    } else sendMessageToUI(RouteSelectionMessage(10))
                    handleError(type(throwable))
                    isRequesting = false
                }
            )
    }

    /**
     * route must not be null, or the !! throws. The date and the today/future flags are saved
     * first. Example: type ASSIGN with another driver's route shows the confirmation dialog, while
     * VIEW, or a route the user already drives, is applied at once.
     */
    fun doneClicked(route: Route?, date: String, type: String) {
        spManager.selectedCurrentDate = date
        spManager.isTodayOrFuture = isToday || isFuture
        spManager.isAssign = route!!.driverUserId == spManager.userId

        if (type == VIEW || route.driverUserId == spManager.userId)
            processSelectedRouteId(route.blcRouteId, route.blcContainerId)
        else {
            selectedRoute = route
            val descriptor = DialogDescriptor(
                DialogType.POSITIVE_NEGATIVE,
                R.string.confirm,
                R.string.route_change_message,
                R.string.yes,
                arrayOf(route.reference, route.driverUserFullName),
                negativeText = R.string.no
            )
            sendMessageToUI(RouteSelectionMessage(8, descriptor))
        }
    }

    fun changeRoute() {
        // Returns early if doneClicked has not stored a route that needs confirmation.
        val selectedRoute = this.selectedRoute ?: return
        sendMessageToUI(RouteSelectionMessage(-1, R.string.requesting))

        val single = Observable.defer { Observable.just(spManager.userToken) }
            .flatMap { token ->
                val userDAO= database.userDAO()!!.getAll()!!

                // The first stored user row is kept so the success dialog can show the new
                // driver's name.
                Observable.just(Pair(token, userDAO[0]))
            }
            .flatMap { userToken ->
                api.changeRoute(
                    userToken.first, selectedRoute.blcContainerId,
                    selectedRoute.blcRouteId,
                    ChangeRouteRequestBody(
                        selectedRoute.blcContainerId,
                        spManager.userId!!, selectedRoute.vehicleId,
                        selectedRoute.routeDate.toString()
                    ).also {
                        // Logging is wrapped so that building the log line cannot abort the
                        // request body.
                        try {
                            logManager.log("Object set \n Container ID  " + it.containerId + " Driver ID " + it.driverId + " Vehicle ID " + it.vehicleId + " Route Date " + it.routeDate)
                        } catch (e: Exception) {
                            logManager.log(e.message!!)
                        }

                    }
                ).flatMap { response ->
                    Observable.just(
                        Pair(
                            userToken.second,
                            response
                        )
                    )
                }
            }

        applySchedulers(applyTokenRefreshForUser(single, api, spManager))
            .subscribe(
                { response ->
                    sendMessageToUI(RouteSelectionMessage(-2))
                    // A completed call can still fail on HTTP status; that code is turned into an
                    // Error and handled the same way as stream errors.
                    if (response.second.isSuccessful) {
                        routeChangeSucceeded = true
                        val descriptor = DialogDescriptor(
                            DialogType.POSITIVE,
                            R.string.success, R.string.route_changed,
                            R.string.ok,
                            arrayOf(selectedRoute.reference, response.first.firstName + " " +
                                    response.first.lastName)
                        )
                        sendMessageToUI(
                            RouteSelectionMessage(
                                9,
                                descriptor
                            )
                        )
                    } else {
                        handleError(getErrorByCode(response.second.code()))
                    }
                },
                { throwable ->
                    logManager.log(throwable.toString())
                    logManager.log(throwable.message.toString())
                    sendMessageToUI(RouteSelectionMessage(-2))
                    handleError(type(throwable))
                    isRequesting = false
                }
            )
    }

    fun routeChangeAcknowledged() {
        if (selectedRoute == null || !routeChangeSucceeded) return
        // Applies the route only after a confirmed, successful change, using the route stored by
        // doneClicked.
        processSelectedRouteId(selectedRoute!!.blcRouteId, selectedRoute!!.blcContainerId)
    }

    fun routeSelection(route: Route) {
        // Only tells the view whether the current user already drives the tapped route; nothing is
        // stored.
        val isRouteAssigned = route.driverUserId == spManager.userId
        sendMessageToUI(RouteSelectionMessage(11, isRouteAssigned))
    }

    private fun sendRoutesToUI(routes: List<Route>) {
        val userId = spManager.userId
        // Example: with three routes, one of them driven by userId, allRoutes holds three and
        // myRoutes holds one. Both lists are fresh copies.
        val tmp = routes.filter { it.driverUserId == userId }

        RouteRepo.instance.apply {
            allRoutes = ArrayList(routes)
            myRoutes = ArrayList(tmp)
        }

        sendMessageToUI(RouteSelectionMessage(4))
    }

    /**
     * Saves the route as the last one used and broadcasts it on the bus. The view also gets the
     * id, but only when shouldPassResult is set.
     */
    private fun processSelectedRouteId(routeId: String, blcContainerId: String) {
        spManager.lastRouteId = routeId
        spManager.lastBlcContainerId = blcContainerId
        bus.send(RouteChangedMessage(routeId, blcContainerId, isToday, isFuture))
        if (shouldPassResult) sendMessageToUI(RouteSelectionMessage(routeId, 5))
    }

    private fun notifyLoginRequired() {
        // Clears stored preferences, including the token, before the view is told to ask for a new
        // login.
        spManager.clear()
        sendMessageToUI(RouteSelectionMessage(3))
    }

    private fun handleError(error: Error) {
        // UNAUTHORIZED and INVALID_CREDENTIALS both log the user out. Network errors and all other
        // errors only show a toast.
        when (error) {
            Error.NETWORK_ERROR -> showToast(R.string.network_error)
            Error.UNAUTHORIZED -> notifyLoginRequired()
            Error.INVALID_CREDENTIALS -> notifyLoginRequired()
            else -> showToast(R.string.something_went_wrong)
        }
    }

    private fun showLoader() {
        sendMessageToUI(RouteSelectionMessage(1))
        sendMessageToUI(RouteSelectionMessage(7))
    }

    private fun hideLoader() = sendMessageToUI(RouteSelectionMessage(2))

    private fun showRetry() = sendMessageToUI(RouteSelectionMessage(6))

    private fun showToast(resId: Int) = sendMessageToUI(RouteSelectionMessage(-3, resId))

    /**
     * Clears the shared route lists and the instance, so the next getInstance builds a presenter
     * with new arguments.
     */
    override fun destroy() {
        RouteRepo.instance.clear()
        instance = null
    }

    companion object {
        const val ASSIGN = "assign"
        const val VIEW = "view"
        private var instance: RouteSelectionPresenter? = null

        /**
         * Returns the existing instance when there is one, so the arguments only take effect after
         * destroy.
         */
        fun getInstance(
            bus: RxBus, api: StcAPI, spManager: SharedPrefManager,
            containerIds: ArrayList<String>?, shouldPassResult: Boolean,
            logManager: LogManager, database: STCDatabase,
        ): RouteSelectionPresenter {
            return instance ?: RouteSelectionPresenter(
                bus, api, spManager, containerIds,
                shouldPassResult, logManager, database
            )
                .also { instance = it }
        }
    }

}
