package se.melvaren.stc.stubs

import com.google.gson.JsonObject
import java.util.Base64
import se.melvaren.stc.stubs.StcServer.Companion.newToken
import se.melvaren.stc.stubs.StcServer.Companion.str

// The STC server stand-in's endpoints for the settings jobs (and the files the notification jobs
// upload): uploadFile stores the multipart part "images" in "files" (content kept base64 in the
// server's own key "content"); sendEmail stores the e-mail in "emails" with the sender's UserID.
// changeLanguage (PUT users/me) and registerToken / unRegisterToken (users/{userId}/devices) are in
// StcServer.kt.
internal fun StcServer.settingsRoutes() {
    on("POST", "files") { r ->
        val type = r.query("type") ?: throw StcError(400, "Missing type")
        val part = multipartPart(r, "images") ?: throw StcError(400, "Missing file part images")
        val id = newToken()
        val folder = "${type.lowercase()}/$id"
        val name = part.first.ifEmpty { "file" }
        array("files").add(JsonObject().apply {
            addProperty("FileID", id)
            addProperty("Type", type)
            addProperty("ImageName", name)
            addProperty("FolderPath", folder)
            addProperty("URL", "files/$folder/$name")
            addProperty("UserID", r.user!!.str("UserID"))
            addProperty("content", Base64.getEncoder().encodeToString(part.second))
        })
        JsonObject().apply {
            addProperty("URL", "files/$folder/$name")
            addProperty("ImageName", name)
            addProperty("FolderPath", folder)
        }
    }
    on("POST", "emails") { r ->
        val mail = r.jsonObject
        if (mail.str("To").isNullOrBlank()) throw StcError(400, "Missing To")
        array("emails").add(JsonObject().apply {
            addProperty("To", mail.str("To"))
            addProperty("Subject", mail.str("Subject"))
            addProperty("Body", mail.str("Body"))
            addProperty("UserID", r.user!!.str("UserID"))
        })
        null
    }
}

/** (file name, bytes) of the form-data part [name] of a multipart request. */
private fun multipartPart(r: StcRequest, name: String): Pair<String, ByteArray>? {
    val boundary = r.headers.getFirst("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
    if (boundary.isNullOrEmpty()) return null
    val text = String(r.bytes, Charsets.ISO_8859_1)
    return text.split("--$boundary").firstNotNullOfOrNull { part ->
        val head = part.substringBefore("\r\n\r\n", "")
        if (!head.contains("name=\"$name\"")) return@firstNotNullOfOrNull null
        val file = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: ""
        file to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
    }
}
