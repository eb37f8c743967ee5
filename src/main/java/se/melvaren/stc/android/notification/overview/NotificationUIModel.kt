/*
 * Display-ready data for one notification row. Destination and suppliers may be null, and
 * packageCount is kept as text and shown as-is.
 */
package se.melvaren.stc.android.notification.overview

data class NotificationUIModel (val notificationId: String,
                                val destination: String?,
                                val suppliers: String?,
                                val packageCount: String,
                                val isExpress: Boolean,
                                val hasImages: Boolean)
