/*
 * Runs the sign-in screen as a thin view over AccessKeyPresenter. User actions go to the
 * presenter, and its answers come back as AccessKeyMessage objects through handleMessage. The
 * radio group reports the chosen method, and UPDATE_LOGIN_OPTION_STATE replies decide which fields
 * show and what the button says. A login tap disables the button and sends a LoginInput snapshot;
 * HIDE_PROGRESS or any focus request turns the button back on. A GO_TO_ message opens the matching
 * home screen and closes this one.
 */
package se.melvaren.stc.android.authentication.accesskey

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast
import androidx.core.view.isVisible
import se.melvaren.stc.android.R
import se.melvaren.stc.android.base.BaseActivity
import se.melvaren.stc.android.base.BaseMessage
import se.melvaren.stc.android.base.DialogDescriptor
import se.melvaren.stc.android.base.STCDialog
import se.melvaren.stc.android.config.ServiceLocator
import se.melvaren.stc.android.splash.SplashActivity

/**
 * Sign-in: access key (6 digits) then PIN, or e-mail then password.
 */
class AccessKeyActivity : BaseActivity<AccessKeyPresenter>() {

    private lateinit var rbAccessKey: RadioButton
    private lateinit var etAccessKey: EditText
    private lateinit var etPin: EditText
    private lateinit var etEmail: EditText
    private lateinit var etPassword: EditText
    private lateinit var btnLogin: Button

    override fun getPresenter() = ServiceLocator.getInstance(this).let { AccessKeyPresenter.getInstance(it.bus, it.api, it.spManager, it.database) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_access_key)

        rbAccessKey = findViewById(R.id.rbAccessKey)
        etAccessKey = findViewById(R.id.etAccessKey)
        etPin = findViewById(R.id.etPin)
        etEmail = findViewById(R.id.etEmail)
        etPassword = findViewById(R.id.etPassword)
        btnLogin = findViewById(R.id.btnLogin)

        // Sends true only when the access-key option is checked; any other checked id means the
        // e-mail option.
        findViewById<RadioGroup>(R.id.rgLoginOption).setOnCheckedChangeListener { _, checkedId ->
            presenter.loginOptionChanged(checkedId == R.id.rbAccessKey)
        }

        btnLogin.setOnClickListener {
            // Blocks further taps until a HIDE_PROGRESS or focus message re-enables the button, so
            // one tap sends one login.
            btnLogin.isEnabled = false
            // The visibility flags tell the presenter which step the form is on. The password is
            // not trimmed, so leading or trailing spaces in it are kept, unlike in the other
            // fields.
            presenter.login(LoginInput(
                    rbAccessKey.isChecked,
                    etAccessKey.text.toString().trim(),
                    etPin.text.toString().trim(),
                    etPin.isVisible,
                    etEmail.text.toString().trim(),
                    etPassword.text.toString(),
                    etPassword.isVisible))
        }
    }

    override fun handleMessage(message: Any) {
        // Messages of any other class are ignored.
        message as? AccessKeyMessage ?: return

        // Re-enabled before handleBaseMessage, because that call may consume the message and
        // return early.
        if (message.type == BaseMessage.HIDE_PROGRESS) btnLogin.isEnabled = true

        if (handleBaseMessage(message)) return

        when (message.type) {
            AccessKeyMessage.FOCUS_PIN -> focus(etPin)
            AccessKeyMessage.FOCUS_ACCESS_KEY -> focus(etAccessKey)
            AccessKeyMessage.FOCUS_EMAIL -> focus(etEmail)
            AccessKeyMessage.FOCUS_PASSWORD -> focus(etPassword)
            AccessKeyMessage.UPDATE_LOGIN_OPTION_STATE -> message.loginOptionViewState?.let { updateLoginOptionViewState(it) }
            AccessKeyMessage.SHOW_DIALOG -> message.dialogDescriptor?.let { showDialog(it) }
            AccessKeyMessage.GO_TO_ACTOR -> openHome(SplashActivity.ACTOR_HOME)
            AccessKeyMessage.GO_TO_USER_HOME -> openHome(SplashActivity.USER_HOME)
            // Reached only when handleBaseMessage did not already consume the message.
            BaseMessage.FORBIDDEN -> Toast.makeText(this, R.string.no_permission, Toast.LENGTH_SHORT).show()
        }
    }

    private fun focus(field: EditText) {
        // A focus request ends the login attempt, so the button is turned back on here as well.
        btnLogin.isEnabled = true
        field.requestFocus()
    }

    private fun updateLoginOptionViewState(state: LoginOptionViewState) {
        // These visibilities are read back as isPinVisible and isPassVisible on the next login
        // tap, so this state also decides what the presenter receives.
        etAccessKey.isVisible = state.isAccessKeyShow
        etPin.isVisible = state.isPinShow
        etEmail.isVisible = state.isEmailShow
        etPassword.isVisible = state.isPasswordShow
        btnLogin.setText(state.buttonText)
    }

    private fun showDialog(descriptor: DialogDescriptor) {
        STCDialog.newInstance(descriptor).also {
            // Back presses and outside taps cannot dismiss the dialog.
            it.isCancelable = false
        }.show(supportFragmentManager, null)
    }

    // Next screen after a sign-in (SplashActivity.ACTOR_HOME / USER_HOME); opens nothing while it is not in the build.
    private fun openHome(home: Class<out Activity>?) {
        home ?: return
        // Passes on the extras this activity was started with; finish then removes the sign-in
        // screen from the back stack.
        startActivity(Intent(this, home).putExtras(intent))
        finish()
    }
}
