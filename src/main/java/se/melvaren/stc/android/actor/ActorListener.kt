package se.melvaren.stc.android.actor

/**
 * Callbacks from actor rows for phone taps, plate-number add or edit, and gate viewing.
 */
interface ActorListener {
    fun onPhoneClicked(mobileNumber: String)
    fun onPlateNumberClicked(isEditing: Boolean)
    fun onViewGatesClicked()
}
