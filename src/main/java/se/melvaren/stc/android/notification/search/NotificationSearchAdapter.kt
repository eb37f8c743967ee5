/*
 * Binds search results to RecyclerView rows and reports taps by notification id. Assigning
 * notifications diffs the old list against the new one with Diff and dispatches only the changed
 * positions, so the list is never fully reloaded. Rows for express notifications get a purple
 * background and black text; all other rows get the undelivered background and blue text.
 */
package se.melvaren.stc.android.notification.search

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import se.melvaren.stc.android.R
import se.melvaren.stc.android.notification.overview.NotificationUIModel

class NotificationSearchAdapter(
    private val onNotificationClicked: (notificationId: String) -> Unit
) : RecyclerView.Adapter<NotificationSearchAdapter.NotificationVH>() {

    var notifications = listOf<NotificationUIModel>()
        set(value) {
            // The diff uses the old list, so it must be computed before field is replaced. The
            // field is then set before dispatching, so that the bind calls caused by the dispatch
            // read the new list.
            val result = DiffUtil.calculateDiff(Diff(field, value))
            field = value
            result.dispatchUpdatesTo(this)
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationVH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_notification_notified, parent, false)
        return NotificationVH(v)
    }

    override fun getItemCount(): Int = notifications.size

    override fun onBindViewHolder(viewHolder: NotificationVH, position: Int) {
        val ctx = viewHolder.itemView.context
        val notification = notifications[position]

        // Both branches set the background and all three text colours, because holders are reused.
        // Without this, a holder first bound to an express row and then reused for a normal row
        // would keep black text.
        if (notification.isExpress) {
            viewHolder.itemView.setBackgroundResource(R.drawable.bg_purple_list_item)
            viewHolder.tvPackageCount.setTextColor(Color.BLACK)
            viewHolder.tvItems.setTextColor(Color.BLACK)
            viewHolder.tvSuppliers.setTextColor(Color.BLACK)
        } else {
            viewHolder.itemView.setBackgroundResource(R.drawable.bg_route_overview_undelivered)
            val color = ContextCompat.getColor(ctx, R.color.blue)
            viewHolder.tvPackageCount.setTextColor(color)
            viewHolder.tvItems.setTextColor(color)
            viewHolder.tvSuppliers.setTextColor(color)
        }

        viewHolder.tvDestination.text = notification.destination
        viewHolder.tvPackageCount.text = notification.packageCount
        viewHolder.tvSuppliers.text = ctx.getString(R.string.suppliers_placeholder, notification.suppliers)

        // packageCount is a string and only exactly "1" is singular; for example, "0", "2" or "01"
        // all get the plural label.
        if ("1" == notification.packageCount)
            viewHolder.tvItems.setText(R.string.item)
        else
            viewHolder.tvItems.setText(R.string.items)
    }

    inner class NotificationVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvPackageCount: TextView = itemView.findViewById(R.id.tvPackageCount)
        val tvItems: TextView = itemView.findViewById(R.id.tvItems)
        val tvSuppliers: TextView = itemView.findViewById(R.id.tvSuppliers)
        val tvDestination: TextView = itemView.findViewById(R.id.tvDestination)

        init {
            itemView.setOnClickListener {
                // adapterPosition is NO_POSITION while the holder is being removed or before its
                // position is known, and indexing with it would throw.
                val position  = adapterPosition
                if (position != RecyclerView.NO_POSITION)
                    onNotificationClicked(notifications[position].notificationId)
            }
        }
    }

    /**
     * Rows are matched by notificationId. The contents check compares only the four fields
     * onBindViewHolder shows, so changes to any other field do not rebind the row.
     */
    class Diff(
        private val oldList: List<NotificationUIModel>,
        private val newList: List<NotificationUIModel>
    ) : DiffUtil.Callback() {

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            oldList[oldItemPosition].notificationId == newList[newItemPosition].notificationId

        override fun getOldListSize(): Int = oldList.size

        override fun getNewListSize(): Int = newList.size

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = oldList[oldItemPosition]
            val newItem = newList[newItemPosition]
            if (oldItem.destination != newItem.destination)
                return false
            if (oldItem.suppliers != newItem.suppliers)
                return false
            if (oldItem.packageCount != newItem.packageCount)
                return false

            return oldItem.isExpress == newItem.isExpress
        }
    }
}
