/*
 * Screen that collects a PIN and returns it to whoever opened it as an activity result. A click on
 * login passes the trimmed text to PinPresenter. The presenter answers with a PinMessage on the
 * bus, and handleMessage picks it up. On RETURN_PIN the activity sets RESULT_OK with the PIN and
 * finishes.
 */
package se.melvaren.stc.android.authentication.pin

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.fragment.app.Fragment
import se.melvaren.stc.android.R
import se.melvaren.stc.android.base.BaseActivity
import se.melvaren.stc.android.config.GlideApp

class PinActivity : BaseActivity<PinPresenter>() {

    companion object {

        /**
         * Extra key that returnPin stores the PIN under; callers read the result with this same
         * key.
         */
        const val PIN = "pin"

        /**
         * Opens the screen for a result; when no code is given the result comes back under request
         * code 123.
         */
        fun open(activity: Activity, requestCode: Int = 123) {
            activity.startActivityForResult(Intent(activity, PinActivity::class.java), requestCode)
        }

        /**
         * Started through the fragment, so the result is delivered to that fragment's
         * onActivityResult.
         */
        fun open(fragment: Fragment, requestCode: Int = 123) {
            fragment.startActivityForResult(Intent(fragment.activity, PinActivity::class.java), requestCode)
        }
    }

    override fun getPresenter(): PinPresenter {
        return PinPresenter.getInstance(bus)
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_pin)

        setupLayout()
    }

    private fun setupLayout() {

        GlideApp.with(this).load(R.drawable.bg_auth).centerCrop().into(findViewById<ImageView>(R.id.ivBackground))

        findViewById<Button>(R.id.btnLogin).setOnClickListener {
            // Trimming stops leading or trailing spaces from counting toward the six-character
            // check in PinPresenter.login.
            getPresenter().login(findViewById<EditText>(R.id.etPin).text.toString().trim())
        }
    }

    override fun handleMessage(message: Any) {
        // Anything on the bus that is not a PinMessage is ignored.
        message as? PinMessage ?: return

        // Messages the base class recognises stop here and never reach the type switch.
        if (handleBaseMessage(message)) return

        when (message.type) {
            PinMessage.RETURN_PIN -> message.pin?.let { returnPin(it) }
        }
    }

    private fun returnPin(pin: String) {
        // The PIN travels back only inside the result Intent, and finish hands control to the
        // caller.
        setResult(Activity.RESULT_OK, Intent().putExtra(PIN, pin))
        finish()
    }
}
