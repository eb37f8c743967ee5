/*
 * Describes one notification page: its date string, its date-time, and whether it is today.
 */
package se.melvaren.stc.android.notification

import org.joda.time.LocalDateTime

data class NotificationMetadata(val date: String, val dateTime: LocalDateTime, val isToday: Boolean)
