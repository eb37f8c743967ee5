package se.melvaren.stc.android.notification.detail.edit

// Reference to PackageItemEditFragment::deletePackage
internal class PackageItemEditFragmentPackageAdapterDelete(private val receiver: PackageItemEditFragment) : (Int) -> Unit {

    /**
     * The adapter's delete callback. position is the row index in the fragment's items.
     */
    override fun invoke(position: Int) {
        receiver.deletePackage(position)
    }
}
