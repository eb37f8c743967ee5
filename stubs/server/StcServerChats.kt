package se.melvaren.stc.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import se.melvaren.stc.stubs.StcServer.Companion.arr
import se.melvaren.stc.stubs.StcServer.Companion.newToken
import se.melvaren.stc.stubs.StcServer.Companion.str
import se.melvaren.stc.stubs.StcServer.Companion.strings
import se.melvaren.stc.stubs.StcServer.Companion.visible
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit

// The STC server stand-in's endpoints for the chat jobs. Data: pushNotifications (the inbox; hidden
// userId is the recipient), notificationTypes (hidden translations: culture -> Description; a user's
// hidden "unsubscribed" lists the types switched off), userGroups (hidden users: user ids), channels
// (hidden members), messages (hidden readBy: the users who have read it; the sender has).
internal fun StcServer.chatRoutes() {
    // ---- push inbox, newest first, paged: page (from 1), count; type filters on Type
    on("GET", "push-notifications") { r ->
        val userId = r.user!!.str("UserID")
        val type = r.query("type")
        page(objects("pushNotifications").filter { it.str("userId") == userId && (type == null || it.str("Type") == type) }
                .sortedByDescending { it.str("CreatedAt") }, r, "responseData") { visible(it) }
    }
    on("GET", "notification-types") { r ->
        val off = strings(r.user!!, "unsubscribed")
        JsonArray().apply {
            objects("notificationTypes").forEach { t ->
                add(visible(t).apply {
                    // the app sends its language ("sv", "en"); translations are by culture ("sv-SE")
                    t.getAsJsonObject("translations")?.entrySet()?.firstOrNull { it.key.substringBefore('-') == r.query("language")?.substringBefore('-') }?.let { add("Description", it.value) }
                    addProperty("IsSubscribed", t.str("NotificationTypeID") !in off)
                })
            }
        }
    }
    on("POST", "notification-types/{id}/subscription") { r -> subscription(r, true) }
    on("DELETE", "notification-types/{id}/subscription") { r -> subscription(r, false) }

    // ---- chats: the caller's channels, last active first, with unread counts and members
    on("GET", "chats") { r ->
        val userId = r.query("userId") ?: throw StcError(400, "Missing userId.")
        if (userId != r.user!!.str("UserID")) throw StcError(404, "User not found.")
        page(objects("channels").filter { userId in strings(it, "members") }.sortedByDescending { it.str("UpdatedAt") }, r, "response") { c ->
            val unread = unread(c.str("ChannelId")!!, userId)
            visible(c).apply {
                addProperty("UnreadCount", unread.toString())
                addProperty("IsRead", unread == 0)
                add("Users", JsonArray().apply { strings(c, "members").forEach { add(sender(it)) } })
            }
        }
    }
    on("GET", "user-groups/{groupId}") { r ->
        val g = objects("userGroups").firstOrNull { it.str("UserGroupID") == r.path("groupId") }
                ?: throw StcError(404, "User group not found.")
        visible(g).apply { add("Users", byKey("users", "UserID", strings(g, "users"))) }
    }
    // one channel per subject (Data: the WA notification): an existing one is returned, with the new members added
    on("POST", "channels") { r ->
        val members = (r.fields("Members") + r.user!!.str("UserID")!!).distinct()
        val known = objects("users").mapNotNull { it.str("UserID") }
        members.firstOrNull { it !in known }?.let { throw StcError(400, "Unknown user $it.") }
        val data = r.field("Data")
        val c = objects("channels").firstOrNull { it.str("Data") == data && it.str("CustomType") == r.field("CustomType") }
                ?: JsonObject().apply {
                    addProperty("ChannelId", "CH-" + newToken().take(8))
                    addProperty("ChannelName", r.field("ChannelName"))
                    addProperty("CustomType", r.field("CustomType"))
                    addProperty("Data", data)
                    addProperty("Status", r.field("Status").toBoolean())
                    addProperty("CreatedUserID", r.user!!.str("UserID"))
                    addProperty("CreatedAt", chatTime())
                    addProperty("UpdatedAt", chatTime())
                    add("members", JsonArray())
                    array("channels").add(this)
                }
        val stored = c.getAsJsonArray("members")
        members.filter { m -> stored.none { it.asString == m } }.forEach { stored.add(it) }
        objects("waNotifications").firstOrNull { it.str("WANotificationID") == data }?.addProperty("ChannelId", c.str("ChannelId"))
        c.str("ChannelId")
    }
    // a channel's messages, oldest first; page 1 holds the newest [count]
    on("GET", "messages") { r ->
        val userId = r.user!!.str("UserID")!!
        val channelId = channel(r.query("channelId") ?: throw StcError(400, "Missing channelId."), userId).str("ChannelId")
        page(objects("messages").filter { it.str("ChannelID") == channelId }.sortedByDescending { it.str("CreatedAt") }, r, "responseData", reversed = true) {
            visible(it).apply { addProperty("IsRead", userId in strings(it, "readBy")) }
        }
    }
    on("PUT", "channels/{channelId}/read") { r ->
        val userId = r.user!!.str("UserID")!!
        val channelId = channel(r.path("channelId"), userId).str("ChannelId")
        objects("messages").filter { it.str("ChannelID") == channelId && userId !in strings(it, "readBy") }
                .forEach { m -> (m.getAsJsonArray("readBy") ?: JsonArray().also { m.add("readBy", it) }).add(userId) }
        null
    }
}

