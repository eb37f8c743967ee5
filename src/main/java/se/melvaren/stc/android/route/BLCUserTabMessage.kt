/*
 * Carries one instruction from the presenter to BLCUserTabActivity as a type code from the
 * companion constants, together with the payload that type needs. Each constructor fills at most
 * one payload, and the private setters fix it after construction.
 */
package se.melvaren.stc.android.route

import kotlin.Pair
import se.melvaren.stc.android.base.BaseMessage
import se.melvaren.stc.android.base.DialogDescriptor
import se.melvaren.stc.android.booking.calendar.weekview.model.Event

class BLCUserTabMessage : BaseMessage{

    companion object {
        const val GO_TO_LOGIN = 1
        const val SHOW_RETRY_IF_NECESSARY = 2
        const val SHOW_PROGRESS_IF_NECESSARY = 3
        const val HIDE_PROGRESS = 4
        const val UPDATE_PAGES = 5
        const val SHOW_UNAUTHORISED_ACCESS_DIALOG = 6
        const val GO_TO_BOOKING = 7
    }

    var pageTypes : List<Pair<PageType,Boolean>>? = null
        private set
    var isDebug : Boolean? = null
        private set
    var dialogDescriptor : DialogDescriptor ?= null
        private set

    var event : Event? = null
        private set

    constructor(type : Int) :super(type)

    /**
     * Always typed UPDATE_PAGES (5); isDebug is set only here, so other messages leave it null.
     */
    constructor(pageTypes : List<Pair<PageType,Boolean>>,isDebug : Boolean) : super(5) {
        this.pageTypes = pageTypes
        this.isDebug = isDebug
    }

    /**
     * The type is chosen by the caller; the activity reads dialogDescriptor only for
     * SHOW_UNAUTHORISED_ACCESS_DIALOG.
     */
    constructor(dialogDescriptor : DialogDescriptor , type: Int) : super(type){
        this.dialogDescriptor = dialogDescriptor
    }

     constructor(type : Int,ev : Event) : super(type){
        this.event = ev
    }
}
