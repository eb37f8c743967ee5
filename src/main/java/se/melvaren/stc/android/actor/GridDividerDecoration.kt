package se.melvaren.stc.android.actor

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws [divider] below and to the right of each item of a list or grid; the items of the last row
 * get one only when [includeLastItems] is set.
 */
class GridDividerDecoration(private val divider: Drawable?, private val includeLastItems: Boolean = false) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val divider = divider ?: return
        val position = parent.getChildAdapterPosition(view)
        if (includeLastItems || position < (parent.adapter?.itemCount ?: 0) - 1) outRect.bottom = divider.intrinsicHeight
        outRect.right = divider.intrinsicWidth.coerceAtLeast(0)
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val divider = divider ?: return
        val height = divider.intrinsicHeight.coerceAtLeast(1)
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (!includeLastItems && parent.getChildAdapterPosition(child) == (parent.adapter?.itemCount ?: 0) - 1) continue
            divider.setBounds(child.left, child.bottom, child.right, child.bottom + height)
            divider.draw(canvas)
        }
    }
}
