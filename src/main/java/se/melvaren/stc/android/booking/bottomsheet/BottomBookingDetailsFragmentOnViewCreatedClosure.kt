package se.melvaren.stc.android.booking.bottomsheet

import se.melvaren.stc.android.booking.create.UnloadingAreaSelection

/**
 * Function reference to [BottomBookingDetailsFragment.onUnloadingAreSet] bound to a fragment instance.
 */
class BottomBookingDetailsFragmentOnViewCreatedClosure(private val receiver: BottomBookingDetailsFragment) : (UnloadingAreaSelection) -> Unit {
    /**
     * Forwards each selection to the fragment given at construction, which stays referenced
     * meanwhile.
     */
    override fun invoke(selection: UnloadingAreaSelection) {
        receiver.onUnloadingAreSet(selection)
    }
}
