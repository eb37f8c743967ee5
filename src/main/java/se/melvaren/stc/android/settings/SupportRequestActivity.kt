/*
 * Screen where the user writes a support message. The send button passes the trimmed text to the
 * presenter, which answers through handleMessage, and the screen closes once a SENT message
 * arrives.
 */
package se.melvaren.stc.android.settings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import se.melvaren.stc.android.R
import se.melvaren.stc.android.base.BaseActivity
import se.melvaren.stc.android.config.ServiceLocator

/** Support request (from Settings): the user's message e-mailed to support. */
class SupportRequestActivity : BaseActivity<SupportRequestPresenter>() {

    companion object {
        fun open(activity: Activity) {
            activity.startActivity(Intent(activity, SupportRequestActivity::class.java))
        }
    }

    /**
     * Goes through the presenter's getInstance, so an existing presenter is reused along with the
     * dependencies it was first built with.
     */
    override fun getPresenter() = ServiceLocator.getInstance(this).let {
        SupportRequestPresenter.getInstance(it.bus, it.api, it.spManager, it.database)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_support_request)

        findViewById<Button>(R.id.btnSendSupportRequest).setOnClickListener {
            // Because the text is trimmed first, a message of only spaces reaches the presenter as
            // empty and is refused there.
            presenter.sendRequest(findViewById<EditText>(R.id.etSupportMessage).text.toString().trim())
        }
    }

    override fun handleMessage(message: Any) {
        if (message !is SupportRequestMessage || handleBaseMessage(message)) return
        when (message.type) {
            SupportRequestMessage.SENT -> finish()
        }
    }
}
