package se.melvaren.stc.android.notification.detail.edit


internal class PackageGroupEditFragmentShowImagePickDialogClosure2(private val receiver: Any?) :
        Function0<Unit> {

    override fun invoke() = (this.receiver as PackageGroupEditFragment).openCamera()
}
