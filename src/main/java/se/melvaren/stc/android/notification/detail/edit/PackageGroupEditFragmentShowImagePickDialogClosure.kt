package se.melvaren.stc.android.notification.detail.edit

import kotlin.jvm.internal.FunctionReferenceImpl

internal class PackageGroupEditFragmentShowImagePickDialogClosure(receiver: Any?):
    FunctionReferenceImpl(0, receiver, PackageGroupEditFragment::class.java, "openGallery", "openGallery()V", 0),
    Function0<Unit> {

    override fun invoke() = (this.receiver as PackageGroupEditFragment).openGallery()
}
