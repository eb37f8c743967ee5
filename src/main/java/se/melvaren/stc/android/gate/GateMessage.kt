/*
 * Carries one gate event: the type code picks the event, and each constructor fills only the
 * payload that event needs. The other payloads stay null, zero or false. The setters are private,
 * so only these constructors assign fields. DATA_LOADED, SHOW_OPEN_REASON_DIALOG and
 * OPEN_SCHEDULE_LIST are fixed by their dedicated constructors; callers pass every other code
 * themselves.
 */
package se.melvaren.stc.android.gate

import com.google.android.gms.common.api.Status
import se.melvaren.stc.android.base.BaseMessage
import se.melvaren.stc.android.base.DialogDescriptor
import se.melvaren.stc.android.net.model.ScheduleTemplate

class GateMessage :
    BaseMessage {

    /**
     * Codes run from 1 to 22 without gaps or repeats, so a new code needs a value not yet used.
     */
    companion object {
        const val SHOW_LOADER = 1

        const val HIDE_LOADER = 2

        const val GO_TO_LOGIN = 3

        const val NO_ACTOR = 4

        const val TOGGLE_PIN = 5

        const val DATA_LOADED = 6

        const val OPEN_SCHEDULE_LIST = 7

        const val REQUEST_LOCATION = 8

        const val REQUEST_LOCATION_PERMISSION = 9

        const val LOCATION_PROVIDER_DISABLED_FOR_OPEN_GATE = 10

        const val SHOW_OPEN_REASON_DIALOG = 11

        const val SHOW_BASIC_DIALOG = 12

        const val SHOW_LOCATION_DIALOG = 13

        const val SHOW_NEAREST_LOCATION_PROGRESS = 14

        const val HIDE_NEAREST_LOCATION_PROGRESS = 15

        const val UPDATE_LOCATION_REQUEST_STATE = 16

        const val REQUEST_LOCATION_PERMISSION_FOR_AUTO_SELECT = 17

        const val LOCATION_PROVIDER_DISABLED_FOR_AUTO_SELECT = 18

        const val SHOW_LOCATION_DIALOG_FOR_AUTO_SELECT = 19

        const val CANCEL_LOCATION_REQUEST = 20

        const val SCROLL_TO_CHECKPOINT = 21

        const val SHOW_STRING_TOAST = 22
    }

    /**
     * Set only by the (type, String) and (type, Int, String) constructors; null otherwise.
     */
    var stringData: String? = null
        private set

    var intData: Int = 0
        private set

    var dialogDescriptor: DialogDescriptor? = null
        private set

    var booleanData: Boolean = false
        private set

    var locationStatus: Status? = null
        private set

    var schedules: ArrayList<ScheduleTemplate>? = null
        private set

    /**
     * Non-null only in messages built by the CommentDialogState constructor, whose type is always
     * SHOW_OPEN_REASON_DIALOG.
     */
    var commentDialogState: CommentDialogState? = null
        private set

    var gateModel: GateUIModel? = null
        private set

    constructor(locationStatus: Status, type: Int) : super(type) {
        this.locationStatus = locationStatus
    }

    constructor(type: Int, stringData: String) : super(type) {
        this.stringData = stringData
    }

    /**
     * The (type, Boolean) and (type, Int) overloads are told apart by argument type; an Int second
     * argument picks the resId constructor, not intData.
     */
    constructor(type: Int, booleanData: Boolean) : super(type) {
        this.booleanData = booleanData
    }

    constructor(gateModel: GateUIModel) : super(DATA_LOADED) {
        this.gateModel = gateModel
    }

    constructor(commentDialogState: CommentDialogState) : super(SHOW_OPEN_REASON_DIALOG) {
        this.commentDialogState = commentDialogState
    }

    /**
     * Stores the caller's list reference itself, so later changes to that list show through this
     * message.
     */
    constructor(schedules: ArrayList<ScheduleTemplate>) : super(
        OPEN_SCHEDULE_LIST
    ) {
        this.schedules = schedules
    }

    constructor(type: Int, dialogDescriptor: DialogDescriptor) : super(type) {
        this.dialogDescriptor = dialogDescriptor
    }

    constructor(type: Int) : super(type) {}

    /**
     * resId goes to the base class and is not stored here, so intData stays 0.
     */
    constructor(type: Int, resId: Int) : super(type, resId) {}

    /**
     * The only constructor that fills two payload fields at once.
     */
    constructor(type: Int, intData: Int, stringData: String) : super(type) {
        this.stringData = stringData
        this.intData = intData
    }
}
