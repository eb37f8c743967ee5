/*
 * Which reset fields are visible, and the submit label as a string resource ID.
 */
package se.melvaren.stc.android.authentication.resetpassword

data class ResetPasswordOptionViewState(
        val isEnterPasswordShow: Boolean,
        val isConfirmPasswordShow: Boolean,
        val buttonText: Int)
