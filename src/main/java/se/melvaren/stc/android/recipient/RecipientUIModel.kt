/*
 * Holds one selectable recipient; userId identifies it, and company may be absent.
 */
package se.melvaren.stc.android.recipient

data class RecipientUIModel(
    val userId: String,
    val fullName: String,
    val company: String?
)
