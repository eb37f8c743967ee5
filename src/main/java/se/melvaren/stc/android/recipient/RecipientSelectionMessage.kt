/*
 * Carries one recipient-screen event to the UI as a type code from the companion constants plus
 * the data that event needs. Each constructor sets the type and fills only its own fields, so a
 * loaded-list message has recipients set and the selection fields null, and a selection message
 * has the reverse.
 */
package se.melvaren.stc.android.recipient

import se.melvaren.stc.android.base.BaseMessage

class RecipientSelectionMessage : BaseMessage {

    /**
     * Set only by the RECIPIENTS_LOADED constructor and null in every other message.
     */
    var recipients: List<RecipientUIModel>? = null
        private set
    var recipientId: String? = null
        private set
    var recipientFullName: String? = null
        private set
    var recipientCompany: String? = null
        private set

    constructor(type: Int) : super(type)

    constructor(type: Int, resId: Int) : super(type, resId)

    /**
     * The type is fixed to RECIPIENTS_LOADED, so the caller supplies only the list.
     */
    constructor(recipients: List<RecipientUIModel>) : super(RECIPIENTS_LOADED) {
        this.recipients = recipients
    }

    /**
     * Recipients selected: the recipient can either have been selected using recipientId and
     * recipientFullName OR typed manually in which case recipientId is null.
     */
    constructor(recipientId: String?, recipientFullName: String, recipientCompany: String?) : super(RECIPIENTS_SELECTED) {
        this.recipientId = recipientId
        this.recipientFullName = recipientFullName
        this.recipientCompany = recipientCompany
    }

    companion object {

        const val SHOW_LOADER = 1
        const val HIDE_LOADER = 2
        const val GO_TO_LOGIN = 3
        const val RECIPIENTS_LOADED = 4
        const val RECIPIENTS_SELECTED = 5

    }

}
