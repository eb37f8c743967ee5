/*
 * Captures the sign-in form on a login tap, including which fields were visible.
 */
package se.melvaren.stc.android.authentication.accesskey

data class LoginInput(
        val isAccessKey: Boolean,
        val key: String,
        val pin: String,
        val isPinVisible: Boolean,
        val username: String,
        val password: String,
        val isPassVisible: Boolean)
