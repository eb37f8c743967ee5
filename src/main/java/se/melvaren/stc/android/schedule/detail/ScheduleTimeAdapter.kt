/*
 * Feeds a RecyclerView with schedule cells. getItemViewType maps each SchedulePartType to one of
 * four view types, and onCreateViewHolder builds the matching holder. onBindViewHolder then styles
 * each holder by the item's exact type. Day cells are plain TextViews built in code, sized to
 * itemHeight times daySpanCount. Time cells inflate a layout with a period text and a truck icon,
 * and header and footer cells stretch across every column under a StaggeredGridLayoutManager.
 * updateItems swaps the list and rebinds everything.
 */
package se.melvaren.stc.android.schedule.detail

import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import se.melvaren.stc.android.R

/**
 * itemHeight is one span unit in pixels, because bind multiplies it by daySpanCount to set a
 * layout height.
 */
class ScheduleTimeAdapter(
    private var items: List<SchedulePartListModel>,
    private val itemHeight: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * A full data-set change is signalled, so every visible row rebinds and no item animations
     * run.
     */
    fun updateItems(items: List<SchedulePartListModel>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        return when (viewType) {
            DAY -> {
                // Day cells have no layout file, so the TextView itself is the item view and
                // DayVH's tvDay and itemView are the same object.
                val dayTextView = TextView(parent.context)
                dayTextView.gravity = Gravity.CENTER
                dayTextView.isAllCaps = true
                // This WRAP_CONTENT height is only a start; binding overwrites it with itemHeight
                // times daySpanCount.
                dayTextView.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                DayVH(dayTextView)
            }
            TIME -> {
                val view = inflater.inflate(R.layout.list_item_schedule_part, parent, false)
                TimeVH(view)
            }
            HEADER -> {
                val view = inflater.inflate(R.layout.list_item_schedule_header, parent, false)
                HeaderFooterVH(view)
            }
            FOOTER -> {
                val view = inflater.inflate(R.layout.list_item_schedule_footer, parent, false)
                HeaderFooterVH(view)
            }
            else -> {
                val view = inflater.inflate(R.layout.list_item_schedule_footer, parent, false)
                HeaderFooterVH(view)
            }
        }

    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]

        // The holder's class, not the view-type number, picks the branch.
        if (holder is DayVH) {
            when (item.type) {
                // Recycled holders may still carry green from an earlier bind, so non-available
                // days clear the background explicitly.
                SchedulePartType.AvailableDay -> {
                    holder.itemView.setBackgroundResource(R.color.green)
                    holder.tvDay.setTextColor(Color.WHITE)
                }
                else -> {
                    holder.itemView.background = null
                    when (item.type) {
                        // CurrentDay keeps white text without the green background, while plain
                        // Day uses black.
                        SchedulePartType.CurrentDay -> holder.tvDay.setTextColor(Color.WHITE)
                        else -> holder.tvDay.setTextColor(Color.BLACK)
                    }
                }
            }

            holder.tvDay.text = item.dayText
            // The existing params are mutated in place; for example, itemHeight 60 and
            // daySpanCount 3 give a 180-pixel cell.
            holder.itemView.layoutParams.height = itemHeight * item.daySpanCount
        } else if (holder is TimeVH) {
            // Every branch sets background, icon visibility and text colour, so no state leaks
            // between recycled rows. The else branch is reached by AvailableTime, the only other
            // type that getItemViewType maps to TIME.
            when (item.type) {
                SchedulePartType.Time -> {
                    holder.itemView.background = null
                    holder.ivTruck.visibility = View.GONE
                    holder.tvTimePeriod.setTextColor(Color.BLACK)
                }
                SchedulePartType.CurrentTime -> {
                    holder.itemView.background = null
                    holder.ivTruck.visibility = View.GONE
                    holder.tvTimePeriod.setTextColor(Color.WHITE)
                }
                else -> {
                    holder.itemView.setBackgroundResource(R.color.green)
                    holder.ivTruck.visibility = View.VISIBLE
                    holder.tvTimePeriod.setTextColor(Color.WHITE)
                }
            }

            holder.tvTimePeriod.text = item.timePeriod
        } else if (holder is HeaderFooterVH) {
            val layoutParams = holder.itemView.layoutParams

            // Under any other layout manager the params are of another class and nothing is
            // changed.
            if (layoutParams is StaggeredGridLayoutManager.LayoutParams) {
                layoutParams.isFullSpan = true
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        val item = items[position]

        // The when is exhaustive over the enum, so adding a SchedulePartType fails to compile
        // until it is mapped here.
        return when (item.type) {
            SchedulePartType.Day,
            SchedulePartType.CurrentDay,
            SchedulePartType.AvailableDay -> DAY
            SchedulePartType.Time,
            SchedulePartType.CurrentTime,
            SchedulePartType.AvailableTime -> TIME
            SchedulePartType.Header -> HEADER
            SchedulePartType.Footer -> FOOTER
        }
    }

    class DayVH(val tvDay: TextView) : RecyclerView.ViewHolder(tvDay)
    class HeaderFooterVH(itemView: View) : RecyclerView.ViewHolder(itemView)
    /**
     * Both views are looked up once per holder, so the inflated layout must contain tvTimePeriod
     * and ivTruck.
     */
    class TimeVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTimePeriod: TextView = itemView.findViewById<TextView>(R.id.tvTimePeriod)
        val ivTruck: ImageView = itemView.findViewById<ImageView>(R.id.ivTruck)
    }

    companion object {
        const val DAY = 1
        const val TIME = 2
        const val HEADER = 3
        const val FOOTER = 4
    }
}
