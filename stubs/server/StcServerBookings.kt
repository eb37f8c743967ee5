package se.melvaren.stc.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import se.melvaren.stc.stubs.StcServer.Companion.arr
import se.melvaren.stc.stubs.StcServer.Companion.instant
import se.melvaren.stc.stubs.StcServer.Companion.removeWhere
import se.melvaren.stc.stubs.StcServer.Companion.str
import se.melvaren.stc.stubs.StcServer.Companion.strings
import se.melvaren.stc.stubs.StcServer.Companion.visible
import java.time.Instant

// The STC server stand-in's endpoints for the booking jobs.
internal fun StcServer.bookingRoutes() {
    // Bookings are the stored actors: ActorType and an access set's DestinationContainerID in the filters,
    // a schedule part overlapping ValidFrom..ValidTo (local times, as the app sends them).
    on("POST", "bookings/search", permission = "ACTOR_READ") { r ->
        val q = r.jsonObject
        val from = instant(q.str("ValidFrom")) ?: Instant.MIN
        val to = instant(q.str("ValidTo")) ?: Instant.MAX
        val types = strings(q, "ActorTypeFilter")
        val containers = strings(q, "DestinationContainerFilter")
        JsonArray().apply {
            objects("actors").filter { a ->
                (types.isEmpty() || a.str("ActorType") in types) &&
                        a.arr("AccessSets").any { containers.isEmpty() || it.asJsonObject.str("DestinationContainerID") in containers } &&
                        scheduleParts(a).any { (_, p) ->
                            instant(p.str("ValidFrom"))?.isAfter(to) != true && instant(p.str("ValidTo"))?.isBefore(from) != true
                        }
            }.forEach { add(actorJson(it)) }
        }
    }
    on("GET", "bookings/{actorId}", permission = "ACTOR_READ") { r -> actorJson(actor(r.path("actorId"))) }
    on("DELETE", "actors/{actorId}", permission = "ACTOR_DELETE") { r ->
        val a = actor(r.path("actorId"))
        removeWhere(array("actors")) { it === a }
        null
    }

    // ---- a container's bookable things
    on("GET", "containers/{containerId}/unloading-areas", permission = "UNLOADINGAREA_READ") { r ->
        byKey("unloadingAreas", "ContainerID", listOf(r.path("containerId")))
    }
    on("GET", "containers/{containerId}/checkpoints") { r -> byKey("checkpoints", "ContainerID", listOf(r.path("containerId"))) }
    on("GET", "containers/{containerId}/users", permission = "USER_READ") { r ->
        JsonArray().apply { objects("users").filter { r.path("containerId") in strings(it, "containers") }.forEach { add(visible(it)) } }
    }

    // ---- waiting-area notifications: Status 0 proposed, 1 confirmed, 2 denied, 3 expected
    on("GET", "containers/{containerId}/wa-notifications", permission = "BLC_READ") { r ->
        inWindow("waNotifications", r.path("containerId"), r.query("fromDate"), r.query("toDate")) {
            it.str("ActualArrival") ?: it.str("EstimatedArrival")
        }.onEach { withUnread(it.asJsonObject, r.user!!.str("UserID")!!) }
    }
    on("GET", "wa-notifications/{id}", permission = "BLC_READ") { r ->
        withUnread(visible(waNotification(r.path("id"))), r.user!!.str("UserID")!!)
    }
    on("PUT", "wa-notifications/{id}/status", permission = "ACTOR_WRITE") { r ->
        val n = waNotification(r.path("id"))
        if (n.str("Status") == "3") throw StcError(409, "The vehicle is expected; it can't be confirmed or denied yet.")
        when (r.field("Status")) {
            "1" -> n.addProperty("Status", 1)
            "0" -> n.addProperty("Status", 2)
            else -> throw StcError(400, "Status must be 1 (confirm) or 0 (deny).")
        }
        null
    }
}

/** UnReadCount: the caller's unread lines in the notification's chat. */
private fun StcServer.withUnread(n: JsonObject, userId: String) =
    n.apply { str("ChannelId")?.let { addProperty("UnReadCount", unread(it, userId)) } }

private fun StcServer.actor(id: String): JsonObject =
    objects("actors").firstOrNull { it.str("ActorID") == id } ?: throw StcError(404, "Actor not found.")

internal fun StcServer.waNotification(id: String): JsonObject =
    objects("waNotifications").firstOrNull { it.str("WANotificationID") == id } ?: throw StcError(404, "Notification not found.")

/** Stored [name] objects of a container (their hidden containerId) whose [time] lies in from..to. */
private fun StcServer.inWindow(name: String, containerId: String, fromDate: String?, toDate: String?, time: (JsonObject) -> String?) =
    JsonArray().apply {
        val from = instant(fromDate) ?: Instant.MIN
        val to = instant(toDate) ?: Instant.MAX
        objects(name).filter { it.str("containerId") == containerId }
            .filter { o -> instant(time(o))?.let { !it.isBefore(from) && !it.isAfter(to) } ?: false }
            .forEach { add(visible(it)) }
    }
