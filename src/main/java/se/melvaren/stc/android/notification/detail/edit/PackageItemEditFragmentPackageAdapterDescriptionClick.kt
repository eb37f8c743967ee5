package se.melvaren.stc.android.notification.detail.edit

// Reference to PackageItemEditFragment::onDescriptionClicked
internal class PackageItemEditFragmentPackageAdapterDescriptionClick(private val receiver: PackageItemEditFragment) : (Int) -> Unit {

    /**
     * The adapter's description callback. It takes the index of the tapped row.
     */
    override fun invoke(position: Int) {
        receiver.onDescriptionClicked(position)
    }
}
