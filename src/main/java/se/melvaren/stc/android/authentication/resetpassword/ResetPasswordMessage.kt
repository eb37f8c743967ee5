/*
 * Bus message from the reset presenter to ResetPasswordActivity. Its type code decides which field
 * matters: UPDATE_RESET_PASSWORD_STATE carries passwordResetViewState and SHOW_DIALOG carries
 * dialogDescriptor. The focus and GO_TO_LOGIN codes carry nothing. The (type, resId) form passes a
 * string resource to the base class.
 */
package se.melvaren.stc.android.authentication.resetpassword

import se.melvaren.stc.android.base.BaseMessage
import se.melvaren.stc.android.base.DialogDescriptor

class ResetPasswordMessage : BaseMessage {

    companion object {

        const val UPDATE_RESET_PASSWORD_STATE = 5
        const val FOCUS_PASSWORD = 2
        const val FOCUS_CONFIRM_PASSWORD = 3
        const val GO_TO_LOGIN = 4
        const val SHOW_DIALOG = 1
    }

    var passwordResetViewState: ResetPasswordOptionViewState? = null
        private set
    var dialogDescriptor: DialogDescriptor? = null
        private set

    constructor(loginOptionViewState: ResetPasswordOptionViewState) : super(UPDATE_RESET_PASSWORD_STATE) {
        this.passwordResetViewState = loginOptionViewState
    }

    constructor(dialogDescriptor: DialogDescriptor) : super(SHOW_DIALOG) {
        this.dialogDescriptor = dialogDescriptor
    }

    constructor(type: Int, resId: Int) : super(type, resId)

    constructor(type: Int) : super(type)
}
