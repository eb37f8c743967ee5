/*
 * Converts Joda LocalDateTime values to and from ISO strings for Gson. Parsing goes through a
 * zoned DateTime before the zone is dropped, and a missing or empty string gives null.
 */
package se.melvaren.stc.android.config

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

import org.joda.time.LocalDateTime
import org.joda.time.format.DateTimeFormatter
import org.joda.time.format.ISODateTimeFormat

class LocalDateTimeConverter : JsonSerializer<LocalDateTime>, JsonDeserializer<LocalDateTime> {

    private val formatter = ISODateTimeFormat.dateTime()
    private val parser: DateTimeFormatter = ISODateTimeFormat.dateTimeParser()

    override fun serialize(src: LocalDateTime?, typeOfSrc: Type?,
                           context: JsonSerializationContext?): JsonPrimitive {
        return JsonPrimitive(formatter.print(src))
    }

    @Throws(JsonParseException::class)
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): LocalDateTime? {
        // An empty string takes the same null path as a missing element.
        if (json?.asString?.isNotEmpty() == true) {
            // parseDateTime moves any offset written in the string into the default time zone. So
            // toLocalDateTime returns that zone's wall-clock time, not the time as written.
            return parser.parseDateTime(json.asString).toLocalDateTime()
        }
        return null
    }
}
