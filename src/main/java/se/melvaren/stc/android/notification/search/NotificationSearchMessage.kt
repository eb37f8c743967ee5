/*
 * Messages for the search screen, each carrying an integer type code and, for some types, data.
 * The constructors fix the type together with the data that type uses, and the private setters
 * keep that data from being changed outside the class.
 */
package se.melvaren.stc.android.notification.search

import se.melvaren.stc.android.base.BaseMessage
import se.melvaren.stc.android.notification.overview.NotificationUIModel

class NotificationSearchMessage : BaseMessage {

    companion object {
        const val SHOW_LOADER = 1
        const val HIDE_LOADER = 2
        const val GO_TO_LOGIN = 3
        const val DATA_LOADED = 4
        const val SHOW_RETRY = 5

        const val GO_TO_DETAILS = 6
    }

    var notifications: List<NotificationUIModel>? = null
        private set

    constructor(type: Int) : super(type)

    constructor(type: Int, resId: Int) : super(type, resId)

    /**
     * Creates a DATA_LOADED message carrying the loaded list.
     */
    constructor(notifications: List<NotificationUIModel>) : this(DATA_LOADED) {
        this.notifications = notifications
    }

    var notificationId: String? = null
        private set

    var containerId: String? = null
        private set

    /**
     * Creates a GO_TO_DETAILS message; the activity opens details only when both ids are present.
     */
    constructor(notificationId: String, containerId: String) : this(GO_TO_DETAILS) {
        this.notificationId = notificationId
        this.containerId = containerId
    }
}
