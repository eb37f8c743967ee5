package se.melvaren.stc.stubs

import com.google.gson.JsonObject
import java.util.UUID

// The STC server stand-in's endpoints for the settings jobs.
internal fun StcServer.settingsRoutes() {
    // A file upload (multipart, part "images"): kept in data "files" (name, folder, type, size); answers where it is.
    on("POST", "files") { r ->
        val type = r.query("type") ?: throw StcError(400, "type is required")
        val contentType = r.headers.getFirst("Content-Type") ?: ""
        val boundary = contentType.substringAfter("boundary=", "").trim('"')
        if (boundary.isEmpty()) throw StcError(400, "Multipart body expected")
        val text = String(r.bytes, Charsets.ISO_8859_1)
        val part = text.split("--$boundary").firstOrNull { it.contains("filename=") } ?: throw StcError(400, "No file part")
        val original = Regex("filename=\"([^\"]*)\"").find(part)?.groupValues?.get(1) ?: "file"
        val size = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").length
        val name = UUID.randomUUID().toString().substring(0, 8) + "." + original.substringAfterLast(".", "bin")
        val folder = type.lowercase()
        array("files").add(JsonObject().apply {
            addProperty("ImageName", name)
            addProperty("FolderPath", folder)
            addProperty("type", type)
            addProperty("size", size)
        })
        JsonObject().apply {
            addProperty("URL", "files/$folder/$name")
            addProperty("ImageName", name)
            addProperty("FolderPath", folder)
        }
    }
}
