/*
 * Message carrying a navigation or result code plus optional payload; the constructor used decides
 * which fields are filled.
 */
package se.melvaren.stc.android.notification.new_

import se.melvaren.stc.android.base.BaseMessage
import se.melvaren.stc.android.net.model.PackageGroup

class NewNotificationMessage : BaseMessage {

    /**
     * Type codes for BaseMessage; the two-string constructor always uses NOTIFICATION_CREATED.
     */
    companion object {
        const val GO_TO_LOGIN = 1
        const val GO_TO_PACKAGE_GROUPS = 2
        const val CANCEL = 3
        const val GO_BACK = 4
        const val NOTIFICATION_CREATED = 5
        const val BOOKING_CREATED = 6
    }

    /**
     * Stays false unless the four-argument constructor sets it, like isUpdate and packageGroup.
     */
    var isBooking: Boolean? = false
        private set

    var isUpdate: Boolean? = false
        private set

    var packageGroup: List<PackageGroup>? = null
        private set

    var notificationId: String? = null
        private set

    var date: String? = null
        private set
    constructor(type:Int) : super(type)

    constructor(type:Int , resId: Int) : super(type , resId)

    constructor(type: Int, isBooking: Boolean, isUpdate: Boolean, packageGroup: List<PackageGroup>) : super(type) {
        this.isBooking = isBooking
        this.isUpdate = isUpdate
        this.packageGroup = packageGroup
    }

    /**
     * Sets only notificationId and date; the booking flags remain false and packageGroup null.
     */
    constructor(notificationId: String, date: String) : super(NOTIFICATION_CREATED) {
        this.notificationId = notificationId
        this.date = date
    }

}
