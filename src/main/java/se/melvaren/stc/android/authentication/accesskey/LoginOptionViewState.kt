/*
 * Lists which sign-in fields to show, plus the string resource for the login button.
 */
package se.melvaren.stc.android.authentication.accesskey

data class LoginOptionViewState(
        val isAccessKeyShow: Boolean,
        val isPinShow: Boolean,
        val isEmailShow: Boolean,
        val isPasswordShow: Boolean,
        val buttonText: Int)
