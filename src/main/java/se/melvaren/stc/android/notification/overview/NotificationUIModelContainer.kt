/*
 * Holds the handled and notified rows, the nullable current container name, and whether to offer
 * container selection.
 */
package se.melvaren.stc.android.notification.overview

data class NotificationUIModelContainer(val handled: List<NotificationUIModel>, val notified: List<NotificationUIModel>,
                                        val currentContainerName: String?, val shouldShowContainerSelection: Boolean)
