/*
 * Shows recipients as a single-choice checklist keyed by userId. The list is replaced as a whole
 * through the recipients property, which diffs the old list against the new one so only changed
 * rows rebind. A row tap stores that row's userId in currentSelection and rebinds every row, so
 * only the tapped row's box is checked. The activity reads the choice back through
 * getSelectedRecipient.
 */
package se.melvaren.stc.android.recipient

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import se.melvaren.stc.android.R

class RecipientSelectorAdapter : RecyclerView.Adapter<RecipientSelectorAdapter.RecipientVH>() {

    private var selectedRecipient: RecipientUIModel? = null
    /**
     * userId of the checked row. It is kept across list replacement, so a row that is filtered out
     * and then back in stays checked.
     */
    private var currentSelection: String? = null

    var recipients: List<RecipientUIModel> = emptyList()
        get() = field
        set(values) {
            // The diff needs the old list, so it is computed before field is replaced. Updates are
            // dispatched afterwards, so getItemCount already reports the new size.
            val result = DiffUtil.calculateDiff(Diff(field, values))
            field = values
            result.dispatchUpdatesTo(this)
        }

    fun setSelectedRecipient(selectedRecipient: RecipientUIModel?) {
        this.selectedRecipient = selectedRecipient
    }

    fun getSelectedRecipient() : RecipientUIModel? {
        // Searches only the current, possibly filtered, list.
        return recipients.firstOrNull{ it.userId == currentSelection}
    }

    fun setPreviouslySelectedRecipientIfNeeded(previousRecipient: String?) {

        // Skips when a row is already picked, so a refresh never overrides a manual choice.
        // Example: fullName "Anna Berg" with company "Depot" matches "Anna Berg (Depot)"; with a
        // null company, only "Anna Berg" matches.
        if (previousRecipient != null && currentSelection == null) {
            for (i in 0 until recipients.size) {
                var name = this.recipients[i].company
                name = if (name == null) {
                    this.recipients[i].fullName
                } else {
                    this.recipients[i].fullName + " (" + name + ")"
                }

                if (name == previousRecipient) {
                    this.currentSelection = this.recipients[i].userId
                    this.notifyItemChanged(i)
                    break
                }
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecipientVH =
        RecipientVH(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_recipient_selection, parent, false)
        )

    inner class RecipientVH(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val check: CheckBox = itemView.findViewById(R.id.check)
        val tvRecipient: TextView = itemView.findViewById(R.id.tvRecipient)

        init {
            itemView.setOnClickListener {
                val position = adapterPosition
                // adapterPosition is NO_POSITION while the row is being removed or laid out, so a
                // tap at that moment is ignored.
                if (position != RecyclerView.NO_POSITION) {
                    currentSelection = recipients[position].userId
                    notifyDataSetChanged()
                }
            }
        }
    }

    override fun getItemCount(): Int = recipients.size

    override fun onBindViewHolder(holder: RecipientVH, position: Int) {
        holder.check.isChecked = recipients[position].userId == currentSelection
        holder.tvRecipient.text = recipients[position].fullName
    }

    class Diff(
        private val oldList: List<RecipientUIModel>,
        private val newList: List<RecipientUIModel>
    ) : DiffUtil.Callback() {

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            oldList[oldItemPosition].userId == newList[newItemPosition].userId

        override fun getOldListSize(): Int = oldList.size

        override fun getNewListSize(): Int = newList.size

        /**
         * Only fullName is compared because it is the only field a row displays.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            oldList[oldItemPosition].fullName == newList[newItemPosition].fullName
    }
}
