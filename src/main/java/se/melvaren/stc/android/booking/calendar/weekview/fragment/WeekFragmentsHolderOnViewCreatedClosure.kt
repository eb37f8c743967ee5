/*
 * Forwards each booking-type selection integer to the holder's onBookingTypeSelection.
 */
package se.melvaren.stc.android.booking.calendar.weekview.fragment

/**
 * Reference to [WeekFragmentsHolder.onBookingTypeSelection].
 */
class WeekFragmentsHolderOnViewCreatedClosure(private val receiver: WeekFragmentsHolder) : (Int) -> Unit {
    override fun invoke(p1: Int) {
        receiver.onBookingTypeSelection(p1)
    }

}
