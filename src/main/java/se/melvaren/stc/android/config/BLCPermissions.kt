/*
 * Holds sixteen non-null boolean permission flags as one immutable value. As a data class it
 * compares, hashes and copies by all of them.
 */
package se.melvaren.stc.android.config

/**
 * No flag has a default, so every constructor call must supply all sixteen.
 */
data class BLCPermissions(
    val mobileOpenDoor: Boolean,
    val mobileBlcNotification: Boolean,
    val mobileCalendar: Boolean,
    val mobileBlcDelivery: Boolean,
    val canOpenGates: Boolean,
    val canDoDeliveries: Boolean,
    val canViewNotifications: Boolean,
    val canLogin: Boolean,
    val enableBookingCalendar: Boolean,
    val canBookingCreate: Boolean,
    val canBookingDelete: Boolean,
    val canBookingEdit: Boolean,
    val enableNotification: Boolean,
    val canCreateNotification: Boolean,
    val canEditNotification: Boolean,
    val canAccessNotificationCenter: Boolean
)
