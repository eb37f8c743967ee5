/*
 * Carries a type code from the presenter to the view, with at most one payload set. Each payload
 * constructor fixes the type code itself: a Status always gives LOCATION_PROVIDER_DISABLED, a
 * String gives REQUEST_LOCATION, an ActorResponseWrapper gives ACTOR_LOADED, and a gates array
 * gives SHOW_GATES. The setters are private, so payloads cannot change after construction, and
 * every field the chosen constructor does not set stays null.
 */
package se.melvaren.stc.android.actor

import com.google.android.gms.common.api.Status
import se.melvaren.stc.android.base.BaseMessage
import se.melvaren.stc.android.base.DialogDescriptor

class ActorMessage : BaseMessage {

    var dialogDescriptor: DialogDescriptor? = null
        private set

    var locationStatus: Status? = null
        private set

    var locationRequestId: String? = null
        private set

    var actorDetails: ActorResponseWrapper? = null
        private set

    var gates: Array<String>? = null
        private set

    constructor(type: Int) : super(type)
    constructor(type: Int, resId: Int) : super(type, resId)
    /**
     * A null array is accepted, so the receiver must handle SHOW_GATES with no gates.
     */
    constructor(gates: Array<String>?) : super(SHOW_GATES) {
        this.gates = gates
    }

    constructor(actorDetails: ActorResponseWrapper) : super(ACTOR_LOADED) {
        this.actorDetails = actorDetails
    }

    constructor(locationStatus: Status) : super(LOCATION_PROVIDER_DISABLED) {
        this.locationStatus = locationStatus
    }

    constructor(locationRequestId: String) : super(REQUEST_LOCATION) {
        this.locationRequestId = locationRequestId
    }

    /**
     * Here the caller picks the type, so the same descriptor can travel as, for example,
     * SHOW_BASIC_DIALOG or SHOW_LOCATION_DIALOG.
     */
    constructor(type: Int, dialogDescriptor: DialogDescriptor) : super(type) {
        this.dialogDescriptor = dialogDescriptor
    }

    companion object {
        const val SHOW_LOADER = 1
        const val ACTOR_LOADED = 2
        const val HIDE_LOADER = 3
        const val REQUEST_LOCATION = 4
        const val REQUEST_LOCATION_PERMISSION = 5
        const val LOCATION_PROVIDER_DISABLED = 6
        const val SHOW_LOCATION_DIALOG = 7
        const val SHOW_BASIC_DIALOG = 8
        const val GO_TO_LOGIN = 11
        const val SHOW_PIN_ENTRY = 10
        const val SHOW_PHONE_DIALOG = 12
        const val SHOW_LOG_OUT_DIALOG = 13
        const val RECREATE = 14
        const val SHOW_GATES = 15
        const val CONFIRM_CPC_CALL = 16

        // the names ActorPresenter sends under
        const val SHOW_PROGRESS = BaseMessage.SHOW_PROGRESS
        const val HIDE_PROGRESS = BaseMessage.HIDE_PROGRESS
        const val SHOW_TOAST = BaseMessage.SHOW_TOAST
        /**
         * These aliases reuse the numbers above, so a receiver cannot tell SHOW_DIALOG from
         * SHOW_BASIC_DIALOG; a `when` that lists both as separate branches only ever reaches the
         * first.
         */
        const val SHOW_DIALOG = SHOW_BASIC_DIALOG
        const val DIALOG_CONFIRM = SHOW_LOCATION_DIALOG
        const val DIALOG_LOGOUT = SHOW_LOG_OUT_DIALOG
        const val DIALOG_MAKE_CPC_CALL = SHOW_PHONE_DIALOG
        const val DIALOG_REQUEST_LOCATION_PERMISSION = REQUEST_LOCATION_PERMISSION
        const val START_ACTIVATION = GO_TO_LOGIN
        const val LANG_CHANGE_DATA_REDRAW = RECREATE
    }
}
