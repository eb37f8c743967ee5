/*
 * Decorates the notification overview list by asking the adapter, through isHeader, whether a row
 * is a group header. getItemOffsets reserves the space, and onDraw paints the divider into the
 * space reserved above each notification that follows another notification.
 */
package se.melvaren.stc.android.notification.overview

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.xwray.groupie.GroupAdapter

/** A gap above each group header (but the first) and a divider between the notifications of a group. */
class NotificationOverviewItemDecoration(private val groupVerticalGap: Int, private val divider: Drawable) : RecyclerView.ItemDecoration() {

    private fun isHeader(parent: RecyclerView, position: Int): Boolean =
        position >= 0 && (parent.adapter as? GroupAdapter<*>)?.getItem(position) is NotificationExpandableHeaderItem

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        // Example: the rows header, n1, n2, header, n3 get the top offsets 0, 0, divider, gap, 0,
        // so the first row of a group never gets a divider.
        if (position > 0 && isHeader(parent, position)) outRect.top = groupVerticalGap
        else if (position > 0 && !isHeader(parent, position - 1)) outRect.top = divider.intrinsicHeight.coerceAtLeast(1)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            // Skips exactly the rows that got no divider offset, so the divider is drawn only
            // where getItemOffsets made room, just above the child's top.
            if (position <= 0 || isHeader(parent, position) || isHeader(parent, position - 1)) continue
            val bottom = child.top
            // A divider with no intrinsic height still gets one pixel, here and in the offset
            // alike.
            divider.setBounds(parent.paddingLeft, bottom - divider.intrinsicHeight.coerceAtLeast(1), parent.width - parent.paddingRight, bottom)
            divider.draw(c)
        }
    }
}
