/*
 * Shows a vertical list of days, and each day row hosts two nested lists and a summary card. In
 * onBindViewHolder, all of the day's events go to a nested ScheduleAdapter, which drops
 * notifications. The first non-WA notification fills the summary card, and WA notifications go to
 * a nested BookingWAAdapter. Both nested adapters are created once per holder and reused as
 * holders are recycled, so each bind replaces their contents.
 */
package se.melvaren.stc.android.booking.schedule

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import se.melvaren.stc.android.R

class ScheduleDayAdapter(
    private var details: List<ScheduleDayUiModel>,
    val listener: ScheduleAdapter.ListenerSchedule,
    val listnerWA: BookingWAAdapter.ListenerSchedule
) : RecyclerView.Adapter<ScheduleDayAdapter.ScheduleVm>() {

    private var isCustomSortingModeEnable = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScheduleVm {
        return ScheduleVm(
            LayoutInflater.from(parent.context).inflate(
                R.layout.list_item_schedule_day,
                parent,
                false
            ),listener,listnerWA
        )
    }

    override fun onBindViewHolder(holder: ScheduleVm, position: Int) {

        val data = details[position]
        holder.date.text = data.date
        // events must not be null. The nested adapter keeps only the events that are not
        // notifications.
        holder.shceduleAdapter.addAllItems(data.events!!)
        // Notifications are split by isWANotification: plain ones feed the summary card and WA
        // ones feed rvWA.
        val listNote=data.events!!.filter { it.mIsNotification && !it.isWANotification }
        val listWANote=data.events!!.filter { it.mIsNotification && it.isWANotification }
        // Only the first plain notification is shown, so with two of them the second is ignored.
        // tvSecond gets a leading slash so the pair reads like "3/5".
        if(listNote.isNotEmpty()){
            holder.cardNotification.visibility=View.VISIBLE
            holder.tvFirst.text=listNote[0].allDayValueOne
            holder.tvSecond.text="/"+listNote[0].allDayValueTwo

            if(listNote[0].imaageAvailable){
                holder.ivIsImage.findViewById<ImageView>(R.id.ivIsImage).visibility=View.VISIBLE
            }else{
                holder.ivIsImage.findViewById<ImageView>(R.id.ivIsImage).visibility=View.GONE
            }

            // Tapping the summary card reports that first notification through the same listener
            // the event cards use.
            holder.cardNotification.setOnClickListener {
                listener.onClickEvent(listNote[0])
            }

        }else{
            // Hiding the card when there are no notifications stops a recycled holder from showing
            // the previous day's card.
            holder.cardNotification.visibility=View.GONE
        }
        if(listWANote.isNotEmpty()){
            holder.rvWA.visibility=View.VISIBLE
            holder.waAdapter.addAllItems(listWANote)

        }else{
            // Only the list's visibility changes here. waAdapter keeps its previous items until WA
            // notifications arrive again.
            holder.rvWA.visibility=View.GONE
        }
        holder.shceduleAdapter.notifyDataSetChanged()
    }


    override fun getItemCount(): Int {
        return details.size
    }

    class ScheduleVm(itemView: View,listener: ScheduleAdapter.ListenerSchedule,    listnerWA: BookingWAAdapter.ListenerSchedule) : RecyclerView.ViewHolder(itemView) {
        val date = itemView.findViewById<TextView>(R.id.tvDate)
        val rvDay = itemView.findViewById<RecyclerView>(R.id.rvDay)
        val rvWA = itemView.findViewById<RecyclerView>(R.id.rvWA)
        val cardNotification = itemView.findViewById<CardView>(R.id.cardNotification)
        val tvFirst = itemView.findViewById<TextView>(R.id.tvFirstText)
        val ivIsImage = itemView.findViewById<ImageView>(R.id.ivIsImage)
        val tvSecond = itemView.findViewById<TextView>(R.id.tvSecondText)

        /**
         * Each day row owns its own nested adapters, which start empty and are filled on bind.
         */
        val shceduleAdapter = ScheduleAdapter(arrayListOf(),listener)
        val waAdapter = BookingWAAdapter(arrayListOf(),listnerWA)

        init {

            rvDay.adapter = shceduleAdapter
            rvDay.layoutManager = LinearLayoutManager(itemView.context)

            rvWA.adapter = waAdapter
            rvWA.layoutManager = LinearLayoutManager(itemView.context)
        }
    }

    /**
     * Replaces all the days and redraws every row, which rebinds each nested adapter.
     */
    fun addAllItems(list: List<ScheduleDayUiModel>) {
        details = list
        notifyDataSetChanged()
    }

    fun getAllItems(): List<ScheduleDayUiModel> {
        return details
    }



}
