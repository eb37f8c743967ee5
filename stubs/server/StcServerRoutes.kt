package se.melvaren.stc.stubs

// Part of the STC server stand-in (see StcServer.kt): the route jobs' endpoints. Routes are
// stored with their Actors (stops) and ActorDeliveryStatus; a delivery is stored in
// "deliveries" and marks the stop's items, package groups, status and the route's status.

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.LocalDate
import java.time.ZoneId
import se.melvaren.stc.stubs.StcServer.Companion.arr
import se.melvaren.stc.stubs.StcServer.Companion.str

internal fun StcServer.routeRoutes() {
    on("GET", "routes", permission = "ROUTE_READ") { r ->
        val date = r.query("date") ?: throw StcError(400, "Missing date")
        val ids = r.queries("containerIds")
        JsonArray().apply {
            objects("routes").filter { it.str("BLCContainerID") in ids && it.str("RouteDate")?.take(10) == date }
                .forEach { add(StcServer.visible(it)) }
        }
    }
    on("GET", "containers/{containerId}/routes/{routeId}", permission = "ROUTE_READ") { r ->
        StcServer.visible(route(r.path("containerId"), r.path("routeId")))
    }
    // take over a route: only for yourself, only today's or a future route
    on("PUT", "containers/{containerId}/routes/{routeId}", permission = "DELIVERY_WRITE") { r ->
        val route = route(r.path("containerId"), r.path("routeId"))
        val body = r.jsonObject
        val user = r.user!!
        if (body.str("DriverUserID") != user.str("UserID")) throw StcError(403, "A route can only be taken over by its new driver.")
        val day = LocalDate.parse(route.str("RouteDate")!!.take(10))
        if (day.isBefore(LocalDate.now(ZoneId.of("Europe/Stockholm")))) throw StcError(470, "The route's date has passed.")
        route.addProperty("DriverUserID", user.str("UserID"))
        route.addProperty("DriverUserFullName", "${user.str("FirstName")} ${user.str("LastName")}")
        body.str("VehicleID")?.let { route.addProperty("VehicleID", it) }
        null
    }
    on("GET", "unloading-areas/{unloadingAreaId}", permission = "UNLOADINGAREA_READ") { r ->
        objects("unloadingAreas").firstOrNull { it.str("UnloadingAreaID") == r.path("unloadingAreaId") }
            ?.let { StcServer.visible(it) } ?: throw StcError(404, "Unloading area not found.")
    }
    on("GET", "containers/{containerId}/users", permission = "USER_READ") { r ->
        val id = r.path("containerId")
        JsonArray().apply {
            objects("users").filter { id in StcServer.strings(it, "containers") || id in StcServer.strings(it, "routeContainers") }
                .forEach { add(StcServer.visible(it)) }
        }
    }
    on("POST", "deliveries", permission = "DELIVERY_WRITE") { r ->
        val body = r.jsonObject
        val route = objects("routes").firstOrNull { it.str("BLCRouteID") == body.str("BLCRouteID") }
            ?: throw StcError(404, "Route not found.")
        val actor = route.arr("Actors").map { it.asJsonObject }.firstOrNull { it.str("ActorID") == body.str("ActorID") }
            ?: throw StcError(404, "Stop not found.")
        val items = actor.arr("PackageGroups").flatMap { it.asJsonObject.arr("PackageItems").map { i -> i.asJsonObject } }
        val sent = body.arr("PackageItems").associate { it.asJsonObject.str("PackageItemID") to it.asJsonObject.str("Status") }
        if (sent.isEmpty() || sent.keys.any { id -> items.none { it.str("PackageItemID") == id } })
            throw StcError(422, "Unknown package items.")
        val confirmed = sent.count { it.value == "DELIVERY_CONFIRMED" }
        val status = when {
            confirmed == 0 -> "UNABLE_TO_DELIVER"
            confirmed == items.size -> "DELIVERY_COMPLETE"
            else -> "DELIVERY_PARTIAL"
        }
        if (confirmed > 0 && body.str("Signature").isNullOrEmpty() && body.get("DeliveryWithoutSignature")?.asBoolean != true)
            throw StcError(422, "A signature is required.")
        if (status != "DELIVERY_COMPLETE" && body.str("Comment").isNullOrEmpty() && confirmed > 0)
            throw StcError(422, "A partial delivery needs a comment.")
        val statuses = route.getAsJsonArray("ActorDeliveryStatus") ?: JsonArray().also { route.add("ActorDeliveryStatus", it) }
        val current = statuses.map { it.asJsonObject }.firstOrNull { it.str("ActorID") == actor.str("ActorID") }
        if (current?.str("StatusDescription") in setOf("DELIVERY_COMPLETE", "DELIVERY_PARTIAL"))
            throw StcError(470, "The stop is already delivered.")
        items.forEach { it.addProperty("StatusDescription", sent[it.str("PackageItemID")] ?: "UNABLE_TO_DELIVER") }
        actor.arr("PackageGroups").map { it.asJsonObject }.forEach { g ->
            val all = g.arr("PackageItems").all { it.asJsonObject.str("StatusDescription") == "DELIVERY_CONFIRMED" }
            g.addProperty("StatusDescription", if (all) "DELIVERY_CONFIRMED" else "NOT_DELIVERED")
        }
        (current ?: JsonObject().also { it.addProperty("ActorID", actor.str("ActorID")); statuses.add(it) })
            .addProperty("StatusDescription", status)
        val done = statuses.map { it.asJsonObject.str("StatusDescription") }
        route.addProperty("StatusDescription", when {
            done.all { it == "DELIVERY_COMPLETE" } -> "DELIVERY_COMPLETE"
            done.any { it == "DELIVERY_COMPLETE" || it == "DELIVERY_PARTIAL" } -> "DELIVERY_PARTIAL"
            else -> route.str("StatusDescription")
        })
        array("deliveries").add(body.deepCopy().apply { addProperty("deliveredBy", r.user!!.str("UserID")) })
        null
    }
}

private fun StcServer.route(containerId: String, routeId: String): JsonObject =
    objects("routes").firstOrNull { it.str("BLCRouteID") == routeId && it.str("BLCContainerID") == containerId }
        ?: throw StcError(404, "Route not found.")
