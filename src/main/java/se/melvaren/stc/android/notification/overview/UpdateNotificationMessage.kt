package se.melvaren.stc.android.notification.overview

/** Sent on the bus when a notification of the given day changed, so the screens showing that day reload. */
class UpdateNotificationMessage(val date: String)
