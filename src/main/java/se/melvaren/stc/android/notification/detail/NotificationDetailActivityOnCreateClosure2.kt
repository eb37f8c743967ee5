package se.melvaren.stc.android.notification.detail

import kotlin.jvm.internal.FunctionReferenceImpl

import se.melvaren.stc.android.notification.detail.edit.PackageGroupPhotoModel

internal class NotificationDetailActivityOnCreateClosure2(p: Any) :
        FunctionReferenceImpl(2, p, NotificationDetailActivity::class.java, "openImagePreview", "openImagePreview(Ljava/util/List;I)V", 0),
        (List<PackageGroupPhotoModel>, Int) -> Unit {
    override fun invoke(p1: List<PackageGroupPhotoModel>, p2: Int) {
        (this.receiver as se.melvaren.stc.android.notification.detail.NotificationDetailActivity).openImagePreview(
                p1,
                p2
        )
    }
}
