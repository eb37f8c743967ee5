package se.melvaren.stc.android.notification.detail.edit

// Reference to PackageItemEditFragment::onDescriptionSelected
internal class PackageItemEditFragmentOnDescriptionClickedClosure(private val receiver: Any) : (String) -> Unit {

    override fun invoke(description: String) {
        (receiver as PackageItemEditFragment).onDescriptionSelected(description)
    }
}
