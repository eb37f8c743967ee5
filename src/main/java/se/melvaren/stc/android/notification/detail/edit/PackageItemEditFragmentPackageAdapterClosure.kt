package se.melvaren.stc.android.notification.detail.edit

import se.melvaren.stc.android.net.model.PackageItem

// Reference to PackageItemEditFragment::duplicatePackage
internal class PackageItemEditFragmentPackageAdapterClosure(private val receiver: Any) : (PackageItem) -> Unit {

    override fun invoke(packageItem: PackageItem) {
        (receiver as PackageItemEditFragment).duplicatePackage(packageItem)
    }
}
