/*
 * Lets the user build a list of package items one at a time: the camera scans a tracking
 * reference, and dialogs pick a type and a description. The list and currentItemPosition are the
 * shared state. refreshUI copies the item at the position into the views, and save writes the
 * views back into the list. The position runs from 0 up to the list size, where the last slot is
 * an unsaved blank item. Saving, or confirming the discard dialog, returns the list as an extra
 * under PACKAGES.
 */
package se.melvaren.stc.android.notification.new_

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.google.zxing.ResultPoint
import com.google.zxing.client.android.BeepManager
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DefaultDecoderFactory

import java.util.ArrayList
import java.util.Locale

import kotlinx.android.synthetic.main.activity_barcode_package_items.*

import se.melvaren.stc.android.R
import se.melvaren.stc.android.base.DialogDescriptor
import se.melvaren.stc.android.base.DialogType
import se.melvaren.stc.android.base.STCDialog
import se.melvaren.stc.android.config.ServiceLocator
import se.melvaren.stc.android.config.getLanguageWrapper
import se.melvaren.stc.android.net.model.PackageItem
import se.melvaren.stc.android.notification.detail.PackageDescriptionSelectionDialog
import se.melvaren.stc.android.notification.detail.PackageItemTypeSelectionDialog

class BarcodePackageItemsActivity : AppCompatActivity(), STCDialog.STCDialogListener {

    /**
     * Items already saved, in display order; the arrows and the position label page through them.
     */
    private var packageItems: MutableList<PackageItem> = mutableListOf()

    private lateinit var beepManager: BeepManager

    /**
     * Ranges from 0 to packageItems.size inclusive; a value equal to the size means the blank slot
     * for a new item.
     */
    private var currentItemPosition: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Restores the page and the list before refreshUI reads them. Dialogs restored by the
        // fragment manager are new instances, so their callbacks and listener are attached again
        // below.
        currentItemPosition = savedInstanceState?.getInt(POSITION) ?: 0
        savedInstanceState?.getParcelableArrayList<PackageItem>(PACKAGES)?.let { packageItems = it }

        (supportFragmentManager.findFragmentByTag(TYPE_DIALOG_TAG) as? PackageItemTypeSelectionDialog)?.onTypeSelected = ::onTypeSelected

        (supportFragmentManager.findFragmentByTag(DESCRIPTION_DIALOG_TAG) as? PackageDescriptionSelectionDialog)?.onDescriptionSelected = ::onDescriptionSelected

        (supportFragmentManager.findFragmentByTag(DISCARD_DIALOG_TAG) as? STCDialog)?.listener = this


        // Must come before setupLayout and refreshUI, which reach the synthetic views of this
        // layout.
        setContentView(R.layout.activity_barcode_package_items)

        beepManager = BeepManager(this)

