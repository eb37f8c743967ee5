/*
 * Carries one event between the booking calendar's presenter and its UI. The integer type says
 * what happened, and each secondary constructor fixes that type while filling only the payload
 * field it needs. Fields the chosen constructor does not set stay null, and their setters are
 * private, so a receiver should read only the fields that match the type.
 */
package se.melvaren.stc.android.booking.calendar

import com.expandable.weekview.WeekViewEvent

import java.util.ArrayList
import java.util.Calendar

import se.melvaren.stc.android.base.BaseMessage
import se.melvaren.stc.android.booking.CurrentDayDecorator
import se.melvaren.stc.android.database.entites.TableBookingDetails
import se.melvaren.stc.android.net.model.UnloadingAreaBooking

class BookingCalendarMessage : BaseMessage {
        var currentSelectedView: String? = null
                private set
        var bookingDetails: ArrayList<TableBookingDetails>? = null
                private set
        var weekEvents: ArrayList<WeekViewEvent>? = null
                private set
        var calendarEvents: ArrayList<CurrentDayDecorator>? = null
                private set
        var unloadingAreas: ArrayList<UnloadingAreaBooking>? = null
                private set
        var currentSelectedDate: Calendar? = null
                private set
        val containerId: String? = null

        /**
         * Message type codes. The secondary constructors below pick 5, 7, 8, 9 and 10 themselves;
         * the other codes come in through the type-only constructors.
         */
        companion object {
                const val SHOW_LOADER = 1
                const val HIDE_LOADER = 2
                const val GO_TO_LOGIN = 3
                const val DATA_LOADED = 4
                const val SHOW_VIEW = 5
                const val UPDATE_SCHEDULE = 6
                const val UPDATE_BOOKING_DETAILS = 7
                const val SET_SELECTED_DATE = 8
                const val UPDATE_CALENDAR = 9
                const val LOAD_UNLOADING_AREAS = 10
        }


        constructor(
                type: Int,
                resId: Int
        ) : super(type, resId) {
                this.resId = resId
        }

        constructor(type: Int) : super(type)

        /**
         * Builds a LOAD_UNLOADING_AREAS message that carries week events and the selected view
         * name. weekEvents is set only here.
         */
        constructor(bookings: ArrayList<WeekViewEvent>, viewType: String) : this(LOAD_UNLOADING_AREAS) {
                this.weekEvents = bookings
                this.currentSelectedView = viewType
        }

        constructor(bookingDetails: ArrayList<TableBookingDetails>) : this(UPDATE_BOOKING_DETAILS) {
                this.bookingDetails = bookingDetails
        }

        /**
         * A single String argument resolves to this SHOW_VIEW constructor, which sets only
         * currentSelectedView.
         */
        constructor(view: String) : this(SHOW_VIEW) {
                this.currentSelectedView = view

        }

        constructor(selectedDate: Calendar) : this(SET_SELECTED_DATE) {
                this.currentSelectedDate = selectedDate
        }

        /**
         * Calls the base constructor directly rather than this(type). The only payload is the
         * calendar decorators and the unloading area bookings, and both fields hold the same list
         * references the caller passed.
         */
        constructor(calendarEvents: ArrayList<CurrentDayDecorator>, unloadingAreaBooking: ArrayList<UnloadingAreaBooking>) : super(UPDATE_CALENDAR) {
                this.calendarEvents = calendarEvents
                this.unloadingAreas = unloadingAreaBooking
        }
}
