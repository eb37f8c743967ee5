/*
 * Pairs an integer type code, handed to BaseMessage, with whichever payload the chosen constructor
 * stores. Each constructor fills at most one payload group (message list, chat list, event with an
 * optional chat position, or notification types) and leaves the rest null, so a receiver should
 * read the field that matches the type. Payload setters are private, so the content is fixed once
 * the object is built.
 */
package se.melvaren.stc.android.chat

import se.melvaren.stc.android.base.BaseMessage
import se.melvaren.stc.android.booking.calendar.weekview.model.Event
import se.melvaren.stc.android.net.model.ActorSearch
import se.melvaren.stc.android.net.model.NotificationType
import se.melvaren.stc.android.net.model.Response
import se.melvaren.stc.android.net.model.ResponseData
import se.melvaren.stc.android.utils.Quintuple

class MessageListMessage : BaseMessage {
    /**
     * Type codes run from 1 to 15 and are all distinct; a new code must take an unused number so
     * it cannot be confused with an existing one.
     */
    companion object {
        const val SHOW_LOADER = 1
        const val HIDE_LOADER = 2
        const val GO_TO_LOGIN = 3

        const val DATA_LOADED = 4
        const val CHANNEL_CREATED = 5
        const val MESSAGES_FETCHED = 6
        const val REFRESH_LIST = 7
        const val PUSHNOTIFICATION_TYPE = 8
        const val OPEN_DETAILS = 9
        const val REFRESH = 10
        const val HIDE_BOTTOM_SHEET = 11
        const val NOTIFICATION_DELETED = 12
        const val UPDATE_UNREAD_COUNT = 13
        const val UPDATE_BOOKING = 14
        const val OPEN_CHAT = 15
    }

    val containerId: String? = null
    val containerDesc: String? = null
    val rootContainerId: String? = null
    val containerList: List<String>? = null
    val actorSearch: ActorSearch? = null

    /**
     * Built once from the five fields above, which are declared null, so it starts as five nulls
     * and changes only if reassigned.
     */
    var quintupleSearchActor: Quintuple<String?, String?, String?, List<String>?, ActorSearch?> =
        Quintuple(this.containerId, this.containerDesc, this.rootContainerId, this.containerList, this.actorSearch)

    var messageList: List<ResponseData>? = null
        private set
    var chatList: List<Response>? = null
        private set
    var event: Event? = null
        private set
    var chatPost: Int? = null
        private set
    var pushTypeList: ArrayList<NotificationType>? = null
        private set

    constructor(type: Int) : super(type) {}

    constructor(type: Int, resId: Int) : super(type, resId) {}

    constructor(type: Int, messageList: ArrayList<ResponseData>) : super(type) {
        this.messageList = messageList
    }

    constructor(type: Int, chatList: List<Response>) : super(type) {
        this.chatList = chatList
    }

    constructor(type: Int, ev: Event) : super(type) {
        this.event = ev
    }

    constructor(type: Int, ev: Event, chatPost: Int) : super(type) {
        this.event = ev
        this.chatPost = chatPost
    }

    /**
     * Takes no type argument because the type is always PUSHNOTIFICATION_TYPE.
     */
    constructor(notificationTypeList: ArrayList<NotificationType>) : super(PUSHNOTIFICATION_TYPE) {
        this.pushTypeList = notificationTypeList
    }

}
