package se.melvaren.stc.android.notification.detail.edit


internal class PackageGroupEditFragmentShowImagePickDialogClosure(private val receiver: Any?) :
        Function0<Unit> {

    override fun invoke() = (this.receiver as PackageGroupEditFragment).openGallery()
}
