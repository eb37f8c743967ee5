package se.melvaren.stc.android.booking.bottomsheet

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

import se.melvaren.stc.android.booking.create.UnloadingAreaSelection

/**
 * Function reference to [BottomBookingDetailsFragment.onUnloadingAreSet] bound to a fragment instance.
 */
class BottomBookingDetailsFragmentOnViewCreatedClosure(receiver: Any?) :
    FunctionReferenceImpl(
        1,
        receiver,
        BottomBookingDetailsFragment::class.java,
        "onUnloadingAreSet",
        "onUnloadingAreSet(Lse/melvaren/stc/android/booking/create/UnloadingAreaSelection;)V",
        0
    ),
    Function1<UnloadingAreaSelection, Unit> {
        override fun invoke(selection: UnloadingAreaSelection) {
        (this.receiver as BottomBookingDetailsFragment).onUnloadingAreSet(selection)
    }
}
