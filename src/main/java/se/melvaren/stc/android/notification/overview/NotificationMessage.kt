/*
 * Carries one event from the notification presenter to the fragment: a type code, the date it
 * belongs to and a payload that depends on the type. Each constructor fixes the type and fills
 * only its own payload. The private setters mean only these constructors can fill the payload
 * fields.
 */
package se.melvaren.stc.android.notification.overview

import se.melvaren.stc.android.base.BaseMessage
import se.melvaren.stc.android.net.model.Container

class NotificationMessage : BaseMessage {

    companion object {
        const val SHOW_LOADER = 1
        const val HIDE_LOADER = 2
        const val GO_TO_LOGIN = 3
        const val DATA_LOADED = 4
        const val SHOW_CONTAINER_SELECTION = 5
        const val GO_TO_DETAILS = 6
        const val GO_TO_NEW_NOTIFICATION = 7
        const val GO_TO_SEARCH = 8
    }

    val date: String
    var uiModel: NotificationUIModelContainer? = null
        private set
    var containers: ArrayList<Container>? = null
        private set
    var notificationId: String? = null
        private set
    var containerId: String? = null
        private set
    var actorID: String? = null
        private set


    constructor(type: Int, date: String) : super(type) {
        this.date = date
    }

    /**
     * resId is a field of BaseMessage, set here for messages that carry a resource id.
     */
    constructor(type: Int, resId: Int, date: String) : this(type, date) {
        this.resId = resId
    }

    constructor(uiModel: NotificationUIModelContainer, date: String) : this(DATA_LOADED, date) {
        this.uiModel = uiModel
    }

    constructor(containers: ArrayList<Container>, date: String) : this(SHOW_CONTAINER_SELECTION, date) {
        this.containers = containers
    }

    constructor(notificationId: String, containerId: String, date: String, actorID: String?) : this(GO_TO_DETAILS,date) {
        this.notificationId = notificationId
        this.containerId = containerId
        this.actorID = actorID
    }

    /**
     * Suits types such as GO_TO_NEW_NOTIFICATION and GO_TO_SEARCH, whose handling in the fragment
     * reads only containerId.
     */
    constructor(type: Int, containerId: String, date: String) : this(type, date) {
        this.containerId = containerId
    }


}
