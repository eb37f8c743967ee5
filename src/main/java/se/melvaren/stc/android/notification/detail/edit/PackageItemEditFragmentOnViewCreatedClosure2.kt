/*
 * Function object that hands each received description string, unchanged, to the fragment's
 * onDescriptionSelected.
 */
package se.melvaren.stc.android.notification.detail.edit

// Reference to PackageItemEditFragment::onDescriptionSelected
internal class PackageItemEditFragmentOnViewCreatedClosure2(private val receiver: PackageItemEditFragment) : (String) -> Unit {

    override fun invoke(description: String) {
        receiver.onDescriptionSelected(description)
    }
}
