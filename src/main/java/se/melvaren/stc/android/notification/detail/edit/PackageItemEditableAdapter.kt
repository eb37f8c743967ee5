/*
 * Shows a list of packages as editable rows and writes every edit straight back into the
 * PackageItem objects of the current list. Each row's listeners are created once per view holder.
 * They look up the row's current adapterPosition whenever they fire, so a recycled holder always
 * edits the item it is bound to. Menu, scan, type and description actions are passed to the
 * constructor callbacks, either as a position or as the item itself. Expand and collapse state is
 * kept by position in expandedItems and is applied again on every bind.
 */
package se.melvaren.stc.android.notification.detail.edit

import android.animation.ObjectAnimator
import android.text.TextUtils
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import se.melvaren.stc.android.R
import se.melvaren.stc.android.config.afterTextChanged
import se.melvaren.stc.android.net.model.PackageItem

class PackageItemEditableAdapter(
    private val onDuplicatePackageClicked: (PackageItem) -> Unit,
    private val onDeletePackageClicked: (Int) -> Unit,
    private val onDuplicateMultipleClicked: (PackageItem) -> Unit,
    private val onTrackingRefScanClicked: (Int) -> Unit,
    private val onTypeClicked: (Int) -> Unit,
    private val onDescriptionClicked: (Int) -> Unit
) : RecyclerView.Adapter<PackageItemEditableAdapter.PackageItemEditableVH>() {

    /**
     * Holds the expanded state for each adapter position. It is keyed by index, not by item, and a
     * missing key counts as collapsed.
     */
    private val expandedItems = SparseBooleanArray()

    var items = emptyList<PackageItem>()
        set(value) {
            // Clearing this before the full refresh makes every row of a newly assigned list start
            // collapsed.
            expandedItems.clear()
            field = value
            notifyDataSetChanged()
        }

    inner class PackageItemEditableVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val etTrackingRef: EditText = itemView.findViewById(R.id.etTrackingRef)
        val etCustomerRef: EditText = itemView.findViewById(R.id.etCustomerRef)
        val etHeight: EditText = itemView.findViewById(R.id.etHeight)
        val etWeight: EditText = itemView.findViewById(R.id.etWeight)
        val etLength: EditText = itemView.findViewById(R.id.etLength)
        val etWidth: EditText = itemView.findViewById(R.id.etWidth)
        val tvPackageType: TextView = itemView.findViewById(R.id.tvPackageType)
        val tvDescription: TextView = itemView.findViewById(R.id.tvDescription)
        val tvPackagePosition: TextView = itemView.findViewById(R.id.tvPackagePosition)
        val extraContent: View = itemView.findViewById(R.id.extraContent)
        val ivArrow: ImageView = itemView.findViewById(R.id.ivArrow)

        init {
            ivArrow.setOnClickListener {
                // Returns NO_POSITION while the holder has no bound position, for example during a
                // pending layout change. Each listener below skips its work in that case.
                val pos = adapterPosition

                if (pos != RecyclerView.NO_POSITION) {

                    // Toggles the stored state. An unseen position reads as false, so the first
                    // tap expands the row.
                    val expanded = !expandedItems.get(pos, false)
                    expandedItems.put(pos, expanded)

                    if (expanded) {
                        extraContent.visibility = View.VISIBLE

                        // Animates from the arrow's current angle to 180 degrees. These end angles
                        // match the fixed rotations that onBindViewHolder sets, so a rebound row
                        // looks the same as an animated one.
                        val animator = ObjectAnimator.ofFloat(ivArrow, "rotation", 180f)
                        animator.duration = 300
                        animator.start()
                    } else {
                        extraContent.visibility = View.GONE

                        val animator = ObjectAnimator.ofFloat(ivArrow, "rotation", 90f)
                        animator.duration = 300
                        animator.start()
                    }
                }
            }

            itemView.findViewById<ImageView>(R.id.ivTrackingRefScan).setOnClickListener {
                val position = adapterPosition

                if (position != RecyclerView.NO_POSITION) {
                    onTrackingRefScanClicked(position)
                }
            }
            itemView.findViewById<RelativeLayout>(R.id.packageTypeContainer).setOnClickListener {
                val position = adapterPosition

                if (position != RecyclerView.NO_POSITION) {
                    onTypeClicked(position)
                }
            }

            itemView.findViewById<RelativeLayout>(R.id.descriptionContainer).setOnClickListener {
                val position = adapterPosition

                if (position != RecyclerView.NO_POSITION) {
                    onDescriptionClicked(position)
                }
            }
            itemView.findViewById<ImageView>(R.id.ivMore).setOnClickListener {
                val position = adapterPosition

                if (position != RecyclerView.NO_POSITION) {
                    // The popup is anchored to the same ivMore icon that was tapped.
                    val popupMenu = PopupMenu(itemView.context, itemView.findViewById<ImageView>(R.id.ivMore))
                    popupMenu.inflate(R.menu.package_item_menu)

                    // Returning true marks the menu click as handled. Unknown ids return false.
                    popupMenu.setOnMenuItemClickListener {
                        when (it.itemId) {
                            R.id.duplicate -> {
                                // The duplicate actions receive the PackageItem object, while
                                // delete receives only its position.
                                onDuplicatePackageClicked.invoke(items[position])
                                true
                            }
                            R.id.duplicate_multuple -> {
                                onDuplicateMultipleClicked.invoke(items[position])
                                true
                            }
                            R.id.delete -> {
                                onDeletePackageClicked.invoke(position)
                                true
                            }
                            else -> false
                        }
                    }
                    popupMenu.show()
                }
            }

            // These watchers are attached once per holder and stay attached across rebinds. Each
            // change is written into whichever item the holder currently shows.
            etTrackingRef.afterTextChanged {
                val position = adapterPosition

                if (position != RecyclerView.NO_POSITION) {
                    // Trimming keeps leading and trailing spaces out of the stored reference.
                    items[position].trackingReference = it.trim().toString()
                }
            }
            etCustomerRef.afterTextChanged {
                val position = adapterPosition

                if (position != RecyclerView.NO_POSITION) {
                    items[position].customReference = it.trim().toString()
                }
            }
            etWeight.afterTextChanged {
                val position = adapterPosition

                if (position != RecyclerView.NO_POSITION) {
                    // Text that does not parse is stored as 0.0. For example, an empty field or
                    // "1,5" gives 0.0, and " 12.5 " is trimmed to give 12.5.
                    items[position].weight = it.trim().toString().toDoubleOrNull() ?: 0.0
                }
            }
            etHeight.afterTextChanged {
                val position = adapterPosition

                if (position != RecyclerView.NO_POSITION) {
                    items[position].height = it.trim().toString().toDoubleOrNull() ?: 0.0
                }
            }
            etWidth.afterTextChanged {
                val position = adapterPosition

                if (position != RecyclerView.NO_POSITION) {
                    items[position].width = it.trim().toString().toDoubleOrNull() ?: 0.0
                }
            }
            etLength.afterTextChanged {
                val position = adapterPosition

                if (position != RecyclerView.NO_POSITION) {
                    items[position].length = it.trim().toString().toDoubleOrNull() ?: 0.0
                }
            }


        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PackageItemEditableVH {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.list_item_package_edit, parent, false)
        return PackageItemEditableVH(itemView)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: PackageItemEditableVH, position: Int) {
        // Shows a 1-based index and the total count. For position 2 in a list of 5, the string
        // resource receives 3 and 5.
        holder.tvPackagePosition.text =
            holder.itemView.context.getString(R.string.package_position, position + 1, items.size)

        // Holders are recycled, so expand state must be set on every bind. Otherwise a row would
        // keep the state of whatever row last used the holder.
        if (expandedItems.get(position, false)) {
            holder.extraContent.visibility = View.VISIBLE
            holder.ivArrow.rotation = 180f
        } else {
            holder.extraContent.visibility = View.GONE
            holder.ivArrow.rotation = 90f
        }

        val packageItem = items[position]

        holder.tvDescription.text = packageItem.description
        holder.tvPackageType.text = packageItem.type

        holder.etTrackingRef.setText(packageItem.trackingReference)
        holder.etCustomerRef.setText(packageItem.customReference)
        // Doubles are shown with Kotlin's toString, so a zero value appears as "0.0" rather than
        // an empty field.
        holder.etHeight.setText(packageItem.height.toString())
        holder.etWidth.setText(packageItem.width.toString())
        holder.etLength.setText(packageItem.length.toString())
        holder.etWeight.setText(packageItem.weight.toString())

        // TextUtils.isEmpty is true for both null and "", so a missing description or type hides
        // its label.
        holder.tvDescription.visibility =  if (TextUtils.isEmpty(packageItem.description)) View.GONE else View.VISIBLE
        holder.tvPackageType.visibility =  if (TextUtils.isEmpty(packageItem.type)) View.GONE else View.VISIBLE
    }
}
