package se.melvaren.stc.android.notification.detail


import se.melvaren.stc.android.notification.detail.edit.PackageGroupPhotoModel

internal class NotificationDetailActivityOnCreateClosure2(private val receiver: Any?) :
            (List<PackageGroupPhotoModel>, Int) -> Unit {
    override fun invoke(p1: List<PackageGroupPhotoModel>, p2: Int) {
        (this.receiver as se.melvaren.stc.android.notification.detail.NotificationDetailActivity).openImagePreview(
                p1,
                p2
        )
    }
}
