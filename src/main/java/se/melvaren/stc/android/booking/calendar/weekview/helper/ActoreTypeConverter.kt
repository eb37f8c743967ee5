/*
 * Converts booking models to and from JSON strings with Gson, and string lists to and from
 * comma-joined text. Decoders for ActorSearch, Notification lists and Event apply TestExclStrat to
 * skip Joda date internals, while encoders and toNotificationList use a default Gson. fromString
 * and toString are inverses for lists whose entries contain no comma.
 */
package se.melvaren.stc.android.booking.calendar.weekview.helper

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

import org.joda.time.Chronology
import org.joda.time.DateTime

import se.melvaren.stc.android.booking.calendar.weekview.model.Event
import se.melvaren.stc.android.net.model.ActorSearch
import se.melvaren.stc.android.net.model.Notification
import se.melvaren.stc.android.net.model.WANotification

object ActoreTypeConverter {
    /**
     * Skips every field declared by DateTime and every field of type Chronology; no class is
     * skipped outright.
     */
    class TestExclStrat : ExclusionStrategy {
        override fun shouldSkipClass(clazz: Class<*>?): Boolean {
            return false
        }

        override fun shouldSkipField(f: FieldAttributes): Boolean {
            return (f.declaringClass == DateTime::class.java || f.declaredClass == Chronology::class.java)
        }
    }

    fun toActorSearch(json: String): ActorSearch {
        // The anonymous TypeToken subclass captures the target type for Gson; a new Gson instance
        // is built on each call.
        return GsonBuilder().setExclusionStrategies(TestExclStrat()).serializeNulls().create().fromJson<ActorSearch>(
                json, object : TypeToken<ActorSearch>() {

        }.type
        )
    }

    fun fromActorSearchJson(stat: ActorSearch): String {
        return Gson().toJson(stat)
    }

    fun toActorSearchList(json: String): List<Notification> {
        return GsonBuilder().setExclusionStrategies(TestExclStrat()).serializeNulls().create().fromJson(
                json, object : TypeToken<List<Notification>>() {

        }.type
        )
    }

    fun fromNotificationJson(stat: List<Notification>): String {
        return Gson().toJson(stat)
    }

    fun fromWANotificationJson(stat: WANotification): String {
        return Gson().toJson(stat)
    }

    fun toNotificationList(json: String): List<Notification> {
        // Decoded without TestExclStrat, so DateTime and Chronology fields are not skipped here.
        val type = object : TypeToken<List<Notification?>?>() {}.type
        return Gson().fromJson<List<Notification>>(json, type)
    }

    fun fromString(stringListString: String): List<String> {
        // "a,b" gives [a, b]; spaces around commas are kept.
        return stringListString.split(",").map { it }
    }

    fun fromActorEventToJson(stat: Event): String {
        return Gson().toJson(stat)
    }

    fun toActorEvent(json: String): Event {
        return GsonBuilder().setExclusionStrategies(TestExclStrat()).serializeNulls().create().fromJson<Event>(
                json, object : TypeToken<Event>() {

        }.type
        )
    }


    /**
     * Joins with bare commas, so [a, b] gives "a,b".
     */
    fun toString(stringList: List<String>): String {
        return stringList.joinToString(separator = ",")
    }

}