        setupLayout()
        refreshUI()
    }

    override fun onResume() {
        super.onResume()
        // Scanning restarts only when no tracking reference is shown, so a scanned value is not
        // replaced just by returning to the screen.
        if (tvTrackingRef.text.isNullOrEmpty()) {
            barcodeView.resume()
        }
    }

    override fun onPause() {
        super.onPause()
        barcodeView.pause()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Turns off the transition animation when leaving, matching the animation-free opening in
        // openForResult.
        overridePendingTransition(0, 0)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(POSITION, currentItemPosition)
        // The list is copied because putParcelableArrayList requires an ArrayList.
        outState.putParcelableArrayList(PACKAGES, ArrayList(packageItems))
    }

    override fun attachBaseContext(newBase: Context?) {
        if (newBase != null) {
            // A stored language preference picks the locale for the wrapped context, and the
            // device default is used when none is stored.
            val language = ServiceLocator.getInstance(newBase).spManager.language
            val locale: Locale = if (language != null) {
                Locale(language)
            } else {
                Locale.getDefault()
            }
            super.attachBaseContext(
                newBase.getLanguageWrapper(
                    locale
                )
            )
        } else {
            super.attachBaseContext(newBase)
        }
    }

    private fun setupLayout() {
        barcodeView.barcodeView.decoderFactory = DefaultDecoderFactory()
        barcodeView.initializeFromIntent(intent)
        // Scanning stays continuous, so each result pauses and hides the camera right away. One
        // beep and one value are taken per scan.
        barcodeView.decodeContinuous(object: BarcodeCallback {
            override fun possibleResultPoints(resultPoints: MutableList<ResultPoint>?) {}
            override fun barcodeResult(result: BarcodeResult?) {
                if (result != null) {
                    barcodeView.pause()
                    barcodeView.visibility = View.INVISIBLE
                    beepManager.playBeepSoundAndVibrate()
                    setBarcodeValue(result.text)
                }
            }
        })

        // Tapping the camera icon scans again, and the new result overwrites the shown reference.
        ivCamera.setOnClickListener {
            ivCamera.visibility = View.GONE
            barcodeView.visibility = View.VISIBLE
            barcodeView.resume()
        }

        tvCancel.setOnClickListener {
            finish()
        }

        packageTypeContainer.setOnClickListener {
            val dialog = PackageItemTypeSelectionDialog()
            dialog.onTypeSelected = ::onTypeSelected

            dialog.show(supportFragmentManager, TYPE_DIALOG_TAG)
        }

        descriptionContainer.setOnClickListener {
            val dialog = PackageDescriptionSelectionDialog()
            dialog.onDescriptionSelected = ::onDescriptionSelected

            dialog.show(supportFragmentManager, DESCRIPTION_DIALOG_TAG)
        }

        ivPkgRight.setOnClickListener {
            // The condition reduces to position < size, so moving right starts only from a saved
            // item. With 2 items, position 1 saves and moves to 2, the blank slot, and at 2
            // nothing happens.
            if (currentItemPosition + 1 < packageItems.size + 1) {
                if (currentItemPosition < packageItems.size) {
                    save()
                }
                currentItemPosition++
                refreshUI()
            }
        }

        ivPkgLeft.setOnClickListener {
            if (currentItemPosition - 1 >= 0) {
                // From the blank slot (position == size), the entered fields are not saved before
                // moving left.
                if (currentItemPosition < packageItems.size) {
                    save()
                }
                currentItemPosition--
                refreshUI()
            }
        }

        btnNext.setOnClickListener {
            // Saves the current slot and advances. From the blank slot this appends the item and
            // opens a fresh blank slot.
            if (save()) {
                currentItemPosition++
                refreshUI()
            }
        }

        btnSave.setOnClickListener {
            // Nothing is returned unless the current slot saves; a failed save shows a toast or
            // the discard dialog instead.
            if (save()) {
                val intent = Intent()
                intent.putExtra(PACKAGES, ArrayList(packageItems))
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
    }

    private fun refreshUI() {
        barcodeView.pause()
        barcodeView.visibility = View.INVISIBLE
        // Cleared first so the blank slot always starts without a reference, which restarts the
        // scanner below.
        tvTrackingRef.text = ""
        if (currentItemPosition < packageItems.size) {
            val item = packageItems[currentItemPosition]
            tvTrackingRef.text = item.trackingReference
            tvPackageType.text = item.type
            tvDescription.text = item.description
        } else {
            // On the blank slot, a checked box keeps the previous type or description, carrying it
            // over to the next item.
            if (!cbDescription.isChecked) {
                tvDescription.text = ""
            }
            if (!cbType.isChecked) {
                tvPackageType.text = ""
            }
        }
        if (tvTrackingRef.text.isNullOrEmpty()) {
            barcodeView.visibility = View.VISIBLE
            barcodeView.resume()
        }
        // The total counts the blank slot, so position 0 with 2 saved items shows " - 1 / 3".
        tvPackagePosition.text =  " - " + (currentItemPosition + 1) + " / " + (packageItems.size + 1)

    }

    private fun setBarcodeValue(value: String) {
        // An empty scan result is ignored. The camera icon appears so the user can rescan.
        if (value.isNotEmpty()) {
            tvTrackingRef.text = value
            tvTrackingRef.visibility = View.VISIBLE
            ivCamera.visibility = View.VISIBLE
        }
    }

    internal fun onTypeSelected(type: String) {
        tvPackageType.text = type
        // An empty selection hides the view instead of showing blank text.
        tvPackageType.visibility = if (type.isEmpty()) View.GONE else View.VISIBLE
    }

    internal fun onDescriptionSelected(description: String) {
        tvDescription.text = description
        tvDescription.visibility = if (description.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun save(): Boolean {
        // Returns false without a tracking reference. On a saved item, or when nothing is saved
        // yet, only a toast is shown. On the blank slot after saved items, a dialog offers to
        // finish with the saved items.
        if (tvTrackingRef.text.isEmpty()) {
            if (packageItems.isEmpty() || currentItemPosition < packageItems.size) {
                Toast.makeText(this, R.string.tracking_ref_required, Toast.LENGTH_SHORT).show()
            } else {
                val dialog = DialogDescriptor(
                    DialogType.POSITIVE_NEGATIVE,
                    R.string.error,
                    R.string.tracking_ref_required_message,
                    R.string.yes,
                    null,
                    R.string.no
                ).run {
                    STCDialog.newInstance(this)
                }
                dialog.setCancelable(false)
                dialog.listener = this

                // Shown under DISCARD_DIALOG_TAG so onPositiveClicked can recognise it and
                // onCreate can reattach the listener after recreation.
                dialog.show(supportFragmentManager, DISCARD_DIALOG_TAG)
            }
            return false
        }
        // The item is built from the text currently on screen, not from the stored item.
        val packageItem = createPackage(tvPackageType.text.toString(), tvDescription.text.toString(), tvTrackingRef.text.toString())
        if (currentItemPosition < packageItems.size) {
            // Replacing in place keeps the item at the same index, so paging order does not
            // change.
            packageItems.removeAt(currentItemPosition)
            packageItems.add(currentItemPosition, packageItem)
        } else {
            packageItems.add(packageItem)
        }
        return true
    }

    private fun createPackage(packageType: String = "", description: String = "", trackingRef: String = ""): PackageItem {
        // Only description, tracking reference and type come from the screen; all other fields get
        // the fixed values written here, with status "CREATED".
        return PackageItem("", 0.0, 0.0, 0.0, 0.0, description, trackingRef, packageType, "", "CREATED")
    }

    override fun onPositiveClicked(tag: String?) {
        // Returns the saved items; the blank slot without a reference is left out.
        if (DISCARD_DIALOG_TAG == tag) {
            val intent = Intent()
            intent.putExtra(PACKAGES, ArrayList(packageItems))
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    /**
     * No action is taken, so the dialog closes and the user stays on the blank slot.
     */
    override fun onNegativeClicked(tag: String?) {
    }

    companion object {

        /**
         * Public because the caller reads the result extra under this key; it is also the key for
         * the list in saved state.
         */
        const val PACKAGES = "packages"

        private const val POSITION = "position"
        private const val TYPE_DIALOG_TAG = "type_tag"
        private const val DESCRIPTION_DIALOG_TAG = "description_tag"
        private const val DISCARD_DIALOG_TAG = "discard_dialog_tag"

        /**
         * The result goes to the fragment's onActivityResult under requestCode, and the screen
         * opens without an animation.
         */
        fun openForResult(fragment: Fragment, requestCode: Int) {
            val intent = Intent(fragment.activity, BarcodePackageItemsActivity::class.java)
            fragment.startActivityForResult(intent, requestCode)
            // open without animation.
            fragment.activity?.overridePendingTransition(0, 0)
        }
    }
}
