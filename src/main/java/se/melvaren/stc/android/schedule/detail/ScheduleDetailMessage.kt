/*
 * Carries a type code to ScheduleDetailActivity.handleMessage, plus a UI model only for
 * DATA_PROCESSED.
 */
package se.melvaren.stc.android.schedule.detail

import se.melvaren.stc.android.base.BaseMessage

class ScheduleDetailMessage : BaseMessage {
    var uiModel: ScheduleDetailUIModel? = null
        private set

    /**
     * Fixes the type to DATA_PROCESSED, so the model always travels with that code.
     */
    constructor(uiModel: ScheduleDetailUIModel) : super(DATA_PROCESSED) {
        this.uiModel = uiModel
    }

    constructor(type: Int) : super(type)
    constructor(type: Int, resId: Int) : super(type, resId)

    companion object {
        const val DATA_PROCESSED = 1
        const val HIDE_LOADER = 2
        const val GO_TO_LOGIN = 3
    }
}
