/*
 * Shows a dialog that asks for a PIN and a reason before a gate opens, then passes both to the
 * onOpen callback. newInstance writes two flags into the arguments bundle, onCreate reads them
 * back, and onCreateDialog hides the PIN or comment views to match and wires the buttons. The Open
 * button builds the comment from the checked radio button and checks the comment first, then the
 * PIN. Only when both pass does it hide the keyboard, dismiss the dialog and invoke onOpen.
 */
package se.melvaren.stc.android.gate

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import se.melvaren.stc.android.App
import se.melvaren.stc.android.R

class GateOpenCommentDialog : DialogFragment(), View.OnClickListener {

    lateinit var rdUnplannedDelivery: RadioButton

    lateinit var rdOther: RadioButton

    lateinit var rdGoingToWork: RadioButton

    lateinit var etPin: EditText

    lateinit var etOther: EditText

    lateinit var tvPINTiltle: TextView

    /**
     * Receives the trimmed PIN and the comment; the comment is empty only when comments are
     * disabled, and a null callback means Open just closes the dialog.
     */
    var onOpen: ((pin: String, comment: String) -> Unit)? = null

    private var isPinDisabled = false

    private var isCommentDisabled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing bundle or key counts as false, so both the PIN and comment sections stay
        // visible.
        isPinDisabled = arguments?.getBoolean(PIN_DISABLED) ?: false
        isCommentDisabled = arguments?.getBoolean(COMMENT_DISABLED) ?: false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_gate_open_comment, null, false)
        rdOther = dialogView.findViewById(R.id.rdOther)
        rdUnplannedDelivery = dialogView.findViewById(R.id.rdUnplannedDelivery)
        rdGoingToWork = dialogView.findViewById(R.id.rdGoingToWork)
        etPin = dialogView.findViewById(R.id.etPin)
        etOther = dialogView.findViewById(R.id.etOther)
        tvPINTiltle = dialogView.findViewById(R.id.tvPINTitle)

        if (isPinDisabled) {
            etPin.visibility = View.GONE
            tvPINTiltle.visibility = View.GONE
        }

        if (isCommentDisabled) {
            dialogView.findViewById<TextView>(R.id.tvCommentTitle).visibility = View.GONE

            rdGoingToWork.visibility = View.GONE
            rdUnplannedDelivery.visibility = View.GONE

            dialogView.findViewById<LinearLayout>(R.id.otherCommentContainer).visibility = View.GONE
        }

        val builder = AlertDialog.Builder(context!!)
        builder.setView(dialogView)

        // Only the Other option enables the free-text field, and unchecking it clears the text so
        // old text is not kept.
        rdOther.setOnCheckedChangeListener { _, isChecked ->
            if (!isChecked) {
                etOther.text.clear()
            } else {
                etOther.requestFocus()
            }
            etOther.isEnabled = isChecked
        }

        // The three radio buttons share onClick, which keeps them mutually exclusive.
        rdOther.setOnClickListener(this)
        rdGoingToWork.setOnClickListener(this)
        rdUnplannedDelivery.setOnClickListener(this)

        dialogView.findViewById<Button>(R.id.btnOpen).setOnClickListener {
            val pin = etPin.text.toString().trim()
            // The first checked option wins; for example, Other with "  " trims to empty and gives
            // null, which fails the check below.
            val comment = when {
                rdGoingToWork.isChecked -> getString(R.string.going_to_work)
                rdUnplannedDelivery.isChecked -> getString(R.string.unplanned_delivery)
                rdOther.isChecked -> etOther.text.toString().trim().takeIf {
                    it.isNotEmpty()
                }
                else -> null
            }

            // The comment is checked before the PIN, so when both are missing only the comment
            // toast appears.
            if (!isCommentDisabled && comment == null) {
                Toast.makeText(context, R.string.no_comments, Toast.LENGTH_SHORT).show()

                return@setOnClickListener
            }
            // The PIN must be exactly 6 characters after trimming; for example, " 12345 " trims to
            // 5 and is rejected.
            if (!isPinDisabled && pin.length != 6) {
                Toast.makeText(context, R.string.pin_length, Toast.LENGTH_SHORT).show()

                return@setOnClickListener
            }

            // hideKeyboard reads the dialog's focused view, so it runs before dismiss.
            hideKeyboard()
            dialog?.dismiss()
            onOpen?.invoke(pin, comment ?: "")
        }
        dialogView.findViewById<Button>(R.id.tvCancel).setOnClickListener {
            hideKeyboard()
            dialog?.dismiss()
        }
        return builder.create()
    }

    /**
     * Checks only the clicked button and clears the other two.
     */
    override fun onClick(v: View?) {
        rdOther.isChecked = v == rdOther
        rdUnplannedDelivery.isChecked = v == rdUnplannedDelivery
        rdGoingToWork.isChecked = v == rdGoingToWork
    }

    override fun onDestroy() {
        super.onDestroy()
        App.getRefWatcher(context!!).watch(this)
    }

    private fun hideKeyboard() {
        // Does nothing if no view has focus or the input service cannot be obtained.
        dialog?.currentFocus?.let { focus ->
            (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(focus.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    companion object {

        private const val PIN_DISABLED = "pin_disabled"
        private const val COMMENT_DISABLED = "comment_disabled"

        /**
         * At most one flag is true; any other CommentDialogState leaves both false, which shows
         * the PIN and the comment.
         */
        fun newInstance(state: CommentDialogState): GateOpenCommentDialog {
            val dialog = GateOpenCommentDialog()
            val arguments = Bundle()
            arguments.putBoolean(PIN_DISABLED, state == CommentDialogState.PIN_DISABLED)
            arguments.putBoolean(COMMENT_DISABLED, state == CommentDialogState.COMMENT_DISABLED)
            dialog.arguments = arguments
            return dialog
        }
    }
}
