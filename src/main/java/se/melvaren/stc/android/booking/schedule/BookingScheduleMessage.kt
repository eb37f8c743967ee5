/*
 * Carries a type code from the companion below and an optional payload from the presenter to the
 * fragment. The constructors fill different subsets: the type-only one suits signals such as the
 * loader toggles, one adds a resource id, one adds weeks and calendar events, and one fixes the
 * type to UPDATE_SCHEDULE and also stores unloading areas. A getter returns null for any field the
 * chosen constructor did not set.
 */
package se.melvaren.stc.android.booking.schedule

import se.melvaren.stc.android.base.BaseMessage
import se.melvaren.stc.android.booking.CurrentDayDecorator
import se.melvaren.stc.android.database.entites.TableBookingUnloadingArea

class BookingScheduleMessage : BaseMessage {
    private var containerId: String? = null
    private var scheduleWeekList: ArrayList<ScheduleWeekUiModel>? = null
    private var calendarEvents: ArrayList<CurrentDayDecorator>? = null
    private var unloadingAreas: ArrayList<TableBookingUnloadingArea>? = null

    constructor(type: Int) : super(type)

    constructor(type: Int, resId: Int) : super(type, resId) {
        this.resId = resId
    }

    /**
     * The caller picks the type; the fragment's POPULATE_SCHEDULE branch requires the week list to
     * be non-null.
     */
    constructor(type: Int, bookings: ArrayList<ScheduleWeekUiModel>, calendarEvents: ArrayList<CurrentDayDecorator>) : this(type) {
        this.scheduleWeekList = bookings
        this.calendarEvents = calendarEvents
    }

    /**
     * Type is fixed to UPDATE_SCHEDULE; the fragment only checks that the week list is non-null
     * before asking the presenter to update unloading areas.
     */
    constructor(
        scheduleWeekList: ArrayList<ScheduleWeekUiModel>,
        calendarEvents: ArrayList<CurrentDayDecorator>,
        unloadingAreaBooking: ArrayList<TableBookingUnloadingArea>,
    ) : super(UPDATE_SCHEDULE) {
        this.scheduleWeekList = scheduleWeekList
        this.calendarEvents = calendarEvents
        this.unloadingAreas = unloadingAreaBooking
    }

    fun getContainerId(): String? {
        return containerId
    }

    fun getScheduleWeekList(): ArrayList<ScheduleWeekUiModel>? {
        return scheduleWeekList
    }

    fun getCalendarEvents(): ArrayList<CurrentDayDecorator>? {
        return calendarEvents
    }

    fun getUnloadingAreas(): ArrayList<TableBookingUnloadingArea>? {
        return unloadingAreas
    }

    /**
     * Codes matched in the fragment's when; values must stay distinct, and only some of them have
     * a branch there.
     */
    companion object {
        const val SHOW_LOADER = 1
        const val HIDE_LOADER = 2
        const val GO_TO_LOGIN = 3
        const val DATA_LOADED = 4
        const val SHOW_VIEW = 5
        const val UPDATE_SCHEDULE = 6
        const val POPULATE_SCHEDULE = 7
        const val SET_SELECTED_CONTAINER = 8
        const val UPDATE_CALENDAR = 9
        const val LOAD_UNLOADING_AREAS = 10
        const val NOTIFICATION_DELETED = 11
        const val HIDE_BOTTOM_SHEET = 12
        const val UPDATE_BOOKING = 13
    }
}
