/*
 * A navigation message whose `type` selects login, overview or route selection. Each of the three
 * constructors fills a different subset of the optional fields.
 */
package se.melvaren.stc.android.route

import se.melvaren.stc.android.base.BaseMessage

class SelectionOverviewMessage : BaseMessage {

    /**
     * Readable by handlers but settable only by the constructors; these fields stay null unless
     * the chosen constructor sets them.
     */
    var routeId: String? = null
        private set
    var blcContainerId: String? = null
        private set
    var isFuture: Boolean? = null
        private set
    var isToday: Boolean? = null
        private set

    companion object {
        const val GO_TO_LOGIN = 1
        const val GO_TO_OVERVIEW = 2
        const val GO_TO_ROUTE_SELECTION = 3
    }

    constructor(type: Int, isToday: Boolean, isFuture: Boolean) : super(type) {
        this.isFuture = isFuture
        this.isToday = isToday
    }

    /**
     * Always produces a `GO_TO_OVERVIEW` message with both ids and both flags set.
     */
    constructor(routeId: String, blcContainerId: String, isToday: Boolean, isFuture: Boolean) :
            super(GO_TO_OVERVIEW) {
        this.routeId = routeId
        this.blcContainerId = blcContainerId
        this.isFuture = isFuture
        this.isToday = isToday
    }

    /**
     * Leaves ids and flags null; used with a resource id, which is passed to `BaseMessage`.
     */
    constructor(type: Int, resId: Int) : super(type, resId) {}
}
