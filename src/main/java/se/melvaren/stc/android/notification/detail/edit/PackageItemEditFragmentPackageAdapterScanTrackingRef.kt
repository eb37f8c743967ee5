package se.melvaren.stc.android.notification.detail.edit

// Reference to PackageItemEditFragment::onTrackingRefScanClicked
internal class PackageItemEditFragmentPackageAdapterScanTrackingRef(private val receiver: PackageItemEditFragment) : (Int) -> Unit {

    /**
     * The adapter's scan callback. It takes the index of the row to give a tracking reference.
     */
    override fun invoke(position: Int) {
        receiver.onTrackingRefScanClicked(position)
    }
}
