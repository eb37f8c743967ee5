/*
 * Holds a booking's reference, supplier and items text.
 */
package se.melvaren.stc.android.booking.bottomsheet

data class BottomSheetMetadata(
    val reference: String,
    val supplier: String,
    val items: String
)
