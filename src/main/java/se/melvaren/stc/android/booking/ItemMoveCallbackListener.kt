/*
 * Lets booking detail rows be reordered by dragging up or down only; swiping does nothing. Because
 * long-press dragging is off, a drag starts only when code calls the ItemTouchHelper's startDrag.
 * Each move step is passed to the Listener as a pair of adapter positions. The listener hears
 * about drag start and end only for BookingVH holders.
 */
package se.melvaren.stc.android.booking

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/** Drag-to-reorder of the booking detail rows. */
class ItemMoveCallbackListener(private val adapter: Listener) : ItemTouchHelper.Callback() {

    override fun isLongPressDragEnabled() = false

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) =
        makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        adapter.onRowMoved(viewHolder.adapterPosition, target.adapterPosition)
        // Returning true tells ItemTouchHelper the move was applied, so dragging continues from
        // the new position.
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        // Fires when a drag starts. When the row is dropped, this is called with the IDLE state,
        // and the end of the drag is reported through clearView instead.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder is BookingDetailsAdapter.BookingVH) adapter.onRowSelected(viewHolder)
        super.onSelectedChanged(viewHolder, actionState)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        // Runs after the base class has reset the row's drag appearance.
        if (viewHolder is BookingDetailsAdapter.BookingVH) adapter.onRowClear(viewHolder)
    }

    interface Listener {
        fun onRowMoved(fromPosition: Int, toPosition: Int)
        fun onRowSelected(itemViewHolder: BookingDetailsAdapter.BookingVH)
        fun onRowClear(itemViewHolder: BookingDetailsAdapter.BookingVH)
    }
}
