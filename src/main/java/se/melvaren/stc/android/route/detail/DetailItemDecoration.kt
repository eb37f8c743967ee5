/*
 * Gives every cell of the route detail grid the same margin on all four sides, so two neighbouring
 * cells end up twice that margin apart.
 */
package se.melvaren.stc.android.route.detail

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import se.melvaren.stc.android.R

/**
 * Spacing around the package items of the route detail grid.
 */
class DetailItemDecoration : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val space = view.resources.getDimensionPixelSize(R.dimen.detail_item_space)
        outRect.set(space, space, space, space)
    }
}
