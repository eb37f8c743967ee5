/*
 * Lets the user enter a package count and optionally pick a type and a description, then returns
 * all three to the calling fragment as an activity result. Type and description come from two
 * selection dialogs. Each dialog's callback writes the picked text into a label, and confirming
 * reads those labels back. Dialogs are found again by tag when the activity is recreated, so their
 * callbacks can be reattached. Opening and closing run with no transition animation.
 */
package se.melvaren.stc.android.notification.detail.edit

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import java.util.Locale
import kotlinx.android.synthetic.main.activity_multiple_package_creation.*
import se.melvaren.stc.android.R
import se.melvaren.stc.android.config.ServiceLocator
import se.melvaren.stc.android.config.getLanguageWrapper
import se.melvaren.stc.android.config.hideKeyboard
import se.melvaren.stc.android.notification.detail.PackageDescriptionSelectionDialog
import se.melvaren.stc.android.notification.detail.PackageItemTypeSelectionDialog

class CreateMultiplePackageActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A dialog that the fragment manager restored after recreation comes back without this
        // lambda, since it is not saved with the fragment state, so the callback is set again
        // here.
        val typeFragment = (supportFragmentManager.findFragmentByTag(TYPE_DIALOG_TAG) as? PackageItemTypeSelectionDialog)
        typeFragment?.onTypeSelected = { type ->
            onTypeSelected(type)
        }
        val descriptionFragment =
            (supportFragmentManager.findFragmentByTag(DESCRIPTION_DIALOG_TAG) as? PackageDescriptionSelectionDialog)

        descriptionFragment?.onDescriptionSelected = { description ->
            onDescriptionSelected(description)
        }

        // The callbacks above only touch the views when a dialog reports a selection, so it is
        // fine that they are wired before the layout is inflated.
        setContentView(R.layout.activity_multiple_package_creation)
        setupLayout()
    }

    override fun attachBaseContext(newBase: Context?) {
        val context = newBase?.let {
            val serviceLocator: ServiceLocator = ServiceLocator.getInstance(it)
            val langCode = serviceLocator.spManager.language
            // With no language stored in preferences, the device default locale is used; a null
            // newBase is passed through unchanged.
            val locale = if (langCode != null) {
                Locale(langCode)
            } else Locale.getDefault()
            it.getLanguageWrapper(locale)
        }

        super.attachBaseContext(context)
    }

    private fun setupLayout() {
        tvCancel.setOnClickListener {
            finish()
        }

        btnConfirm.setOnClickListener {
            // The input is trimmed before parsing, so " 12 " gives 12; an empty, non-numeric, zero
            // or negative value does nothing and the screen stays open.
            val count = etCount.text.toString().trim().toIntOrNull()
            if (count != null && count > 0) {
                    // Missing text becomes an empty string, so the caller always receives a type
                    // and a description extra.
                    val type: String = tvPackageType.text?.toString() ?: ""
                    val description: String = tvDescription.text?.toString() ?: ""

                    hideKeyboard(this)

                // return result
                val intent = Intent()
                intent.putExtra(COUNT, count)
                intent.putExtra(DESCRIPTION, description)
                intent.putExtra(TYPE, type)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }

        // Each click creates a new dialog and wires its callback directly; the tag lets onCreate
        // find it again after recreation.
        packageTypeContainer.setOnClickListener {
            hideKeyboard(this)
            val dialog = PackageItemTypeSelectionDialog()
            dialog.onTypeSelected = { type ->
                onTypeSelected(type)
            }
            dialog.show(supportFragmentManager, TYPE_DIALOG_TAG)
        }

        descriptionContainer.setOnClickListener {
            hideKeyboard(this)
            val dialog = PackageDescriptionSelectionDialog()
            dialog.onDescriptionSelected = { type ->
                onDescriptionSelected(type)
            }
            dialog.show(supportFragmentManager, DESCRIPTION_DIALOG_TAG)
        }
    }

    fun onTypeSelected(type: String) {
        tvPackageType.text = type
        // An empty selection hides the label, and confirming then returns an empty string for that
        // field.
        tvPackageType.visibility = if (TextUtils.isEmpty(type)) View.GONE else View.VISIBLE
    }

    fun onDescriptionSelected(description: String) {
        tvDescription.text = description
        tvDescription.visibility = if (TextUtils.isEmpty(description)) View.GONE else View.VISIBLE
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(0, 0)
    }

    /**
     * Cancel and confirm both end here, so neither shows an exit animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    companion object {
        /**
         * These public keys are what the caller reads from the result intent.
         */
        const val COUNT = "count"
        const val DESCRIPTION = "description"
        const val TYPE = "type"
        private const val TYPE_DIALOG_TAG = "type_tag"
        private const val DESCRIPTION_DIALOG_TAG = "description_tag"

        /**
         * The result goes to the given fragment's onActivityResult with requestCode, and the entry
         * animation is suppressed.
         */
        fun openForResult(fragment: Fragment, requestCode: Int) {
            fragment.startActivityForResult(Intent(fragment.activity, CreateMultiplePackageActivity::class.java), requestCode)
            fragment.activity?.overridePendingTransition(0, 0)
        }
    }
}
