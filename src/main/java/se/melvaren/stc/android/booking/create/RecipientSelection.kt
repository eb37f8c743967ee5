package se.melvaren.stc.android.booking.create

/** The recipient of a booking as entered on the booking form: name, company and phone. */
data class RecipientSelection(val fullName: String, val company: String, val phone: String)
