/*
 * Builds an alert dialog fragment from a DialogDescriptor. newInstance packs the descriptor's
 * type, string resource ids and format arguments into the fragment's arguments, and onCreate reads
 * them back and rejects missing values. onCreateDialog then builds the AlertDialog, adding a
 * negative button only for the two-button type. Button clicks go to an optional listener along
 * with the fragment's tag, so one listener can tell dialogs apart.
 */
package se.melvaren.stc.android.base

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import se.melvaren.stc.android.App

class STCDialog : DialogFragment() {

    /**
     * Receives the tag of the dialog that was clicked, which may be null.
     */
    interface STCDialogListener {

        fun onPositiveClicked(tag: String?)

        fun onNegativeClicked(tag: String?)
    }

    companion object {
        private const val TYPE = "type"
        private const val TITLE = "title"
        private const val MESSAGE = "message"
        private const val POSITIVE = "positive"
        private const val NEGATIVE = "negative"
        private const val MESSAGE_PARAM = "message_param"
        /**
         * Integer codes stored in the arguments in place of the DialogType enum.
         */
        private const val POSITIVE_NEGATIVE = 1
        private const val POSITIVE_ONLY = 2

        fun newInstance(dialogDescriptor: DialogDescriptor): STCDialog {
            val dialog = STCDialog()

            val args = Bundle()
            val type = when (dialogDescriptor.type) {
                DialogType.POSITIVE_NEGATIVE -> POSITIVE_NEGATIVE
                DialogType.POSITIVE -> POSITIVE_ONLY
            }

            args.putInt(TYPE, type)
            args.putInt(TITLE, dialogDescriptor.title)
            args.putInt(MESSAGE, dialogDescriptor.message)
            args.putInt(POSITIVE, dialogDescriptor.positiveText)
            args.putInt(NEGATIVE, dialogDescriptor.negativeText)
            args.putStringArray(MESSAGE_PARAM, dialogDescriptor.messageParam)

            dialog.arguments = args
            return dialog
        }
    }

    /**
     * -1 marks a value that was not read from the arguments.
     */
    private var type = -1
    private var title = -1
    private var message = -1
    private var positiveText = -1
    private var negativeText = -1
    private var messageParam: Array<String>? = null

    /**
     * Set by the caller after creation and not stored in the arguments, so a recreated fragment
     * has no listener until it is set again, and clicks then do nothing.
     */
    var listener: STCDialogListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null) {
            type = args.getInt(TYPE)
            title = args.getInt(TITLE)
            message = args.getInt(MESSAGE)
            positiveText = args.getInt(POSITIVE)
            negativeText = args.getInt(NEGATIVE)
            messageParam = args.getStringArray(MESSAGE_PARAM)
        }

        // Bundle.getInt without a default returns 0 for a missing key. So these -1 checks fail
        // only when arguments is null or the descriptor itself held -1.
        if (type == -1) {
            throw IllegalArgumentException("Unknown dialog type specified")
        }

        if (title == -1) {
            throw IllegalArgumentException("Title not provided")
        }

        if (message == -1) {
            throw IllegalArgumentException("Message not provided")
        }

        if (positiveText == -1) {
            throw IllegalArgumentException("Positive text not provided")
        }

        // The negative text is required only for the two-button type, and the single-button type
        // ignores it.
        if (type == POSITIVE_NEGATIVE && negativeText == -1) {
            throw IllegalArgumentException("Negative text not provided")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // When format arguments were given, they fill the message string's placeholders. Otherwise
        // the plain string is used.
        val messageText = messageParam?.let { getString(message, *it) }
                ?: getString(message)

        val dialog = AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(messageText)
                .setPositiveButton(positiveText) { _, _ ->
                    listener?.onPositiveClicked(tag)
                }

        if (type == POSITIVE_NEGATIVE) {
            dialog.setNegativeButton(negativeText) { _, _ ->
                listener?.onNegativeClicked(tag)
            }
        }

        return dialog.create()
    }

    /**
     * Drops the listener reference and passes the fragment to the watcher returned by
     * App.getRefWatcher.
     */
    override fun onDestroy() {
        super.onDestroy()
        listener = null
        context?.let {
            App.getRefWatcher(it).watch(this)
        }
    }
}
