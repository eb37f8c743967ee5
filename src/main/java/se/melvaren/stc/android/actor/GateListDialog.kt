/*
 * Shows gate names as a list in an AlertDialog with a close button. newInstance stores the names
 * in the fragment arguments, which survive recreation, and onCreateDialog reads them back when the
 * dialog is built.
 */
package se.melvaren.stc.android.actor

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import se.melvaren.stc.android.R

class GateListDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val builder = AlertDialog.Builder(context)
        builder.setTitle(getString(R.string.gates))
        // Without newInstance the arguments are null, and the list shows no items.
        builder.setItems(arguments?.getStringArray(ITEMS), null)
        builder.setNegativeButton(R.string.close) { _, _ -> dismiss() }
        return builder.create()
    }

    companion object {

        private const val ITEMS = "items"

        fun newInstance(items: Array<String>): GateListDialog {
            val fragment = GateListDialog()
            val bundle = Bundle()
            bundle.putStringArray(ITEMS, items)
            fragment.arguments = bundle
            return fragment
        }
    }
}
