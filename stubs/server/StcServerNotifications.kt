package se.melvaren.stc.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.time.LocalDateTime
import java.util.UUID
import se.melvaren.stc.stubs.StcServer.Companion.arr
import se.melvaren.stc.stubs.StcServer.Companion.instant
import se.melvaren.stc.stubs.StcServer.Companion.str
import se.melvaren.stc.stubs.StcServer.Companion.visible

// The STC server stand-in's endpoints for the notification jobs: BLC delivery notifications of a
// container (stored in data "notifications", "containerId" = the container they were created under),
// their package groups, items and images, suppliers ("suppliers"), PINs, and the bookings (actors)
// made from the new-notification screen with their package groups and items.
// Reads need BLC_READ (notifications) or ACTOR_READ; every write needs ACTOR_WRITE.
internal fun StcServer.notificationRoutes() {
    // ---- notifications of a container (and its sub-containers) whose EstimatedArrival is in [fromDate, toDate]
    on("GET", "containers/{containerId}/notifications", permission = "BLC_READ") { r -> notificationsIn(r) }
    on("GET", "containers/{containerId}/booking-notifications", permission = "BLC_READ") { r -> notificationsIn(r) }
    on("GET", "notifications/{notificationId}", permission = "BLC_READ") { r -> visible(notification(r.path("notificationId"))) }

    on("POST", "containers/{containerId}/notifications", permission = "ACTOR_WRITE") { r ->
        val body = r.jsonObject
        val destination = body.str("DestinationContainerID") ?: throw StcError(400, "DestinationContainerID is required")
        val container = objects("containers").firstOrNull { it.str("ContainerID") == destination }
                ?: throw StcError(404, "Container not found.")
        val pin = body.str("PinCode").takeUnless { it.isNullOrEmpty() } ?: throw StcError(400, "PinCode is required")
        body.str("EstimatedArrival")?.let { LocalDateTime.parse(it) } ?: throw StcError(400, "EstimatedArrival is required")
        val id = newId("N")
        val actorId = newId("A")
        array("actors").add(JsonObject().apply {
            addProperty("state", "ACTIVE")
            addProperty("ActorID", actorId)
            addProperty("ActorType", "BLC")
            addProperty("PinCode", pin)
            addProperty("PlateNo", body.str("PlateNo"))
            addProperty("Email", body.str("Email"))
            addProperty("Phone", body.str("Phone"))
            add("AccessSets", JsonArray())
            add("PackageGroups", JsonArray())
            addProperty("Status", 0)
        })
        array("notifications").add(JsonObject().apply {
            addProperty("containerId", r.path("containerId"))
            addProperty("BLCNotificationID", id)
            addProperty("DestinationContainerID", destination)
            addProperty("DestinationContainer", container.str("Description"))
            addProperty("PlateNo", body.str("PlateNo"))
            addProperty("EstimatedArrival", body.str("EstimatedArrival"))
            add("ActualArrival", JsonNull.INSTANCE)
            addProperty("RelatedActorID", actorId)
            addProperty("IsExpress", body.get("IsExpress")?.asBoolean ?: false)
            add("PackageGroups", JsonArray().apply { body.arr("PackageGroups").forEach { add(newPackageGroup(it.asJsonObject, id)) } })
            add("RequestedResources", JsonArray())
            addProperty("StatusDescription", "CREATED")
            add("Actors", JsonArray())
            addProperty("IsStockOrder", false)
            addProperty("DeletedStatus", 0)
            addProperty("PinCode", pin)
        })
        id
    }
    // The PIN sent must be the notification's (the app reads it from the related actor first).
    on("PUT", "containers/{containerId}/notifications/{notificationId}", permission = "ACTOR_WRITE") { r ->
        val n = notification(r.path("notificationId"))
        val body = r.jsonObject
        if (body.str("PinCode") != n.str("PinCode")) throw StcError(400, "Wrong PinCode for the notification.")
        for (key in listOf("PlateNo", "EstimatedArrival", "ActualArrival", "IsExpress", "RequestedResources", "Instructions"))
            body.get(key)?.let { n.add(key, it.deepCopy()) }
        if (!body.get("ActualArrival").isNullish()) n.addProperty("StatusDescription", "ARRIVED")
        null
    }
    on("DELETE", "containers/{containerId}/notifications/{notificationId}", permission = "ACTOR_WRITE") { r ->
        notification(r.path("notificationId"))
        StcServer.removeWhere(array("notifications")) { it.str("BLCNotificationID") == r.path("notificationId") }
        null
    }
    on("POST", "pins", permission = "ACTOR_WRITE") { (100000..999999).random().toString() }
    // The BLC (receiving) container of a container: the first unloading area and checkpoint of it or its parents.
    on("GET", "containers/{containerId}", permission = "CONTAINER_READ") { r ->
        val chain = containerChain(r.path("containerId"))
        if (chain.isEmpty()) throw StcError(404, "Container not found.")
        val area = chain.firstNotNullOfOrNull { c -> objects("unloadingAreas").firstOrNull { it.str("ContainerID") == c } }
        val checkpoint = chain.firstNotNullOfOrNull { c -> objects("checkpoints").firstOrNull { it.str("ContainerID") == c } }
        JsonObject().apply {
            addProperty("ContainerID", area?.str("ContainerID") ?: chain.first())
            addProperty("UnloadingAreaID", area?.str("UnloadingAreaID"))
            addProperty("CheckpointID", checkpoint?.str("CheckpointID"))
        }
    }

    // ---- package groups and items of a notification
    on("POST", "containers/{containerId}/notifications/{notificationId}/package-groups", permission = "ACTOR_WRITE") { r ->
        val id = r.path("notificationId")
        newPackageGroup(r.jsonObject, id).also { notification(id).arr("PackageGroups").add(it) }.str("PackageGroupID")
    }
    on("POST", "containers/{containerId}/notifications/{notificationId}/package-groups/{packageGroupId}/package-items", permission = "ACTOR_WRITE") { r ->
        packageGroup(r.path("packageGroupId")).arr("PackageItems").add(newPackageItem(r.jsonObject)); null
    }
    on("PUT", "containers/{containerId}/notifications/{notificationId}/package-groups/{packageGroupId}/package-items/{packageItemId}", permission = "ACTOR_WRITE") { r ->
        updateItem(r.path("packageItemId"), r.jsonObject); null
    }
    on("DELETE", "containers/{containerId}/notifications/{notificationId}/package-groups/{packageGroupId}/package-items/{packageItemId}", permission = "ACTOR_WRITE") { r ->
        deleteItem(r.path("packageItemId")); null
    }
    on("PUT", "package-groups/{packageGroupId}", permission = "ACTOR_WRITE") { r ->
        val group = packageGroup(r.path("packageGroupId"))
        for (key in listOf("Reference", "OrderNo", "SupplierName", "StatusDescription")) r.jsonObject.get(key)?.let { group.add(key, it.deepCopy()) }
        null
    }
    on("DELETE", "package-groups/{packageGroupId}", permission = "ACTOR_WRITE") { r ->
        val id = r.path("packageGroupId")
        packageGroup(id)
        allGroupArrays().forEach { StcServer.removeWhere(it) { g -> g.str("PackageGroupID") == id } }
        null
    }
    on("POST", "package-groups/{packageGroupId}/images", permission = "ACTOR_WRITE") { r ->
        packageGroup(r.path("packageGroupId")).arr("Images").add(image(r.field("FileName"), r.field("FolderPath"), r.field("Extension"), r.field("Type")))
        "Success"
    }
    on("DELETE", "package-groups/{packageGroupId}/images/{imageId}", permission = "ACTOR_WRITE") { r ->
        val images = packageGroup(r.path("packageGroupId")).arr("Images")
        if (images.none { it.asJsonObject.str("PackageGroupImageID") == r.path("imageId") }) throw StcError(404, "Image not found.")
        StcServer.removeWhere(images) { it.str("PackageGroupImageID") == r.path("imageId") }
        "Success"
    }

    // ---- suppliers of a container
    on("GET", "containers/{containerId}/suppliers", permission = "BLC_READ") { r ->
        JsonArray().apply { objects("suppliers").filter { it.str("containerId") == r.path("containerId") }.forEach { add(visible(it)) } }
    }
    on("POST", "containers/{containerId}/suppliers", permission = "ACTOR_WRITE") { r ->
        val name = r.field("SupplierName").trim()
        if (name.isEmpty()) throw StcError(400, "SupplierName is required")
        if (objects("suppliers").any { it.str("containerId") == r.path("containerId") && it.str("SupplierName").equals(name, true) })
            throw StcError(409, "Supplier exists.")
        array("suppliers").add(JsonObject().apply {
            addProperty("containerId", r.path("containerId"))
            addProperty("SupplierID", newId("S"))
            addProperty("SupplierName", name)
        })
        null
    }

    // ---- bookings (actors) made on the new-notification screen, and their package groups and items
    on("POST", "bookings/direct", permission = "ACTOR_WRITE") { r -> newBooking(r.jsonObject, "SLOT", r.user!!) }
    on("POST", "bookings/pass", permission = "ACTOR_WRITE") { r -> newBooking(r.jsonObject, "PASS", r.user!!) }
    on("PUT", "bookings/direct/{actorId}", permission = "ACTOR_WRITE") { r -> updateBooking(r.path("actorId"), r.jsonObject); "Success" }
    on("PUT", "bookings/pass/{actorId}", permission = "ACTOR_WRITE") { r -> updateBooking(r.path("actorId"), r.jsonObject); "Success" }
    on("POST", "actors/{actorId}/package-groups", permission = "ACTOR_WRITE") { r ->
        val actor = objects("actors").firstOrNull { it.str("ActorID") == r.path("actorId") } ?: throw StcError(404, "Actor not found.")
        newPackageGroup(r.jsonObject, null).also { actor.arr("PackageGroups").add(it); actor.add("PackageGroups", actor.arr("PackageGroups")) }.str("PackageGroupID")
    }
    on("POST", "actors/{actorId}/package-groups/{packageGroupId}/package-items", permission = "ACTOR_WRITE") { r ->
        packageGroup(r.path("packageGroupId")).arr("PackageItems").add(newPackageItem(r.jsonObject)); null
    }
    on("PUT", "package-items/{packageItemId}", permission = "ACTOR_WRITE") { r -> updateItem(r.path("packageItemId"), r.jsonObject); null }
    on("DELETE", "package-items/{packageItemId}", permission = "ACTOR_WRITE") { r -> deleteItem(r.path("packageItemId")); null }
}

