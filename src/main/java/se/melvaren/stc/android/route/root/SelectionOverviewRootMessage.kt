/*
 * Carries a DATES_LOADED event to the fragment. The list constructor fills
 * selectionOverviewMetadata and the single-value constructor fills date, leaving the other null;
 * the fragment reads only date.
 */
package se.melvaren.stc.android.route.root

import se.melvaren.stc.android.base.BaseMessage

class SelectionOverviewRootMessage(type: Int) : BaseMessage(type) {
    var selectionOverviewMetadata: List<SelectionOverviewMetadata>? = null
        private set
    var date: SelectionOverviewMetadata? = null
        private set

    constructor(selectionOverviewMetadata: List<SelectionOverviewMetadata>) : this(
        DATES_LOADED
    ) {
        this.selectionOverviewMetadata = selectionOverviewMetadata
    }

    constructor(selectionOverviewMetadata: SelectionOverviewMetadata) : this(
        DATES_LOADED
    ) {
        this.date = selectionOverviewMetadata
    }

    companion object {
        const val DATES_LOADED = 1
    }
}
