/*
 * Shows suppliers as a single-choice checkbox list and tracks the chosen row by internalID rather
 * than by position. A name given to setSelected becomes that selection lazily, on the first bind
 * after a supplier with that name is present, and row taps replace it. List updates go through
 * DiffUtil so that only changed rows are redrawn.
 */
package se.melvaren.stc.android.notification.detail

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import se.melvaren.stc.android.R
import se.melvaren.stc.android.net.model.Supplier

class SupplierSelectorAdapter : RecyclerView.Adapter<SupplierSelectorAdapter.SupplierVH>() {

    var suppliers: List<Supplier> = emptyList()
        set(value) {

            // The diff must run against the old field before it is replaced, and the updates are
            // dispatched only afterwards, so the item counts RecyclerView sees match the new list.
            val result = DiffUtil.calculateDiff(Diff(field, value))

            field = value

            result.dispatchUpdatesTo(this)

        }

    private var currentSelection: String? = null

    private var selectedName: String? = null

    /**
     * Worked out on each read from currentSelection; it is null when nothing is chosen or the
     * chosen internalID is not in the current list.
     */
    var selectedSupplier: Supplier? = null
        get() = suppliers.firstOrNull { it.internalID == currentSelection }

    fun setSelected(selected: String) {
        selectedName = selected
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SupplierVH {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_recipient_selection, parent, false)

        return SupplierVH(view)

    }

    override fun getItemCount() = suppliers.size

    override fun onBindViewHolder(holder: SupplierVH, position: Int) {

        // If no supplier has the pending name, selectedName stays set and is tried again on later
        // binds, for example once the list arrives.
        val supplier = suppliers.firstOrNull { it.supplierName == selectedName }
        if (supplier != null) {
            currentSelection = supplier.internalID
            // Preselection is applied once so later taps are not overridden
            selectedName = null
        }

        holder.check.isChecked = suppliers[position].internalID == currentSelection
        holder.tvSupplier.text = suppliers[position].supplierName

    }

    inner class SupplierVH(
            itemView: View
    ) : RecyclerView.ViewHolder(itemView) {

        val check: CheckBox = itemView.findViewById(R.id.check)
        val tvSupplier: TextView = itemView.findViewById(R.id.tvRecipient)

        init {
            itemView.setOnClickListener {

                val pos = adapterPosition
                // -1 means the holder is no longer tied to an adapter position, so the tap is
                // ignored.
                if (pos != -1) {
                    currentSelection = suppliers[pos].internalID
                    // A full refresh is used so that the row checked before is also rebound and
                    // loses its check mark.
                    notifyDataSetChanged()
                }

            }
        }

    }

    class Diff(
            private val oldList: List<Supplier>,
            private val newList: List<Supplier>
    ): DiffUtil.Callback() {

        /**
         * Rows match by internalID and count as changed only when supplierName differs.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) = oldList[oldItemPosition].internalID == newList[newItemPosition].internalID

        override fun getOldListSize() = oldList.size

        override fun getNewListSize() = newList.size

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) = oldList[oldItemPosition].supplierName == newList[newItemPosition].supplierName

    }

}
