package se.melvaren.stc.stubs

// Stands in for the STC backend behind the app's Retrofit interface
// se.melvaren.stc.android.net.StcAPI: an in-memory HTTP server on 127.0.0.1, seeded from
// seed.json (users, actors, containers, unloading areas, checkpoints). JSON names are the
// app's @SerializedName names; seed keys starting with a lower-case letter (users' email,
// password, permissions, ...; actors' accessKey, state) are the server's own and are never sent.
// Writes are kept in memory ([data]).

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeParseException
import java.util.Collections
import java.util.UUID

class StcServer(private val seed: JsonObject) {

    constructor(seedFile: File) : this(parse(seedFile.readText()))
    constructor(seedStream: InputStream) : this(parse(seedStream.reader().use { it.readText() }))
    /** Seed from the system property stc.seed, else stubs/server/seed.json, else the resource /seed.json. */
    constructor() : this(defaultSeed())

    enum class Auth { NONE, APP, USER }

    class Session(val kind: Auth, val userId: String?, var expiresAt: Long)

    /** The live data (the seed's copy); tests may read and change it. */
    val data: JsonObject = seed.deepCopy()

    /** Back to the seed: what earlier calls stored is dropped. */
    @Synchronized
    fun reset() {
        data.keySet().toList().forEach { data.remove(it) }
        seed.entrySet().forEach { data.add(it.key, it.value.deepCopy()) }
    }
    var tokenLifetimeSeconds = 3600L
    var refreshLifetimeSeconds = 30 * 24 * 3600L
    /** False: responses carry "Vary: *" so the app's OkHttp cache (max-age=10 forced by its
     *  network interceptor) stores nothing and every call reaches the server. */
    var cacheable = true
    /** "METHOD /path -> code", one per request. */
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())

    private val tokens = HashMap<String, Session>()
    private val refreshTokens = HashMap<String, Session>()
    private val router = StcRouter()
    private val gson = Gson()
    private var server: HttpServer? = null

    init {
        routes()
    }

    // region Endpoints

    private fun routes() {
        // ---- authentication
        on("POST", "auth/app-token", Auth.NONE) { issue(Auth.APP, null) }
        on("POST", "auth/refresh", Auth.NONE) { r ->
            val s = refreshTokens.remove(r.field("refresh_token"))
            if (s == null || s.expiresAt < now()) throw StcError(400, oauthError("invalid_grant", "Invalid refresh token."))
            issue(Auth.USER, s.userId)
        }
        on("POST", "auth/token", Auth.NONE) { r ->
            val u = objects("users").firstOrNull { it.str("email").equals(r.field("username"), ignoreCase = true) }
            if (u == null || u.str("password") != r.field("password"))
                throw StcError(400, oauthError("invalid_grant", "The user name or password is incorrect."))
            issue(Auth.USER, u.str("UserID"))
        }
        on("POST", "auth/reset-password", Auth.NONE) { r ->
            val u = objects("users").firstOrNull { it.str("resetToken") == r.field("token") }
                    ?: throw StcError(447, "Unable to find the user.")
            u.addProperty("password", r.field("password"))
            null
        }

        // ---- current user
        on("GET", "users/me") { r -> visible(r.user!!) }
        on("PUT", "users/me") { r ->
            r.jsonObject.entrySet().filter { it.key in USER_EDITABLE }.forEach { r.user!!.add(it.key, it.value) }
            null
        }
        on("GET", "users/me/permissions") { r -> r.user!!["permissions"] ?: JsonArray() }
        on("GET", "users/me/route-containers", permission = "CONTAINER_READ") { r ->
            byKey("containers", "ContainerID", strings(r.user!!, "routeContainers"))
        }
        on("GET", "users/me/containers", permission = "CONTAINER_READ") { r ->
            byKey("containers", "ContainerID", strings(r.user!!, "containers"))
        }
        on("GET", "users/me/route-unloading-areas", permission = "UNLOADINGAREA_READ") { r ->
            byKey("unloadingAreas", "ContainerID", strings(r.user!!, "routeContainers"))
        }
        on("GET", "users/me/checkpoints") { r ->
            byKey("checkpoints", "ContainerID", strings(r.user!!, "routeContainers") + strings(r.user!!, "containers"))
        }
        on("POST", "users/{userId}/devices") { r ->
            val devices = devices(r)
            removeWhere(devices) { it.str("DeviceToken") == r.field("DeviceToken") }
            devices.add(JsonObject().apply {
                addProperty("DeviceType", r.field("DeviceType"))
                addProperty("Enabled", r.field("Enabled").toBoolean())
                addProperty("DeviceToken", r.field("DeviceToken"))
            })
            null
        }
        on("DELETE", "users/{userId}/devices/{deviceToken}") { r ->
            removeWhere(devices(r)) { it.str("DeviceToken") == r.path("deviceToken") }
            null
        }

        // ---- access key (app token) actor
        on("POST", "access/validate", Auth.APP) { r ->
            val a = objects("actors").firstOrNull { it.str("accessKey") == r.field("AccessKey") }
                    ?: throw StcError(495, "Invalid access key.")
            if (a.str("PinCode") != r.field("Pin")) throw StcError(499, "Invalid PIN.")
            checkState(a)
            a.str("ActorID")
        }
        on("GET", "access/actors/{actorId}", Auth.APP) { r -> actorJson(liveActor(r.path("actorId"))) }

        // ---- actors (user token)
        on("GET", "actors/{actorId}", permission = "ACTOR_READ") { r -> actorJson(liveActor(r.path("actorId"))) }

        // ---- the other jobs' endpoints, a file each (StcServer<Part>.kt)
        notificationRoutes()
        bookingRoutes()
        chatRoutes()
        gateRoutes()
        routeRoutes()
        settingsRoutes()
    }

    // endregion Endpoints

    // region Server

    fun start(port: Int = 0): String {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}/"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Expires every access token issued so far (and the refresh tokens too if asked): the next
     *  authenticated call gets 401. */
    @Synchronized
    fun expireTokens(refreshTokensToo: Boolean = false) {
        tokens.values.forEach { it.expiresAt = 0 }
        if (refreshTokensToo) refreshTokens.values.forEach { it.expiresAt = 0 }
    }

    /** The user of a live user token ("Bearer x" or x), else null (the chat socket server's check). */
    @Synchronized
    fun userIdOf(token: String?): String? =
        tokens[token?.replace(BEARER, "")?.trim()]?.takeIf { it.kind == Auth.USER && it.expiresAt >= now() }?.userId

    internal fun on(method: String, pattern: String, auth: Auth = Auth.USER, permission: String? = null, handler: (StcRequest) -> Any?) =
        router.add(method, pattern) { req ->
            authorize(req, auth, permission)
            handler(req)
        }

    @Synchronized
    private fun handle(ex: HttpExchange) {
        var code = 200
        var out: JsonElement?
        val path = ex.requestURI.rawPath.trim('/')
        try {
            val bytes = ex.requestBody.readBytes()
            val segments = path.split('/').map { StcRouter.decodePathSegment(it) }
            val (handler, params) = router.find(ex.requestMethod, segments)
                    ?: throw StcError(404, "No resource for ${ex.requestMethod} /$path")
            val form = if (ex.requestHeaders.getFirst("Content-Type")?.startsWith("application/x-www-form-urlencoded") == true)
                StcRouter.parseParams(String(bytes, Charsets.UTF_8)) else emptyMap()
            out = when (val result = handler(StcRequest(ex.requestMethod, params, StcRouter.parseParams(ex.requestURI.rawQuery), form, bytes, ex.requestHeaders))) {
                null, Unit -> null
                is JsonElement -> result
                is String -> JsonPrimitive(result)
                else -> gson.toJsonTree(result)
            }
        } catch (e: StcError) {
            code = e.code
            out = e.body
        } catch (e: Exception) {
            code = 500
            out = StcError(500, e.toString()).body
        }
        requests += "${ex.requestMethod} /$path -> $code"
        val bytes = out?.let { gson.toJson(it).toByteArray(Charsets.UTF_8) } ?: ByteArray(0)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        if (!cacheable) ex.responseHeaders.add("Vary", "*")
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
        ex.close()
    }

    private fun authorize(req: StcRequest, auth: Auth, permission: String?) {
        if (auth == Auth.NONE) return
        val token = req.headers.getFirst("Authorization")?.replace(BEARER, "")?.trim()
        val s = tokens[token]
        if (s == null || s.kind != auth || s.expiresAt < now())
            throw StcError(401, "Authorization has been denied for this request.")
        req.session = s
        if (auth == Auth.USER) {
            val user = objects("users").firstOrNull { it.str("UserID") == s.userId }
                    ?: throw StcError(401, "Authorization has been denied for this request.")
            req.user = user
            if (permission != null && permission !in strings(user, "permissions"))
                throw StcError(403, JsonObject().apply {
                    addProperty("Message", "Missing permission $permission")
                    addProperty("Permission", permission)
                })
        }
    }

    internal fun issue(kind: Auth, userId: String?) = JsonObject().apply {
        val access = newToken()
        tokens[access] = Session(kind, userId, now() + tokenLifetimeSeconds * 1000)
        addProperty("access_token", access)
        addProperty("token_type", "bearer")
        addProperty("expires_in", tokenLifetimeSeconds)
        if (kind == Auth.USER) {
            val refresh = newToken()
            refreshTokens[refresh] = Session(kind, userId, now() + refreshLifetimeSeconds * 1000)
            addProperty("refresh_token", refresh)
        }
    }

    // endregion Server

    // region Data

    internal fun objects(name: String): List<JsonObject> = array(name).map { it.asJsonObject }

    internal fun array(name: String): JsonArray = data.getAsJsonArray(name) ?: JsonArray().also { data.add(name, it) }

    /** Copies of the stored objects of [name] whose [key] is in [values], in stored order. */
    internal fun byKey(name: String, key: String, values: Collection<String>) =
        JsonArray().apply { objects(name).filter { it.str(key) in values }.forEach { add(visible(it)) } }

    /** The caller's own device list (404 for another user's id). */
    internal fun devices(r: StcRequest): JsonArray {
        val user = r.user!!
        if (user.str("UserID") != r.path("userId")) throw StcError(404, "User not found.")
        return user.getAsJsonArray("devices") ?: JsonArray().also { user.add("devices", it) }
    }

    internal fun liveActor(id: String): JsonObject {
        val a = objects("actors").firstOrNull { it.str("ActorID") == id } ?: throw StcError(404, "Actor not found.")
        checkState(a)
        return a
    }

    /** 488 cancelled; 489 expired (state EXPIRED, or every schedule part has a ValidTo in the past). */
    internal fun checkState(a: JsonObject) {
        if (a.str("state").equals("CANCELLED", true)) throw StcError(488, "Booking cancelled.")
        val ends = scheduleParts(a).map { instant(it.second.str("ValidTo")) }
        if (a.str("state").equals("EXPIRED", true) || (ends.isNotEmpty() && ends.all { it != null && it.isBefore(Instant.now()) }))
            throw StcError(489, "Booking expired.")
    }

    /** The actor as sent; CurrentlyPermittedCheckpoints, IsCurrentlyPermittedAccess and
     *  FirstPermittingCheckpointID are worked out from the schedules unless stored. */
    internal fun actorJson(a: JsonObject): JsonObject {
        val out = visible(a)
        if (out.has("IsCurrentlyPermittedAccess")) return out
        val now = Instant.now()
        val permitted = LinkedHashSet<String>()
        var first: Pair<Instant, String>? = null
        for ((checkpoint, part) in scheduleParts(a)) {
            val from = instant(part.str("ValidFrom"))?.minusSeconds(60L * (part.int("PreFlex")))
            val to = instant(part.str("ValidTo"))?.plusSeconds(60L * (part.int("PostFlex")))
            if ((from == null || !now.isBefore(from)) && (to == null || !now.isAfter(to))) permitted += checkpoint
            else if (from != null && now.isBefore(from) && (first == null || from.isBefore(first.first))) first = from to checkpoint
        }
        out.add("CurrentlyPermittedCheckpoints", JsonArray().apply { permitted.forEach { add(it) } })
        out.addProperty("IsCurrentlyPermittedAccess", permitted.isNotEmpty())
        if (!out.has("FirstPermittingCheckpointID") && first != null) out.addProperty("FirstPermittingCheckpointID", first.second)
        return out
    }

    /** (CheckPointID, schedule part) for every AccessSets[].Schedules[].ScheduleParts[] of an actor. */
    internal fun scheduleParts(a: JsonObject): List<Pair<String, JsonObject>> =
        a.arr("AccessSets").map { it.asJsonObject }.flatMap { access ->
            access.arr("Schedules").flatMap { it.asJsonObject.arr("ScheduleParts") }
                    .map { (access.str("CheckPointID") ?: "") to it.asJsonObject }
        }

    // endregion Data

    companion object {
        private val BEARER = Regex("^Bearer ", RegexOption.IGNORE_CASE)
        private val USER_EDITABLE = setOf("FirstName", "LastName", "Company", "Phone", "Culture")

        fun parse(text: String): JsonObject = JsonParser.parseString(text).asJsonObject

        fun defaultSeed(): JsonObject {
            System.getProperty("stc.seed")?.let { return parse(File(it).readText()) }
            val file = File("stubs/server/seed.json")
            if (file.exists()) return parse(file.readText())
            val stream = StcServer::class.java.getResourceAsStream("/seed.json")
                    ?: throw IllegalStateException("No STC seed: set -Dstc.seed or run from the project folder")
            return parse(stream.reader().use { it.readText() })
        }

        internal fun now() = System.currentTimeMillis()
        internal fun newToken() = UUID.randomUUID().toString().replace("-", "")

        internal fun oauthError(error: String, description: String) = JsonObject().apply {
            addProperty("error", error)
            addProperty("error_description", description)
        }

        /** The object without the server's own keys (those starting with a lower-case letter). */
        internal fun visible(o: JsonObject) = JsonObject().also { copy ->
            o.entrySet().filter { !it.key.first().isLowerCase() }.forEach { copy.add(it.key, it.value.deepCopy()) }
        }

        internal fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString
        internal fun JsonObject.int(key: String): Int = get(key)?.takeIf { it.isJsonPrimitive }?.asInt ?: 0
        internal fun JsonObject.arr(key: String): JsonArray = get(key)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
        internal fun strings(o: JsonObject, key: String): List<String> = o.arr(key).filter { it !is JsonNull }.map { it.asString }

        internal fun removeWhere(array: JsonArray, predicate: (JsonObject) -> Boolean) {
            (array.size() - 1 downTo 0).filter { predicate(array[it].asJsonObject) }.forEach { array.remove(it) }
        }

        internal fun instant(s: String?): Instant? = when {
            s.isNullOrEmpty() -> null
            else -> try {
                OffsetDateTime.parse(s).toInstant()
            } catch (e: DateTimeParseException) {
                LocalDateTime.parse(s).atZone(ZoneId.systemDefault()).toInstant()
            }
        }
    }
}
