package se.melvaren.stc.android.route

/**
 * Message object which indicates current selected route.
 */
class RouteChangedMessage(
    val selectedRouteId: String,
    val blcContainerId: String,
    val isToday: Boolean,
    val isFuture: Boolean
)
