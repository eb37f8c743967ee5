/*
 * Message type codes passed from the no-permission presenter to its dialog, optionally carrying a
 * resource id.
 */
package se.melvaren.stc.android.base

class NoPermissionMessage : BaseMessage {

    constructor(type: Int) : super(type)

    constructor(type: Int, resId: Int) : super(type, resId) {
        this.resId = resId
    }

    companion object {
        const val SHOW_LOADER = 1
        const val HIDE_LOADER = 2
        const val GO_TO_LOGIN = 3
    }
}
