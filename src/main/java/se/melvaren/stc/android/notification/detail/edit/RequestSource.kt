/*
 * Enumerates three request sources: notification, package group and package item.
 */
package se.melvaren.stc.android.notification.detail.edit

enum class RequestSource {
    Notification,
    PackageGroup,
    PackageItem
}
