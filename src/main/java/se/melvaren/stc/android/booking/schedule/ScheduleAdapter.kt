/*
 * Shows one day's booking events as cards in a RecyclerView. addAllItems drops every event whose
 * mIsNotification is true. For each card, onBindViewHolder builds two spanned texts. The content
 * text holds the time, an actor-type label and up to five detail lines; their order, visibility
 * and boldness come from TableBookingDetails rows that the holder reloads from the database on
 * each bind. The resources text holds the two all-day values plus resource icons, which appear
 * only when a shared-preference flag is set, and tapping a card passes its Event to
 * ListenerSchedule.
 */
package se.melvaren.stc.android.booking.schedule

import android.content.Context
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import se.melvaren.stc.android.R
import se.melvaren.stc.android.booking.calendar.weekview.helper.ActoreTypeConverter
import se.melvaren.stc.android.booking.calendar.weekview.model.Event
import se.melvaren.stc.android.config.SharedPrefManager
import se.melvaren.stc.android.database.STCDatabase
import se.melvaren.stc.android.database.entites.TableBookingDetails

/**
 * details holds only the events being shown. addAllItems replaces it as a whole list instead of
 * editing it in place.
 */
class ScheduleAdapter(
    private var details: List<Event>,
    private val listener: ListenerSchedule
) : RecyclerView.Adapter<ScheduleAdapter.ScheduleRootVm>() {

    private var isCustomSortingModeEnable = false


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScheduleRootVm {
        return ScheduleRootVm(
            LayoutInflater.from(parent.context).inflate(
                R.layout.list_item_schedule_view,
                parent,
                false
            ), listener, details
        )

    }

    /**
     * Function to update data in view
     */
    override fun onBindViewHolder(holder: ScheduleRootVm, position: Int) {
        val detail = details[position]
        // Reloads the field-order rows before the text is built, so any change to the detail
        // settings appears on the next bind of this card.
        holder.updateOrderList()
        holder.content.text = detail.mPin
        val bob = SpannableStringBuilder()
        // Forces the time to black whatever the TextView's own colour is, and follows it with a
        // non-breaking space before the actor label.
        val link = "<font color=" + "#000000" + ">" + detail.time + "</font>"
        bob.append(
            Html.fromHtml(
                link + "&nbsp"
            )
        )

        // A null or unrecognised actor type adds no label, so the first line holds only the time.
        when (detail.actorType) {
            "PASS" -> {
                bob.append(holder.itemView.context.getString(R.string.pass))
            }
            "TENTATIVE" -> {
                bob.append(holder.itemView.context.getString(R.string.tentative))
            }
            "MILKRUN" -> {
                bob.append(holder.itemView.context.getString(R.string.milkrun))
            }
            "DIRECT" -> {
                bob.append(holder.itemView.context.getString(R.string.direct))
            }
        }

        bob.append("\n")
        // Renders exactly five detail slots, following the order of the first five rows. The table
        // must contain at least five rows or indexing throws, and any rows after the fifth are
        // ignored. A slot adds nothing when its row is hidden or the event's value is empty.
        bob.createTitle(holder.itemView.context, detail, holder.listOfOrder[0])
        bob.createTitle(holder.itemView.context, detail, holder.listOfOrder[1])
        bob.createTitle(holder.itemView.context, detail, holder.listOfOrder[2])
        bob.createTitle(holder.itemView.context, detail, holder.listOfOrder[3])
        bob.createTitle(holder.itemView.context, detail, holder.listOfOrder[4])
        val bobResources = SpannableStringBuilder()


        // Both values must be non-null and differ from "0". For example, "3" and "5" give "3/5",
        // but "3" and "0" show no count at all.
        if (detail.allDayValueOne != null && detail.allDayValueOne != "0" && detail.allDayValueTwo != null && detail.allDayValueTwo != "0") {
            val text = "${detail.allDayValueOne}/${detail.allDayValueTwo}"
            bobResources.append(
                Html.fromHtml(
                    text + "&nbsp"
                )
            )

        }

        // The break is always appended, so the resource icons start on their own line below any
        // count.
        bobResources.append(
            Html.fromHtml(
                "<br>"
            )
        )
        holder.content.text = bob
        // With the preference off, the resources text holds only the count and the line break.
        if (SharedPrefManager.getInstance(holder.itemView.context).resourcesEnableDisable) {
            if (!detail.resources.isNullOrEmpty()) {
                // Converts the stored resources string back into a list of names. The !! means a
                // null result from the converter throws.
                val list = ActoreTypeConverter.fromString(detail.resources!!)!!
                for (item in list) {
                    when (item) {
                        "CRANE" -> {
                            // Each known resource name becomes an image span drawn over a
                            // one-space placeholder, followed by two spaces of gap. Names that are
                            // not recognised add nothing.
                            bobResources.append(
                                " ",
                                ImageSpan(holder.itemView.context, R.drawable.ic_crane_lb), 0
                            )
                            bobResources.append("  ")

                        }
                        "TOOLS" -> {
                            bobResources.append(
                                " ",
                                ImageSpan(holder.itemView.context, R.drawable.ic_tools_lb), 0
                            )
                            bobResources.append("  ")


                        }
                        "TRUCK" -> {
                            bobResources.append(
                                " ",
                                ImageSpan(holder.itemView.context, R.drawable.ic_truck_lb), 0
                            )
                            bobResources.append("  ")


                        }
                        "MANPOWER" -> {
                            bobResources.append(
                                " ",
                                ImageSpan(holder.itemView.context, R.drawable.ic_people_lb), 0
                            )
                            bobResources.append("  ")

                        }
                        "FORKLIFT" -> {
                            bobResources.append(
                                " ",
                                ImageSpan(holder.itemView.context, R.drawable.ic_fork_lb), 0
                            )
                            bobResources.append("  ")


                        }
                    }
                }
            }
        }

        holder.resources.text = bobResources
        // The card background takes the event's own colour value.
        holder.wrapper.setCardBackgroundColor(detail.color)

        holder.itemView.setOnClickListener {
            listener.onClickEvent(details[position])
        }

    }


    /**
     * Adds one detail line for a row whose id is PIN, REFERENCE, SUPPLIER, BOOKED_BY or
     * ADDITIONAL_INFO. The line is added only when the row's isShow is true and the event's
     * matching value is non-empty, and it is preceded by a newline. Rows with isBold set are
     * wrapped in <b>, and any other id adds nothing. isShow is force-unwrapped for every matched
     * id, and isBold is force-unwrapped whenever a line is added, so a null in either throws. The
     * builder is returned, but callers ignore it.
     */
    private fun SpannableStringBuilder.createTitle(
        requireContext: Context,
        data: Event,
        order: TableBookingDetails
    ): SpannableStringBuilder {
        when (order.id) {
            "PIN" -> {
                // Example: with isShow and isBold both true and mPin "1234", this appends a
                // newline followed by the bold text "<pin label>: 1234".
                if (order.isShow!! && data.mPin != null && data.mPin.isNotEmpty()) {
                    val link = "${requireContext.getString(R.string.pin)}: " + "${data.mPin}"

                    append("\n")
                    append(
                        Html.fromHtml(
                            if (order.isBold!!)
                                "<b>" + link + "</b> "
                            else
                                link
                        )
                    )
                }
            }
            "REFERENCE" -> {
                if (order.isShow!! && data.mReference != null && data.mReference.isNotEmpty()) {
                    val link = "${requireContext.getString(R.string.reference_)}" + data.mReference

                    append("\n")
                    append(
                        Html.fromHtml(
                            if (order.isBold!!)
                                "<b>" + link + "</b> "
                            else
                                link
                        )
                    )
                }
            }
            "SUPPLIER" -> {
                if (order.isShow!! && data.mSupplier != null && data.mSupplier.isNotEmpty()) {
                    val link =
                        "${requireContext.getString(R.string.supplier)}: " + "${data.mSupplier}"

                    append("\n")
                    append(
                        Html.fromHtml(
                            if (order.isBold!!)
                                "<b>" + link + "</b> "
                            else
                                link
                        )
                    )
                }
            }
            "BOOKED_BY" -> {
                if (order.isShow!! && data.mBookedBy != null && data.mBookedBy.isNotEmpty()) {
                    val link =
                        "${requireContext.getString(R.string.booked_by)}: " + "${data.mBookedBy}"

                    append("\n")

                    append(
                        Html.fromHtml(
                            if (order.isBold!!)
                                "<b>" + link + "</b> "
                            else
                                link
                        )
                    )
                }
            }
            "ADDITIONAL_INFO" -> {
                if (order.isShow!! && data.mAdditionalInfo.isNotEmpty()) {
                    val link =
                        "${requireContext.getString(R.string.addition_info)}: " + data.mAdditionalInfo

                    append("\n")
                    append(
                        Html.fromHtml(
                            if (order.isBold!!)
                                "<b>" + link + "</b> "
                            else
                                link
                        )
                    )
                }
            }

        }
        return this
    }

    override fun getItemCount(): Int {
        return details.size
    }

    /**
     * groupBy splits the events by their notification flag, and only the false group is kept, in
     * its original order. For example, flags false, true, false leave two events. When every event
     * is a notification, the map has no false key and details becomes empty.
     */
    fun addAllItems(list: List<Event>) {
        details = list.groupBy {
            it.mIsNotification
        }[false] ?: arrayListOf<Event>()
        notifyDataSetChanged()
    }
    fun getAllItems(): List<Event> {
        return details
    }

    /**
     * Each holder looks up its views and fetches its database handle once, then keeps them through
     * recycling.
     */
    class ScheduleRootVm(itemView: View, listener: ListenerSchedule, details: List<Event>) :
        RecyclerView.ViewHolder(itemView) {
        val content = itemView.findViewById<TextView>(R.id.tvContent)
        val resources = itemView.findViewById<TextView>(R.id.tvResources)

        val wrapper = itemView.findViewById<CardView>(R.id.cardView)
        var database = STCDatabase.getAppDatabase(context = itemView.context)
        /**
         * Stays empty until updateOrderList runs, so it must be refreshed before createTitle
         * indexes into it.
         */
        var listOfOrder = arrayListOf<TableBookingDetails>()
        fun updateOrderList() {
            // Copies the DAO result into a new list. A null database, DAO or result throws
            // NullPointerException.
            listOfOrder = ArrayList(database!!.bookingDetailsDAO()!!.all!!)
        }

    }

    /**
     * Receives the Event behind a tapped card. ScheduleDayAdapter also calls it when its
     * notification summary card is tapped.
     */
    interface ListenerSchedule {
        fun onClickEvent(data: Event)
    }

}
