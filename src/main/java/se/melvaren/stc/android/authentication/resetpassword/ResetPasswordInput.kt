/*
 * Snapshot of both password fields and the confirm field's visibility at submit.
 */
package se.melvaren.stc.android.authentication.resetpassword

data class ResetPasswordInput(val password: String, val confirmPassword: String, val isConfirmPasswordVisible: Boolean)
