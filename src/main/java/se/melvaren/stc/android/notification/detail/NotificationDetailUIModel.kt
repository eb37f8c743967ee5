/*
 * Holds the display-ready values for one notification's detail screen: preformatted date strings,
 * one flag per requested resource, per-actor status rows and the combined package groups.
 */
package se.melvaren.stc.android.notification.detail

import se.melvaren.stc.android.net.model.PackageGroup

data class NotificationDetailUIModel(
    val notificationId: String,
    val notificationTitle: String?,
    val isExpress: Boolean,
    val estimatedArrivalBLC: String?,
    val destination: String?,
    val plateNo: String?,
    val arrivalTimeBLC: String?,
    val useForkLift: Boolean,
    val useTruck: Boolean,
    val useCrane: Boolean,
    val useLabourers: Boolean,
    val useTools: Boolean,
    val statusDescription: String,
    val actorStatuses: List<NotificationActorStatus>,
    val packageGroups: List<PackageGroup>
)
