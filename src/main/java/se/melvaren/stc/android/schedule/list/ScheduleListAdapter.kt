/*
 * Shows schedules as clickable rows whose status icon tint and label are green "open" or red
 * "closed", according to isAvailableNow. Assigning a new list to schedules runs a DiffUtil
 * comparison and dispatches only the changed positions. getItemViewType picks OPEN or CLOSED per
 * row, and onCreateViewHolder builds the matching holder, whose colours and status text are fixed
 * once in its init. bind then only fills in the name. A click reads the schedule at the holder's
 * current position and passes its scheduleId to onScheduleClicked.
 */
package se.melvaren.stc.android.schedule.list

import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import se.melvaren.stc.android.R

class ScheduleListAdapter(
        private val onScheduleClicked: (scheduleKey: String) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Replace the whole list to update; mutating the list's contents would skip the diff and leave
     * the rows stale.
     */
    var schedules = listOf<ScheduleListModel>()
        set(new) {
            // The diff must be computed against the old field before it is overwritten.
            val diff = DiffUtil.calculateDiff(Diff(field, new))
            field = new
            // The field is assigned before dispatching so that callbacks triggered by the dispatch
            // read the new list.
            diff.dispatchUpdatesTo(this)
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_schedule, parent, false)
                    .let {
                        // Any type other than OPEN, including CLOSED, gets a closed holder.
                        when (viewType) {
                            OPEN -> OpenVH(it)
                            else -> CloseVH(it)
                        }
                    }

    override fun getItemCount(): Int = schedules.size

    /**
     * Status colour and text live in the holder type, not in bind, so an availability change
     * reaches the screen only through a different view type.
     */
    override fun getItemViewType(position: Int): Int = when (schedules[position].isAvailableNow) {
        true -> OPEN
        false -> CLOSED
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val schedule = schedules[position]
        if (holder is OpenVH) {
            holder.bind(schedule)
        } else if (holder is CloseVH) {
            holder.bind(schedule)
        }
    }

    // ----- OPEN VIEW HOLDER ---------------------------------------------------------------------

    inner class OpenVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivTruck = itemView.findViewById<ImageView>(R.id.ivTruck)
        val tvScheduleName = itemView.findViewById<TextView>(R.id.tvScheduleName)
        val tvScheduleStatus = itemView.findViewById<TextView>(R.id.tvScheduleStatus)

        /**
         * Runs once per holder, so every reuse of it keeps the green styling and the open text.
         */
        init {
            val green = ContextCompat.getColor(
                itemView.context, R.color.green)

            ivTruck.setColorFilter(green, PorterDuff.Mode.SRC_ATOP)

            tvScheduleStatus.setTextColor(green)
            tvScheduleStatus.setText(R.string.gate_open_now)

            itemView.setOnClickListener {
                // adapterPosition is NO_POSITION while the row is being removed or the layout is
                // pending, and indexing schedules with it would throw.
                adapterPosition.let { pos ->
                    if (pos != RecyclerView.NO_POSITION)
                        // schedules is read at click time, so the id matches the current list
                        // rather than the one in place when the row was bound.
                        onScheduleClicked(schedules[pos].scheduleId)
                }
            }
        }

        fun bind(model: ScheduleListModel) {
            tvScheduleName.text = model.scheduleName
        }
    }

    // ----- CLOSE VIEW HOLDER --------------------------------------------------------------------

    inner class CloseVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivTruck = itemView.findViewById<ImageView>(R.id.ivTruck)
        val tvScheduleName = itemView.findViewById<TextView>(R.id.tvScheduleName)
        val tvScheduleStatus = itemView.findViewById<TextView>(R.id.tvScheduleStatus)

        init {
            val red = ContextCompat.getColor(
                itemView.context, R.color.red)

            ivTruck.setColorFilter(red, PorterDuff.Mode.SRC_ATOP)
            tvScheduleStatus.setTextColor(red)
            tvScheduleStatus.setText(R.string.gate_close_now)

            itemView.setOnClickListener {
                adapterPosition.let { pos ->
                    if (pos != RecyclerView.NO_POSITION)
                        onScheduleClicked(schedules[pos].scheduleId)
                }
            }
        }

        fun bind(model: ScheduleListModel) {
            tvScheduleName.text = model.scheduleName
        }
    }

    // ----- DIFF ---------------------------------------------------------------------------------

    class Diff(
            private val oldList: List<ScheduleListModel>,
            private val newList: List<ScheduleListModel>
    ) : DiffUtil.Callback() {

        /**
         * Identity is the schedule id, so a renamed schedule is treated as changed in place rather
         * than as a remove and insert.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            oldList[oldItemPosition].scheduleId == newList[newItemPosition].scheduleId

        override fun getOldListSize(): Int = oldList.size
        override fun getNewListSize(): Int = newList.size

        /**
         * Both shown fields are compared; if isAvailableNow changes, the row is rebound and its
         * view type is re-evaluated.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val old = oldList[oldItemPosition]
            val new = newList[newItemPosition]

            return old.scheduleName == new.scheduleName &&
                    old.isAvailableNow == new.isAvailableNow
        }
    }

    /**
     * OPEN is public and CLOSED is private, but both are matched as view types only within this
     * adapter.
     */
    companion object {
        const val OPEN = 1
        private const val CLOSED = 2
    }
}
