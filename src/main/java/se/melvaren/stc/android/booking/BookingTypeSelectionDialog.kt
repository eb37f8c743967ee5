/*
 * Shows a full-screen dialog offering up to three booking types, showing only those whose tag
 * appears in the list passed at construction. The list travels in the fragment's arguments Bundle
 * and is read back when the dialog is built. Tapping an option dismisses the dialog and reports 1,
 * 2 or 3 through onBookingTypeSelection, which the caller sets after creating the dialog.
 */
package se.melvaren.stc.android.booking

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import se.melvaren.stc.android.App
import se.melvaren.stc.android.R

class BookingTypeSelectionDialog() : DialogFragment() {
    /**
     * Saving the list in arguments rather than a field lets it survive when the system recreates
     * the fragment through the no-argument constructor; a null list is stored as null.
     */
    constructor(containterList: List<String>?) : this() {
        arguments = Bundle().apply { putStringArrayList(CONTAINER_LIST, containterList?.let { ArrayList(it) }) }
    }

    /**
     * Read afresh from arguments on each access, so it is null when no arguments were set.
     */
    private val containterList: List<String>? get() = arguments?.getStringArrayList(CONTAINER_LIST)

    private val TAG_SLOT = "SLOT"
    private val TAG_PASS = "PASS"
    private val TAG_BLC = "BLC"


    private var selectedPosition = 0
    /**
     * Receives 1 for slot delivery, 2 for passing and 3 for delivery through BLC.
     */
    var onBookingTypeSelection: ((Int) -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val rootView: View = LayoutInflater.from(activity).inflate(R.layout.layout_booking_type_selection_dialog, null)
        val ivClose: ImageView = rootView.findViewById(R.id.ivDismiss)
        val viewDirectDeliveryWithSlot: View = rootView.findViewById(R.id.viewDirectDeliveryWithSlotItem)
        val viewPassing: View = rootView.findViewById(R.id.viewPassing)
        val viewDeliveryThroughBlc: View = rootView.findViewById(R.id.viewDeliveryThroughBlc)
        val builder1 = AlertDialog.Builder(activity, R.style.DialogTheme)
        val groupSlot: View = rootView.findViewById(R.id.groupSLOT)
        val groupPass: View = rootView.findViewById(R.id.groupPass)
        val groupBlc: View = rootView.findViewById(R.id.groupBLC)
        // The list must be non-null here, since !! throws otherwise; each group is shown only if
        // its tag is present, so a list of SLOT and BLC hides only the passing group.
        if(containterList!!.contains(TAG_SLOT)){
            groupSlot.visibility = View.VISIBLE
        }else{
            groupSlot.visibility = View.GONE
        }

        if(containterList!!.contains(TAG_PASS)){
            groupPass.visibility = View.VISIBLE
        }else{
            groupPass.visibility = View.GONE
        }

        if(containterList!!.contains(TAG_BLC)){
            groupBlc.visibility = View.VISIBLE
        }else{
            groupBlc.visibility = View.GONE
        }

        ivClose.setOnClickListener { dismiss() }

        // Dismisses first, then reports the choice; the callback is skipped when no listener is
        // set.
        viewDirectDeliveryWithSlot.setOnClickListener {
            dismiss()
            onBookingTypeSelection?.invoke(1)
        }

        viewPassing.setOnClickListener {
            dismiss()
            onBookingTypeSelection?.invoke(2)
        }

        viewDeliveryThroughBlc.setOnClickListener {
            dismiss()
            onBookingTypeSelection?.invoke(3)
        }

        builder1.setView(rootView)
                .setCancelable(true)
        val dialog: AlertDialog = builder1.create()
        return dialog
    }

    override fun onStart() {
        // Stretches the dialog window to fill the screen in both directions.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        super.onStart()
    }

    override fun onDestroy() {
        super.onDestroy()
        context?.let { App.getRefWatcher(it).watch(this) }
    }

    companion object {
        private const val CONTAINER_LIST = "container_list"
    }
}
