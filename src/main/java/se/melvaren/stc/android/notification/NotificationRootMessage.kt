/*
 * Carries results from the presenter to the fragment. Both secondary constructors tag the message
 * DATES_LOADED: one fills the metadata list, the other the single selected date, and whichever
 * field is not filled stays null.
 */
package se.melvaren.stc.android.notification

import se.melvaren.stc.android.base.BaseMessage

class NotificationRootMessage(type:Int) : BaseMessage(type) {
    var notificationMetadata: List<NotificationMetadata>? = null
        private set
    var date: NotificationMetadata? = null
        private set

    constructor(notificationMetadata: List<NotificationMetadata>) : this(DATES_LOADED) {
        this.notificationMetadata = notificationMetadata
    }

    constructor(selectionOverviewMetadata: NotificationMetadata) : this(DATES_LOADED) {
        this.date = selectionOverviewMetadata
    }

    companion object {
        const val DATES_LOADED = 1
    }
}