private fun JsonElement?.isNullish() = this == null || this.isJsonNull

private fun newId(prefix: String) = prefix + "-" + UUID.randomUUID().toString().substring(0, 8)

/** The container and its parents, nearest first. */
private fun StcServer.containerChain(id: String): List<String> {
    val out = ArrayList<String>()
    var c = objects("containers").firstOrNull { it.str("ContainerID") == id }
    while (c != null && c.str("ContainerID")!! !in out) {
        out += c.str("ContainerID")!!
        c = objects("containers").firstOrNull { o -> o.str("ContainerID") == c!!.str("ParentContainerID") }
    }
    return out
}

private fun StcServer.notificationsIn(r: StcRequest): JsonArray {
    val from = instant(r.query("fromDate")) ?: throw StcError(400, "fromDate is required")
    val to = instant(r.query("toDate")) ?: throw StcError(400, "toDate is required")
    val id = r.path("containerId")
    return JsonArray().apply {
        objects("notifications").filter { n ->
            val at = instant(n.str("EstimatedArrival")?.removeSuffix("Z"))
            (id in containerChain(n.str("DestinationContainerID") ?: "") || n.str("containerId") == id) &&
                    at != null && !at.isBefore(from) && !at.isAfter(to)
        }.forEach { add(visible(it)) }
    }
}

