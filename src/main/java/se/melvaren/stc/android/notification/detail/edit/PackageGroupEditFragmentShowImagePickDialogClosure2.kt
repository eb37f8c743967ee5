package se.melvaren.stc.android.notification.detail.edit

import kotlin.jvm.internal.FunctionReferenceImpl

internal class PackageGroupEditFragmentShowImagePickDialogClosure2(receiver: Any?):
    FunctionReferenceImpl(0, receiver, PackageGroupEditFragment::class.java, "openCamera", "openCamera()V", 0),
    Function0<Unit> {

    override fun invoke() = (this.receiver as PackageGroupEditFragment).openCamera()
}
