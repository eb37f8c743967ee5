/*
 * Lets the user edit the package groups of a notification or booking. It shows one group at a
 * time, with left and right arrows to move between them, and writes text edits, the chosen
 * supplier and photos back into the current group. The host activity, reached through
 * EditNotification, is asked for data in onViewCreated and delivers it through updateUI. It is
 * also told about groups that are added, duplicated or deleted, about saves and about clicks on
 * package items. Confirmation dialogs are STCDialogs told apart by tag, and onPositiveClicked
 * handles them all. Photos from the gallery or camera are decoded at reduced size, rotated to
 * match their EXIF orientation and re-encoded into the app's external pictures directory before
 * they join a group's photo list.
 */
package se.melvaren.stc.android.notification.detail.edit

import android.Manifest
import android.app.Activity.RESULT_OK
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AnimationUtils
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID

import se.melvaren.stc.android.App
import se.melvaren.stc.android.R
import se.melvaren.stc.android.base.DialogDescriptor
import se.melvaren.stc.android.base.DialogType
import se.melvaren.stc.android.base.STCDialog
import se.melvaren.stc.android.config.afterTextChanged
import se.melvaren.stc.android.config.hideKeyboard
import se.melvaren.stc.android.net.model.PackageGroup
import se.melvaren.stc.android.notification.clonePackageGroup
import se.melvaren.stc.android.notification.detail.SupplierSelectionActivity
import se.melvaren.stc.android.route.detail.photos.ImagePickerDialog

/**
 * Shows package group data if such exist, or empty layout where
 * owner can add first package group
 */

class PackageGroupEditFragment : Fragment(), STCDialog.STCDialogListener {

    /**
     * Dialog tags decide the branch taken in onPositiveClicked. Request codes must match the
     * branches in onActivityResult and onRequestPermissionsResult. The last four string keys name
     * values in the saved-state bundle, except INVALID_IMAGE.
     */
    companion object {
        private const val CREATE_PACKAGE_GROUP_DIALOG_TAG = "create_package_group"
        private const val DUPLICATE_PACKAGE_GROUP_DIALOG_TAG = "duplicate_package_group"
        private const val DELETE_PACKAGE_GROUP_DIALOG_TAG = "delete_package_group"
        private const val DELETE_PHOTO_DIALOG_TAG = "photo_tag"
        private const val STORAGE_DIALOG_TAG = "storage_tag"
        private const val CAMERA_DIALOG_TAG = "camera_tag"
        private const val CANCEL_DIALOG_TAG = "cancel_tag"
        /**
         * Each of these two tags names the image picker dialog and also decides, through
         * isImageForDoc, whether a picked photo goes to the document list or the goods list.
         */
        private const val DOC_IMAGE_DIALOG_TAG = "doc_imgage"
        private const val GOODS_IMAGE_DIALOG_TAG = "goods_imgage"
        private const val CAMERA_REQUEST = 337
        private const val IMAGE_PICKER_REQUEST = 335
        private const val STORAGE_PERMISSION_REQUEST = 333
        private const val CAMERA_PERMISSION_REQUEST = 131
        private const val SUPPLIER_REQUEST_CODE = 332
        private const val CURRENT_PACKAGE_GROUP = "current_package_group"
        private const val IMAGE_POSITION = "image_position"
        private const val IMAGE_FOR_DOC = "image_for_doc"
        /**
         * Returned by copyImageToAppDir when the file type is not jpg, jpeg or png. It is kept
         * apart from null, which means decoding or writing failed, so that the single-image branch
         * can show a different toast for each case.
         */
        private const val INVALID_IMAGE = "invalid_image"


        /**
         * Compared with "SLOT" and "PASS" in setupLayout to choose the breadcrumb text. Any other
         * value, including the default empty string, gives the notification breadcrumb.
         */
        var FROM = ""
        var booking = false
        var update = false
        var actorId: String? = null
        /**
         * Fallback groups that updateUI uses when the notification delivered by the host has no
         * package groups.
         */
        var packageGroupsList: ArrayList<PackageGroup>? = null
        /**
         * Stores its parameters in the companion fields and returns a fragment with no arguments
         * bundle. Because these fields are shared, every instance sees the values from the latest
         * call.
         */
        fun newInstance(
            selectedContainerType: String = "",
            isBooking: Boolean = false,
            isUpdate: Boolean = false,
            packageGroups: List<PackageGroup>? = null,
            actorId: String? = null
        ): PackageGroupEditFragment {
            FROM = selectedContainerType
            booking = isBooking
            update = isUpdate
            this.actorId = actorId
            // A null packageGroups becomes a new empty list, so packageGroupsList is non-null
            // after any call to newInstance.
            this.packageGroupsList = packageGroups as ArrayList<PackageGroup>? ?: ArrayList()
            return PackageGroupEditFragment()
        }
    }

    /**
     * Set in onAttach, which throws if the host does not implement EditNotification, so every
     * later use can rely on it being initialised.
     */
    private lateinit var notificationController: EditNotification
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    /**
     * Working list of groups for this screen. currentPackageGroup indexes into it, and most
     * handlers check size > currentPackageGroup before they index.
     */
    private var packageGroups: MutableList<PackageGroup> = ArrayList()
    private var activityRoot: View? = null

    /**
     * Index of the group on screen. It is restored from the bundle and reset to 0 by updateUI when
     * it no longer fits the delivered list.
     */
    private var currentPackageGroup = 0
    /**
     * imagePosition and isImageForDoc record which photo, and which of the two lists, a pending
     * delete dialog, picker or camera result refers to. They are saved in onSaveInstanceState so
     * they survive recreation while a dialog or another activity is open.
     */
    private var imagePosition = 0
    private var isImageForDoc = false

