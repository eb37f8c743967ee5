/*
 * The two states a notification can be in: Handled or Notified.
 */
package se.melvaren.stc.android.notification.overview

enum class NotificationStatus {
    Handled, Notified
}
