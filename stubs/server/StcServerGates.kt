package se.melvaren.stc.stubs

// The STC server stand-in's endpoints for the gate jobs: a staff user opening a gate of the related
// (STANDARD) actor, a visitor opening a gate of the booking (a job the app polls), the plate number.
// Rules: 422 mobile access not allowed (actor not STANDARD/MA-enabled, gate not in the access sets,
// no schedule giving access now), 499 wrong PIN, 470 farther than MAX_DISTANCE_M from the gate
// (unless the actor's LocationValidationDisabled). A visitor's job completes after JOB_POLLS polls of
// access/jobs/{jobId}, with the gate opened; a gate stored with "jammed": true never reports.

import com.google.gson.JsonObject
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import se.melvaren.stc.stubs.StcServer.Companion.arr
import se.melvaren.stc.stubs.StcServer.Companion.int
import se.melvaren.stc.stubs.StcServer.Companion.str
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

internal const val MAX_DISTANCE_M = 500.0
internal const val JOB_POLLS = 3

internal fun StcServer.gateRoutes() {
    on("POST", "checkpoints/{checkpointId}/open", permission = "CHECKPOINT_OPEN") { r ->
        val actor = objects("actors").firstOrNull { it.str("ActorID") == r.user!!.str("RelatedActorID") }
        if (actor == null || actor.str("ActorType") != "STANDARD" || actor.get("MAIsEnabled")?.asBoolean != true)
            throw StcError(422, "Mobile access is not allowed.")
        val checkpointId = r.path("checkpointId")
        val access = actor.arr("AccessSets").map { it.asJsonObject }.filter { it.str("CheckPointID") == checkpointId }
        if (access.isEmpty()) throw StcError(422, "Mobile access is not allowed for this checkpoint.")
        val week = ChronoUnit.SECONDS.between(ZonedDateTime.now(SWEDEN).toLocalDate().with(java.time.DayOfWeek.MONDAY).atStartOfDay(SWEDEN),
                ZonedDateTime.now(SWEDEN))
        val open = access.flatMap { it.arr("ScheduleTemplates") }.flatMap { it.asJsonObject.arr("ScheduleParts") }
                .any { p -> week >= p.asJsonObject.int("WeekStart") && week <= p.asJsonObject.int("WeekStop") }
        if (!open) throw StcError(422, "No schedule gives access now.")
        if (actor.get("PinValidationDisabled")?.asBoolean != true && r.field("Pin") != actor.str("PinCode"))
            throw StcError(499, "Invalid PIN.")
        if (actor.get("OpenCommentDisabled")?.asBoolean != true && r.field("Reason").isBlank())
            throw StcError(400, "A reason is required.")
        checkDistance(actor, access[0], checkpointId, r.field("GeoLocation"))
        newJob(checkpointId, r.user!!.str("UserID") ?: "", r.field("Reason")).str("JobID")
    }

    on("PUT", "access/actors/{actorId}", StcServer.Auth.APP) { r ->
        val actor = liveActor(r.path("actorId"))
        actor.add("PlateNo", r.jsonObject.get("PlateNo"))
        null
    }

    on("POST", "access/checkpoints/{checkpointId}/open", StcServer.Auth.APP) { r ->
        val actor = objects("actors").firstOrNull { it.str("BookingReference") == r.field("BookingReference") }
                ?: throw StcError(404, "Booking not found.")
        checkState(actor)
        if (r.field("Pin") != actor.str("PinCode")) throw StcError(499, "Invalid PIN.")
        val checkpointId = r.path("checkpointId")
        if (actorJson(actor).arr("CurrentlyPermittedCheckpoints").none { it.asString == checkpointId })
            throw StcError(422, "The booking gives no access to this checkpoint now.")
        val access = actor.arr("AccessSets").map { it.asJsonObject }.first { it.str("CheckPointID") == checkpointId }
        checkDistance(actor, access, checkpointId, r.field("GeoLocation"))
        newJob(checkpointId, "", "").str("JobID")
    }

    on("GET", "access/jobs/{jobId}", StcServer.Auth.APP) { r ->
        val job = objects("jobs").firstOrNull { it.str("JobID") == r.path("jobId") } ?: throw StcError(404, "Job not found.")
        val polls = job.int("polls") + 1
        job.addProperty("polls", polls)
        val jammed = objects("checkpoints").any { it.str("CheckpointID") == job.str("CheckpointID") && it.get("jammed")?.asBoolean == true }
        if (polls >= JOB_POLLS && !jammed) {
            job.addProperty("CurrentStatus", "COMPLETED")
            job.addProperty("CurrentStatusDescription", "Completed")
            job.addProperty("CurrentJobTypeSpecificStatus", "CHECKPOINT_OPEN_REQUEST__CHECKPOINT_OPENED")
            job.addProperty("ResponsePayload", "{\"Opened\":true}")
        }
        StcServer.visible(job)
    }
}

private val SWEDEN = ZoneId.of("Europe/Stockholm")

/** 470 when [geoLocation] ("lat, lng") is farther than MAX_DISTANCE_M from the checkpoint. */
private fun StcServer.checkDistance(actor: JsonObject, access: JsonObject, checkpointId: String, geoLocation: String) {
    if (actor.get("LocationValidationDisabled")?.asBoolean == true) return
    val target = objects("checkpoints").firstOrNull { it.str("CheckpointID") == checkpointId }?.str("GeoLocation")
            ?: access.str("GeoLocation") ?: return
    val (lat1, lng1) = latLng(geoLocation) ?: throw StcError(400, "Invalid GeoLocation.")
    val (lat2, lng2) = latLng(target)!!
    val dLat = Math.toRadians(lat2 - lat1)
    val dLng = Math.toRadians(lng2 - lng1)
    val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
    val metres = 6_371_000 * 2 * atan2(sqrt(a), sqrt(1 - a))
    if (metres > MAX_DISTANCE_M) throw StcError(470, "Too far from the checkpoint.")
}

private fun latLng(s: String): Pair<Double, Double>? {
    val parts = s.split(",").map { it.trim().toDoubleOrNull() }
    return if (parts.size == 2 && parts[0] != null && parts[1] != null) parts[0]!! to parts[1]!! else null
}

private fun StcServer.newJob(checkpointId: String, userId: String, reason: String) = JsonObject().apply {
    val now = Instant.now()
    addProperty("JobID", StcServer.newToken())
    addProperty("CheckpointID", checkpointId)
    addProperty("CreatedByUserID", userId)
    addProperty("CurrentStatus", "PENDING")
    addProperty("CurrentStatusDescription", "Pending")
    addProperty("JobType", "CHECKPOINT_OPEN_REQUEST")
    addProperty("Created", now.toString())
    addProperty("Timeout", now.plusSeconds(30).toString())
    addProperty("RequestPayload", reason)
    addProperty("ResponsePayload", "")
    addProperty("CurrentJobTypeSpecificStatus", "CHECKPOINT_OPEN_REQUEST__PENDING")
    addProperty("polls", 0)
    array("jobs").add(this)
}
