package se.melvaren.stc.android.route.detail.photos

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import se.melvaren.stc.android.R

/**
 * Asks where to take a photo from: the camera (when the device has one) or the gallery.
 */
class ImagePickerDialog : DialogFragment() {

    var openCamera: () -> Unit = {}
    var openGallery: () -> Unit = {}

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val hasCamera = requireArguments().getBoolean(HAS_CAMERA)
        val options = if (hasCamera) arrayOf(getString(R.string.camera), getString(R.string.gallery)) else arrayOf(getString(R.string.gallery))
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.add_photo)
            .setItems(options) { _, which -> if (hasCamera && which == 0) openCamera() else openGallery() }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }

    companion object {
        private const val HAS_CAMERA = "has_camera"

        fun newInstance(hasCamera: Boolean) = ImagePickerDialog().apply {
            arguments = Bundle().apply { putBoolean(HAS_CAMERA, hasCamera) }
        }
    }
}
