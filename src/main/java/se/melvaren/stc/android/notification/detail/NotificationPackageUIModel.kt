/*
 * Pairs one package group with its position in a displayed list.
 */
package se.melvaren.stc.android.notification.detail

import se.melvaren.stc.android.net.model.PackageGroup

data class NotificationPackageUIModel(
    val packageGroup: PackageGroup,
    val position: Int
)
