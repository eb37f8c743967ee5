package se.melvaren.stc.android.notification.detail.edit


internal class PackageGroupEditFragmentOnViewCreatedClosure6(private val receiver: Any?) :
        Function2<List<PackageGroupPhotoModel>, Int, Unit> {

    override fun invoke(p1: List<PackageGroupPhotoModel>, p2: Int) =
        (this.receiver as PackageGroupEditFragment).openImagePreview(p1, p2)
}
