package se.melvaren.stc.android.notification.detail.edit

import kotlin.jvm.internal.FunctionReferenceImpl

internal class PackageGroupEditFragmentOnViewCreatedClosure6(receiver: Any?):
    FunctionReferenceImpl(2, receiver, PackageGroupEditFragment::class.java, "openImagePreview", "openImagePreview(Ljava/util/List;I)V", 0),
    Function2<List<PackageGroupPhotoModel>, Int, Unit> {

    override fun invoke(p1: List<PackageGroupPhotoModel>, p2: Int) =
        (this.receiver as PackageGroupEditFragment).openImagePreview(p1, p2)
}
