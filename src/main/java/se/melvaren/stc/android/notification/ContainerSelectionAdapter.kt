/*
 * RecyclerView adapter showing one level of containers, each row with a single-choice checkbox and
 * a drill-down arrow. Assigning containers diffs the old list against the new one with Diff and
 * dispatches only the changes. Tapping a checkbox stores that row's id in currentSelection and
 * redraws every row. Tapping a row that has children passes it to navigateToContainer.
 * selectedContainer is looked up from currentSelection in the current list, so it reads null once
 * that container is no longer listed.
 */
package se.melvaren.stc.android.notification

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import se.melvaren.stc.android.R
import se.melvaren.stc.android.net.model.Container

class ContainerSelectionAdapter(
		private val navigateToContainer: (Container) -> Unit,
		private var isAll: Boolean
) : RecyclerView.Adapter<ContainerSelectionAdapter.ContainerVH>() {

	var containers: List<Container> = emptyList()
		set(value) {
			// The diff must be computed before field is replaced, because Diff needs the old list;
			// dispatching afterwards lets getItemCount report the new size.
			DiffUtil.calculateDiff(Diff(field, value)).also {
				field = value
				it.dispatchUpdatesTo(this)
			}
		}

	/**
	 * Each read searches the current list for currentSelection's id, or returns null if nothing
	 * matches.
	 */
	var selectedContainer: Container? = null
		get() = containers.firstOrNull { it.containerId == currentSelection }
		set(value) {
			field = value
		}

	private var currentSelection: String? = null

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContainerVH {
		return ContainerVH(LayoutInflater.from(parent.context).inflate(R.layout.list_item_container_selection, parent, false))
	}

	override fun getItemCount(): Int = containers.size

	override fun onBindViewHolder(holder: ContainerVH, position: Int) {
		// In isAll mode only AREA or PROJECT rows get a checkbox; otherwise only rows whose
		// booking types include "BLC" do, and a null booking-type list hides it.
		if (isAll) {
			if (containers[position].containerType == "AREA" || containers[position].containerType == "PROJECT")
				holder.check.visibility = View.VISIBLE
			else
				holder.check.visibility = View.GONE
		} else {
			if (containers[position].availableBookingTypes?.contains("BLC") == true)
				holder.check.visibility = View.VISIBLE
			else
				holder.check.visibility = View.GONE
		}
		// Only the row whose id matches currentSelection is checked, which keeps the selection to
		// a single row.
		holder.check.isChecked = containers[position].containerId == currentSelection
		holder.tvContainer.text = containers[position].description
		// INVISIBLE rather than GONE keeps the arrow's space, so leaf rows keep the same layout.
		holder.ivArrow.visibility = if (containers[position].children.isEmpty()) View.INVISIBLE else View.VISIBLE
	}

	inner class ContainerVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
		val check: CheckBox = itemView.findViewById(R.id.check)
		val tvContainer: TextView = itemView.findViewById(R.id.tvContainer)
		val ivArrow: ImageView = itemView.findViewById(R.id.ivArrow)

		init {
			check.setOnClickListener {
				// Clicks that arrive while the holder has no adapter position, such as during
				// removal, are ignored.
				adapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { pos ->
					currentSelection = containers[pos].containerId
					// A full rebind is needed so the previously checked row unchecks.
					notifyDataSetChanged()
				}
			}

			itemView.setOnClickListener {
				adapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { pos ->
					val clickedContainer = containers[pos]
					// Taps on leaf rows do nothing.
					if (clickedContainer.children.isNotEmpty()) {
						navigateToContainer(clickedContainer)
					}
				}
			}
		}
	}

	class Diff(
			private val oldList: List<Container>,
			private val newList: List<Container>
	) : DiffUtil.Callback() {

		override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
			// Items are matched by containerId alone.
			return oldList[oldItemPosition].containerId == newList[newItemPosition].containerId
		}

		override fun getOldListSize(): Int = oldList.size

		override fun getNewListSize(): Int = newList.size

		/**
		 * Only description, type and parent id are compared, so changes to children or booking
		 * types alone do not cause a row to rebind.
		 */
		override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
			val existing = oldList[oldItemPosition]
			val new = newList[newItemPosition]

			if (existing.description != new.description) {
				return false
			}
			if (existing.containerType != new.containerType) {
				return false
			}
			if (existing.parentContainerID != new.parentContainerID) {
				return false
			}

			return true
		}
	}
}
