/*
 * Carries a typed instruction from the bottom-sheet presenter to its view. The integer type picks
 * the action, and the message may also hold a string resource id, or an Event with a flag for a WA
 * update.
 */
package se.melvaren.stc.android.booking.bottomsheet

import se.melvaren.stc.android.base.BaseMessage
import se.melvaren.stc.android.booking.calendar.weekview.model.Event

class BottomBookingDetailsMessage : BaseMessage {
    constructor(type: Int) : super(type)
    constructor(type: Int, resId: Int) : super(type, resId) {
        this.resId = resId
    }
    /**
     * The presenter uses this form for REFRESH messages and passes true, so the view knows the
     * event came from a WA update.
     */
    constructor(type: Int, ev: Event?,isUpdateingWA:Boolean) : super(type) {
        this.resId = resId
        this.event = ev
        this.isUpdatingWA = isUpdateingWA
    }

    val containerId: String? = null
    var isUpdatingWA: Boolean?=false
        private set
    var event: Event? = null
        private set

    /**
     * These are the named type codes; the presenter also sends -1, -2 and -3 to show progress,
     * hide progress and show a toast.
     */
    companion object{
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
        const val NOTIFICATION_DELETED=13
        const val UPDATE_BOOKING=14
        const val CHANNEL_CREATED =15
        const val HIDE_BOTTOM_SHEET=15
    }
}
