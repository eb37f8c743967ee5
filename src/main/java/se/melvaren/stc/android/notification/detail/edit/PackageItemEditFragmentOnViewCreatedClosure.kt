package se.melvaren.stc.android.notification.detail.edit

// Reference to PackageItemEditFragment::onTypeSelected
internal class PackageItemEditFragmentOnViewCreatedClosure(private val receiver: Any) : (String) -> Unit {

    override fun invoke(type: String) {
        (receiver as PackageItemEditFragment).onTypeSelected(type)
    }
}
