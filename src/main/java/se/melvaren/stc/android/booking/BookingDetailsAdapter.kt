/*
 * Backs a reorderable RecyclerView of booking detail rows. Each row is labelled by its id and has
 * a show checkbox and a bold switch. The adapter and each view holder share one details list.
 * Checkbox and switch clicks write isShow or isBold into the row at the holder's position. A drag
 * started by touching a row is applied by onRowMoved as a series of swaps. After either kind of
 * change, the whole list is passed to the listener's onUpdateBookingDetails.
 */
package se.melvaren.stc.android.booking

import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.Switch
import androidx.recyclerview.widget.RecyclerView
import java.util.Collections
import se.melvaren.stc.android.R
import se.melvaren.stc.android.database.STCDatabase
import se.melvaren.stc.android.database.entites.TableBookingDetails

class BookingDetailsAdapter(
        private val startDragListener: BookingVH.OnStartDragListener,
        var listnerFrom: ListenerBookingDetails,
        private var details: ArrayList<TableBookingDetails>)
    : RecyclerView.Adapter<BookingDetailsAdapter.BookingVH>(), ItemMoveCallbackListener.Listener {


    private var listner: ListenerBookingDetails = listnerFrom
    private var isCustomSortingModeEnable = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookingVH =
            BookingVH(LayoutInflater.from(parent.context).inflate(R.layout.list_item_booking_details, parent, false), listner,details)

    override fun onBindViewHolder(holder: BookingVH, position: Int) {

        val title = details[position]
        // Rebinding keeps the holder's click handlers writing into the list the adapter holds now,
        // since addAllItems can replace that list.
        holder.boundDetails = details
        // An id not among these five leaves the label with whatever text the recycled view last
        // showed.
        when (title.id) {
            "SUPPLIER" -> {
                holder.cbDetails.text = holder.itemView.context.getString(R.string.supplier)
            }
            "PIN" -> {
                holder.cbDetails.text = holder.itemView.context.getString(R.string.pin)
            }
            "BOOKED_BY" -> {
                holder.cbDetails.text = holder.itemView.context.getString(R.string.booked_by)
            }
            "ADDITIONAL_INFO" -> {
                holder.cbDetails.text = holder.itemView.context.getString(R.string.addition_info)
            }
            "REFERENCE" -> {
                holder.cbDetails.text = holder.itemView.context.getString(R.string.booking_reference)
            }
        }
        // A null flag leaves the view as it is, and the checked state is only set when it differs.
        if (title.isBold != null && holder.swDetails.isChecked != title.isBold) holder.swDetails.isChecked = title.isBold!!
        if (title.isShow != null && holder.cbDetails.isChecked != title.isShow) holder.cbDetails.isChecked = title.isShow!!
        // Returning true consumes every touch, so a press anywhere on the row starts a drag.
        holder.itemView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                startDragListener.onStartDrag(holder)
            }
            true
        }
    }

    override fun getItemCount(): Int = details.size

    fun addAllItems(list: ArrayList<TableBookingDetails>){
        // Swaps in the caller's list rather than a copy, and existing holders pick it up on their
        // next bind.
        details=list
        notifyDataSetChanged()
    }


    fun getAllItems(): ArrayList<TableBookingDetails>{
        return details
    }

    /**---------------------------------------------------------------------------
     * ItemMoveCallbackListener
     --------------------------------------------------------------------------*/

    override fun onRowMoved(fromPosition: Int, toPosition: Int) {
        // Adjacent swaps move the item one step at a time. For example, moving 0 to 2 swaps 0 with
        // 1 and then 1 with 2, which keeps the other rows in order.
        if (fromPosition < toPosition) {
            for (i in fromPosition until toPosition) {
                Collections.swap(details, i, i + 1)
            }
        } else {
            for (i in fromPosition downTo toPosition + 1) {
                Collections.swap(details, i, i - 1)
            }
        }

        // The listener gets the new order before the view animates the move.
        listner.onUpdateBookingDetails(details)
        notifyItemMoved(fromPosition, toPosition)
    }

    override fun onRowSelected(itemViewHolder: BookingVH) {
    }

    override fun onRowClear(itemViewHolder: BookingVH) {
    }

    class BookingVH(itemView: View, listner: ListenerBookingDetails, details: ArrayList<TableBookingDetails>) : RecyclerView.ViewHolder(itemView) {
        val cbDetails: CheckBox = itemView.findViewById(R.id.cbDetailsLable)
        val swDetails: Switch = itemView.findViewById(R.id.swDetails)
        val ivMove: ImageView = itemView.findViewById(R.id.ivMove)
        var database: STCDatabase? = STCDatabase.getAppDatabase(itemView.context)
        var boundDetails: ArrayList<TableBookingDetails> = details

        init {
            cbDetails.setOnClickListener({
                // adapterPosition is the holder's current position, so the flag goes to the row
                // that is shown, even after moves.
                boundDetails.get(adapterPosition).isShow = cbDetails.isChecked
                listner.onUpdateBookingDetails(boundDetails)
            })

            swDetails.setOnClickListener({
                boundDetails.get(adapterPosition).isBold = swDetails.isChecked
                listner.onUpdateBookingDetails(boundDetails)
            })

        }

        interface OnStartDragListener {
            fun onStartDrag(viewHolder: RecyclerView.ViewHolder)
        }
    }

    interface ListenerBookingDetails {
        fun onUpdateBookingDetails(details: ArrayList<TableBookingDetails>)
        fun onUpdateBookingDetails()
    }

}