internal fun StcServer.isMember(channelId: String, userId: String?): Boolean =
    objects("channels").any { it.str("ChannelId") == channelId && userId in strings(it, "members") }

/** A line sent over the chat socket: stored in the channel (the sender has read it); returns it as sent. */
internal fun StcServer.storeMessage(channelId: String, userId: String, text: String): JsonObject {
    val c = channel(channelId, userId)
    val m = JsonObject().apply {
        addProperty("MessageID", "M-" + newToken().take(12))
        addProperty("Message", text)
        addProperty("Type", "MESSAGE")
        addProperty("CustomType", c.str("CustomType"))
        addProperty("ChannelID", channelId)
        addProperty("ChannelName", c.str("ChannelName"))
        addProperty("Data", c.str("Data"))
        addProperty("CreatedAt", chatTime())
        add("Sender", sender(userId))
        add("readBy", JsonArray().apply { add(userId) })
    }
    array("messages").add(m)
    c.addProperty("UpdatedAt", m.str("CreatedAt"))
    return visible(m).apply { addProperty("IsRead", false) }
}

/** Unread messages of a channel for [userId]. */
internal fun StcServer.unread(channelId: String, userId: String) =
    objects("messages").count { it.str("ChannelID") == channelId && userId !in strings(it, "readBy") }

private fun StcServer.channel(id: String, userId: String): JsonObject =
    objects("channels").firstOrNull { it.str("ChannelId") == id && userId in strings(it, "members") }
            ?: throw StcError(404, "Channel not found.")

private fun StcServer.sender(userId: String) = JsonObject().apply {
    val u = objects("users").firstOrNull { it.str("UserID") == userId }
    addProperty("UserID", userId)
    addProperty("FirstName", u?.str("FirstName"))
    addProperty("LastName", u?.str("LastName"))
}

private fun StcServer.subscription(r: StcRequest, on: Boolean): Any? {
    val id = r.path("id")
    if (objects("notificationTypes").none { it.str("NotificationTypeID") == id }) throw StcError(404, "Notification type not found.")
    val off = r.user!!.getAsJsonArray("unsubscribed") ?: JsonArray().also { r.user!!.add("unsubscribed", it) }
    off.removeAll { it.asString == id }
    if (!on) off.add(id)
    return null
}

/** {TotalCount, TotalPages, CurrentPage, [key]: the page} of [all] (query page from 1, count). */
private fun page(all: List<JsonObject>, r: StcRequest, key: String, reversed: Boolean = false, item: (JsonObject) -> JsonElement) =
    JsonObject().apply {
        val count = (r.query("count")?.toIntOrNull() ?: 50).coerceAtLeast(1)
        val page = (r.query("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val slice = all.drop((page - 1) * count).take(count).let { if (reversed) it.reversed() else it }
        addProperty("TotalCount", all.size)
        addProperty("TotalPages", (all.size + count - 1) / count)
        addProperty("CurrentPage", page)
        add(key, JsonArray().apply { slice.forEach { add(item(it)) } })
    }

private fun chatTime() = LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.MILLIS).toString()
