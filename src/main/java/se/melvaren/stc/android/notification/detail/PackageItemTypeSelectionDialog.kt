/*
 * Shows a dialog where the user picks one package type from a set of radio buttons, or types a
 * type of their own, and passes the choice to onTypeSelected. onCreateDialog inflates the layout,
 * binds every button and hides the options that should not appear. It also wires all the
 * listeners. The buttons are not in a group, so onClick keeps them exclusive by hand. OK turns the
 * checked button into a localized string resource, or into the trimmed text typed for "other".
 * Cancel only hides the keyboard and closes the dialog. The caller must set onTypeSelected before
 * OK is pressed, and onDestroy clears it.
 */
package se.melvaren.stc.android.notification.detail

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import se.melvaren.stc.android.App
import se.melvaren.stc.android.R
import se.melvaren.stc.android.config.resolveLocale
import se.melvaren.stc.android.config.SharedPrefManager

class PackageItemTypeSelectionDialog : DialogFragment(), View.OnClickListener {

    /**
     * Called once when OK is pressed. It gets "" when no button is checked, or the trimmed free
     * text (which may itself be empty) when "other" is checked.
     */
    var onTypeSelected: ((String) -> Unit)? = null

    private lateinit var rdOther: RadioButton
    private lateinit var rdHelpall: RadioButton
    private lateinit var rdHalvpall: RadioButton
    private lateinit var rdKartong: RadioButton
    private lateinit var rdTrumma: RadioButton
    private lateinit var rdRing: RadioButton
    private lateinit var rdLong: RadioButton
    private lateinit var rdLanggode: RadioButton
    private lateinit var rdSpecial: RadioButton
    private lateinit var rdSpecialgods: RadioButton

    /**
     * Enabled only while rdOther is checked, and emptied whenever rdOther becomes unchecked.
     */
    private lateinit var etOther: EditText

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = LayoutInflater.from(context)
        val root = inflater.inflate(R.layout.dialog_package_type_selection, null, false)

        rdOther = root.findViewById(R.id.rdOther)
        rdHelpall = root.findViewById(R.id.rdHelpall)
        rdHalvpall = root.findViewById(R.id.rdHalvpall)
        rdKartong = root.findViewById(R.id.rdKartong)
        rdTrumma = root.findViewById(R.id.rdTrumma)
        rdRing = root.findViewById(R.id.rdRing)
        rdLong = root.findViewById(R.id.rdLong)
        rdLanggode = root.findViewById(R.id.rdLanggode)
        rdSpecial = root.findViewById(R.id.rdSpecial)
        rdSpecialgods = root.findViewById(R.id.rdSpecialgods)
        etOther = root.findViewById(R.id.etOther)

        rdLong.visibility = View.GONE
        // The "special" type is only offered for the Swedish locale
        if(resolveLocale(SharedPrefManager.getInstance(context!!)) != "sv") {
            rdSpecial.visibility = View.GONE
        }

        val builder = AlertDialog.Builder(context!!)
        builder.setView(root)
        // onClick sets isChecked on every button, so this fires whenever rdOther flips. Unchecking
        // clears the typed text, and checking moves focus to the field. Either way, the field's
        // enabled state follows the check.
        rdOther.setOnCheckedChangeListener { _, isChecked ->
            if (!isChecked) {
                etOther.text.clear()
            } else {
                etOther.requestFocus()
            }
            etOther.isEnabled = isChecked
        }
        // Every button sends its clicks to onClick, which unchecks all the others.
        rdOther.setOnClickListener(this)
        rdHelpall.setOnClickListener(this)
        rdHalvpall.setOnClickListener(this)
        rdKartong.setOnClickListener(this)
        rdTrumma.setOnClickListener(this)
        rdRing.setOnClickListener(this)
        rdLong.setOnClickListener(this)
        rdLanggode.setOnClickListener(this)
        rdSpecial.setOnClickListener(this)
        rdSpecialgods.setOnClickListener(this)
        root.findViewById<Button>(R.id.btnOK).setOnClickListener {
            // The first checked button in this order wins. For example, with rdOther checked and "
            // pallet  " typed, type becomes "pallet".
            val type = when {
                rdHelpall.isChecked -> getString(R.string.helpall)
                rdHalvpall.isChecked -> getString(R.string.halvpall)
                rdKartong.isChecked -> getString(R.string.kartong)
                rdTrumma.isChecked -> getString(R.string.trumma)
                rdRing.isChecked -> getString(R.string.ring)
                rdLong.isChecked -> getString(R.string.type_long)
                rdLanggode.isChecked -> getString(R.string.langgods)
                rdSpecial.isChecked -> getString(R.string.special)
                rdSpecialgods.isChecked -> getString(R.string.specialgods)
                rdOther.isChecked -> etOther.text.toString().trim()
                else -> ""
            }
            onTypeSelected?.invoke(type)
            dialog?.dismiss()
        }
        // Cancel never calls onTypeSelected. It hides the keyboard first because focus may still
        // be in etOther.
        root.findViewById<Button>(R.id.tvCancel).setOnClickListener {
            hideKeyboard()
            dialog?.dismiss()
        }
        return builder.create()
    }

    // Keeps exactly one radio button checked: the one that was clicked
    override fun onClick(v: View?) {
        rdOther.isChecked = v == rdOther
        rdHelpall.isChecked = v == rdHelpall
        rdHalvpall.isChecked = v == rdHalvpall
        rdKartong.isChecked = v == rdKartong
        rdTrumma.isChecked = v == rdTrumma
        rdRing.isChecked = v == rdRing
        rdLong.isChecked = v == rdLong
        rdLanggode.isChecked = v == rdLanggode
        rdSpecial.isChecked = v == rdSpecial
        rdSpecialgods.isChecked = v == rdSpecialgods
    }

    /**
     * Does nothing when no view in the dialog has focus. HIDE_NOT_ALWAYS leaves the keyboard open
     * if the user opened it explicitly.
     */
    private fun hideKeyboard() {
        val focusedView = dialog?.currentFocus ?: return
        (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(focusedView.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dropping the callback means the dialog stops holding the caller's lambda before it is
        // handed to the watcher below.
        onTypeSelected = null
        App.getRefWatcher(context!!).watch(this)
    }

}
