/*
 * Shows a mutable list of GateModel in a RecyclerView, with each row giving the gate name and
 * container description. Outside sorting mode, a row's background is green when the gate is
 * accessible and red when it is not; sorting mode gives every row the normal background.
 * onMoveGateItem reorders the list passed in, in place, so whoever holds that list sees the new
 * order.
 */
package se.melvaren.stc.android.actor

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.Collections
import se.melvaren.stc.android.R

class GateAdapter(val gates: MutableList<GateModel>) :
    RecyclerView.Adapter<GateAdapter.GateVH>() {

    /**
     * onBindViewHolder reads this flag, so change it only through enableCustomSortingMode, which
     * rebinds the rows.
     */
    private var isCustomSortingModeEnable = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GateVH {
        val viewById =
            LayoutInflater.from(parent.context).inflate(R.layout.list_item_gate, parent, false)
        return GateVH(viewById)
    }

    override fun onBindViewHolder(holder: GateVH, position: Int) {
        val gate = gates[position]
        holder.tvGate.text = gate.name
        if (isCustomSortingModeEnable) {
            holder.itemView.setBackgroundResource(R.drawable.bg_gate_normal)
        } else {
            if (gate.isAccessible) holder.itemView.setBackgroundResource(R.color.green)
            else holder.itemView.setBackgroundResource(R.color.red)
        }
        holder.tvContainerDesc.text = gate.containerDesc
    }

    override fun getItemCount(): Int = gates.count()

    fun enableCustomSortingMode(enable: Boolean) {
        // Skips a full rebind when the mode is unchanged.
        if (isCustomSortingModeEnable != enable) {
            isCustomSortingModeEnable = enable
            notifyDataSetChanged()
        }
    }

    fun onMoveGateItem(fromPosition: Int, toPosition: Int) {
        // Adjacent swaps shift the item one slot at a time, which matches the meaning of
        // notifyItemMoved; moving 1 to 3 turns [A,B,C,D] into [A,C,D,B].
        if (fromPosition < toPosition) {
            for (i in fromPosition until toPosition) {
                Collections.swap(gates, i, i + 1)
            }
        } else {
            for (i in fromPosition downTo toPosition + 1) {
                Collections.swap(gates, i, i - 1)
            }
        }
        notifyItemMoved(fromPosition, toPosition)
    }

    class GateVH(item: View) : RecyclerView.ViewHolder(item) {
        val tvGate: TextView = item.findViewById(R.id.tvGate)
        val ivIcon: ImageView = item.findViewById(R.id.ivIcon)
        val tvContainerDesc: TextView = item.findViewById(R.id.tvContainerDesc)
    }
}
