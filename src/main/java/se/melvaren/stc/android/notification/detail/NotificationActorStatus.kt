package se.melvaren.stc.android.notification.detail

/**
 * status holds a string resource id; reference and date are displayed as given.
 */
data class NotificationActorStatus(val status: Int, val reference: String, val date: String)
