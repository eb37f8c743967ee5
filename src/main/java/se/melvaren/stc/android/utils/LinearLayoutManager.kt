/*
 * Replaces RecyclerView's LinearLayoutManager under the same simple name, so a smooth scroll stops
 * with the target item aligned to the start (top) of the list rather than at the nearest edge.
 * Callers go through smoothScrollToPosition, which builds a TopSnappedSmoothScroller for each
 * request.
 */
package se.melvaren.stc.android.utils

import android.content.Context
import android.graphics.PointF
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

class LinearLayoutManager : androidx.recyclerview.widget.LinearLayoutManager {
    /**
     * Defaults to a vertical, non-reversed list.
     */
    constructor(context: Context?) : super(context, RecyclerView.VERTICAL, false) {}
    constructor(context: Context?, orientation: Int, reverseLayout: Boolean) : super(
        context,
        orientation,
        reverseLayout
    ) {
    }

    private inner class TopSnappedSmoothScroller(context: Context) : LinearSmoothScroller(context) {
        /**
         * Takes the scroll direction from the outer manager, so orientation and reverseLayout are
         * respected.
         */
        override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
            return this@LinearLayoutManager.computeScrollVectorForPosition(targetPosition)
        }

        override fun getVerticalSnapPreference(): Int {
            return SNAP_TO_START
        }
    }

    override fun smoothScrollToPosition(
        recyclerView: RecyclerView,
        state: RecyclerView.State,
        position: Int
    ) {
        // Any exception while starting the scroll is swallowed, so the scroll is silently skipped.
        try {
            val smoothScroller: RecyclerView.SmoothScroller =
                TopSnappedSmoothScroller(recyclerView.context)
            smoothScroller.targetPosition = position
            startSmoothScroll(smoothScroller)
        } catch (e: Exception) {
            // do nothing
        }
    }
}