private fun StcServer.notification(id: String) =
    objects("notifications").firstOrNull { it.str("BLCNotificationID") == id } ?: throw StcError(404, "Notification not found.")

private fun StcServer.allGroupArrays(): List<JsonArray> =
    objects("notifications").map { it.arr("PackageGroups") } + objects("actors").map { it.arr("PackageGroups") }

private fun StcServer.packageGroup(id: String): JsonObject =
    allGroupArrays().flatMap { it.map { g -> g.asJsonObject } }.firstOrNull { it.str("PackageGroupID") == id }
            ?: throw StcError(404, "Package group not found.")

private fun StcServer.updateItem(id: String, body: JsonObject) {
    val item = allGroupArrays().flatMap { it.map { g -> g.asJsonObject } }.flatMap { it.arr("PackageItems").map { i -> i.asJsonObject } }
            .firstOrNull { it.str("PackageItemID") == id } ?: throw StcError(404, "Package item not found.")
    body.entrySet().filter { it.key != "PackageItemID" }.forEach { item.add(it.key, it.value.deepCopy()) }
}

private fun StcServer.deleteItem(id: String) {
    val groups = allGroupArrays().flatMap { it.map { g -> g.asJsonObject } }.filter { g -> g.arr("PackageItems").any { it.asJsonObject.str("PackageItemID") == id } }
    if (groups.isEmpty()) throw StcError(404, "Package item not found.")
    groups.forEach { StcServer.removeWhere(it.arr("PackageItems")) { i -> i.str("PackageItemID") == id } }
}

