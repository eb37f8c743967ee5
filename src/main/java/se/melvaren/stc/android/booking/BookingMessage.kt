/*
 * Carries one booking-screen event: an integer code from the companion constants plus whatever
 * payload the chosen constructor fills in. Each constructor sets up the base message and then
 * assigns only the fields its event needs, leaving the rest null. A receiver must therefore switch
 * on the code before reading payload fields. The pair and both quintuples are non-null in every
 * constructor. They start as tuples of the still-null container fields and are replaced only by
 * the constructors that take container data.
 */
package se.melvaren.stc.android.booking

import se.melvaren.stc.android.base.BaseMessage
import se.melvaren.stc.android.booking.calendar.weekview.model.Event
import se.melvaren.stc.android.booking.schedule.ScheduleWeekUiModel
import se.melvaren.stc.android.database.entites.TableBookingUnloadingArea
import se.melvaren.stc.android.database.entites.TableWaitingArea
import se.melvaren.stc.android.net.model.ActorSearch
import se.melvaren.stc.android.net.model.Container
import se.melvaren.stc.android.utils.Quintuple

class BookingMessage : BaseMessage {

    /**
     * Distinct message codes that receivers switch on. Only GO_TO_NEW_NOTIFICATION changes how a
     * constructor stores its argument, and the calendar constructor always sends UPDATE_CALENDAR.
     */
    companion object {
        const val SHOW_LOADER = 1
        const val HIDE_LOADER = 2
        const val GO_TO_LOGIN = 3
        const val DATA_LOADED = 4
        const val SHOW_CONTAINER_SELECTION = 5
        const val SET_CALENDAR_VIEW = 6
        const val GO_TO_NEW_NOTIFICATION = 7
        const val SET_SELECTED_CONTAINER = 8
        const val UPDATE_CALENDAR = 9
        const val LOAD_UNLOADING_AREAS = 10
        const val NEW_NOTIFICATION = 11
        const val REFRESH = 12
        const val NOTIFICATION_DELETED = 13
        const val UPDATE_BOOKING = 14
        const val HIDE_BOTTOM_SHEET = 15
        const val REFRESH_VIEW = 16
        const val RESET_BOOKING_DETAILS = 17
        const val UPDATE_UNREAD_COUNT = 18
        const val SHOW_SWIPE_REFRESH = 19
        const val HIDE_SWIPE_REFRESH = 20
        const val DELETE_IN_SCHEDULE_VIEW = 21
    }

    val isWAUpdate: Boolean? = false
    var actorSearch: ActorSearch? = null
        private set
    var containers: ArrayList<Container>? = null
        private set
    var rootContainerId: String? = null
        private set
    var containerList: List<String>? = null
        private set
    var selectedBookingType: Int? = null
        private set
    /**
     * Container selection as (id, description). Only the three-argument string constructor fills
     * it with real values; every other path leaves both elements null.
     */
    var pair: Pair<String?, String?>//containerId,containerDesc
    /**
     * Filled with real values only by the constructor that takes a booking type. The separate
     * rootContainerId, containerList and selectedBookingType properties are never assigned, so
     * those values have to be read from this tuple.
     */
    var quintuple: Quintuple<String?, String?, String?, List<String>?, Int?>//containerId,containerDesc,rootContainerId,containerList,selected Booking type
    /**
     * Same layout as quintuple but ending in the actor search. Only the ActorSearch constructor
     * replaces its null placeholders.
     */
    var quintupleSearchActor: Quintuple<String?, String?, String?, List<String>?, ActorSearch?>//containerId,containerDesc,rootContainerId,containerList,search pojo
    var containerId: String? = null
        private set
    var calenderView: String? = null
        private set
    var containerDesc: String? = null
        private set

    var unloadingAreas:List<TableBookingUnloadingArea>? = null
        private set
    var waitingAreas:List<TableWaitingArea>? = null
        private set
    var weekEvents:ArrayList<Event>? = null
        private set
    var scheduleWeekList:ArrayList<ScheduleWeekUiModel>? = null
        private set
    var calendarEvents:ArrayList<CurrentDayDecorator>? = null
        private set

    constructor(messageCode: Int) : super(messageCode) {
        pair = Pair(containerId, containerDesc)
        quintuple = Quintuple(containerId, containerDesc, rootContainerId, containerList, selectedBookingType)
        quintupleSearchActor = Quintuple(containerId, containerDesc, rootContainerId, containerList, actorSearch)
    }

