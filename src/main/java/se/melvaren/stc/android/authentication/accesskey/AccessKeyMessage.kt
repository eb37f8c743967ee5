/*
 * Defines the messages the sign-in presenter sends to AccessKeyActivity, each identified by its
 * type code. The payload constructors fix the type themselves: a view state always comes with
 * UPDATE_LOGIN_OPTION_STATE and a dialog with SHOW_DIALOG. The other constructors carry only a
 * type and, optionally, a resource id.
 */
package se.melvaren.stc.android.authentication.accesskey

import se.melvaren.stc.android.base.BaseMessage
import se.melvaren.stc.android.base.DialogDescriptor

class AccessKeyMessage : BaseMessage {

    companion object {
        const val FOCUS_PIN = 1
        const val FOCUS_ACCESS_KEY = 2
        const val GO_TO_ACTOR = 3
        const val SHOW_DIALOG = 4
        const val UPDATE_LOGIN_OPTION_STATE = 5
        const val FOCUS_EMAIL = 6
        const val FOCUS_PASSWORD = 7
        const val GO_TO_USER_HOME = 8
    }

    /**
     * Set only by its constructor; null in every other message.
     */
    var loginOptionViewState: LoginOptionViewState? = null
        private set
    var dialogDescriptor: DialogDescriptor? = null
        private set

    constructor(loginOptionViewState: LoginOptionViewState) : super(UPDATE_LOGIN_OPTION_STATE) {
        this.loginOptionViewState = loginOptionViewState
    }

    constructor(dialogDescriptor: DialogDescriptor) : super(SHOW_DIALOG) {
        this.dialogDescriptor = dialogDescriptor
    }

    constructor(type: Int, resId: Int) : super(type, resId)

    constructor(type: Int) : super(type)
}
