package se.melvaren.stc.android.notification.detail.edit

// Reference to PackageItemEditFragment::onTypeClicked
internal class PackageItemEditFragmentPackageAdapterTypeClick(private val receiver: PackageItemEditFragment) : (Int) -> Unit {

    /**
     * The adapter's type callback. It takes the index of the tapped row.
     */
    override fun invoke(position: Int) {
        receiver.onTypeClicked(position)
    }
}
