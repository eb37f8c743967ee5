/*
 * Shows a single-choice list of English and Swedish and preselects the stored language, or one
 * taken from the device locale when none is stored. It reports the new language code through
 * onDifferentLanguageSelected only when OK confirms a choice that differs from the stored value.
 */
package se.melvaren.stc.android.base

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import java.util.Locale
import se.melvaren.stc.android.App
import se.melvaren.stc.android.R
import se.melvaren.stc.android.config.ServiceLocator

class LanguagePickerDialog : DialogFragment() {

    var onDifferentLanguageSelected: ((String) -> Unit)? = null

    private var selectedPosition: Int = 0

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(getString(R.string.language))

        val values = arrayOf(
            getString(R.string.english),
            getString(R.string.swedish)
        )

        val language = ServiceLocator.getInstance(activity!!).spManager.language
        // Position 0 is English and 1 is Swedish, and any stored code other than "sv" maps to
        // English. With nothing stored, the default locale's display language name is checked for
        // an "sv" prefix, ignoring case.
        val pos = if (language == null) {
            val locale = Locale.getDefault().displayLanguage
            if (locale.startsWith("sv", true)) 1 else 0
        } else {
            if (language == "sv") 1 else 0
        }

        this.selectedPosition = pos

        builder.setSingleChoiceItems(values, pos) { _, position ->
            selectedPosition = position
        }

        builder.setPositiveButton(R.string.ok) { _, _ ->
            val lang = if (selectedPosition == 0) "en" else "sv"
            dismiss()
            // The choice is compared with the stored value, not with the preselection. With
            // nothing stored, null never equals the code, so confirming always reports it.
            if (lang != language) {
                onDifferentLanguageSelected?.invoke(lang)
            }
        }

        builder.setNegativeButton(R.string.cancel, null)


        return builder.create()
    }

    override fun onDestroy() {
        super.onDestroy()
        context?.let { App.getRefWatcher(it).watch(this) }
    }
}
