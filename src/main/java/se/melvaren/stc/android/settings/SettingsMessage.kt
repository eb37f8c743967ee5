/*
 * Carries one of six type codes to SettingsFragment.handleMessage, together with the payload that
 * type needs. Each constructor sets the type and fills only its own payload fields; the rest keep
 * their defaults of empty strings, null or false.
 */
package se.melvaren.stc.android.settings

import se.melvaren.stc.android.base.BaseMessage
import se.melvaren.stc.android.base.DialogDescriptor

class SettingsMessage : BaseMessage {

    constructor(type: Int) : super(type)

    constructor(type: Int, resId: Int) : super(type, resId)

    /**
     * The descriptor is read only for SHOW_LOG_OUT_DIALOG.
     */
    constructor(type: Int, dialogDescriptor: DialogDescriptor) : this(type) {
        this.dialogDescriptor = dialogDescriptor
    }

    /**
     * These two constructors fix their own type, so a Boolean always means
     * UPDATE_AUTO_SELECT_STATE and two strings always mean UPDATE_USER_DETAILS.
     */
    constructor(userFullName: String, userName: String) : this(UPDATE_USER_DETAILS) {
        this.userFullName = userFullName
        this.userName = userName
    }

    constructor(isAutoSelectEnabled: Boolean) : this(UPDATE_AUTO_SELECT_STATE) {
        this.isAutoSelectEnabled = isAutoSelectEnabled
    }


    companion object {

        /**
         * Each code matches one branch of the when block in SettingsFragment.handleMessage.
         */
        const val GO_TO_ACCESS_KEY = 1

        const val UPDATE_AUTO_SELECT_STATE = 2

        const val UPDATE_USER_DETAILS = 3

        const val SHOW_LOG_OUT_DIALOG = 4

        const val LANGUAGE_CHANGED = 5

        const val GO_TO_LOGIN = 6
    }

    /**
     * The private setters leave the constructors as the only way to set the payload.
     */
    var userFullName = ""
        private set

    var userName = ""
        private set

    var dialogDescriptor: DialogDescriptor? = null
        private set

    var isAutoSelectEnabled = false
        private set
}