    /**
     * Set in onRequestPermissionsResult and acted on in onResume, where the fragment is resumed
     * and can show a dialog. Each flag is cleared before use, so each dialog appears once.
     */
    private var shouldShowImageDialog: Boolean = false
    private var showStoragePermissionDialog: Boolean = false
    private var showCameraPermissionDialog: Boolean = false

    /**
     * One adapter per photo list. Their pics are replaced each time a different group is shown.
     */
    private val docImageAdapter = PackageGroupPhotoAdapter()
    private val goodsImageAdapter = PackageGroupPhotoAdapter()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // On first creation the bundle is null, so the index and position start at 0 and the
        // target starts as the goods list.
        currentPackageGroup = savedInstanceState?.getInt(CURRENT_PACKAGE_GROUP) ?: 0
        imagePosition = savedInstanceState?.getInt(IMAGE_POSITION) ?: 0
        isImageForDoc = savedInstanceState?.getBoolean(IMAGE_FOR_DOC) ?: false
        return inflater.inflate(R.layout.fragment_package_group_edit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Dialogs that are still showing after recreation are looked up by tag and given this
        // fragment as listener again, so their button clicks still reach onPositiveClicked.
        val createDialog = fragmentManager?.findFragmentByTag(
            CREATE_PACKAGE_GROUP_DIALOG_TAG) as? STCDialog
        createDialog?.listener = this


        val duplicateDialog = fragmentManager?.findFragmentByTag(
            DUPLICATE_PACKAGE_GROUP_DIALOG_TAG) as? STCDialog
        duplicateDialog?.listener = this


        val deleteDialog = fragmentManager?.findFragmentByTag(
            DELETE_PACKAGE_GROUP_DIALOG_TAG) as? STCDialog
        deleteDialog?.listener = this


        val storageDialog = fragmentManager?.findFragmentByTag(
            STORAGE_DIALOG_TAG) as? STCDialog
        storageDialog?.listener = this


        val cameraDialog = fragmentManager?.findFragmentByTag(
            CAMERA_DIALOG_TAG) as? STCDialog
        cameraDialog?.listener = this


        val cancelDialog = fragmentManager?.findFragmentByTag(
            CANCEL_DIALOG_TAG) as? STCDialog
        cancelDialog?.listener = this


        val packageDialog = fragmentManager?.findFragmentByTag(
            DELETE_PHOTO_DIALOG_TAG) as? STCDialog
        packageDialog?.listener = this


        // Add-photo taps go through the permission check. The tag passed in selects which list
        // receives the new images.
        docImageAdapter.addPhoto = {
            checkPermissionAndShowImagePickDialog(DOC_IMAGE_DIALOG_TAG)
        }
        goodsImageAdapter.addPhoto = {
            checkPermissionAndShowImagePickDialog(GOODS_IMAGE_DIALOG_TAG)
        }
        // Delete taps only open a confirmation. The flag tells deletePhoto which adapter to search
        // for the photo's position.
        docImageAdapter.deletePhoto = {
            deletePhoto(it, true)
        }
        goodsImageAdapter.deletePhoto = {
            deletePhoto(it, false)
        }

        docImageAdapter.previewPhoto = PackageGroupEditFragmentPreviewDocPhoto(this)


        goodsImageAdapter.previewPhoto = PackageGroupEditFragmentPreviewGoodsPhoto(this)

        // Click listeners and adapters are wired before the host is asked for data, which arrives
        // through updateUI.
        setupLayout()

        notificationController.requestNotification(RequestSource.PackageGroup)

    }

    override fun onDestroy() {
        super.onDestroy()
        App.getRefWatcher(context!!).watch(this)
    }

    override fun onResume() {
        super.onResume()

        // The picker is shown only after a storage grant. The flag is cleared first so that a
        // later resume does not show it again.
        if (shouldShowImageDialog) {
            shouldShowImageDialog = false
            // isImageForDoc was set by checkPermissionAndShowImagePickDialog before the permission
            // request, so the picker reopens for the same list.
            val dialogTag = if (isImageForDoc)
                DOC_IMAGE_DIALOG_TAG else GOODS_IMAGE_DIALOG_TAG
            showImagePickDialog(dialogTag)
        }

        // Explains a denied storage permission. Tapping yes goes to the STORAGE_DIALOG_TAG branch
        // of onPositiveClicked. onNegativeClicked is empty, so tapping no just closes the dialog.
        if (showStoragePermissionDialog) {
            showStoragePermissionDialog = false
            val dialogDescriptor = DialogDescriptor(
                DialogType.POSITIVE_NEGATIVE,
                title = R.string.permission_required,
                message = R.string.external_storage_required_for_photos,
                positiveText = R.string.yes,
                negativeText = R.string.no
            )
            val dialog = STCDialog.newInstance(dialogDescriptor)
            dialog.listener = this

            // Not cancelable, so the dialog closes only through one of its two buttons.
            dialog.isCancelable = false
            fragmentManager?.let { dialog.show(it, STORAGE_DIALOG_TAG) }
        }

        // Same flow as the storage dialog, but for the camera, handled in the CAMERA_DIALOG_TAG
        // branch.
        if (showCameraPermissionDialog) {
            showCameraPermissionDialog = false
            val dialogDescriptor = DialogDescriptor(
                DialogType.POSITIVE_NEGATIVE,
                title = R.string.permission_required,
                message = R.string.camera_permission_required_message,
                positiveText = R.string.yes,
                negativeText = R.string.no
            )
            val dialog = STCDialog.newInstance(dialogDescriptor)
            dialog.listener = this

            dialog.isCancelable = false
            fragmentManager?.let { dialog.show(it, CAMERA_DIALOG_TAG) }
        }
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Saves the values that onCreateView reads back when the fragment is recreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(CURRENT_PACKAGE_GROUP, currentPackageGroup)
        outState.putInt(IMAGE_POSITION, imagePosition)
        outState.putBoolean(IMAGE_FOR_DOC, isImageForDoc)
    }

