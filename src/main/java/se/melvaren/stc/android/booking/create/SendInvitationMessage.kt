package se.melvaren.stc.android.booking.create

/** Where the booking's invitation (with its PIN) goes: an e-mail address and / or a phone number. */
data class SendInvitationMessage(val email: String, val phone: String)
