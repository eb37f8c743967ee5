package se.melvaren.stc.android.notification.detail.edit

import se.melvaren.stc.android.net.model.PackageItem

// Reference to PackageItemEditFragment::duplicateMultiple
internal class PackageItemEditFragmentPackageAdapterClosure3(private val receiver: Any) : (PackageItem) -> Unit {

    override fun invoke(packageItem: PackageItem) {
        (receiver as PackageItemEditFragment).duplicateMultiple(packageItem)
    }
}
