package se.melvaren.stc.android.notification.detail.edit

// Reference to PackageItemEditFragment::deletePackage
internal class PackageItemEditFragmentPackageAdapterClosure2(private val receiver: Any) : (Int) -> Unit {

    override fun invoke(position: Int) {
        (receiver as PackageItemEditFragment).deletePackage(position)
    }
}
