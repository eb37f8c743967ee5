/*
 * Wraps a two-argument function that passes the photo list and index unchanged to the fragment's
 * openImagePreview.
 */
package se.melvaren.stc.android.notification.detail.edit


internal class PackageGroupEditFragmentPreviewDocPhoto(private val receiver: PackageGroupEditFragment) :
        Function2<List<PackageGroupPhotoModel>, Int, Unit> {

    override fun invoke(p1: List<PackageGroupPhotoModel>, p2: Int) =
        receiver.openImagePreview(p1, p2)
}