    /**
     * Replaces the local groups with the host's groups, keeps the current index when it is still
     * valid and shows that group. For example, an index of 3 restored from the bundle with only 2
     * delivered groups falls back to group 0.
     */
    fun updateUI(notification: NotificationEditModel) {

        // The main content is shown once data has arrived.
        requireView().findViewById<LinearLayout>(R.id.mainContent).visibility = View.VISIBLE

        packageGroups.clear()

        packageGroups.addAll(notification.packageGroups)
        // The group-specific rows are shown or hidden depending on whether any group exists.
        updatePackageGroupVisibility()

        if (packageGroups.isNotEmpty()) {
            if (currentPackageGroup >= packageGroups.size)
                currentPackageGroup = 0
            showPackageGroupForPosition(currentPackageGroup)
        }

        // With no delivered groups and no fallback groups, a blank group is created and shown.
        // With fallback groups only, the local list becomes the companion list object itself and
        // no group is drawn in this branch.
        if (packageGroups.isEmpty() && packageGroupsList.isNullOrEmpty()) {
            createPackageGroup()
        } else if (packageGroups.isEmpty()) {
            packageGroups = packageGroupsList!!
        }

    }

    /**
     * The host activity must implement EditNotification. Otherwise attaching throws
     * IllegalStateException and notificationController is never set.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is EditNotification) {
            notificationController = context
        } else {
            throw IllegalStateException("Parent must implement EditNotification interface")
        }
    }

    /**
     * Any result other than RESULT_OK, such as a cancelled picker or camera, is ignored before the
     * request code is checked.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK) return
        when (requestCode) {

            SUPPLIER_REQUEST_CODE -> {
                data?.let {
                    // The selected supplier comes back in the "supplier_name" extra. The !! throws
                    // if that extra is missing.
                    val selectedSupplier = data.getStringExtra("supplier_name")!!
                    // The name is stored on the current group and written into the field only when
                    // the index is inside the list.
                    if (packageGroups.size > currentPackageGroup) {
                        packageGroups[currentPackageGroup].supplierName = selectedSupplier
                        requireView().findViewById<EditText>(R.id.tvSupplier).setText(
                            selectedSupplier)
                    }
                }
            }

            IMAGE_PICKER_REQUEST -> {
                data?.let {
                    // A multi-select pick arrives as clipData and a single pick as data. Items
                    // that cannot be copied are skipped silently here, while the single-image
                    // branch below shows a toast instead.
                    if (data.clipData != null) {
                        val newImages = arrayListOf<PackageGroupPhotoModel>()
                        for (i in 0 until data.clipData!!.itemCount) {
                            val uri = data.clipData!!.getItemAt(i).uri
                            // The random UUID string is both the stem of the saved file name and
                            // the first field of the new photo model.
                            val filePath = "${UUID.randomUUID()}"
                            val copiedPath = copyImageToAppDir(uri, filePath)

                            if(copiedPath != null && copiedPath != INVALID_IMAGE) {
                                val newPhoto = PackageGroupPhotoModel(filePath,copiedPath, true)
                                newImages.add(newPhoto)
                            }
                        }

                        if (newImages.isNotEmpty()){
                            if (isImageForDoc) {
                                // The adapter's list is copied, extended and assigned back, and
                                // the same new list is stored on the current group. For example, 2
                                // existing photos plus 3 picked ones give a list of 5 for both.
                                val docImages = ArrayList(docImageAdapter.pics)
                                docImages.addAll(newImages)
                                docImageAdapter.pics = docImages
                                // Only emptiness is checked before indexing the group list, unlike
                                // the single-image branch, which uses getOrNull.
                                if (packageGroups.isNotEmpty()) {
                                    packageGroups[currentPackageGroup].docImages = docImages
                                }
                            } else {
                                val goodsImages = ArrayList(goodsImageAdapter.pics)
                                goodsImages.addAll(newImages)
                                goodsImageAdapter.pics = goodsImages
                                if (packageGroups.isNotEmpty()) {
                                    packageGroups[currentPackageGroup].goodsImages = goodsImages
                                }
                            }
                        }


                    } else if (data.data != null) {
                        val imageUri = data.data!!
                        val fileName = "${UUID.randomUUID()}"
                        val copiedPath = copyImageToAppDir(imageUri, fileName)
                        // INVALID_IMAGE is checked before null, so an unsupported type shows the
                        // "select valid image" toast and a failed decode or write shows "unable to
                        // add".
                        when {
                            copiedPath == INVALID_IMAGE -> {
                                Toast.makeText(
                                    requireContext(),
                                    R.string.please_select_valid_image,
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                            copiedPath == null -> {
                                Toast.makeText(
                                    requireContext(),
                                    R.string.unable_to_add_image,
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                            else -> {
                                val newPhoto = PackageGroupPhotoModel(
                                    fileName,
                                    copiedPath, true
                                )
                                if (isImageForDoc) {
                                    val docImages = ArrayList(docImageAdapter.pics)
                                    docImages.add(newPhoto)
                                    docImageAdapter.pics = docImages
                                    packageGroups.getOrNull(currentPackageGroup)?.docImages = docImages
                                } else {
                                    val goodsImages = ArrayList(goodsImageAdapter.pics)
                                    goodsImages.add(newPhoto)
                                    goodsImageAdapter.pics = goodsImages
                                    packageGroups.getOrNull(currentPackageGroup)?.goodsImages = goodsImages
                                }
                            }
                        }
                    }
                }
            }

            CAMERA_REQUEST -> {
                // openCamera deletes the Temp directory before it creates the capture file, so the
                // first file listed here is the photo just taken.
                val tempImageDir = File(requireActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                        File.separator + "Temp")
                if(tempImageDir.exists()){
                    val tempImages = tempImageDir.listFiles()
                    if (tempImages!!.isNotEmpty()) {
                        val tempImage = tempImages[0]
                        // The authority must match the FileProvider used in openCamera, because
                        // copyImageToAppDir reads the capture through the content resolver.
                        val tempImageUri = FileProvider.getUriForFile(
                            requireContext(),
                            "se.melvaren.stc.android.fileprovider",
                            tempImage
                        )
                        val fileName = "${UUID.randomUUID()}"
                        val copiedPath = copyImageToAppDir(tempImageUri, fileName)
                        // The temporary capture is removed right after the copy attempt, whether
                        // or not the copy succeeded.
                        deleteTempCameraImage()
                        // Only null is handled as a failure here. Any other value, including the
                        // INVALID_IMAGE marker, goes to the else branch.
                        when (copiedPath) {
                            null -> {
                                Toast.makeText(
                                    requireContext(),
                                    R.string.unable_to_add_image,
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                            else -> {
                                val newPhoto = PackageGroupPhotoModel(fileName, copiedPath, true)
                                if (isImageForDoc) {
                                    val docImages = ArrayList(docImageAdapter.pics)
                                    docImages.add(newPhoto)
                                    docImageAdapter.pics = docImages
                                    packageGroups.getOrNull(currentPackageGroup)?.docImages = docImages
                                } else {
                                    val goodsImages = ArrayList(goodsImageAdapter.pics)
                                    goodsImages.add(newPhoto)
                                    goodsImageAdapter.pics = goodsImages
                                    packageGroups.getOrNull(currentPackageGroup)?.goodsImages = goodsImages
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the list into an ArrayList for PackageGroupPhotoPreviewActivity.open and opens it at
     * the given position.
     */
    internal fun openImagePreview(pics: List<PackageGroupPhotoModel>, position: Int) {
        PackageGroupPhotoPreviewActivity.open(requireActivity(), position, ArrayList(pics))
    }

