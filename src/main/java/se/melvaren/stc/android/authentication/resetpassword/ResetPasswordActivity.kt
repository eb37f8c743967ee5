/*
 * Screen for setting a new password, opened from a link whose path carries the reset token. On
 * submit it gathers both password fields and the confirm field's visibility and passes them, with
 * the token, to ResetPasswordPresenter. The presenter answers over the bus with
 * ResetPasswordMessage. Each answer shows a dialog, moves focus, switches which fields are visible
 * and the button label, or returns to the login screen. The click handler reads token, which is
 * only assigned when the opening Intent has data.
 */
package se.melvaren.stc.android.authentication.resetpassword

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import se.melvaren.stc.android.R
import se.melvaren.stc.android.authentication.accesskey.AccessKeyActivity
import se.melvaren.stc.android.base.BaseActivity
import se.melvaren.stc.android.base.DialogDescriptor
import se.melvaren.stc.android.base.STCDialog
import se.melvaren.stc.android.config.GlideApp
import se.melvaren.stc.android.config.ServiceLocator

class ResetPasswordActivity : BaseActivity<ResetPasswordPresenter>() {

    /**
     * Assigned in readTokenFromIntent and passed unchanged with each submit.
     */
    lateinit var token: String
    /**
     * Rebuilt from the current field contents on every submit click.
     */
    private lateinit var resetPasswordInput: ResetPasswordInput

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password)

        setupLayout()

        readTokenFromIntent()
    }

    /**
     * Built from the ServiceLocator's bus and api, and looked up on each call rather than kept in
     * a field.
     */
    override fun getPresenter() = ServiceLocator.getInstance(this).let { ResetPasswordPresenter.getInstance(it.bus, it.api) }

    private fun setupLayout() {

        GlideApp.with(this).load(R.drawable.bg_auth).centerCrop().transition(DrawableTransitionOptions.withCrossFade()).into(findViewById<ImageView>(R.id.ivBackground))

        findViewById<TextView>(R.id.tvCancel).setOnClickListener { goToLogin() }

        findViewById<Button>(R.id.btnSubmit).setOnClickListener {
            // The confirm field's visibility is read at click time, so the presenter gets what the
            // form was showing at that moment.
            resetPasswordInput = ResetPasswordInput(
                    findViewById<EditText>(R.id.etPassword).text.toString(),
                    findViewById<EditText>(R.id.etConfirmPassword).text.toString(),
                    findViewById<EditText>(R.id.etConfirmPassword).isVisible)

            getPresenter().processPassword(resetPasswordInput.password,
                    resetPasswordInput.confirmPassword,
                    token,
                    resetPasswordInput.isConfirmPasswordVisible)
        }

        // All three controls start fully transparent and fade in together over 500 ms.
        findViewById<EditText>(R.id.etPassword).alpha = 0f
        findViewById<Button>(R.id.btnSubmit).alpha = 0f
        findViewById<EditText>(R.id.etConfirmPassword).alpha = 0f
        findViewById<EditText>(R.id.etPassword).animate().alpha(1f).setDuration(500L).start()
        findViewById<Button>(R.id.btnSubmit).animate().alpha(1f).setDuration(500L).start()
        findViewById<EditText>(R.id.etConfirmPassword).animate().alpha(1f).setDuration(500L).start()
    }

    override fun handleMessage(message: Any) {
        // Messages of other types on the bus are ignored.
        message as? ResetPasswordMessage ?: return

        if (handleBaseMessage(message)) return

        when (message.type) {
            ResetPasswordMessage.SHOW_DIALOG -> message.dialogDescriptor?.let { showDialog(it) }
            ResetPasswordMessage.FOCUS_CONFIRM_PASSWORD -> findViewById<EditText>(R.id.etConfirmPassword).requestFocus()
            ResetPasswordMessage.FOCUS_PASSWORD -> findViewById<EditText>(R.id.etPassword).requestFocus()
            ResetPasswordMessage.UPDATE_RESET_PASSWORD_STATE -> message.passwordResetViewState?.let { updateResetPasswordViewState(it) }
            ResetPasswordMessage.GO_TO_LOGIN -> goToLogin()
        }
    }

    private fun showDialog(descriptor: DialogDescriptor) {
        STCDialog.newInstance(descriptor).also {
            // A non-cancelable dialog cannot be dismissed with back or a tap outside.
            it.isCancelable = false
        }.show(supportFragmentManager, null)
    }

    private fun updateResetPasswordViewState(state: ResetPasswordOptionViewState) {
        // Visibility and the button label come entirely from the presenter's state; buttonText is
        // a string resource ID.
        findViewById<EditText>(R.id.etConfirmPassword).isVisible = state.isConfirmPasswordShow
        findViewById<EditText>(R.id.etPassword).isVisible = state.isEnterPasswordShow
        findViewById<Button>(R.id.btnSubmit).setText(state.buttonText)

    }

    private fun goToLogin() {
        // Finishing after the start keeps this screen off the back stack, so back does not return
        // to it.
        startActivity(Intent(this, AccessKeyActivity::class.java))
        finish()
    }

    // The reset token is the last path segment of the opening link.
    private fun readTokenFromIntent() {
        intent.data?.let {
            // The !! throws if the link's URI has no path segments.
            this.token = it.lastPathSegment!!
        }
    }

    override fun onResume() {
        // Adds nothing beyond the default resume handling.
        super.onResume()
    }
}
