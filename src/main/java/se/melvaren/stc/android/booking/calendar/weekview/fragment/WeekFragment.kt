/*
 * One page of the week pager, holding a column per visible day laid out by hour. onCreateView
 * reads the week start and an optional start hour from its arguments, sizes the columns to 24 rows
 * and calls updateCalendar, which rebuilds the header, the timed columns and the all-day row from
 * the listener's events. Every setter changes one piece of state and rebuilds the same way.
 * Vertical scrolling is reported to the listener so that all pages and the hour labels stay level,
 * and updateScrollY applies the shared position. Timestamps are in seconds and are multiplied by
 * 1000 wherever a DateTime is built.
 */
package se.melvaren.stc.android.booking.calendar.weekview.fragment

import android.content.res.Resources
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import org.joda.time.DateTime

import se.melvaren.stc.android.R
import se.melvaren.stc.android.booking.calendar.weekview.listner.WeekFragmentListener
import se.melvaren.stc.android.booking.calendar.weekview.helper.seconds
import se.melvaren.stc.android.booking.calendar.weekview.model.Event
import se.melvaren.stc.android.booking.calendar.weekview.view.MyScrollView
import se.melvaren.stc.android.config.ServiceLocator
import se.melvaren.stc.android.config.SharedPrefManager

/**
 * One page of the week view: a column per day, the bookings of each day laid out by hour.
 * Timestamps are in seconds.
 */
class WeekFragment : Fragment() {

    companion object {
        /**
         * 24 × 3600 seconds.
         */
        const val DAY_SECONDS = 86400
        fun getInstance() = WeekFragment()
    }

    /**
     * Set only through setListener; every use is null-safe, so a page without one shows no events.
     */
    var listener: WeekFragmentListener? = null
        private set
    lateinit var scrollView: MyScrollView
    lateinit var res: Resources
    lateinit var config: SharedPrefManager
    /**
     * Pixel height of one hour; a day's column is 24 of these.
     */
    var rowHeight = 0f
    private var weekStartTs = 0L
    private var visibleDays = 7
    private var isPrintVersion = false
    /**
     * Null until onCreateView runs, and updateCalendar returns early while columns is null.
     */
    private var columns: LinearLayout? = null
    private var header: LinearLayout? = null
    private var allDay: LinearLayout? = null

