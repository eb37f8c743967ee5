/*
 * Turns the activity into a plain (photos, index) callback. Each invocation hands both values
 * straight to the activity's openImagePreview.
 */
package se.melvaren.stc.android.notification.detail


import se.melvaren.stc.android.notification.detail.edit.PackageGroupPhotoModel

internal class NotificationDetailActivityPreviewGoodsPhoto(private val receiver: NotificationDetailActivity) :
            (List<PackageGroupPhotoModel>, Int) -> Unit {
    override fun invoke(p1: List<PackageGroupPhotoModel>, p2: Int) {
        receiver.openImagePreview(
                p1,
                p2
        )
    }
}
