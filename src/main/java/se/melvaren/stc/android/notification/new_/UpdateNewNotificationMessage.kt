package se.melvaren.stc.android.notification.new_

/** Sent on the bus when a notification or booking was created or updated, so the booking screens reload. */
class UpdateNewNotificationMessage(val date: String)
