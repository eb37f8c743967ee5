/*
 * Shows an indeterminate progress dialog as a fragment whose message comes from a string resource
 * id held in its arguments. onCreate reads the id, onCreateDialog builds the ProgressDialog and
 * keeps a reference to it, and setMessage updates the text through that reference once the dialog
 * exists.
 */
package se.melvaren.stc.android.base

import android.app.Dialog
import android.app.ProgressDialog
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import se.melvaren.stc.android.App

class STCProgressDialog : DialogFragment() {

    companion object {
        private const val MESSAGE = "message"

        fun newInstance(@StringRes message: Int): STCProgressDialog {
            val dialog = STCProgressDialog()

            val args = Bundle()
            args.putInt(MESSAGE, message)

            dialog.arguments = args
            return dialog
        }
    }

    /**
     * -1 means no message was given, and the dialog then shows without text.
     */
    private var messageId = -1
    private var dialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        messageId = arguments?.getInt(MESSAGE, -1) ?: -1
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = ProgressDialog(activity)
        dialog.isIndeterminate = true
        if (messageId != -1) {
            dialog.setMessage(getString(messageId))
        }
        this.dialog = dialog
        return dialog
    }

    /**
     * Returns null and changes nothing if called before onCreateDialog has built the dialog.
     */
    fun setMessage(@StringRes message: Int): Unit? = dialog?.setMessage(getString(message))

    /**
     * Passes the destroyed fragment to the watcher returned by App.getRefWatcher.
     */
    override fun onDestroy() {
        super.onDestroy()
        context?.let {
            App.getRefWatcher(it).watch(this)
        }
    }
}
