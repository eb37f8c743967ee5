/*
 * Carries one route-overview event: a type code, kept by BaseMessage, plus the payload that type
 * needs. Each payload constructor fixes its own type, so OPEN_ROUTE_SELECTION, OPEN_DETAIL and
 * ACTORS_LOADED messages can only be built with their fields filled. Every field the chosen
 * constructor does not set stays null, or false for enableDetail. The setters are private, so a
 * message does not change once built.
 */
package se.melvaren.stc.android.route.overview

import se.melvaren.stc.android.base.BaseMessage
import se.melvaren.stc.android.base.DialogDescriptor
import se.melvaren.stc.android.route.ActorUIModel

/**
 * Types: 1 show loader, 2 hide loader, 3 go to login, 4 logout dialog, 5 open route selection,
 * 6 open actor detail, 7 actors loaded, 9 no routes, 10 route loaded, 11 re-open dialog.
 */
class RouteOverviewMessage : BaseMessage {

    /**
     * Only set through the (type, dialogDescriptor) constructor.
     */
    var dialogDescriptor: DialogDescriptor? = null
        private set
    var containerIds: ArrayList<String>? = null
        private set
    var actorId: String? = null
        private set
    var routeId: String? = null
        private set
    var containerId: String? = null
        private set
    var enableDetail = false
        private set
    var routeReference: String? = null
        private set
    var actors: Map<DeliveryStatus, List<ActorUIModel>>? = null
        private set

    constructor(type: Int) : super(type)

    constructor(type: Int, resId: Int) : super(type, resId)

    /**
     * This constructor takes the type from the caller, so a message of any type can carry a dialog
     * descriptor.
     */
    constructor(type: Int, dialogDescriptor: DialogDescriptor) : super(type) {
        this.dialogDescriptor = dialogDescriptor
    }

    constructor(containerIds: ArrayList<String>) : super(OPEN_ROUTE_SELECTION) {
        this.containerIds = containerIds
    }

    constructor(actorId: String, routeId: String, containerId: String, enableDetail: Boolean) : super(OPEN_DETAIL) {
        this.actorId = actorId
        this.routeId = routeId
        this.containerId = containerId
        this.enableDetail = enableDetail
    }

    constructor(routeReference: String, actors: Map<DeliveryStatus, List<ActorUIModel>>) : super(ACTORS_LOADED) {
        this.routeReference = routeReference
        this.actors = actors
    }

    companion object {
        const val SHOW_LOADER = 1
        const val HIDE_LOADER = 2
        const val GO_TO_LOGIN = 3
        const val LOGOUT_DIALOG = 4
        const val OPEN_ROUTE_SELECTION = 5
        const val OPEN_DETAIL = 6
        const val ACTORS_LOADED = 7
        const val NO_ROUTES = 9
        const val ROUTE_LOADED = 10
        const val REOPEN_DIALOG = 11
    }
}
