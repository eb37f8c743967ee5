/*
 * Adapts the fragment to a (PackageItem) -> Unit callback, so a caller can hand a package item
 * straight to duplicatePackage.
 */
package se.melvaren.stc.android.notification.detail.edit

import se.melvaren.stc.android.net.model.PackageItem

// Reference to PackageItemEditFragment::duplicatePackage
internal class PackageItemEditFragmentPackageAdapterDuplicate(private val receiver: PackageItemEditFragment) : (PackageItem) -> Unit {

    override fun invoke(packageItem: PackageItem) {
        receiver.duplicatePackage(packageItem)
    }
}
