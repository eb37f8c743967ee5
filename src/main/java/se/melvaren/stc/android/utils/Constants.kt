package se.melvaren.stc.android.utils

// Server permission names each screen needs (names inferred from the code's own checks in
// config/AppUtils.kt generatePermissions and the API calls of each screen).
/** Gate tab (NoPermission screen "02-01"): actor lookup and opening checkpoints. */
val PERMISSION_LIST_OPEN_GATE = listOf("ACTOR_READ", "CHECKPOINT_OPEN")
/** BLC route / delivery tab ("03-01"). */
val PERMISSION_LIST_DELIVERY = listOf("BLC_READ", "ROUTE_READ", "DELIVERY_WRITE")
/** Booking calendar tab ("04-01"). */
val PERMISSION_LIST_BOOKING = listOf("ACTOR_READ", "BOOKING_READ", "UNLOADINGAREA_READ")
/** BLC notifications tab ("05-01"). */
val PERMISSION_LIST_NOTIFICATION = listOf("BLC_READ", "CONTAINER_READ")
/** Notification center (chat) tab. */
val PERMISSION_NOTIFICATION_CENTER = listOf("MOBILE_NOTIFICATION_CENTER")
