/*
 * Turns a list of booking events into waiting-area schedule cards in a RecyclerView.
 * onBindViewHolder colours each card by booking status and fills in the supplier, waiting area and
 * unread badge. When an event has a tentative actor, it also builds an inner card from that actor.
 * The holder reloads display settings from the local database on each bind; createTitle uses them
 * to choose, order and bold the detail lines. Card taps go to ListenerSchedule, and addAllItems
 * swaps in a new event list and redraws every row.
 */
package se.melvaren.stc.android.booking.schedule

import android.content.Context
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import se.melvaren.stc.android.R
import se.melvaren.stc.android.booking.calendar.weekview.helper.ActoreTypeConverter
import se.melvaren.stc.android.booking.calendar.weekview.model.Event
import se.melvaren.stc.android.database.STCDatabase
import se.melvaren.stc.android.database.entites.TableBookingDetails

/**
 * Holds the events in a reassignable list, so addAllItems can replace it without creating a new
 * adapter.
 */
class BookingWAAdapter constructor(
    private var details: List<Event>,
    private val listener: ListenerSchedule
) :
    RecyclerView.Adapter<BookingWAAdapter.WaViewHolderVm>() {

    /**
     * The holder gets the listener and the details list as it stands when the holder is created;
     * its init click handler reads that list.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WaViewHolderVm {
        return WaViewHolderVm(
            LayoutInflater.from(parent.context).inflate(R.layout.list_item_wa_schedule, parent, false),
            listener,
            details
        )
    }

    override fun getItemCount(): Int {
        return details.size
    }

    override fun onBindViewHolder(holder: WaViewHolderVm, position: Int) {
        // Stays 0 when the status matches none of the four codes, and setBackgroundResource(0)
        // then clears the actor-type background.
        var icCrane = 0
        // Expected and Proposed cards use off-black actor text, while Confirmed and Denied use
        // white text on their darker backgrounds.
        when (details[position].status) {

            "B_Expected" -> {
                holder.itemView.setBackgroundResource(R.drawable.drawable_expected_background)
                icCrane = R.drawable.drawable_expected_small_background
                holder.actorType.setTextColor(holder.itemView.context.getColor(R.color.offBlack))
            }
            "A_Proposed" -> {
                holder.itemView.setBackgroundResource(R.drawable.drawable_proposed_background)
                icCrane = R.drawable.drawable_proposed_small_background
                holder.actorType.setTextColor(holder.itemView.context.getColor(R.color.offBlack))
            }
            "C_Confirmed" -> {
                holder.itemView.setBackgroundResource(R.drawable.drawable_confirmed_background)
                icCrane = R.drawable.drawable_confirmed_small_background
                holder.actorType.setTextColor(holder.itemView.context.getColor(R.color.mdtp_white))
            }
            "D_Denied" -> {
                holder.itemView.setBackgroundResource(R.drawable.drawable_denied_background)
                icCrane = R.drawable.drawable_denied_small_background
                holder.actorType.setTextColor(holder.itemView.context.getColor(R.color.mdtp_white))
            }
        }

        holder.supplierName.text = details[position].supplierName
        holder.waitingAreaName.text = details[position].waitingAreaName
        // A null or zero count hides both the badge and the message icon; a count of 4 shows both,
        // with the text "4".
        if (details[position].unReadCount != null && details[position].unReadCount != 0) {
            holder.unreadCount.visibility = View.VISIBLE
            holder.ivMessage.visibility = View.VISIBLE
            holder.unreadCount.text = details[position].unReadCount.toString()
        } else {
            holder.unreadCount.visibility = View.GONE
            holder.ivMessage.visibility = View.GONE
        }

        // Everything down to the card colour comes from the tentative actor event, which is
        // decoded from the stored value.
        if (details[position].tentativeActor != null) {

            holder.wrapper.visibility = View.VISIBLE
            val actorEvent = ActoreTypeConverter.toActorEvent(details[position].tentativeActor!!)

            // Reloads the whole booking-details table on every bind; the five reads of listOfOrder
            // below need at least five rows, in the order the DAO returns them.
            holder.updateOrderList()
            holder.content.text = actorEvent.mPin
            val spannableStringBuilder = SpannableStringBuilder()
            // The font tag forces the time to draw black, whatever colour the TextView has.
            val text = "<font color=#000000>${actorEvent.time}</font>" + "&nbsp"
            holder.time.text = Html.fromHtml(text)
            // Maps the actor type code to a localized label; other codes leave the text as it was.
            when (actorEvent.actorType) {
                "PASS" -> holder.actorType.text =
                    holder.itemView.context.getString(R.string.pass)
                "TENTATIVE" -> holder.actorType.text =
                    holder.itemView.context.getString(R.string.tentative)
                "MILKRUN" -> holder.actorType.text =
                    holder.itemView.context.getString(R.string.milkrun)
                "DIRECT" -> holder.actorType.text =
                    holder.itemView.context.getString(R.string.direct)
            }
            // Reuses the small drawable chosen from the booking status above.
            holder.actorType.setBackgroundResource(icCrane)
            // Append the configured title lines in their stored order
            createTitle(
                holder.itemView.context,
                actorEvent,
                holder.listOfOrder[0],
                spannableStringBuilder
            )
            createTitle(
                holder.itemView.context,
                actorEvent,
                holder.listOfOrder[1],
                spannableStringBuilder
            )
            createTitle(
                holder.itemView.context,
                actorEvent,
                holder.listOfOrder[2],
                spannableStringBuilder
            )
            createTitle(
                holder.itemView.context,
                actorEvent,
                holder.listOfOrder[3],
                spannableStringBuilder
            )
            createTitle(
                holder.itemView.context,
                actorEvent,
                holder.listOfOrder[4],
                spannableStringBuilder
            )

            // Collects the resources line: an optional all-day ratio, a line break, then one icon
            // per resource.
            val value = SpannableStringBuilder()
            // Both values must be present and not "0"; for example "3" and "5" give "3/5" followed
            // by a space.
            if (actorEvent.allDayValueOne != null && actorEvent.allDayValueOne != "0" && actorEvent.allDayValueTwo != null && actorEvent.allDayValueTwo != "0") {
                val allDayValue = "${actorEvent.allDayValueOne}/${actorEvent.allDayValueTwo}"
                value.append(Html.fromHtml("$allDayValue" + "&nbsp"))
            }
            value.append(Html.fromHtml("<br>"))
            // Each title starts with "\n", so the content text begins with a line break.
            holder.content.text = spannableStringBuilder

            if (actorEvent.resources != null && actorEvent.resources!!.isNotEmpty()) {
                // Entries that match none of the five resource codes add nothing.
                val valueList = ActoreTypeConverter.fromString(actorEvent.resources!!)!!
                valueList.forEach {
                    when (it) {
                        "CRANE" -> {
                            // The single space is replaced on screen by the icon span; the two
                            // plain spaces that follow keep the icons apart.
                            value.append(" ", ImageSpan(holder.itemView.context, R.drawable.ic_crane_lb), 0)
                            value.append("  ")
                        }
                        "FORKLIFT" -> {
                            value.append(" ", ImageSpan(holder.itemView.context, R.drawable.ic_fork_lb), 0)
                            value.append("  ")
                        }
                        "TOOLS" -> {
                            value.append(" ", ImageSpan(holder.itemView.context, R.drawable.ic_tools_lb), 0)
                            value.append("  ")
                        }
                        "TRUCK" -> {
                            value.append(" ", ImageSpan(holder.itemView.context, R.drawable.ic_truck_lb), 0)
                            value.append("  ")
                        }
                        "MANPOWER" -> {
                            value.append(" ", ImageSpan(holder.itemView.context, R.drawable.ic_people_lb), 0)
                            value.append("  ")
                        }
                    }
                }
            }
            holder.resources.text = value

            // Tints the inner card with the colour carried by the actor event, on top of the
            // status background of the row.
            holder.wrapper.setCardBackgroundColor(actorEvent.color)
        } else {
            // Without a tentative actor, only the supplier, waiting area and unread badge show.
            holder.wrapper.visibility = View.GONE
        }
        // Set on every bind, this replaces the handler from the holder's init block and reads the
        // adapter's current details, so taps follow the list that addAllItems installed.
        holder.itemView.setOnClickListener {
            listener.onClickEvent(details[holder.adapterPosition])
        }
    }

    /**
     * Appends to bob and returns that same builder, so calls can be chained or their return value
     * ignored.
     */
    private fun createTitle(
        context: Context,
        actorEvent: Event,
        order: TableBookingDetails,
        bob: SpannableStringBuilder
    ): SpannableStringBuilder {

        // An id that matches none of the five keys leaves bob unchanged. In each branch, isShow
        // and isBold throw if they are null.
        when (order.id) {
            "SUPPLIER" -> {
                val supplerString = actorEvent.mSupplier
                // A line is written only when the row is set to show and the value is non-empty.
                // For example, supplier "X" with isBold gives a bold "Supplier: X" line, using the
                // localized label.
                if (order.isShow!! && supplerString != null && supplerString.isNotEmpty()) {
                    val title = "${context.getString(R.string.supplier)}: $supplerString"
                    bob.append("\n")
                    bob.append(Html.fromHtml(if (order.isBold!!) "<b>$title</b> " else title))
                }
            }
            "PIN" -> {
                val pin = actorEvent.mPin
                if (order.isShow!! && pin != null && pin.isNotEmpty()) {
                    val title = "${context.getString(R.string.pin)}: $pin"
                    bob.append("\n")
                    bob.append(Html.fromHtml(if (order.isBold!!) "<b>$title</b> " else title))
                }
            }
            "BOOKED_BY" -> {
                val bookedBy = actorEvent.mBookedBy
                if (order.isShow!! && bookedBy != null && bookedBy.isNotEmpty()) {
                    val title = "${context.getString(R.string.booked_by)}: $bookedBy"
                    bob.append("\n")
                    bob.append(Html.fromHtml(if (order.isBold!!) "<b>$title</b> " else title))
                }
            }
            "ADDITIONAL_INFO" -> {
                val additionalInfo = actorEvent.mAdditionalInfo
                // Unlike the other fields, mAdditionalInfo is not checked for null here.
                if (order.isShow!! && additionalInfo.isNotEmpty()) {
                    val title = "${context.getString(R.string.addition_info)}: $additionalInfo"
                    bob.append("\n")
                    bob.append(Html.fromHtml(if (order.isBold!!) "<b>$title</b> " else title))
                }
            }
            "REFERENCE" -> {
                val reference = actorEvent.mReference
                if (order.isShow!! && reference != null && reference.isNotEmpty()) {
                    // No ": " is inserted here; any separator must come from the reference_ string
                    // resource itself.
                    val title = "${context.getString(R.string.reference_)}$reference"
                    bob.append("\n")
                    bob.append(Html.fromHtml(if (order.isBold!!) "<b>$title</b> " else title))
                }
            }
        }
        return bob
    }

    /**
     * Looks up its views once when it is created, so binds do not search the view tree again.
     */
    class WaViewHolderVm(
        itemView: View,
        listener: ListenerSchedule,
        details: List<Event>
    ) :
        RecyclerView.ViewHolder(itemView) {

        val content: TextView = itemView.findViewById(R.id.tvContent)
        val resources: TextView = itemView.findViewById(R.id.tvResources)
        val wrapper: CardView = itemView.findViewById(R.id.cardView)
        val mainWrapper: ConstraintLayout = itemView.findViewById(R.id.mainWrapper)
        val time: TextView = itemView.findViewById(R.id.tvTime)
        val actorType: TextView = itemView.findViewById(R.id.tvActorType)
        val supplierName: TextView = itemView.findViewById(R.id.tvSupplierName)
        val waitingAreaName: TextView = itemView.findViewById(R.id.tvWaitingAreaName)
        val ivMessage: ImageView = itemView.findViewById(R.id.ivMessage)
        val unreadCount: TextView = itemView.findViewById(R.id.tvUnreadCount)

        /**
         * Each holder gets its own database handle from getAppDatabase, using the item view's
         * context.
         */
        var database: STCDatabase? = STCDatabase.getAppDatabase(itemView.context)
        /**
         * Empty until updateOrderList runs, so it must be filled before any index is read.
         */
        var listOfOrder: ArrayList<TableBookingDetails> = arrayListOf()

        /**
         * This handler stays in effect only until the first bind, which replaces it.
         */
        init {
            itemView.setOnClickListener {
                listener.onClickEvent(details[adapterPosition])
            }
        }

        /**
         * Replaces the whole list rather than adding to it, so repeated binds do not stack up
         * duplicate rows.
         */
        fun updateOrderList() {
            listOfOrder = arrayListOf<TableBookingDetails>().apply {
                // Throws if the database, the DAO or its result is null.
                addAll(database!!.bookingDetailsDAO()!!.all!!)
            }
        }
    }

    /**
     * Swaps the list reference and redraws every row; no per-item change events are sent.
     */
    fun addAllItems(list: List<Event>) {
        details = list
        notifyDataSetChanged()
    }

    /**
     * Receives the tapped row's event from the click handlers set on each item view.
     */
    interface ListenerSchedule {
        fun onClickEvent(event: Event)
    }
}