private fun newPackageItem(body: JsonObject) = body.deepCopy().apply { addProperty("PackageItemID", newId("PI")) }

/** A stored package group from what the app sent: new ids, its items, and the images uploaded for it ("images"). */
private fun newPackageGroup(body: JsonObject, notificationId: String?) = JsonObject().apply {
    addProperty("PackageGroupID", newId("PG"))
    addProperty("OriginatingBlcNotificationID", notificationId)
    for (key in listOf("Reference", "OrderNo", "SupplierName")) addProperty(key, body.str(key) ?: "")
    addProperty("StatusDescription", body.str("StatusDescription") ?: "CREATED")
    add("PackageItems", JsonArray().apply { body.arr("PackageItems").forEach { add(newPackageItem(it.asJsonObject)) } })
    add("Images", JsonArray().apply {
        body.arr("images").map { it.asJsonObject }.forEach { add(image(it.str("FileName")!!, it.str("FolderPath")!!, it.str("Extension")!!, it.str("Type")!!)) }
    })
}

/** Type 1 goods, 2 document. */
private fun image(fileName: String, folderPath: String, extension: String, type: String) = JsonObject().apply {
    addProperty("PackageGroupImageID", newId("IMG"))
    addProperty("Path", "files/$folderPath/$fileName")
    addProperty("FileName", fileName)
    addProperty("Extension", extension)
    addProperty("Type", if (type.equals("Document", true)) 2 else 1)
}

private val BOOKING_FIELDS = listOf("ActorType", "Email", "FirstName", "LastName", "MAIsEnabled", "Comment", "PinCode", "PlateNo", "Phone",
        "Company", "LocationValidationDisabled", "MaxUsageTimes", "NoOfDeliveries", "UnloadingTimeInMins", "AccessSets", "IsLocked", "Status")

/** A SLOT or PASS booking: an actor with its schedules (AccessSets) and package groups; the PIN is required. */
private fun StcServer.newBooking(body: JsonObject, type: String, user: JsonObject): String {
    if (body.str("PinCode").isNullOrEmpty()) throw StcError(400, "PinCode is required")
    if (body.arr("AccessSets").size() == 0) throw StcError(400, "AccessSets is required")
    val id = newId("A")
    array("actors").add(JsonObject().apply {
        addProperty("state", "ACTIVE")
        addProperty("ActorID", id)
        BOOKING_FIELDS.forEach { k -> body.get(k)?.let { add(k, it.deepCopy()) } }
        if (str("ActorType").isNullOrEmpty()) addProperty("ActorType", type)
        addProperty("BookingReference", "BR-" + id.substringAfter("-"))
        addProperty("Created", LocalDateTime.now().withNano(0).toString())
        addProperty("CreatedByUserName", "${user.str("FirstName")} ${user.str("LastName")}")
        add("PackageGroups", JsonArray().apply { body.arr("PackageGroups").forEach { add(newPackageGroup(it.asJsonObject, null)) } })
    })
    return id
}

private fun StcServer.updateBooking(actorId: String, body: JsonObject) {
    val actor = objects("actors").firstOrNull { it.str("ActorID") == actorId } ?: throw StcError(404, "Actor not found.")
    BOOKING_FIELDS.filter { it != "PinCode" }.forEach { k -> body.get(k)?.takeIf { !it.isJsonNull }?.let { actor.add(k, it.deepCopy()) } }
}