    /**
     * Resolves the extension from the content's MIME type, rejects anything but jpg, jpeg or png
     * (a null type included), decodes a downsampled and rotated bitmap, and writes it to
     * Pictures/STC/pg/<fileName>.<ext> in the app's external files directory. It returns that
     * absolute path, INVALID_IMAGE, or null when decoding or writing fails.
     */
    private fun copyImageToAppDir(imageUri: Uri, fileName: String): String? {
        val fileType = MimeTypeMap.getSingleton().getExtensionFromMimeType(requireActivity().contentResolver.getType(imageUri))
        if(fileType!="jpg" && fileType!="jpeg" && fileType!="png") return INVALID_IMAGE

        var outputStream: FileOutputStream? = null
        // 1024 by 768 is the target size that calculateInSampleSize works towards. The decoded
        // image can still be larger, because sampling only divides by powers of two.
        val bitmap = decodeBitmapFromUri(imageUri, 1024, 768)
        if (bitmap == null) {
            return null
        } else {
            val photosDirectory = File(requireActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                    File.separator + "STC" + File.separator + "pg")
            // mkdirs creates both the STC and pg levels if they are missing.
            if (!photosDirectory.exists()) photosDirectory.mkdirs()

            val photoFile = File(photosDirectory.absolutePath, "$fileName.$fileType")
            try {
                outputStream = FileOutputStream(photoFile)

                // PNG input stays PNG and everything else is saved as JPEG. The quality of 75
                // affects only JPEG, since PNG compression ignores it.
                when (fileType == "png") {
                    true -> bitmap.compress(Bitmap.CompressFormat.PNG, 75, outputStream)
                    false -> bitmap.compress(Bitmap.CompressFormat.JPEG, 75, outputStream)
                }

                // Returning from inside try still runs the finally block, so the stream is flushed
                // and closed before the caller gets the path.
                return photoFile.absolutePath
            } catch (e: Exception) {
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().log(e.printStackTrace().toString())
            } finally {
                try {
                    outputStream?.flush()
                    outputStream?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                    FirebaseCrashlytics.getInstance().log(e.printStackTrace().toString())
                }
            }
            // Only reached when saving failed
            bitmap.recycle()
        }
        return null
    }

