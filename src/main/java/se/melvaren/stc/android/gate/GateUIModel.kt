/*
 * Bundles the gates, PIN and schedule values that the gate screen displays.
 */
package se.melvaren.stc.android.gate

import se.melvaren.stc.android.actor.GateModel

data class GateUIModel(
    val gates: List<GateModel>,
    val schedulesProvidingAccess: Int,
    val pin: String,
    val schedules: String
)
