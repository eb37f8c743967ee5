/*
 * Shows an existing package's tracking reference, type and description, passed in as extras, next
 * to checkboxes and a count field. The user chooses which of these fields to copy. Confirming
 * returns the count plus each checked field's text, with an empty string for each unchecked one.
 * openForResult fills the extras that setupLayout reads, and the result uses the same keys.
 * Transitions are disabled on open and close.
 */
package se.melvaren.stc.android.notification.detail.edit

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import java.util.Locale
import kotlinx.android.synthetic.main.activity_multiple_package_duplication.*
import se.melvaren.stc.android.R
import se.melvaren.stc.android.config.ServiceLocator
import se.melvaren.stc.android.config.getLanguageWrapper
import se.melvaren.stc.android.config.hideKeyboard
import se.melvaren.stc.android.net.model.PackageItem

class DuplicateMultiplePackageActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the window lay out beyond the screen bounds, for example behind the system bars.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )
        setContentView(R.layout.activity_multiple_package_duplication)
        setupLayout()
    }

    override fun attachBaseContext(newBase: Context?) {
        val context = newBase?.let {
            val serviceLocator: ServiceLocator = ServiceLocator.getInstance(it)
            val langCode = serviceLocator.spManager.language
            val locale = if (langCode != null) {
                Locale(langCode)
            } else Locale.getDefault()
            it.getLanguageWrapper(locale)
        }

        super.attachBaseContext(context)
    }

    private fun setupLayout() {

        // These extras are only set by openForResult; each one is already an empty string there
        // when the package field was null.
        tvTrackingRef.text = intent.getStringExtra(TRACKING_REF)
        tvDescription.text = intent.getStringExtra(DESCRIPTION)
        tvPackageType.text = intent.getStringExtra(TYPE)

        tvCancel.setOnClickListener {
            finish()
        }

        btnConfirm.setOnClickListener {
            val count = etCount.text.toString().trim().toIntOrNull()
            // Example: count "3" with only the type box checked returns COUNT 3, the shown type,
            // and empty DESCRIPTION and TRACKING_REF. An invalid or non-positive count leaves the
            // screen open.
            if (count != null && count > 0) {
                val useType = cbType.isChecked
                val type: String = if (useType) tvPackageType.text?.toString() ?: "" else ""

                val useDescription = cbDescription.isChecked
                val description: String =if (useDescription) tvDescription.text?.toString() ?: "" else ""

                val useRef = cbTrackingRef.isChecked
                val ref: String =if (useRef) tvTrackingRef.text?.toString() ?: "" else ""

                hideKeyboard(this)

                // return result
                val intent = Intent()
                intent.putExtra(COUNT, count)
                intent.putExtra(DESCRIPTION, description)
                intent.putExtra(TYPE, type)
                intent.putExtra(TRACKING_REF, ref)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
    }

    /**
     * Removes the exit animation when the user goes back.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(0, 0)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    companion object {
        const val COUNT = "count"
        const val DESCRIPTION = "description"
        const val TYPE = "type"
        const val TRACKING_REF = "tracking_ref"

        /**
         * Null fields of packageItem are sent as empty strings, so the labels never receive null
         * from this path.
         */
        fun openForResult(fragment: Fragment, packageItem: PackageItem,  requestCode: Int) {
            val intent = Intent(fragment.activity, DuplicateMultiplePackageActivity::class.java)
            intent.putExtra(TRACKING_REF, packageItem.trackingReference ?: "")
            intent.putExtra(TYPE, packageItem.type ?: "")
            intent.putExtra(DESCRIPTION, packageItem.description ?: "")
            fragment.startActivityForResult(intent, requestCode)
            fragment.activity?.overridePendingTransition(0, 0)
        }
    }
}
