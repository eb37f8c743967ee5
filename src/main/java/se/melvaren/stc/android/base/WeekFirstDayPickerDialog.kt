/*
 * Shows a single-choice dialog between Sunday and Monday as the first day of the week, preselected
 * from the stored preference. On OK it reports the choice through the callback, but only when the
 * choice differs from the stored value.
 */
package se.melvaren.stc.android.base

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import se.melvaren.stc.android.App
import se.melvaren.stc.android.R
import se.melvaren.stc.android.config.ServiceLocator

class WeekFirstDayPickerDialog: DialogFragment() {

    private var selectedPosition: Int = 0

    // invoked with true if the newly selected first day is sunday and false if not
    var onDifferentDaySelectedSelected: ((Boolean) -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)

        builder.setTitle(getString(R.string.first_day_of_week))

        val ss: Array<CharSequence> = arrayOf(getString(R.string.sunday), getString(R.string.monday))

        activity!!.let {
            ServiceLocator.getInstance(it)
        }.apply {
            // Index 0 matches the Sunday entry in ss and index 1 matches Monday.
            selectedPosition = if(spManager.isSundayFirst)
                0
            else
                1

            builder.setSingleChoiceItems(ss, selectedPosition) { _, which ->
                selectedPosition = which
            }.setPositiveButton(R.string.ok) { _, _ ->
                val currentValue = selectedPosition == 0
                dismiss()
                // The preference is not written here. For example, picking Monday while Sunday is
                // stored invokes the callback with false, and the owner must save that value.
                if (spManager.isSundayFirst != currentValue) {
                    onDifferentDaySelectedSelected?.invoke(currentValue)
                }
            }.setNegativeButton(R.string.cancel, null)
        }
        return builder.create()
    }

    override fun onDestroy() {
        super.onDestroy()
        context?.let {
            // Registers the destroyed fragment with the app's reference watcher.
            App.getRefWatcher(it).watch(this)
        }
    }

}
