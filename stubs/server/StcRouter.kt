package se.melvaren.stc.stubs

// Part of the STC server stand-in (see StcServer.kt): the small HTTP router it runs on,
// on the JDK's com.sun.net.httpserver and Gson JSON trees.

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.sun.net.httpserver.Headers
import java.net.URLDecoder

/** Thrown by a handler (or the auth check) to answer with [code] and a JSON [body]. */
class StcError(val code: Int, val body: JsonElement) : RuntimeException("HTTP $code") {
    /** Body {"Message": text}. */
    constructor(code: Int, text: String) : this(code, JsonObject().apply { addProperty("Message", text) })
}

/** One request as a handler sees it. */
class StcRequest(
    val method: String,
    val pathParams: Map<String, String>,
    val query: Map<String, List<String>>,
    val form: Map<String, List<String>>,
    val bytes: ByteArray,
    val headers: Headers
) {
    /** The signed-in user (routes with Auth.USER). */
    var user: JsonObject? = null
    /** The token's session (every authenticated route). */
    var session: StcServer.Session? = null

    val body: String by lazy { String(bytes, Charsets.UTF_8) }
    val json: JsonElement by lazy {
        try {
            JsonParser.parseString(body)
        } catch (e: JsonParseException) {
            throw StcError(400, "Invalid JSON body")
        }
    }
    val jsonObject: JsonObject get() = json as? JsonObject ?: throw StcError(400, "JSON object expected")

    fun path(name: String) = pathParams.getValue(name)
    fun query(name: String) = query[name]?.firstOrNull()
    fun queries(name: String) = query[name] ?: emptyList()
    fun fieldOrNull(name: String) = form[name]?.firstOrNull()
    fun field(name: String) = fieldOrNull(name) ?: throw StcError(400, "Missing field $name")
    fun fields(name: String) = form[name] ?: emptyList()
}

/** Verb + path pattern ("users/{userId}/devices") → handler. A handler returns a JsonElement,
 *  a String (sent as a JSON string), or null/Unit (200 with an empty body). */
class StcRouter {
    private class Route(val method: String, val segments: List<String>, val handler: (StcRequest) -> Any?)

    private val routes = mutableListOf<Route>()

    fun add(method: String, pattern: String, handler: (StcRequest) -> Any?) {
        routes += Route(method, pattern.trim('/').split('/'), handler)
    }

    /** The matching route with the fewest path parameters (literal segments win), and its parameters. */
    fun find(method: String, segments: List<String>): Pair<(StcRequest) -> Any?, Map<String, String>>? =
        routes.asSequence()
            .filter { it.method == method && it.segments.size == segments.size }
            .mapNotNull { route ->
                val params = HashMap<String, String>()
                val matches = route.segments.indices.all { i ->
                    val s = route.segments[i]
                    if (s.startsWith("{") && s.endsWith("}")) {
                        params[s.substring(1, s.length - 1)] = segments[i]
                        true
                    } else s == segments[i]
                }
                if (matches) route.handler to params else null
            }
            .minByOrNull { it.second.size }

    companion object {
        fun decodePathSegment(s: String): String = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")

        fun parseParams(s: String?): Map<String, List<String>> =
            if (s.isNullOrEmpty()) emptyMap()
            else s.split('&').filter { it.isNotEmpty() }.map {
                val i = it.indexOf('=')
                val key = if (i < 0) it else it.substring(0, i)
                val value = if (i < 0) "" else it.substring(i + 1)
                URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
            }.groupBy({ it.first }, { it.second })
    }
}
