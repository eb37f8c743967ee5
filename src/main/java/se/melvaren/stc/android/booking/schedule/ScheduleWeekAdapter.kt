/*
 * Shows a list of weeks, each row holding its own nested vertical list of day entries. addAllItems
 * removes repeated week numbers, sorts the rest by week and replaces the backing list.
 * onBindViewHolder then writes the week header and passes that week's events to the row's
 * ScheduleDayAdapter. Both listeners go through each row holder to its day adapter, so clicks in
 * nested rows reach the same callbacks.
 */
package se.melvaren.stc.android.booking.schedule

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import se.melvaren.stc.android.R

class ScheduleWeekAdapter(
    private var details: ArrayList<ScheduleWeekUiModel>,
    val listener: ScheduleAdapter.ListenerSchedule,
    val listenerWA: BookingWAAdapter.ListenerSchedule
) :
    RecyclerView.Adapter<ScheduleWeekAdapter.ScheduleRootVm>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScheduleRootVm {
        return ScheduleRootVm(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_schedule_week, parent, false),
            listener,
            listenerWA
        )
    }

    override fun onBindViewHolder(holder: ScheduleRootVm, position: Int) {
        val weekData = details[position]
        holder.week.text = holder.itemView.context.resources.getString(R.string.week) + weekData.weekNo
        // Every bound week must have non-null events, or the !! throws while binding.
        holder.shceduleAdapter.addAllItems(weekData.events!!)
        holder.shceduleAdapter.notifyDataSetChanged()


    }

    override fun getItemCount(): Int {
        return details.size
    }


    fun addAllItems(list: ArrayList<ScheduleWeekUiModel>) {
        this.details = list

        // to remove duplicate weeks, then order by week number
        val map: MutableSet<Int?> = HashSet()
        val filteredList: List<ScheduleWeekUiModel> =
            list.filter { map.add(it.weekNo)  }.sortedBy { it.weekNo }
        // Copying into a new ArrayList means removeAll clears the adapter's own list and not the
        // caller's.
        this.details = ArrayList(filteredList)
        notifyDataSetChanged()
    }

    /**
     * Returns the live backing list, so a caller's changes skip any notify call.
     */
    fun getAllItems(): ArrayList<ScheduleWeekUiModel> {
        return  details
    }

    /**
     * ScheduleWeekUiModel does not override equals, so this matches by identity and returns -1 for
     * an equal but distinct instance.
     */
    fun getItemPosition(scheduleWeekUiModel: ScheduleWeekUiModel): Int {
        return details.indexOf(scheduleWeekUiModel)
    }

    fun removeAll() {
        details.clear()
        notifyDataSetChanged()
    }


    class ScheduleRootVm(
        itemView: View,
        listener: ScheduleAdapter.ListenerSchedule,
        listenerWA: BookingWAAdapter.ListenerSchedule
    ) : RecyclerView.ViewHolder(itemView) {


        val week: TextView = itemView.findViewById(R.id.tvWeek)

        val rvWeek: RecyclerView = itemView.findViewById(R.id.rvWeek)


        /**
         * Each holder owns one day adapter and reuses it on every rebind.
         */
        val shceduleAdapter: ScheduleDayAdapter =
            ScheduleDayAdapter(arrayListOf(), listener, listenerWA)



        init {
            this.rvWeek.apply {
                adapter = shceduleAdapter
                layoutManager = LinearLayoutManager(itemView.context)

            }

        }


    }
}
