/*
 * RecyclerView adapter that renders ActorModel rows, choosing a layout and holder from each item's
 * ActorViewType and forwarding taps to an ActorListener. getItemViewType turns the enum into
 * integer codes, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills only
 * the holders that show per-item data. The add-vehicle and gates holders carry fixed content set
 * when they are created. update swaps the whole list and forces a full rebind.
 */
package se.melvaren.stc.android.actor

import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import se.melvaren.stc.android.R

class ActorAdapter(
    private val listener: ActorListener,
    var items: List<ActorModel> = mutableListOf()
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var adapter: GateAdapter? = null

    /**
     * Integer view-type codes that getItemViewType returns and onCreateViewHolder switches on.
     */
    companion object {
        const val ENTRANCE_AND_EXIT = 1
        const val SECONDARY = 2
        const val ENTRANCE_ONLY = 3
        const val RECIPIENT = 4
        const val ADD_VEHICLE_NO = 5
        const val EDIT_VEHICLE_NO = 6
        const val VIEW_GATES = 7
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // Entrance-and-exit and entrance-only rows keep separate codes but share the main
            // actor layout and holder.
            ENTRANCE_AND_EXIT, ENTRANCE_ONLY -> ActorVH(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_actor_main, parent, false)
            )
            SECONDARY -> ActorVH(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_actor_secondary, parent, false)
            )
            RECIPIENT -> RecipientVH(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_recipient, parent, false)
            )
            ADD_VEHICLE_NO -> AddVehicleNumberVH(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_add_vehicle_no, parent, false)
            )
            EDIT_VEHICLE_NO -> EditVehicleNumberVH(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_edit_vehicle_no, parent, false)
            )
            // The gates row reuses the add-vehicle layout, and ViewGatesVH relabels its button,
            // icon and description in init.
            VIEW_GATES -> ViewGatesVH(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_add_vehicle_no, parent, false)
            )
            else -> EmptyVH(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_actor_main, parent, false)
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Only these three holders read item data; the others keep whatever content they got when
        // created.
        if (holder is ActorVH) holder.bind(items[position])
        else if (holder is RecipientVH) holder.bind(items[position])
        else if (holder is EditVehicleNumberVH) holder.bind(items[position])
    }

    override fun getItemCount() = items.size

    /**
     * The when has no else branch, so a new ActorViewType value fails to compile until it is
     * mapped here.
     */
    override fun getItemViewType(position: Int): Int {
        return when (items[position].type) {
            ActorViewType.ENTRANCE_AND_EXIT -> ENTRANCE_AND_EXIT
            ActorViewType.SECONDARY -> SECONDARY
            ActorViewType.ADD_VEHICLE_NO -> ADD_VEHICLE_NO
            ActorViewType.ENTRANCE_ONLY -> ENTRANCE_ONLY
            ActorViewType.RECIPIENT -> RECIPIENT
            ActorViewType.EDIT_VEHICLE_NO -> EDIT_VEHICLE_NO
            ActorViewType.VIEW_GATES -> VIEW_GATES
        }
    }

    /**
     * A tap asks the listener to add a plate number (isEditing false); no item data is bound.
     */
    inner class AddVehicleNumberVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.findViewById<Button>(R.id.btnAddVehicleNumber)
                .setOnClickListener { listener.onPlateNumberClicked(false) }
        }
    }

    /**
     * Shows the current number from mainText, and the Edit label tells the listener that isEditing
     * is true.
     */
    inner class EditVehicleNumberVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvVehicleNumber: TextView = itemView.findViewById(R.id.tvVehicleNumber)

        init {
            itemView.findViewById<TextView>(R.id.tvEdit)
                .setOnClickListener { listener.onPlateNumberClicked(true) }
        }

        fun bind(item: ActorModel) {
            tvVehicleNumber.text = item.mainText
        }
    }

    inner class RecipientVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvRecipientName: TextView = itemView.findViewById(R.id.tvRecipientName)
        private val tvMobile: TextView = itemView.findViewById(R.id.tvMobile)
        private val tvCompany: TextView = itemView.findViewById(R.id.tvCompany)
        private val ivMobileIcon: ImageView = itemView.findViewById(R.id.ivMobileIcon)
        private val ivCompanyIcon: ImageView = itemView.findViewById(R.id.ivCompanyIcon)

        /**
         * The mobile number is drawn underlined, and a tap sends that row's secondaryTextOne to
         * the listener.
         */
        init {
            tvMobile.paintFlags = tvRecipientName.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            tvMobile.setOnClickListener {
                // adapterPosition is NO_POSITION when the holder has been removed or a layout is
                // pending after a data change, so the tap is dropped rather than indexing items.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener

                // Reads the current list at tap time, not a bound value, and a null number sends
                // nothing.
                val mobile = items[adapterPosition].secondaryTextOne
                mobile?.let { listener.onPhoneClicked(it) }
            }
        }

        /**
         * When the mobile or company text is null, that line and its icon are set to GONE,
         * collapsing their space; an empty string still shows the line.
         */
        fun bind(item: ActorModel) {
            tvRecipientName.text = item.mainText

            if (item.secondaryTextOne != null) {
                ivMobileIcon.visibility = View.VISIBLE
                tvMobile.visibility = View.VISIBLE
                tvMobile.text = item.secondaryTextOne
            } else {
                ivMobileIcon.visibility = View.GONE
                tvMobile.visibility = View.GONE
            }

            if (item.secondaryTextTwo != null) {
                ivCompanyIcon.visibility = View.VISIBLE
                tvCompany.visibility = View.VISIBLE
                tvCompany.text = item.secondaryTextTwo
            } else {
                ivCompanyIcon.visibility = View.GONE
                tvCompany.visibility = View.GONE
            }
        }
    }

    /**
     * Reuses the add-vehicle layout ids, reading btnAddVehicleNumber as a TextView, which works
     * because Button extends TextView.
     */
    inner class ViewGatesVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val btnViewGates = itemView.findViewById<TextView>(R.id.btnAddVehicleNumber)
        private val tvDescription: TextView = itemView.findViewById(R.id.tvDescription)
        private val ivIcon: ImageView = itemView.findViewById(R.id.ivIcon)

        init {
            btnViewGates.setText(R.string.view_gates)
            ivIcon.setImageResource(R.drawable.ic_gate)
            tvDescription.setText(R.string.gates)
            btnViewGates.setOnClickListener { listener.onViewGatesClicked() }
        }
    }

    /**
     * Not inner, since it never calls the listener. findViewById yields null when a layout lacks
     * an id, so the two secondary lines are set only where they exist.
     */
    class ActorVH(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val tvMain = itemView.findViewById<TextView>(R.id.tvMain)
        private val tvSecondaryOne = itemView.findViewById<TextView?>(R.id.tvSecondaryOne)
        private val tvSecondaryTwo = itemView.findViewById<TextView?>(R.id.tvSecondaryTwo)
        private val tvDescription = itemView.findViewById<TextView>(R.id.tvDescription)

        private val ivIcon: ImageView = itemView.findViewById(R.id.ivIcon)

        fun bind(item: ActorModel) {
            tvMain.text = item.mainText
            tvSecondaryOne?.let { it.text = item.secondaryTextOne }
            tvSecondaryTwo?.let { it.text = item.secondaryTextTwo }
            // descriptionRes and iconRes are resource ids, and setText throws if the id is not
            // found in the app's resources.
            tvDescription.setText(item.descriptionRes)
            ivIcon.setImageResource(item.iconRes)
        }
    }

    /**
     * Fallback holder for unmapped view types, whose bind would hide the whole row.
     */
    class EmptyVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind() {
            itemView.visibility = View.GONE
        }
    }

    /**
     * Replaces the list by reference, drops the gate adapter reference and redraws every row
     * through notifyDataSetChanged, with no per-item change animations.
     */
    fun update(items: List<ActorModel>) {
        this.items = items
        adapter = null
        notifyDataSetChanged()
    }
}
