/*
 * Carries one event to the detail screen's observer. Each message has an integer type from the
 * companion constants. Depending on the constructor, it may also hold a loaded detail, a package
 * update or a dialog descriptor. Payload fields have private setters, so they can be set only
 * here; any field not set stays null.
 */
package se.melvaren.stc.android.notification.detail

import se.melvaren.stc.android.base.BaseMessage
import se.melvaren.stc.android.base.DialogDescriptor

class NotificationDetailMessage : BaseMessage {
    var notificationDetail: NotificationDetailUIModel? = null
        private set
    var packageDetail: NotificationPackageUIModel? = null
        private set
    var dialogDescriptor: DialogDescriptor? = null
        private set

    constructor(type: Int) : super(type) {}
    constructor(type: Int, resId: Int) : super(type, resId) {}
    /**
     * Fixes the type to DETAIL_LOADED, so code that sees this type can expect notificationDetail
     * to be set.
     */
    constructor(notificationDetail: NotificationDetailUIModel) : super(DETAIL_LOADED) {
        this.notificationDetail = notificationDetail
    }

    /**
     * Unlike the other payload constructors, this one leaves the type to the caller.
     */
    constructor(type: Int, dialogDescriptor: DialogDescriptor) : super(type) {
        this.dialogDescriptor = dialogDescriptor
    }

    /**
     * Fixes the type to UPDATE_PACKAGE_GROUP, and only packageDetail is set.
     */
    constructor(packageDetail: NotificationPackageUIModel) : super(UPDATE_PACKAGE_GROUP) {
        this.packageDetail = packageDetail
    }

    companion object {
        const val SHOW_LOADER = 1
        const val HIDE_LOADER = 2
        const val DETAIL_LOADED = 3
        const val GO_TO_LOGIN = 4
        const val SHOW_DATA_LOAD_ERROR_DIALOG = 5
        const val UPDATE_PACKAGE_GROUP = 6
    }
}
