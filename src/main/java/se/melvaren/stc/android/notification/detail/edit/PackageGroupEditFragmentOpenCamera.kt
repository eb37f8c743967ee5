/*
 * Wraps PackageGroupEditFragment.openCamera as a no-argument function that calls it on each
 * invoke.
 */
package se.melvaren.stc.android.notification.detail.edit


internal class PackageGroupEditFragmentOpenCamera(private val receiver: PackageGroupEditFragment) :
        Function0<Unit> {

    override fun invoke() = receiver.openCamera()
}
