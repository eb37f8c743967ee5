/*
 * Shows a dialog where the user checks one radio button for a package description, or checks
 * rdOther and types free text, and passes the chosen string to onDescriptionSelected when OK is
 * pressed. Single selection is kept by onClick, which unchecks every button except the clicked
 * one. The text field is enabled only while rdOther is checked, and it is cleared when rdOther is
 * unchecked. The callback is set to null in onDestroy, so each new instance needs its own
 * callback.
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

class PackageDescriptionSelectionDialog : DialogFragment(), View.OnClickListener {

    private lateinit var rdOther: RadioButton
    private lateinit var rdGips: RadioButton
    private lateinit var rdVirke: RadioButton
    private lateinit var rdPlyfa: RadioButton
    private lateinit var rdIsolering: RadioButton
    private lateinit var rdKartonger: RadioButton
    private lateinit var rdRor: RadioButton
    private lateinit var rdOvrigt: RadioButton
    private lateinit var rdKolli: RadioButton
    private lateinit var rdKok: RadioButton
    private lateinit var rdBadrum: RadioButton
    private lateinit var etOther: EditText

    /**
     * Receives the chosen description. If it is null, OK only dismisses the dialog.
     */
    var onDescriptionSelected: ((String) -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val inflater = LayoutInflater.from(context)
        // The view is inflated with no parent because setView hands it to the AlertDialog rather
        // than to a root here.
        val view = inflater.inflate(R.layout.dialog_package_description_selection, null, false)

        rdOther = view.findViewById(R.id.rdOther)
        rdGips = view.findViewById(R.id.rdGips)
        rdVirke = view.findViewById(R.id.rdVirke)
        rdPlyfa = view.findViewById(R.id.rdPlyfa)
        rdIsolering = view.findViewById(R.id.rdIsolering)
        rdKartonger = view.findViewById(R.id.rdKartonger)
        rdRor = view.findViewById(R.id.rdRor)
        rdOvrigt = view.findViewById(R.id.rdOvrigt)
        rdKolli = view.findViewById(R.id.rdKolli)
        rdKok = view.findViewById(R.id.rdKok)
        rdBadrum = view.findViewById(R.id.rdBadrum)
        etOther = view.findViewById(R.id.etOther)

        // context!! throws if the fragment has no context at this point.
        val builder = AlertDialog.Builder(context!!)
        builder.setView(view)

        // Unchecking rdOther clears the typed text, so an old entry never carries into a later
        // choice. Checking it moves focus to the field. In both cases the field's enabled state
        // follows the checked state.
        rdOther.setOnCheckedChangeListener { _, state ->
            if (!state) {
                etOther.text.clear()
            } else {
                etOther.requestFocus()
            }
            etOther.isEnabled = state
        }

        rdOther.setOnClickListener(this)
        rdGips.setOnClickListener(this)
        rdVirke.setOnClickListener(this)
        rdPlyfa.setOnClickListener(this)
        rdIsolering.setOnClickListener(this)
        rdKartonger.setOnClickListener(this)
        rdRor.setOnClickListener(this)
        rdOvrigt.setOnClickListener(this)
        rdKolli.setOnClickListener(this)
        rdKok.setOnClickListener(this)
        rdBadrum.setOnClickListener(this)

        // The first checked button in this order decides the result. After any click, onClick
        // leaves exactly one button checked. If nothing is checked, or rdOther's text is only
        // spaces (for example "  " trims to ""), the callback receives an empty string.
        view.findViewById<Button>(R.id.btnOK).setOnClickListener {
            val description = when {
                rdGips.isChecked -> getString(R.string.gips)
                rdVirke.isChecked -> getString(R.string.virke)
                rdPlyfa.isChecked -> getString(R.string.plyfa)
                rdIsolering.isChecked -> getString(R.string.isolering)
                rdKartonger.isChecked -> getString(R.string.kartonger)
                rdRor.isChecked -> getString(R.string.ror)
                rdOvrigt.isChecked -> getString(R.string.ovrigt)
                rdKolli.isChecked -> getString(R.string.kolli)
                rdKok.isChecked -> getString(R.string.kok)
                rdBadrum.isChecked -> getString(R.string.badrum)
                rdOther.isChecked -> etOther.text.toString().trim()
                else -> ""
            }
            onDescriptionSelected?.invoke(description)
            dialog?.dismiss()
        }
        // Cancel hides the keyboard first, since etOther may have focus. It never calls the
        // callback.
        view.findViewById<Button>(R.id.tvCancel).setOnClickListener {
            hideKeyboard()
            dialog?.dismiss()
        }

        return builder.create()
    }

    // Keeps only the clicked radio button checked.
    override fun onClick(v: View?) {
        // Each assignment can fire the check-change listener set on rdOther. So clicking any other
        // button unchecks rdOther and clears etOther.
        rdOther.isChecked = v == rdOther
        rdGips.isChecked = v == rdGips
        rdVirke.isChecked = v == rdVirke
        rdPlyfa.isChecked = v == rdPlyfa
        rdIsolering.isChecked = v == rdIsolering
        rdKartonger.isChecked = v == rdKartonger
        rdRor.isChecked = v == rdRor
        rdOvrigt.isChecked = v == rdOvrigt
        rdKolli.isChecked = v == rdKolli
        rdKok.isChecked = v == rdKok
        rdBadrum.isChecked = v == rdBadrum
    }

    private fun hideKeyboard() {
        // Does nothing if the dialog has no focused view or if no InputMethodManager can be
        // obtained.
        dialog?.currentFocus?.let { view ->
            val manager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            manager?.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Setting the callback to null lets go of whatever the caller's lambda captured once the
        // fragment is destroyed.
        this.onDescriptionSelected = null
        App.getRefWatcher(context!!).watch(this)
    }

}
