/*
 * Defines the messages the bottom-sheet chat presenter sends, identified by type code. Only the
 * list-carrying constructor sets messages, for example for MESSAGES_FETCHED; in all other messages
 * it stays null.
 */
package se.melvaren.stc.android.booking.bottomsheet

import java.util.ArrayList
import se.melvaren.stc.android.base.BaseMessage
import se.melvaren.stc.android.net.model.ResponseData

class BottomMessageMessage : BaseMessage {
    constructor(type: Int) : super(type)
    constructor(type: Int, resId: Int) : super(type, resId)
    /**
     * messages is stored as passed, not copied.
     */
    constructor(type: Int, messages: ArrayList<ResponseData>) : super(type) {
        this.messages = messages
    }

    var messages: ArrayList<ResponseData>? = null
        private set

    companion object {
        const val SHOW_LOADER = 1
        const val HIDE_LOADER = 2
        const val GO_TO_LOGIN = 3
        const val CHANNEL_CREATED = 5
        const val MESSAGES_FETCHED = 6
    }
}
