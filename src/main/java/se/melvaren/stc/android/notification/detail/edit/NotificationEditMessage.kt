/*
 * Carries one event from the edit presenter, identified by an integer type from the companion
 * constants, along with an optional payload. Each constructor fills only its own payload (dialog
 * descriptor, notification, or a resource id handled by BaseMessage), and the rest stay null.
 * Properties can be set only inside this class.
 */
package se.melvaren.stc.android.notification.detail.edit

import se.melvaren.stc.android.base.BaseMessage
import se.melvaren.stc.android.base.DialogDescriptor
import se.melvaren.stc.android.net.model.Notification

class NotificationEditMessage : BaseMessage {

    var stringData: String? = null
        private set
    /**
     * Stays Notification unless the DETAIL_LOADED constructor supplies another source.
     */
    var requestSource: RequestSource = RequestSource.Notification
        private set
    var dialogDescriptor: DialogDescriptor? = null
        private set
    var notification: Notification? = null
        private set

    constructor(type: Int) : super(type)

    constructor(type: Int, resId: Int) : super(type, resId)

    constructor(type: Int, dialogDescriptor: DialogDescriptor) : super(type) {
        this.dialogDescriptor = dialogDescriptor
    }

    constructor(type: Int, notification: Notification) : super(type) {
        this.notification = notification
    }

    /**
     * This constructor always uses the DETAIL_LOADED type.
     */
    constructor(notification: Notification, requestSource: RequestSource) : super(DETAIL_LOADED) {
        this.notification = notification
        this.requestSource = requestSource
    }

    companion object {
        const val SHOW_LOADER = 1
        const val HIDE_LOADER = 2
        const val DETAIL_LOADED = 3
        const val GO_TO_LOGIN = 4
        const val SHOW_DATA_LOAD_ERROR_DIALOG = 5
        const val NOTIFICATION_DELETED = 6
        const val NOTIFICATION_UPDATED = 7
        const val GO_TO_PACKAGE_GROUPS = 8
    }
}
