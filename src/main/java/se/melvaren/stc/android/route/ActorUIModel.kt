/*
 * Holds display values for one actor: text fields, five show flags, delivery state, package count
 * and an optional colour code string.
 */
package se.melvaren.stc.android.route

/**
 * Only isDelivered is mutable, so equals and hashCode reflect its current value after it changes.
 */
data class ActorUIModel(
    val actorId: String,
    val unloadingArea: String?,
    val recipientCompany: String?,
    val timePeriod: String,
    val showForklift: Boolean,
    val showManpower: Boolean,
    val showTools: Boolean,
    val showCrane: Boolean,
    val showTruck: Boolean,
    var isDelivered: Boolean,
    val packageCount: String,
    val containerDescription: String?,
    val countRgbColourCode: String?,
    val status: String?
)
