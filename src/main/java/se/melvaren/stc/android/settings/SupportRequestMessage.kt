/*
 * Message type for the support request screen, adding SENT to the types BaseMessage defines.
 */
package se.melvaren.stc.android.settings

import se.melvaren.stc.android.base.BaseMessage

class SupportRequestMessage : BaseMessage {

    constructor(type: Int) : super(type)

    constructor(type: Int, resId: Int) : super(type, resId)

    companion object {
        const val SENT = 1
    }
}
