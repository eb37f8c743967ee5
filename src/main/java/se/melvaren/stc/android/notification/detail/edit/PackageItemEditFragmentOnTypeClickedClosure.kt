/*
 * Adapts the fragment to a (String) -> Unit callback that forwards each type string unchanged to
 * onTypeSelected.
 */
package se.melvaren.stc.android.notification.detail.edit

// Reference to PackageItemEditFragment::onTypeSelected
internal class PackageItemEditFragmentOnTypeClickedClosure(private val receiver: PackageItemEditFragment) : (String) -> Unit {

    override fun invoke(type: String) {
        receiver.onTypeSelected(type)
    }
}
