package se.melvaren.stc.android.notification.detail.edit

// Reference to PackageItemEditFragment::onTypeClicked
internal class PackageItemEditFragmentPackageAdapterClosure5(private val receiver: Any) : (Int) -> Unit {

    override fun invoke(position: Int) {
        (receiver as PackageItemEditFragment).onTypeClicked(position)
    }
}
