package se.melvaren.stc.android.notification.detail.edit

// Reference to PackageItemEditFragment::onDescriptionClicked
internal class PackageItemEditFragmentPackageAdapterClosure6(private val receiver: Any) : (Int) -> Unit {

    override fun invoke(position: Int) {
        (receiver as PackageItemEditFragment).onDescriptionClicked(position)
    }
}
