/*
 * Carries one schedule-list event, identified by its what code. Each payload constructor fixes
 * that code, the list for SCHEDULES_LOADED and the template for OPEN_SCHEDULE_DETAIL. The other
 * codes use the what or what-plus-error constructors.
 */
package se.melvaren.stc.android.schedule.list

import se.melvaren.stc.android.base.BaseMessage
import se.melvaren.stc.android.net.model.ScheduleTemplate

class ScheduleListMessage : BaseMessage {

    /**
     * Only this field has a public setter, so it is set after construction; it defaults to 0.
     */
    var currentAccessCount: Int = 0
    var schedules: List<ScheduleListModel>? = null
        private set
    var scheduleTemplate: ScheduleTemplate? = null
        private set

    /**
     * Leaves both payloads null, as for HIDE_LOADER or GO_TO_LOGIN.
     */
    constructor(what: Int) : super(what)

    constructor(
            what: Int,
            error: Int
    ) : super(what, error)

    constructor(
            schedules: List<ScheduleListModel>
    ) : super(SCHEDULES_LOADED) {
        this.schedules = schedules
    }

    constructor(
            scheduleTemplate: ScheduleTemplate
    ) : super(OPEN_SCHEDULE_DETAIL) {
        this.scheduleTemplate = scheduleTemplate
    }

    companion object {
        const val UPDATE_CURRENT_ACCESS_COUNT = 1

        const val SCHEDULES_LOADED = 2

        const val OPEN_SCHEDULE_DETAIL = 3
        const val HIDE_LOADER = 4
        const val GO_TO_LOGIN = 5
    }
}
