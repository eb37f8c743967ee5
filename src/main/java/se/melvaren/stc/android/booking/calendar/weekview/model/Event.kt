/*
 * Serves as the Room entity for the events table and as a Parcelable, so the same object can be
 * passed through an Intent. The eventId column is the primary key and also carries a unique index.
 * Several members are aliases of stored fields under other names; reading or writing one changes
 * the field behind it. created is excluded from both the table and the parcel, so it reads 0 again
 * after a database load or an unparcel.
 */
package se.melvaren.stc.android.booking.calendar.weekview.model

import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.Index
import androidx.room.PrimaryKey
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

/** A booking, waiting-area notification or day of notifications shown in the booking calendar; times in epoch seconds. */
@Parcelize
@Entity(tableName = "events", indices = [(Index(value = ["eventId"], unique = true))])
data class Event(
    @ColumnInfo(name = "start_ts") var startTS: Long = 0L,
    @ColumnInfo(name = "end_ts") var endTS: Long = 0L,
    @ColumnInfo(name = "title") var title: String = "",
    @ColumnInfo(name = "location") var location: String = "",
    @ColumnInfo(name = "description") var description: String = "",
    @ColumnInfo(name = "repeat_interval") var repeatInterval: Int = 0,
    @ColumnInfo(name = "repeat_rule") var repeatRule: Int = 0,
    @ColumnInfo(name = "repeat_limit") var repeatLimit: Long = 0L,
    @ColumnInfo(name = "attendees") var attendees: String = "",
    @ColumnInfo(name = "import_id") var importId: String = "",
    @ColumnInfo(name = "time_zone") var timeZone: String = "",
    @ColumnInfo(name = "flags") var flags: Int = 0,
    @ColumnInfo(name = "event_type") var eventType: Long = 1L,
    @ColumnInfo(name = "parent_id") var parentId: Long = 0L,
    @ColumnInfo(name = "last_updated") var lastUpdated: Long = 0L,
    @ColumnInfo(name = "source") var source: String = "",
    @PrimaryKey @ColumnInfo(name = "eventId") var id: Long? = null,
    var name: String = "",
    @ColumnInfo(name = "pin") var mPin: String = "",
    @ColumnInfo(name = "supplier") var mSupplier: String = "",
    @ColumnInfo(name = "reference") var mReference: String = "",
    @ColumnInfo(name = "bookedBy") var mBookedBy: String = "",
    var mAdditionalInfo: String = "",
    @ColumnInfo(name = "alldayValueOne") var allDayValueOne: String = "",
    var allDayValueTwo: String = "",
    @ColumnInfo(name = "ActorType") var actorType: String = "",
    @ColumnInfo(name = "Time") var time: String = "",
    var mColor: String = "",
    var mAllDay: Boolean = false,
    @ColumnInfo(name = "isImaageAvailable") var imaageAvailable: Boolean = false,
    var mIsNotification: Boolean = false,
    var resources: String? = null,
    var unloadingAreaId: String? = null,
    var objectList: String = "",
    var supplierName: String? = null,
    var waitingAreaName: String? = null,
    var unReadCount: Int? = null,
    var status: String? = null,
    var relatedActor: String? = null,
    var isWANotification: Boolean = false,
    var actorId: String? = null,
    var waNotificationId: String? = null,
    var referenceCode: String? = null,
    @ColumnInfo(name = "ChannelId") var channelId: String? = null,
    @ColumnInfo(name = "GroupId") var groupId: String? = null,
    var tentativeActor: String? = null,
    var color: Int = 0
) : Parcelable {

    // Sets only the id, name, start, end and notification flag; every other field keeps its
    // default.
    @Ignore
    constructor(id: Long, name: String, startSecond: Long, endSecond: Long, isNotification: Boolean) :
            this(startTS = startSecond, endTS = endSecond, id = id, name = name, mIsNotification = isNotification)

    // created is a body property, so the data class equals, hashCode and copy ignore it, and a
    // copy() starts with created = 0.
    @Ignore
    constructor(startTs: Long, endTs: Long, created: Long) : this(startTS = startTs, endTS = endTs) {
        this.created = created
    }

    // Same as above under the argument names other callers use; Long? keeps the JVM signatures apart.
    @Ignore
    constructor(starTime: Long, endTime: Long, t_created: Long?) : this(startTs = starTime, endTs = endTime, created = t_created ?: 0L)

    /** When the booking/notification was created (millis), or a day key; not stored. */
    @Ignore
    @IgnoredOnParcel
    var created: Long = 0L

    // Reads and writes location under a second name.
    var locationUl: String
        get() = location
        set(value) {
            location = value
        }

    // Reads and writes mAllDay under a second name.
    var allDay: Boolean
        get() = mAllDay
        set(value) {
            mAllDay = value
        }

    // A read-only alias of id, and null while the event has no key.
    val MID: Long?
        get() = id

    val eventStartTS: Long
        get() = startTS

    var wANotification: Boolean
        get() = isWANotification
        // On the JVM, the isWANotification property already has a setter named setWANotification,
        // so this alias setter is renamed to avoid a signature clash.
        @JvmName("setWANotificationAlias")
        set(value) {
            isWANotification = value
        }

    // Callers use both the property and this call form.
    @JvmName("isWANotificationCall")
    fun isWANotification() = isWANotification

    // The name property already has a JVM setter setName(String), so this function is renamed on
    // the JVM. Both forms assign the same field.
    @JvmName("setNameCall")
    fun setName(name: String) {
        this.name = name
    }
}
