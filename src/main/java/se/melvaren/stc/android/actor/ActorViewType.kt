package se.melvaren.stc.android.actor

/**
 * Gives each ActorModel one of seven row kinds.
 */
enum class ActorViewType {
    ENTRANCE_AND_EXIT, SECONDARY, ENTRANCE_ONLY, RECIPIENT, ADD_VEHICLE_NO, EDIT_VEHICLE_NO, VIEW_GATES
}
