/*
 * Decides what the selection overview screen should show on load, and relays route changes from
 * the shared bus to the UI. At construction the presenter subscribes to the bus and turns each
 * RouteChangedMessage into a SelectionOverviewMessage. On load it either sends code 3 at once or,
 * when a route id is stored, fetches the user's containers and then that date's routes for them.
 * It then checks that the stored route still belongs to this user. destroy disposes the bus
 * subscription and releases the shared instance.
 */
package se.melvaren.stc.android.route

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import se.melvaren.stc.android.R
import se.melvaren.stc.android.base.BasePresenter
import se.melvaren.stc.android.config.Error
import se.melvaren.stc.android.config.RxBus
import se.melvaren.stc.android.config.SharedPrefManager
import se.melvaren.stc.android.config.applySchedulers
import se.melvaren.stc.android.config.applyTokenRefreshForUser
import se.melvaren.stc.android.config.type
import se.melvaren.stc.android.database.STCDatabase
import se.melvaren.stc.android.net.StcAPI
import se.melvaren.stc.android.net.model.Route

class SelectionOverviewPresenter private constructor(
        private val api: StcAPI,
        private val spManager: SharedPrefManager,
        bus: RxBus,
        private val database: STCDatabase) : BasePresenter<SelectionOverviewMessage>(bus) {

    companion object {

        /**
         * Shared instance, kept until destroy sets it back to null.
         */
        private var instance: SelectionOverviewPresenter? = null

        fun getInstance(api: StcAPI,
                        spManager: SharedPrefManager,
                        bus: RxBus,
                        database: STCDatabase): SelectionOverviewPresenter {
            // Only the first call's api, preferences, bus and database are used; later calls
            // return the same presenter and ignore their arguments.
            val instance = instance ?:
                    SelectionOverviewPresenter(api, spManager, bus, database)
            SelectionOverviewPresenter.instance = instance
            return instance
        }

    }

    private var subscription: Disposable? = null

    /**
     * Subscribing here means the presenter listens from construction, with delivery moved to the
     * main thread before handleMessage runs.
     */
    init {
        subscription = bus.toObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { m -> handleMessage(m) }
    }

    override fun destroy() {
        subscription?.dispose()
        // Clearing the instance lets the next getInstance build a new presenter with its own bus
        // subscription.
        instance = null
    }

    /**
     * Messages of any other type are ignored.
     */
    private fun handleMessage(message: Any) {
        when (message) {
            is RouteChangedMessage ->
                sendMessageToUI(SelectionOverviewMessage(message.selectedRouteId,
                        message.blcContainerId,
                        message.isToday,
                        message.isFuture))
        }
    }

    /**
     * slowInternet is force-unwrapped, so a null value throws before any request is built.
     */
    fun notifyScreenLoaded(date: String,
                           slowInternet: Boolean?,
                           isToday: Boolean,
                           isFuture: Boolean) {
        // With slow internet no network work is done and code 3 is sent straight away.
        if (slowInternet!!) {
            sendMessageToUI(SelectionOverviewMessage(3,
                    isToday,
                    isFuture))
        } else {
            val lastRouteId = spManager.lastRouteId
            // request is null only when no route id is stored; defer reads the token when the
            // chain is subscribed, not when it is built.
            val request = if (lastRouteId == null) null else Observable
                    .defer { Observable.just(spManager.userToken) }
                    .flatMap { token ->
                        api.getContainers(token)
                                .flatMap { containers ->
                                    if (containers.isEmpty()) {
                                        // An empty container list becomes this marked error so the
                                        // error handler can treat it like an unauthorized
                                        // response.
                                        Observable.error(IllegalStateException("no_container"))
                                    } else {
                                        // The token travels with the ids so the next step can
                                        // reuse it for getRoutes.
                                        Observable.just(token to containers.map { it.containerId })
                                    }
                                }
                    }
                    .flatMap { (token, containerIds) ->
                        api.getRoutes(token, date, containerIds)
                                .flatMap { routes -> Observable.just<Pair<List<String>, List<Route>>>(containerIds to routes) }
                    }
                    .applyTokenRefreshForUser(api, spManager)
                    .applySchedulers()
                    .subscribe(
                            { response ->
                                val routes = response.second
                                val userId = spManager.userId
                                // Both the route id and the driver must match; a route with the
                                // stored id but another driver still falls through to the else
                                // branch.
                                val route = routes.find { (it.blcRouteId == lastRouteId) &&
                                        (it.driverUserId == userId)}
                                if (route != null) {
                                    sendMessageToUI(SelectionOverviewMessage(
                                            route.blcRouteId,
                                            route.blcContainerId,
                                            isToday,
                                            isFuture
                                    ))
                                } else {
                                    // The stored id is dropped, so the next load skips the network
                                    // request and sends code 3 directly.
                                    spManager.lastRouteId = null
                                    sendMessageToUI(SelectionOverviewMessage(
                                            3,
                                            isToday,
                                            isFuture
                                    ))
                                }
                            },
                            { error ->
                                if ((error is IllegalStateException && error.message == "no_container")
                                        || type(error) == Error.UNAUTHORIZED) {
                                    // Both a missing container and an unauthorized error wipe all
                                    // stored preferences before code 1 is sent.
                                    spManager.clear()
                                    sendMessageToUI(SelectionOverviewMessage(
                                            1,
                                            isToday,
                                            isFuture))
                                } else {
                                    handleError(error)
                                }
                            }
                    )
            // With no stored route there is nothing to restore, so code 3 is sent without any
            // network call.
            if (request == null) {
                sendMessageToUI(SelectionOverviewMessage(3,
                        isToday,
                        isFuture))
            }
        }
    }

    /**
     * Network errors get the network string and every other type gets the generic one, both with
     * code -3.
     */
    private fun handleError(error: Throwable) {
        val errorType = type(error)
        when (errorType) {
            Error.NETWORK_ERROR -> sendMessageToUI(SelectionOverviewMessage(
                    -3,
                    R.string.network_error))
            else -> sendMessageToUI(SelectionOverviewMessage(
                    -3,
                    R.string.something_went_wrong))
        }
    }

}
