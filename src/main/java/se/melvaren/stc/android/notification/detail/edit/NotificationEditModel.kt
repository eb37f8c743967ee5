/*
 * Holds an optional destination container name and its package groups.
 */
package se.melvaren.stc.android.notification.detail.edit

import se.melvaren.stc.android.net.model.PackageGroup

data class NotificationEditModel(val destinationContainerName: String?, val packageGroups: List<PackageGroup>)
