package se.melvaren.stc.android.actor

/**
 * The payload of an ACTOR_LOADED message: detail rows, gates and an optional countdown.
 */
data class ActorResponseWrapper(
    val actorDetails: List<ActorModel>, val gates: List<GateModel>,
    val countDown: CountDown?
)