    fun setListener(listener: WeekFragmentListener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        res = resources
        config = ServiceLocator.getInstance(requireContext()).spManager
        rowHeight = res.getDimension(R.dimen.weekly_view_row_height)
        // A missing week start gives 0 and a missing hour gives -1.
        weekStartTs = arguments?.getLong("week_start_timestamp") ?: 0L
        val hour = arguments?.getInt("hour", -1) ?: -1
        val view = inflater.inflate(R.layout.fragment_week, container, false)
        scrollView = view.findViewById(R.id.week_events_scrollview)
        columns = view.findViewById(R.id.week_events_columns_holder)
        header = view.findViewById(R.id.week_letters_holder)
        allDay = view.findViewById(R.id.week_all_day_holder)
        // Only the visible page adjusts the hours' top margin, posted so it reads the all-day
        // row's bottom after layout.
        allDay!!.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ -> if (userVisibleHint) v.post { listener?.updateHoursTopMargin(v.bottom) } }
        scrollView.onScrollviewListener = { listener?.scrollTo(it) }
        // For example, a 60 px row height gives a 1440 px column.
        val fullHeight = (rowHeight * 24).toInt()
        columns!!.layoutParams.height = fullHeight
        // Posted so it runs after layout, when the real height is known.
        scrollView.post(WeekFragmentScrollToStartHour(fullHeight, this, hour))
        updateCalendar()
        return view
    }

    fun updateScrollY(y: Int) {
        // The holder may call this before onCreateView has set scrollView.
        if (this::scrollView.isInitialized) scrollView.scrollY = y
    }

    fun updateWeekStartTimestamp(ts: Long) {
        weekStartTs = ts
        updateCalendar()
    }

    fun updateVisibleDaysCount(count: Int) {
        visibleDays = count
        updateCalendar()
    }

    /**
     * Re-reads the row height, then rebuilds with it.
     */
    fun updateNotVisibleViewScaleLevel() {
        rowHeight = res.getDimension(R.dimen.weekly_view_row_height)
        updateCalendar()
    }

    fun togglePrintMode() {
        isPrintVersion = !isPrintVersion
        updateCalendar()
    }

    /** Lays out the events the listener gives for the shown days, the all-day ones (a day's notifications, waiting-area notifications, bookings over several days) in the row under the header. */
    fun updateCalendar() {
        val columns = columns ?: return
        val header = header!!
        columns.removeAllViews()
        header.removeAllViews()
        allDay!!.removeAllViews()
        val weekStart = DateTime(weekStartTs * 1000)
        // End is exclusive: visibleDays whole days after the week start.
        val endTs = weekStart.plusDays(visibleDays).seconds()
        val events = listener?.getWeekEvents(weekStartTs, endTs) ?: emptyList()
        for (day in 0 until visibleDays) {
            val dayStart = weekStart.plusDays(day).seconds()
            header.addView(TextView(context).apply {
                text = DateTime(dayStart * 1000).toString("EEE d")
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            })
            val column = FrameLayout(requireContext()).apply {
                // The tag holds the day's start timestamp.
                tag = dayStart
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                setOnTouchListener { v, e ->
                    if (e.action == android.view.MotionEvent.ACTION_UP) {
                        // The hour is the touch row, e.g. y 150 with row height 60 gives hour 2
                        // and dayStart + 7200; it is clamped to 0–23. Returning true takes every
                        // touch on the column.
                        val hour = (e.y / rowHeight).toInt().coerceIn(0, 23)
                        listener?.onSlotClicked(dayStart + hour * 3600)
                        v.performClick()
                    }
                    true
                }
            }
            // Timed events overlapping the day's 86400 seconds, added in start order so later ones
            // are drawn above earlier ones.
            events.filter { it.startTS < dayStart + DAY_SECONDS && it.endTS > dayStart && !it.mAllDay }
                .sortedBy { it.startTS }
                .forEach { event -> column.addView(eventView(event, dayStart)) }
            columns.addView(column)
            allDay!!.addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                // All-day events overlapping the day; a zero-length event starting exactly at
                // midnight is kept by the startTS == dayStart test.
                events.filter { it.mAllDay && it.startTS < dayStart + DAY_SECONDS && (it.endTS > dayStart || it.startTS == dayStart) }
                    .forEach { event -> addView(eventView(event, dayStart)) }
            })
        }
    }

    private fun eventView(event: Event, dayStart: Long): View {
        // The event is clipped to the day, e.g. 23:00 to 01:00 next day gives from 82800 and to
        // 86400, one row at 23 rows down; every block is at least 20 dp high.
        val from = Math.max(event.startTS, dayStart) - dayStart
        val to = Math.min(event.endTS, dayStart + DAY_SECONDS) - dayStart
        val top = (from / 3600f * rowHeight).toInt()
        val height = Math.max(((to - from) / 3600f * rowHeight).toInt(), res.getDimension(R.dimen.one_dp).toInt() * 20)
        return TextView(context).apply {
            // Waiting-area notifications show the supplier, day notifications their two counts,
            // bookings their time and pin.
            text = if (event.isWANotification) event.supplierName ?: ""
                else if (event.mIsNotification) "${event.allDayValueOne}/${event.allDayValueTwo}" else "${event.time}\n${event.mPin}"
            textSize = 10f
            // Print mode drops the colour (0 is transparent).
            setBackgroundColor(if (isPrintVersion) 0 else event.color)
            // All-day views sit in a LinearLayout and timed ones in the FrameLayout column, so
            // each needs matching layout params.
            layoutParams = if (event.mAllDay) LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                else FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height).apply { topMargin = top }
            setOnClickListener { listener?.onEventClicked(event) }
        }
    }
}