    constructor(messageCode: Int, resId: Int) : super(messageCode, resId) {
        pair = Pair(containerId, containerDesc)
        quintuple = Quintuple(containerId, containerDesc, rootContainerId, containerList, selectedBookingType)
        quintupleSearchActor = Quintuple(containerId, containerDesc, rootContainerId, containerList, actorSearch)
        this.resId = resId
    }

    /**
     * With GO_TO_NEW_NOTIFICATION the string is a container id and goes to containerId; any other
     * code treats it as the calendar view name. The tuples are built before this branch, so they
     * do not pick up that container id.
     */
    constructor(messageCode: Int, calenderView: String) : super(messageCode, calenderView) {
        pair = Pair(containerId, containerDesc)
        quintuple = Quintuple(containerId, containerDesc, rootContainerId, containerList, selectedBookingType)
        quintupleSearchActor = Quintuple(containerId, containerDesc, rootContainerId, containerList, actorSearch)
        if (messageCode == GO_TO_NEW_NOTIFICATION) {
            containerId = calenderView
        } else {
            this.calenderView = calenderView
        }
    }

    /**
     * Rebuilds pair after assigning id and description, because the first pair was made while both
     * were still null. The quintuples keep their null placeholders.
     */
    constructor(messageCode: Int, selectedContainerId: String, selectedContainerDesc: String) : super(messageCode, selectedContainerId, selectedContainerDesc) {
        pair = Pair(containerId, containerDesc)
        quintuple = Quintuple(containerId, containerDesc, rootContainerId, containerList, selectedBookingType)
        quintupleSearchActor = Quintuple(containerId, containerDesc, rootContainerId, containerList, actorSearch)
        containerId = selectedContainerId
        containerDesc = selectedContainerDesc
        pair = Pair(containerId, containerDesc)
    }

    /**
     * Creates the placeholders first, then overwrites quintuple with the arguments in the order
     * id, name, parent id, list, type. The parent id therefore sits in the rootContainerId slot.
     */
    constructor(messageCode: Int, initialContainerId: String, parentContainerId: String, initialContainerName: String, containerList: List<String>, selectedBookingType: Int) : super(messageCode) {
        pair = Pair(containerId, containerDesc)
        quintuple = Quintuple(containerId, containerDesc, this.rootContainerId, this.containerList, this.selectedBookingType)
        quintupleSearchActor = Quintuple(containerId, containerDesc, this.rootContainerId, this.containerList, actorSearch)
        quintuple = Quintuple(initialContainerId, initialContainerName, parentContainerId, containerList, selectedBookingType)
    }

    /**
     * Mirrors the booking-type constructor but stores its arguments in quintupleSearchActor, with
     * actorSearch in the last slot.
     */
    constructor(messageCode: Int, initialContainerId: String, parentContainerId: String, initialContainerName: String, containerList: List<String>, actorSearch: ActorSearch) : super(messageCode) {
        pair = Pair(containerId, containerDesc)
        quintuple = Quintuple(containerId, containerDesc, this.rootContainerId, this.containerList, selectedBookingType)
        quintupleSearchActor = Quintuple(containerId, containerDesc, this.rootContainerId, this.containerList, this.actorSearch)
        quintupleSearchActor = Quintuple(initialContainerId, initialContainerName, parentContainerId, containerList, actorSearch)
    }

    /**
     * Always uses UPDATE_CALENDAR. The three lists are stored as the same references for the week
     * view, schedule list and day dots.
     */
    constructor(weekViewEvents: ArrayList<Event>, scheduleWeekList: ArrayList<ScheduleWeekUiModel>,calendarEvents:ArrayList<CurrentDayDecorator> ) : super(UPDATE_CALENDAR) {
        pair = Pair(containerId, containerDesc)
        quintuple = Quintuple(containerId, containerDesc, rootContainerId, containerList, selectedBookingType)
        quintupleSearchActor = Quintuple(containerId, containerDesc, rootContainerId, containerList, actorSearch)
        this.weekEvents = weekViewEvents;
        this.scheduleWeekList = scheduleWeekList
        this.calendarEvents = calendarEvents
    }

    /**
     * Delegates to the single-code constructor for the placeholders, then stores both area lists
     * and keeps the view name in calenderView.
     */
    constructor(messageCode: Int, unloadingAreas:List<TableBookingUnloadingArea>,waitingAreas:List<TableWaitingArea>,view: String):this(messageCode) {
        this.unloadingAreas = unloadingAreas
        this.waitingAreas = waitingAreas
        this.calenderView = view
    }
}
