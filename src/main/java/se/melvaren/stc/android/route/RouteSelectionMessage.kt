/*
 * Carries a type code to the route selection screen, with at most one payload. Each constructor
 * fills a different payload and leaves the others null, so a handler should read only the field
 * that matches the type.
 */
package se.melvaren.stc.android.route

import se.melvaren.stc.android.base.BaseMessage
import se.melvaren.stc.android.base.DialogDescriptor

class RouteSelectionMessage : BaseMessage {

    var selectedRouteId: String? = null
        private set
    var isAssign: Boolean? = null
        private set
    var descriptor: DialogDescriptor? = null
        private set

    /**
     * These are the type codes that RouteSelectionContainerFragment.handleMessage switches on.
     * SHOW_BUTTONS expects isAssign, and both dialog codes expect descriptor.
     */
    companion object {
        const val SHOW_LOADER = 1
        const val HIDE_LOADER = 2
        const val GO_TO_LOGIN = 3
        const val ROUTES_LOADED = 4
        const val CLOSE = 5
        const val SHOW_RETRY_BUTTON = 6
        const val HIDE_RETRY_BUTTON = 7
        const val CHANGE_ROUTE_DIALOG = 8
        const val ROUTE_CHANGED_DIALOG = 9
        const val HIDE_REFRESHER_SPINNER = 10
        const val SHOW_BUTTONS = 11
    }

    constructor(type: Int) : super(type)

    constructor(type: Int, message: Int) : super(type, message)

    constructor(routeId: String, type: Int) : super(type) {
        selectedRouteId = routeId
    }

    constructor(type: Int, descriptor: DialogDescriptor) : super(type) {
        this.descriptor = descriptor
    }

    constructor(type: Int, isAssign: Boolean) : super(type) {
        this.isAssign = isAssign
    }
}
