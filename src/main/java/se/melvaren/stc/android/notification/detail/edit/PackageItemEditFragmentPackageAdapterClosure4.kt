package se.melvaren.stc.android.notification.detail.edit

// Reference to PackageItemEditFragment::onTrackingRefScanClicked
internal class PackageItemEditFragmentPackageAdapterClosure4(private val receiver: Any) : (Int) -> Unit {

    override fun invoke(position: Int) {
        (receiver as PackageItemEditFragment).onTrackingRefScanClicked(position)
    }
}
