/*
 * Keeps the app's session data and user settings in one private SharedPreferences file, with one
 * Kotlin property per stored key. Getters read the key with a default when nothing is stored, and
 * setters write through an editor and apply(). Most types map straight onto preference types, but
 * customSortOrder is stored as one comma-joined string, containerUsers as Gson JSON, and displayed
 * event types as a string set that the add and remove helpers copy and write back. The companion's
 * getInstance builds one shared instance from the application context and caches it.
 */
package se.melvaren.stc.android.config

import android.content.Context
import android.text.format.DateFormat
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.Calendar
import java.util.Locale
import se.melvaren.stc.android.R
import se.melvaren.stc.android.booking.calendar.weekview.helper.scheduleCalDAVSync
import se.melvaren.stc.android.net.model.User

/**
 * The constructor is private, so every caller goes through getInstance, which passes the
 * application context rather than the caller's own context.
 */
class SharedPrefManager private constructor(
    val context: Context
) {

    /**
     * Every property below reads and writes this single file, opened in private mode under an
     * opaque name constant.
     */
    private val sp = context.getSharedPreferences(STC_PREFERENCES, Context.MODE_PRIVATE)

    /**
     * When the key is absent this getter returns "" rather than null, as do the other getters with
     * a "" default, so a check for a missing value has to test for emptiness.
     */
    var token: String?
        get() = sp.getString(TOKEN, "")
        set(value) = putString(TOKEN, value)

    var actorId: String?
        get() = sp.getString(ACTOR_ID, "")
        set(value) = putString(ACTOR_ID, value)

    var userId: String?
        get() = sp.getString(USER_ID, "")
        set(value) = putString(USER_ID, value)


    /**
     * Unlike the token-style keys, this getter and the two after it default to null, so absence
     * reads as null here.
     */
    var language: String?
        get() = sp.getString(LANGUAGE, null)
        set(value) = putString(LANGUAGE, value)

    var lastRouteId: String?
        get() = sp.getString(LAST_ROUTE_ID, null)
        set(value) = putString(LAST_ROUTE_ID, value)

    var lastBlcContainerId: String?
        get() = sp.getString(LAST_BLC_CONTAINER_ID, null)
        set(value) = putString(LAST_BLC_CONTAINER_ID, value)

    var lastLoginTime: String?
        get() = sp.getString(LAST_LOGIN_TIME, "")
        set(value) = putString(LAST_LOGIN_TIME, value)

    var userToken: String?
        get() = sp.getString(USER_TOKEN, "")
        set(value) = putString(USER_TOKEN, value)

    var userRowToken: String?
        get() = sp.getString(ROW_TOKEN, "")
        set(value) = putString(ROW_TOKEN, value)

    var userFullName: String?
        get() = sp.getString(FULL_NAME, "")
        set(value) = putString(FULL_NAME, value)

    var firstName: String?
        get() = sp.getString(FIRST_NAME, "")
        set(value) = putString(FIRST_NAME, value)

    var lastName: String?
        get() = sp.getString(LAST_NAME, "")
        set(value) = putString(LAST_NAME, value)

    var userName: String?
        get() = sp.getString(USERNAME, "")
        set(value) = putString(USERNAME, value)

    var widgetDetailsId: String?
        get() = sp.getString(WIDGET_DETAILS_ID, "")
        set(value) = putString(WIDGET_DETAILS_ID, value)

    var shouldAutoSelectNearestDoor: Boolean
        get() = sp.getBoolean(AUTO_SELECT_NEAREST_DOOR, false)
        set(value) = putBoolean(AUTO_SELECT_NEAREST_DOOR, value)

    var showDetailedRoute: Boolean
        get() = sp.getBoolean(SHOW_DETAILED_ROUTE, false)
        set(value) = putBoolean(SHOW_DETAILED_ROUTE, value)

    var refreshToken: String?
        get() = sp.getString(REFRESH_TOKEN, null)
        set(value) = putString(REFRESH_TOKEN, value)

    /**
     * Reading gives null when the key is absent and an empty list when the stored string is empty.
     */
    var customSortOrder: List<String>?
        get() = sp.getString(CUSTOM_SORT_ORDER, null)?.let {
            // The trailing comma added by the setter is stripped before splitting, so "a,b," reads
            // back as ["a","b"]; an element that itself contains a comma comes back split into
            // two.
            if (it.isEmpty()) ArrayList() else ArrayList(it.removeSuffix(",").split(",")
            )

        }
        set(value) = putString(
            CUSTOM_SORT_ORDER,
            value?.let {
                // Each element is written followed by a comma, so ["a","b"] becomes "a,b," and an
                // empty list becomes "". Assigning null passes null to putString, which removes
                // the key, so the next read returns null.
                StringBuilder().apply {
                    for (u in value.indices) {
                        with(value[u]) {
                            this@apply.append(this).append(",")

                        }
                    }
                }.toString()
            }
        )

    var containerUsers: ArrayList<User>?
        get() = sp.getString(CONTAINER_USERS, null)?.let {
            // The list is stored as a JSON array of User. Gson yields null for the stored text
            // "null", which is what assigning null writes, and that case and an absent key both
            // read back as an empty list.
            Gson().fromJson(it, Array<User>::class.java)?.toCollection(ArrayList())
        } ?: ArrayList()
        set(value) {
            putString(CONTAINER_USERS, GsonBuilder().create().toJson(value))
        }

    /**
     * With nothing stored, the booking screen's view falls back to "schedule_view".
     */
    var bookingView: String?
        get() = sp.getString(BOOKING_SELECTED_VIEW, "schedule_view")
        set(value) = putString(BOOKING_SELECTED_VIEW, value)

    var selectedContainerID: String?
        get() = sp.getString(BOOKING_CONTAINER_ID, null)
        set(value) = putString(BOOKING_CONTAINER_ID, value)

    var selectedContainerDescription: String?
        get() = sp.getString(BOOKING_CONTAINER_DESCRIPTION, null)
        set(value) = putString(BOOKING_CONTAINER_DESCRIPTION, value)

    var rootContainerID: String?
        get() = sp.getString(BOOKING_ROOT_CONTAINER_ID, null)
        set(value) = putString(BOOKING_ROOT_CONTAINER_ID, value)

    /**
     * A stored address takes precedence over the built-in default. Assigning null removes the key,
     * so later reads, and chatURL when it is unset, return that default again.
     */
    var baseURL: String?
        get() = sp.getString(
            BASE_URL, if ("production" != "dev") {
                "https://api.provider.example/"
            } else {
                "http://dev.provider.example/"
            }
        )
        set(value) = putString(BASE_URL, value)

    /** The chat socket server; unset: on the API host (baseURL). */
    var chatURL: String?
        get() = sp.getString(CHAT_URL, null) ?: baseURL
        set(value) = putString(CHAT_URL, value)

    /**
     * Declared nullable, but the getter never yields null because it reads with a non-null
     * default. The setter unwraps with !!, so assigning null throws NullPointerException; the same
     * holds for the properties down to isAssign, selectedCurrentDate included.
     */
    var isDebug: Boolean?
        get() = sp.getBoolean(IS_DEBUG, false)
        set(value) = putBoolean(IS_DEBUG, value!!)

    var isPushNotificationEnabled: Boolean?
        get() = sp.getBoolean(IS_PUSH_NOTIFICATION_ENABLED, true)
        set(value) = putBoolean(IS_PUSH_NOTIFICATION_ENABLED, value!!)

    var isWAEnabled: Boolean?
        get() = sp.getBoolean(IS_WA_ENABLED, true)
        set(value) = putBoolean(IS_WA_ENABLED, value!!)

    var selectedCurrentDate: String?
        get() = sp.getString(SELECTED_CURRENT_DATE, "")
        set(value) = putString(SELECTED_CURRENT_DATE, value!!)

    var isTodayOrFuture: Boolean?
        get() = sp.getBoolean(IS_TODAY_OR_FUTURE, false)
        set(value) = putBoolean(IS_TODAY_OR_FUTURE, value!!)

    var isAssign: Boolean?
        get() = sp.getBoolean(IS_ASSIGN, false)
        set(value) = putBoolean(IS_ASSIGN, value!!)


    /**
     * This property and the calendar-view settings after it write through sp.edit() directly
     * instead of the private helpers, with the same asynchronous apply().
     */
    var weeklyViewItemHeightMultiplier: Float
        get() = sp.getFloat(WEEKLY_VIEW_ITEM_HEIGHT_MULTIPLIER, 1.0f)
        set(weeklyViewItemHeightMultiplier) = sp.edit().putFloat(
            WEEKLY_VIEW_ITEM_HEIGHT_MULTIPLIER,
            weeklyViewItemHeightMultiplier
        ).apply()

    /**
     * When no value is stored, the default is computed on each read from the device's 24-hour
     * clock setting.
     */
    var use24HourFormat: Boolean
        get() = sp.getBoolean(USE_24_HOUR_FORMAT, !DateFormat.is24HourFormat(context))
        set(use24HourFormat) = sp.edit().putBoolean(USE_24_HOUR_FORMAT, use24HourFormat).apply()

    var weeklyViewDays: Int
        get() = sp.getInt(WEEKLY_VIEW_DAYS, 7)
        set(weeklyViewDays) = sp.edit().putInt(WEEKLY_VIEW_DAYS, weeklyViewDays).apply()


    var isSundayFirst: Boolean
        get() {
            // The default comes from the current locale's first day of the week and is computed on
            // every read until a value is stored. For example, a locale whose weeks begin on
            // Sunday gives true.
            val defaultValue = Calendar.getInstance(Locale.getDefault()).firstDayOfWeek == Calendar.SUNDAY
            return sp.getBoolean(SUNDAY_FIRST, defaultValue)
        }
        set(sundayFirst) = sp.edit().putBoolean(SUNDAY_FIRST, sundayFirst).apply()

    var fontSize: Int
        get() = sp.getInt(FONT_SIZE, context.resources.getInteger(R.integer.default_font_size))
        set(size) = sp.edit().putInt(FONT_SIZE, size).apply()

    var dimPastEvents: Boolean
        get() = sp.getBoolean(DIM_PAST_EVENTS, true)
        set(dimPastEvents) = sp.edit().putBoolean(DIM_PAST_EVENTS, dimPastEvents).apply()

    var startWeeklyAt: Int
        get() = sp.getInt(START_WEEKLY_AT, 10)
        set(startworkingDay) = sp.edit().putInt(START_WEEKLY_AT, startworkingDay).apply()

    var replaceDescription: Boolean
        get() = sp.getBoolean(REPLACE_DESCRIPTION, false)
        set(size) = sp.edit().putBoolean(REPLACE_DESCRIPTION, size).apply()

    var caldavSyncedCalendarIds: String
        get() = sp.getString(CALDAV_SYNCED_CALENDAR_IDS, "")!!
        set(calendarIDs) = sp.edit().putString(CALDAV_SYNCED_CALENDAR_IDS, calendarIDs).apply()

    var displayEventTypes: Set<String>
        get() = sp.getStringSet(DISPLAY_EVENT_TYPES, HashSet<String>())!!
        set(displayEventTypes) = sp.edit().remove(DISPLAY_EVENT_TYPES).putStringSet(DISPLAY_EVENT_TYPES, displayEventTypes).apply()

    var caldavSync: Boolean
        get() = sp.getBoolean("caldav_sync", false)
        set(isEnabled) {
            // The flag goes to scheduleCalDAVSync before it is stored, and this happens on every
            // assignment, even when the value is unchanged.
            context.scheduleCalDAVSync(isEnabled)
            sp.edit().putBoolean("caldav_sync", isEnabled).apply()
        }

    var exportPastEvents: Boolean
        get() = sp.getBoolean(EXPORT_PAST_EVENTS, false)
        set(exportAll) = sp.edit().putBoolean(EXPORT_PAST_EVENTS, exportAll).apply()

    var primaryColor: Int
        get() = sp.getInt(PRIMARY_COLOR, context.resources.getColor(R.color.color_primary))
        set(exportAll) = sp.edit().putInt(PRIMARY_COLOR, exportAll).apply()

    var mAEnabled: Boolean
        get() = sp.getBoolean(MAEnabled, true)
        set(value) = sp.edit().putBoolean(MAEnabled, value).apply()

    var isActorFound: Boolean
        get() = sp.getBoolean(IS_ACTOR_FOUND, true)
        set(value) = sp.edit().putBoolean(IS_ACTOR_FOUND, value).apply()

    var lastLogUpdated: Long
        get() = sp.getLong(LAST_REST_LOG, 0L)
        set(time) = sp.edit().putLong(LAST_REST_LOG, time).apply()

    var resourcesEnableDisable: Boolean
        get() = sp.getBoolean(RESOURCES_ENABLE_DISABLE, true)
        set(value) = sp.edit().putBoolean(RESOURCES_ENABLE_DISABLE, value).apply()

    /**
     * Opens an editor, puts the value and calls apply(), which updates the in-memory copy at once
     * and writes to disk in the background. A null value removes the key.
     */
    private fun putString(key: String, value: String?) {
        sp.edit().apply {
            putString(key, value)
            apply()
        }
    }

    /**
     * Set-valued counterpart of putString, writing through putStringSet with the same asynchronous
     * apply().
     */
    private fun putString(key: String, value: Set<String>?) {
        sp.edit().apply {
            putStringSet(key, value)
            apply()
        }
    }

    private fun putBoolean(key: String, value: Boolean) {
        sp.edit().apply {
            putBoolean(key, value)
            apply()
        }
    }

    // Add a new event type to the set of displayed events
    fun addDisplayEventType(type: String) {
        // Wraps the single type in a one-element set and hands it to the bulk helper.
        addDisplayEventTypes(HashSet(listOf(type)))
    }

    private fun addDisplayEventTypes(types: Set<String>) {
        // Copies the stored set, adds to the copy and assigns it back through the property setter.
        // A type that is already present leaves the set unchanged.
        val updatedEventTypes = HashSet(displayEventTypes)
        updatedEventTypes.addAll(types)
        displayEventTypes = updatedEventTypes
    }

    // Remove event types from the set of displayed events
    fun removeDisplayEventTypes(types: Set<String>) {
        // Uses the same copy-modify-assign pattern as adding. Types that are not in the set are
        // ignored.
        val updatedEventTypes = HashSet(displayEventTypes)
        updatedEventTypes.removeAll(types)
        displayEventTypes = updatedEventTypes
    }

    val displayEventTypessAsList: ArrayList<Long>
        get() {
            // Each stored string is parsed as a Long, so {"3","7"} yields 3 and 7. The order
            // follows the set's iteration rather than insertion, and an entry that is not a number
            // throws NumberFormatException.
            val eventTypesString = displayEventTypes
            val eventTypesList = ArrayList<Long>(eventTypesString.size)
            for (eventTypeString in eventTypesString) {
                eventTypesList.add(eventTypeString.toLong())
            }
            return eventTypesList
        }

    fun clear() {
        // Removes every key in this file, session data and settings alike, so afterwards each
        // property reads its default again.
        sp.edit().clear().apply()
    }

    companion object {

        /**
         * Holds the single instance that getInstance creates and returns.
         */
        private var cachedInstance: SharedPrefManager? = null

        /**
         * Returns the cached instance without locking when one exists. Otherwise it locks on the
         * companion and checks again, so two threads racing here still produce only one instance.
         */
        fun getInstance(context: Context): SharedPrefManager {
            return cachedInstance
                ?: synchronized(lock = this) {
                    cachedInstance
                        ?: SharedPrefManager(context = context.applicationContext).also {
                            cachedInstance = it
                        }
                }
        }

        /**
         * The file name and keys are fixed strings. Changing one leaves the data already stored
         * under the old string unreachable, and each property reads its default until it is
         * written again.
         */
        private const val STC_PREFERENCES = "ab9c7650-f9bf-496d-b008-30fbbce1aacc"
        private const val TOKEN = "08751e00-8e05-42f7-afa1-63865b856825"
        private const val ACTOR_ID = "c87d20b4-2c37-4cf8-b2b5-cb28e4a09957"
        private const val USER_ID = "3bd0d518-dc35-4281-929a-45fa19df2939"
        private const val LANGUAGE = "a3551097-a948-456b-9210-657792fc1e3a"
        private const val LAST_ROUTE_ID = "9e743f02-8e08-489b-b0f5-5436c7a6527b"
        private const val LAST_BLC_CONTAINER_ID = "4338bdbc-5cbe-4309-bd86-d1aa3e56c396"
        private const val LAST_LOGIN_TIME = "97d020ea-128e-4246-b07f-7bfbbaacf7d9"
        private const val WIDGET_DETAILS_ID = "0f7da1f8-f6d0-46af-b730-1147758a7a5e"
        private const val AUTO_SELECT_NEAREST_DOOR = "dfdfbba5-a090-4b41-9550-36ddd47ba2f3"
        private const val SHOW_DETAILED_ROUTE = "3d434d4d-0425-46c2-afdf-6a2e04e561ee"
        private const val REFRESH_TOKEN = "49b93dd0-586d-446c-af62-997e6f00921e"
        private const val CUSTOM_SORT_ORDER = "49b93dd0-586d-446c-af62-997e6f009333"
        private const val CONTAINER_USERS = "49b93dd0-586d-446c-af62-1997e1-129862-9038"
        private const val IS_DEBUG = "49b93dd0-586d1-446c-af62-9090-000fff15563"
        private const val BASE_URL = "49b93dd0-586d1-446c-af62-1109-fff1234343"
        private const val CHAT_URL = "chat_url"
        private const val IS_PUSH_NOTIFICATION_ENABLED = "49b93dd0-586d-4122246c-af62-9991123222-eff123"
        private const val IS_WA_ENABLED = "49b93dd0-586d-4122246c-123-0404-33004304"
        private const val SELECTED_CURRENT_DATE = "49b93dd0-586d1-446c-af62-9090-332233332"
        private const val IS_TODAY_OR_FUTURE = "49b93dd0-586d1-446c-af6342-9090-32221fd2"
        private const val IS_ASSIGN = "49b93dd0-586d1-446c-af6342-9090-322fd-p213"

        //booking
        private const val BOOKING_SELECTED_VIEW = "49b93dd0-586d-446c-af62-997e6f112233"
        private const val BOOKING_CONTAINER_ID = "49b93dd0-586d-446c-af62-9997e6f223311"
        private const val BOOKING_CONTAINER_DESCRIPTION = "49b93dd0-586d-446c-af62-9997e6f223312"
        private const val BOOKING_ROOT_CONTAINER_ID = "49b93dd0-586d-446c-af62-9991123222-eff123"
        private const val USER_TOKEN = "0eac0625-f301-458a-aaa5-8691eaf40869"
        private const val ROW_TOKEN = "08751e00-8e05-42f7-bfa1-1903030303849"
        private const val FULL_NAME = "761ca8a6-02d1-4b53-bcd8-a76ff74c4333"
        private const val LAST_NAME = "761ca8a6-02d1-4b53-bc33445d8-a76ff74c4333"
        private const val FIRST_NAME = "761ca8a6-02d1-4b53-123-a76ff74c4333"
        private const val USERNAME = "e1f63a3b-2b91-4e30-ad72-802a879b9c78"
        private const val LAST_REST_LOG = "LAST_RESET_LOG"

        private const val WEEKLY_VIEW_ITEM_HEIGHT_MULTIPLIER = "weekly_view_item_height_multiplier"
        private const val USE_24_HOUR_FORMAT = "use_24_hour_format"
        private const val WEEKLY_VIEW_DAYS = "weekly_view_days"
        private const val SUNDAY_FIRST = "sunday_first"
        private const val FONT_SIZE = "font_size"
        private const val DIM_PAST_EVENTS = "dim_past_events"
        private const val START_WEEKLY_AT = "start_weekly_at"
        private const val REPLACE_DESCRIPTION = "replace_description"
        private const val CALDAV_SYNCED_CALENDAR_IDS = "caldav_synced_calendar_ids"
        private const val EXPORT_PAST_EVENTS = "export_past_events"
        private const val DISPLAY_EVENT_TYPES = "display_event_types"
        private const val PRIMARY_COLOR = "primary_color_2"
        private const val MAEnabled = "MAEnabled"
        private const val IS_ACTOR_FOUND = "isActorFound"
        private const val RESOURCES_ENABLE_DISABLE = "RESOURCES_ENABLE_DISABLE"


    }

}
