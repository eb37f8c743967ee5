/*
 * Lets the user choose a photo source and reports the choice through the openCamera or openGallery
 * callbacks that the host sets. The camera flag travels in the arguments and survives recreation,
 * while the two callbacks are plain fields and start out null on a recreated instance.
 */
package se.melvaren.stc.android.route.detail.photos

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import se.melvaren.stc.android.R

/** Asks where a photo comes from: the camera (when the device has one) or the gallery. */
class ImagePickerDialog : DialogFragment() {

    companion object {
        private const val HAS_CAMERA = "has_camera"

        fun newInstance(hasCamera: Boolean): ImagePickerDialog {
            val dialog = ImagePickerDialog()
            dialog.arguments = Bundle().apply { putBoolean(HAS_CAMERA, hasCamera) }
            return dialog
        }
    }

    var openCamera: (() -> Unit)? = null
    var openGallery: (() -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Missing arguments count as no camera, so only the gallery choice is offered.
        val hasCamera = arguments?.getBoolean(HAS_CAMERA) ?: false
        val choices = if (hasCamera) arrayOf(getString(R.string.take_photo), getString(R.string.choose_from_gallery))
        else arrayOf(getString(R.string.choose_from_gallery))

        return AlertDialog.Builder(activity)
            .setTitle(R.string.add_photo)
            .setItems(choices) { _, which ->
                dismiss()
                // which is the row index: with a camera, row 0 is the camera and row 1 the
                // gallery; without a camera, the single row 0 is the gallery.
                if (hasCamera && which == 0) openCamera?.invoke() else openGallery?.invoke()
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }
}