    /**
     * Reads the EXIF orientation from a fresh stream on the same uri and rotates the bitmap for
     * 90, 180 and 270 degrees. Any other orientation value leaves the bitmap unchanged. On
     * IOException the bitmap comes back unrotated. A null from rotateImage makes the result null,
     * which copyImageToAppDir then treats as a failure.
     */
    private fun imageOrientationValidator(bitmap: Bitmap?, imageUri: Uri): Bitmap? {
        var correctedBitmap = bitmap
        try {
            val inputStream = requireActivity().contentResolver.openInputStream(imageUri)
            val exif = ExifInterface(inputStream!!)
            val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

            if (correctedBitmap != null) {
                when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> {
                        correctedBitmap = rotateImage(correctedBitmap, 90f)
                    }
                    ExifInterface.ORIENTATION_ROTATE_180 -> {
                        correctedBitmap = rotateImage(correctedBitmap, 180f)
                    }
                    ExifInterface.ORIENTATION_ROTATE_270 -> {
                        correctedBitmap = rotateImage(correctedBitmap, 270f)
                    }
                }
            }
            // Reached only when no exception occurred, and EXIF parsing needs the stream open
            // until then.
            inputStream.close()

        } catch (e: IOException) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().log(e.printStackTrace().toString())
        }
        return correctedBitmap
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions above the target once
     * divided. For example, 4000x3000 against 1024x768 gives halves of 2000x1500. Sampling 1
     * passes both checks, so it doubles to 2. Then 2000/2 = 1000 is not above 1024, so 2 is
     * returned and the image decodes at 2000x1500. An 800x600 image returns 1.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        var inSampleSize = 1

        val height = options.outHeight
        val width = options.outWidth

        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    /**
     * Decodes in two passes: the first with inJustDecodeBounds reads only the dimensions, and the
     * second decodes pixels with the computed inSampleSize. Any exception gives null, and the
     * finally block closes whichever stream is open.
     */
    private fun decodeBitmapFromUri(uri: Uri, reqWidth: Int, reqHeight: Int): Bitmap? {
        var inputStream: BufferedInputStream? = null
        return try {
            inputStream = BufferedInputStream(requireActivity().contentResolver.openInputStream(uri))
            inputStream.mark(inputStream.available())
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeStream(inputStream, null, options)
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)
            options.inJustDecodeBounds = false
            // inScaled set to false means no density scaling. RGB_565 stores 2 bytes per pixel
            // instead of 4, so the decoded image has no alpha channel.
            options.inScaled = false
            options.inPreferredConfig = Bitmap.Config.RGB_565
            options.inDither = true
            inputStream.close()
            // The bounds pass has consumed the first stream, so a new stream is opened for the
            // pixel decode.
            inputStream = BufferedInputStream(requireActivity().contentResolver.openInputStream(uri))
            var bitmap: Bitmap? = BitmapFactory.decodeStream(inputStream, null, options)
            bitmap = imageOrientationValidator(bitmap, uri)
            return bitmap
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().log(e.printStackTrace().toString())
            null
        } finally {
            try{
                inputStream?.close()
            }catch (e:Exception){
                FirebaseCrashlytics.getInstance().log(e.printStackTrace().toString())
            }
        }
    }

    /**
     * Rotates around the origin with filtering. An OutOfMemoryError is caught and gives null. The
     * source bitmap is left as it is.
     */
    private fun rotateImage(source: Bitmap, angle: Float): Bitmap? {
        var bitmap: Bitmap? = null
        val matrix = Matrix()
        matrix.postRotate(angle)
        try {
            bitmap = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
        }
        return bitmap
    }

    /**
     * Runs the confirmed action for the dialog whose tag is passed in.
     */
    override fun onPositiveClicked(tag: String?) {
        when (tag) {
            CREATE_PACKAGE_GROUP_DIALOG_TAG -> {
                createPackageGroup()
            }

            DUPLICATE_PACKAGE_GROUP_DIALOG_TAG -> {
                // No index check here. The duplicate dialog is only shown by setupLayout while the
                // current index is inside the list.
                duplicatePackageGroup(packageGroups[currentPackageGroup])
            }
            DELETE_PACKAGE_GROUP_DIALOG_TAG -> {
                if (packageGroups.isNotEmpty())
                    deletePackageGroup(packageGroups[currentPackageGroup])
            }
            STORAGE_DIALOG_TAG -> {
                // A true rationale means the permission was denied before without a permanent
                // refusal, so the system prompt can be asked for again. False sends the user to
                // the app's settings page, and a toast is shown if no activity can open that page.
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    requestPermissions(
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        STORAGE_PERMISSION_REQUEST
                    )

                } else {
                    try {
                        val intent = Intent()
                        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        intent.data = Uri.fromParts("package", requireActivity().packageName, null)
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(
                            requireContext(),
                            R.string.enable_storage_and_try_again,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }


            }
            CAMERA_DIALOG_TAG -> {

                // Same rationale and settings flow as the storage branch, but for the camera
                // permission.
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {

                    requestPermissions(
                        arrayOf(Manifest.permission.CAMERA),
                        CAMERA_PERMISSION_REQUEST
                    )

                } else {
                    try {
                        val intent = Intent()
                        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        intent.data = Uri.fromParts("package", requireActivity().packageName, null)
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(
                            requireContext(),
                            R.string.enable_camera_permission_and_try_again,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }

            }
            // Confirming cancel finishes the host activity.
            CANCEL_DIALOG_TAG -> {
                activity?.finish()
            }

            // Uses the imagePosition and isImageForDoc stored by deletePhoto. A photo marked
            // internal was copied by this screen, so its local file is deleted. Any other photo
            // has its imageId added to the group's deleted id set, so the removal is recorded on
            // the group.
            DELETE_PHOTO_DIALOG_TAG -> {
                val packageGroup = packageGroups[currentPackageGroup]
                val deletedPhoto = if (isImageForDoc) docImageAdapter.pics[imagePosition]
                else goodsImageAdapter.pics[imagePosition]
                if (deletedPhoto.isInternal) {
                    val file = File(deletedPhoto.url)
                    if (file.exists()) file.delete()
                }

                // The removal edits the adapter's own list in place, and notifyItemRemoved
                // animates only that one row.
                if (isImageForDoc) {
                    (docImageAdapter.pics as MutableList).removeAt(imagePosition)
                    docImageAdapter.notifyItemRemoved(imagePosition)
                    if (!deletedPhoto.isInternal) {
                        (packageGroup.deletedDocImageIds as? MutableSet)?.add(deletedPhoto.imageId)
                    }
                } else {
                    (goodsImageAdapter.pics as MutableList).removeAt(imagePosition)
                    goodsImageAdapter.notifyItemRemoved(imagePosition)
                    goodsImageAdapter.pics = goodsImageAdapter.pics
                    if (!deletedPhoto.isInternal) {
                        (packageGroup.deletedGoodsImageIds as? MutableSet)?.add(deletedPhoto.imageId)
                    }
                }
            }
        }
    }

    override fun onNegativeClicked(tag: String?) {

    }

    /**
     * A granted storage permission queues the picker for onResume. A denial queues the explanation
     * dialog. A granted camera permission opens the camera right away, and a denial queues the
     * camera explanation.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults:
        IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            STORAGE_PERMISSION_REQUEST -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    shouldShowImageDialog = true
                } else {
                    showStoragePermissionDialog = true
                }
            }
            CAMERA_PERMISSION_REQUEST -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera()
                } else {
                    showCameraPermissionDialog = true
                }
            }
        }
    }

    /**
     * Builds a blank group with empty strings, empty collections and a random UUID, adds it
     * locally and to the host, and shows it as the last group.
     */
    private fun createPackageGroup() {

        val packageGroup =
            PackageGroup("", "", "", "", "", "",
                ArrayList(), ArrayList(), emptyList(), UUID.randomUUID().toString(),
                ArrayList(), LinkedHashSet(), ArrayList(), LinkedHashSet())
        packageGroups.add(packageGroup)
        notificationController.addPackageGroup(packageGroup)
        // Visibility is refreshed because this may be the first group, which brings back the rows
        // that are hidden while the list is empty.
        updatePackageGroupVisibility()
        animatePackageGroupHeader()

        // For example, with 2 existing groups the new one is at index 2 and the counter reads " -
        // 3 / 3".
        showPackageGroupForPosition(packageGroups.size - 1)
        Toast.makeText(requireContext(), R.string.package_group_created, Toast.LENGTH_SHORT).show()
    }

    /**
     * Sets the item-count label through plural resources, passing the size both as the quantity
     * and as the format argument.
     */
    fun updatePackageItemCount(size: Int) {
        requireView().findViewById<TextView>(R.id.tvPackageCount).text =
            resources.getQuantityString(R.plurals.number_of_items, size, size)
    }

    private fun setupLayout() {

        requireView().findViewById<Button>(R.id.btnSave).setOnClickListener {
            notificationController.saveNotification(booking, update)
        }

        requireView().findViewById<ImageView>(R.id.ivPkgGrpRight).setOnClickListener{
            // The arrows move by one group and do nothing past the last or before the first.
            if( (currentPackageGroup +1) < packageGroups.size){
                showPackageGroupForPosition(currentPackageGroup +1)
            }
        }

        requireView().findViewById<ImageView>(R.id.ivPkgGrpLeft).setOnClickListener{
            if( (currentPackageGroup-1)>=0){
                showPackageGroupForPosition(currentPackageGroup -1)
            }
        }

        // Edits are written into the group at currentPackageGroup. Because
        // showPackageGroupForPosition updates that index before it sets the field text, any
        // callback during that refresh targets the newly shown group.
        requireView().findViewById<EditText>(R.id.etOrderRef).afterTextChanged {
            if (packageGroups.size > currentPackageGroup) {
                packageGroups[currentPackageGroup].orderNo =
                    it
            }

        }

        requireView().findViewById<EditText>(R.id.etPackageRef).afterTextChanged {
            if (packageGroups.size > currentPackageGroup) {
                packageGroups[currentPackageGroup].reference =
                    it
            }
        }

        // Supplier selection opens only when the host returns both a destination container and a
        // container. It passes the current supplier name, and the result comes back through
        // SUPPLIER_REQUEST_CODE.
        requireView().findViewById<EditText>(R.id.tvSupplier).setOnClickListener {
            hideKeyboard(activity)

            val organization = notificationController.getDestinationContainer()

            if (organization != null) {

                val container = notificationController.getContainer()
                if (container != null) {
                    SupplierSelectionActivity.openForResult(this,
                        SUPPLIER_REQUEST_CODE, organization, container,
                        packageGroups[currentPackageGroup].supplierName)
                }

            }


        }

        // The confirmation is offered only while the current index is valid. The actual
        // duplication happens in onPositiveClicked.
        requireView().findViewById<LinearLayout>(R.id.duplicate).setOnClickListener {
            if (packageGroups.size > currentPackageGroup) {
                val dialogDescriptor = DialogDescriptor(
                    DialogType.POSITIVE_NEGATIVE,
                    title = R.string.confirm,
                    message = R.string.duplicate_package_group_message,
                    positiveText = R.string.yes,
                    negativeText = R.string.no
                )
                val dialog = STCDialog.newInstance(dialogDescriptor)
                dialog.listener = this

                fragmentManager?.let { dialog.show(it, DUPLICATE_PACKAGE_GROUP_DIALOG_TAG) }

            }
        }

        // The confirmation is offered only while the current index is valid. The actual deletion
        // happens in onPositiveClicked.
        requireView().findViewById<LinearLayout>(R.id.delete).setOnClickListener {
            if (packageGroups.size > currentPackageGroup) {
                val dialogDescriptor = DialogDescriptor(
                    DialogType.POSITIVE_NEGATIVE,
                    title = R.string.confirm,
                    message = R.string.delete_package_group_message,
                    positiveText = R.string.yes,
                    negativeText = R.string.no
                )
                val dialog = STCDialog.newInstance(dialogDescriptor)
                dialog.listener = this

                fragmentManager?.let { dialog.show(it, DELETE_PACKAGE_GROUP_DIALOG_TAG) }
            }

        }

        // Creating a group is always offered, even when no group exists yet.
        requireView().findViewById<LinearLayout>(R.id.create).setOnClickListener {
            val dialogDescriptor = DialogDescriptor(
                DialogType.POSITIVE_NEGATIVE,
                title = R.string.confirm,
                message = R.string.create_package_group_message,
                positiveText = R.string.yes,
                negativeText = R.string.no
            )
            val dialog = STCDialog.newInstance(dialogDescriptor)
            dialog.listener = this

            fragmentManager?.let { dialog.show(it, CREATE_PACKAGE_GROUP_DIALOG_TAG) }
        }

        // Each click gives the current group a new internalId before it is handed to the host with
        // its position, the group count and the booking and update flags.
        requireView().findViewById<RelativeLayout>(R.id.btnPackages).setOnClickListener {
            hideKeyboard(activity)
            if (packageGroups.size > currentPackageGroup) {
                val packageGroup = packageGroups[currentPackageGroup]

                packageGroup.internalId = UUID.randomUUID().toString()
                notificationController.onPackageItemsClicked(packageGroup,
                    currentPackageGroup,
                    packageGroups.size,
                    booking,
                    update
                )
            }

        }

        // Both photo lists scroll horizontally.
        requireView().findViewById<RecyclerView>(R.id.rvGoods).layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.rvGoods).adapter = goodsImageAdapter


        requireView().findViewById<RecyclerView>(R.id.rvDocuments).layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.rvDocuments).adapter = docImageAdapter



        // "SLOT" and "PASS" give the booking breadcrumb. Every other value gives the notification
        // breadcrumb.
        requireView().findViewById<TextView>(R.id.tvBreadCrum).text = if (FROM == "SLOT" || FROM=="PASS") requireActivity().getString(R.string.booking)+" > "+ requireActivity().getString(R.string.package_groups)
        else requireActivity().getString(R.string.notification) +" > "+ requireActivity().getString(R.string.package_groups)

        // The button text follows the update flag, and the click passes the same flags to
        // saveNotification.
        if(!update){
            requireView().findViewById<Button>(R.id.btnSave).text = getString(R.string.save_and_close)
        } else {
            requireView().findViewById<Button>(R.id.btnSave).text = getString(R.string.update)
        }
    }

    /**
     * Appends a clone of the given group and shows it as the last group. Visibility needs no
     * refresh, because the list was already non-empty.
     */
    private fun duplicatePackageGroup(packageGroup: PackageGroup) {
        val pg = clonePackageGroup(packageGroup, true)
        packageGroups.add(pg)
        notificationController.addPackageGroup(pg)
        animatePackageGroupHeader()
        showPackageGroupForPosition(packageGroups.size - 1)
        Toast.makeText(requireContext(), R.string.package_group_duplicated, Toast.LENGTH_SHORT)
            .show()
    }

    /**
     * Removes the group locally and from the host, then shows the previous group. For example,
     * deleting index 2 of 3 shows index 1, and deleting index 0 shows the group that moved into
     * index 0. When the list becomes empty, only the group rows are hidden.
     */
    private fun deletePackageGroup(packageGroup: PackageGroup) {
        hideKeyboard(activity)
        val pos = packageGroups.indexOf(packageGroup)
        packageGroups.removeAt(pos)
        notificationController.deletePackageGroup(packageGroup)
        val newPos = if (pos > 0) pos - 1 else pos
        if (packageGroups.isEmpty()) {
            updatePackageGroupVisibility()
        } else
            showPackageGroupForPosition(newPos)
        Toast.makeText(requireContext(), R.string.package_group_deleted, Toast.LENGTH_SHORT).show()
    }

    /**
     * Makes the given position current, fills the fields and the item count, and hands the group's
     * photo lists to the two adapters.
     */
    private fun showPackageGroupForPosition(position: Int) {

        hideKeyboard(activity)

        if (packageGroups.size < position) return

        currentPackageGroup = position

        // The counter is 1-based, so index 0 of 4 groups reads " - 1 / 4".
        requireView().findViewById<TextView>(R.id.tvPackageGroupPosition).text =
            " - ${currentPackageGroup + 1} / ${packageGroups.size}"
        val packageGroup = packageGroups[position]

        requireView().findViewById<EditText>(R.id.etOrderRef).setText(packageGroup.orderNo)
        requireView().findViewById<EditText>(R.id.etPackageRef).setText(packageGroup.reference)
        requireView().findViewById<EditText>(R.id.tvSupplier).setText(packageGroup.supplierName)
        val noOfItems = packageGroup.packageItems.size
        requireView().findViewById<TextView>(R.id.tvPackageCount).text =
            resources.getQuantityString(R.plurals.number_of_items, noOfItems, noOfItems)

        // Missing collections are replaced with empty mutable ones. This lets the adapters take
        // non-null lists and lets the delete handler's MutableSet casts succeed.
        if (packageGroup.goodsImages == null)
            packageGroup.goodsImages = arrayListOf()
        if (packageGroup.docImages == null)
            packageGroup.docImages = arrayListOf()
        if (packageGroup.deletedDocImageIds == null)
            packageGroup.deletedDocImageIds = mutableSetOf()
        if (packageGroup.deletedGoodsImageIds == null)
            packageGroup.deletedGoodsImageIds = mutableSetOf()

        requireView().findViewById<TextView>(R.id.tvGoods).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.goodsSeparator).visibility = View.VISIBLE
        requireView().findViewById<RecyclerView>(R.id.rvGoods).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvDocuments).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.documentsSeparator).visibility = View.VISIBLE
        requireView().findViewById<RecyclerView>(R.id.rvDocuments).visibility = View.VISIBLE

        // The group's own list objects are assigned to the adapters, so later adds and deletes act
        // on what this group holds.
        goodsImageAdapter.pics = packageGroup.goodsImages!!
        docImageAdapter.pics = packageGroup.docImages!!

        // Scrolls each list towards its last photo.
        requireView().findViewById<RecyclerView>(R.id.rvGoods).smoothScrollToPosition(goodsImageAdapter.pics.size)
        requireView().findViewById<RecyclerView>(R.id.rvDocuments).smoothScrollToPosition(docImageAdapter.pics.size)
    }

    /**
     * Records which list and which position the photo has, then asks for confirmation. The removal
     * itself happens in the DELETE_PHOTO_DIALOG_TAG branch. indexOf gives -1 if the photo is not
     * in that adapter's list.
     */
    private fun deletePhoto(photo: PackageGroupPhotoModel, isDoc: Boolean) {
        isImageForDoc = isDoc
        imagePosition = if (isImageForDoc) docImageAdapter.pics.indexOf(photo)
        else goodsImageAdapter.pics.indexOf(photo)
        val dialogDescriptor = DialogDescriptor(
            DialogType.POSITIVE_NEGATIVE,
            title = R.string.confirm,
            message = R.string.delete_package_group_photo_message,
            positiveText = R.string.yes,
            negativeText = R.string.no
        )
        val dialog = STCDialog.newInstance(dialogDescriptor)
        dialog.listener = this

        fragmentManager?.let { dialog.show(it, DELETE_PHOTO_DIALOG_TAG) }
    }

    /**
     * The counter, the supplier, order and reference rows, and the packages button are visible
     * only while at least one group exists.
     */
    private fun updatePackageGroupVisibility() {
        if (packageGroups.isNotEmpty()) {
            requireView().findViewById<RelativeLayout>(R.id.packageGroupsCounter).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.supplierContainer).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.orderContainer).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.referenceContainer).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.btnPackages).visibility = View.VISIBLE
        } else {
            requireView().findViewById<RelativeLayout>(R.id.packageGroupsCounter).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.supplierContainer).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.orderContainer).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.referenceContainer).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.btnPackages).visibility = View.GONE
        }
    }

    /**
     * Zooms the counter for 300 ms as feedback after a group is added. fillAfter is false, so the
     * view returns to its normal size afterwards.
     */
    private fun animatePackageGroupHeader() {
        val anim =
            AnimationUtils.loadAnimation(requireContext(), R.anim.zoom)
        anim.fillAfter = false
        anim.duration = 300
        requireView().findViewById<RelativeLayout>(R.id.packageGroupsCounter).startAnimation(anim)
    }

    /**
     * The target list is recorded before the permission request, so after a grant onResume reopens
     * the picker for the same list.
     */
    private fun checkPermissionAndShowImagePickDialog(tag: String) {
        isImageForDoc = tag == DOC_IMAGE_DIALOG_TAG
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                STORAGE_PERMISSION_REQUEST
            )
        } else {
            showImagePickDialog(tag)
        }
    }

    /**
     * The picker is told whether the device has a camera, and its gallery and camera callbacks
     * wrap this fragment. It is shown under the doc or goods tag.
     */
    private fun showImagePickDialog(tag: String) {

        isImageForDoc = tag == DOC_IMAGE_DIALOG_TAG

        val hasCamera =
            requireActivity().packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)

        val dialog = ImagePickerDialog.newInstance(hasCamera)
        dialog.openGallery = PackageGroupEditFragmentOpenGallery(this)

        dialog.openCamera = PackageGroupEditFragmentOpenCamera(this)

        fragmentManager?.let { dialog.show(it, tag) }

    }

    /**
     * Asks for images through ACTION_GET_CONTENT, narrowed to JPEG and PNG by EXTRA_MIME_TYPES.
     * Allowing multiple selection is what can produce the clipData branch in onActivityResult.
     */
    internal fun openGallery() {
        val mimeTypes = arrayOf("image/jpeg", "image/jpg", "image/png")
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        startActivityForResult(
            Intent.createChooser(intent, getString(R.string.choose_images)),
            IMAGE_PICKER_REQUEST
        )
    }

    /**
     * Without the camera permission this only requests it, and a grant calls back here. With the
     * permission, it creates an empty temp file in Pictures/Temp and passes its content URI as
     * EXTRA_OUTPUT, so the camera writes the full-size capture there for the CAMERA_REQUEST branch
     * to read. If no camera app resolves, nothing happens.
     */
    internal fun openCamera() {

        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(
                arrayOf(Manifest.permission.CAMERA),
                CAMERA_PERMISSION_REQUEST
            )
        } else {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            if (intent.resolveActivity(requireActivity().packageManager) != null) {
                try {
                    deleteTempCameraImage()
                    val photosDirectory = File(requireActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                            File.separator + "Temp")
                    // A single mkdir is enough, because getExternalFilesDir creates the Pictures
                    // directory itself.
                    if (!photosDirectory.exists()) photosDirectory.mkdir()

                    val profilePicture = File.createTempFile("temp", ".jpg",photosDirectory)
                    val photoUri = FileProvider.getUriForFile(requireContext(),
                        "se.melvaren.stc.android.fileprovider", profilePicture)
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                    startActivityForResult(intent, CAMERA_REQUEST)

                } catch (e: IOException) {
                    FirebaseCrashlytics.getInstance().log(e.printStackTrace().toString())
                    Toast.makeText(requireContext(), R.string.unable_to_open_camera, Toast.LENGTH_SHORT).show()
                }
            }
        }

    }

    /**
     * Deletes the whole Temp directory. It runs before each capture and after each copy, so no
     * more than the current capture is left there.
     */
    private fun deleteTempCameraImage() {
        val pictureDirectory = File(requireActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                File.separator + "Temp")
        if (pictureDirectory.exists()) {
            pictureDirectory.deleteRecursively()
        }
    }
}
