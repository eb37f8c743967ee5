/*
 * A gate's fixed name and id, with an access flag and description that can change.
 */
package se.melvaren.stc.android.actor

data class GateModel(
    val name: String,
    val id: String,
    var isAccessible: Boolean = false,
    var containerDesc: String = ""
)
