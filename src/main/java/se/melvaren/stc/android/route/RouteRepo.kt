/*
 * Holds the user's routes and all routes on one lazily created shared instance.
 */
package se.melvaren.stc.android.route

import se.melvaren.stc.android.net.model.Route

/**
 * Singleton cache for the user's routes and all routes.
 */
class RouteRepo private constructor() {
    var myRoutes: List<Route>? = null
    var allRoutes: List<Route>? = null
    /**
     * Also drops the cached instance, so the next instance access builds a new empty repo. A
     * reference taken before this call stays detached from the new one.
     */
    fun clear() {
        myRoutes = null
        allRoutes = null
        cachedInstance = null
    }

    companion object {
        private var cachedInstance: RouteRepo? = null
        val instance: RouteRepo
            get() {
                if (cachedInstance == null) {
                    cachedInstance = RouteRepo()
                }
                return cachedInstance!!
            }
    }
}
