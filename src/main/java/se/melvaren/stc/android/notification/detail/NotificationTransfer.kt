/*
 * Keeps one notification in a process-wide singleton so it can be passed between screens and
 * turned into a detail UI model. A caller stores it with populateNotification, along with a
 * container id, date and locale. Later reads through getNotification or
 * getNotificationDetailUIModel return null unless the container id, date and notification id all
 * match the stored ones. The model builder picks date formats from the stored locale, builds one
 * status row per actor and gathers all package groups into one list.
 */
package se.melvaren.stc.android.notification.detail

import org.joda.time.format.DateTimeFormat

import se.melvaren.stc.android.R
import se.melvaren.stc.android.net.model.Notification
import se.melvaren.stc.android.net.model.PackageGroup

class NotificationTransfer private constructor() {

    companion object {
        private var INSTANCE: NotificationTransfer? = null
        /**
         * The instance is created on the first call and the same one is returned afterward.
         */
        fun getInstance(): NotificationTransfer {
            return INSTANCE ?: NotificationTransfer().apply {
                INSTANCE = this
            }
        }
    }

    private var notification: Notification? = null
    private var containerId: String? = null
    private var date: String? = null
    private var locale: String? = null

    /**
     * Only the notification is dropped, and container id, date and locale keep their values.
     * Lookups still return null afterward, because any requested notification id differs from the
     * null stored id.
     */
    fun clear() {
        notification = null
    }

    fun populateNotification(
        notification: Notification,
        containerId: String,
        date: String,
        locale: String
    ) {
        this.notification = notification
        this.containerId = containerId
        this.date = date
        this.locale = locale
    }

    fun getNotification(containerId: String, notificationId: String, date: String): Notification? {
        if (containerId != this@NotificationTransfer.containerId || date != this@NotificationTransfer.date || notificationId != notification?.notificationId) {
            return null
        }
        return notification
    }

    fun getNotificationDetailUIModel(containerId: String, notificationId: String, date: String): NotificationDetailUIModel? {
        if (containerId != this@NotificationTransfer.containerId || date != this@NotificationTransfer.date || notificationId != this.notification?.notificationId) {
            return null
        }


        // The "sv" locale gets day-first dates with 24-hour times. Any other locale, including
        // null, gets month-first dates with 12-hour AM/PM times.
        val formatter = if ("sv" == locale ) {
            DateTimeFormat.forPattern("dd MMM, yyyy, HH:mm")
        } else {
            DateTimeFormat.forPattern("MMM d, yyyy, h:mm a")
        }

        val packageGroups = mutableListOf<PackageGroup>()
        val actorStatusList = mutableListOf<NotificationActorStatus>()

        // Each actor's package groups are appended in actor order, and each actor adds exactly one
        // status row.
        notification!!.actors.forEach{ actor ->
            packageGroups.addAll(actor.packageGroups)

            // Show delivered info, if there is one
            notification?.deliveryConfirmations?.find {
                it.actorId == actor.actorID
            }?.let { deliveryConfirmation ->
                actorStatusList.add(
                    NotificationActorStatus(
                        R.string.delivered_with_actor,
                        "",
                        deliveryConfirmation.deliveredDates?.firstOrNull()?.toString(formatter) ?: ""
                    )
                )
                // Once a delivery row has been added, this skips the access row, so a delivered
                // actor never also shows as assigned.
                return@forEach
            }

            // Show access info as the best alternative
            actorStatusList.add(
                NotificationActorStatus(
                    R.string.assigned_to_actor,
                    "",
                    actor.accessList?.firstOrNull()?.schedules?.firstOrNull()?.scheduleDefinitions?.firstOrNull()?.validFrom?.toString(formatter) ?: ""
                )
            )
        }
        // The notification's own package groups come after all actor groups.
        packageGroups.addAll(notification!!.packageGroups)

        // The estimated arrival is shown as a date only, while the actual arrival uses the
        // date-and-time formatter.
        val dateFormatter = if ("sv" == locale)
            DateTimeFormat.forPattern("dd MMM, yyyy")
        else
            DateTimeFormat.forPattern("MMM d, yyyy")

        // The title is always null here. Each resource flag is true only when the requested list
        // contains that exact code, and a null list gives false. A null statusDescription throws
        // at its unwrap.
        return NotificationDetailUIModel(
            notification!!.notificationId,
            null,
            notification!!.isExpress,
            notification!!.estimatedArrival?.toString(dateFormatter),
            notification!!.destinationContainerName,
            notification!!.plateNo,
            notification!!.actualArrival?.toString(formatter) ?: null,
            notification!!.requestedResources?.contains("FORKLIFT") ?: false,
            notification!!.requestedResources?.contains("TRUCK") ?: false,
            notification!!.requestedResources?.contains("CRANE") ?: false,
            notification!!.requestedResources?.contains("MANPOWER") ?: false,
            notification!!.requestedResources?.contains("TOOLS") ?: false,
            notification!!.statusDescription!!,
            actorStatusList,
            packageGroups
        )
    }
}
