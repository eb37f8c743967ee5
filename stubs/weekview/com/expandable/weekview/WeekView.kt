// Stand-in for com.expandable.weekview.WeekView (the expandable fork of alamkanak's Android-Week-View, not served):
// a day/week grid starting at today's date; it asks its MonthChangeListener for the events of the months it shows,
// lays them out per day and hour (all-day events in a row under the header), draws them, scrolls vertically and
// reports a tap on an event to its EventClickListener.
package com.expandable.weekview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import java.util.Calendar

class WeekView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    fun interface EventClickListener {
        fun onEventClick(event: WeekViewEvent, eventRect: RectF)
    }

    var dateTimeInterpreter: DateTimeInterpreter? = null
    var numberOfVisibleDays = 3
        set(value) { field = value; invalidate() }
    var columnGap = 10
    var textSize = 24
    var eventTextSize = 24
    var firstVisibleDay: Calendar = today()
    private var hourHeight = 100
    private var todayHeaderTextColor = Color.BLUE
    private var monthChangeListener: MonthLoader.MonthChangeListener? = null
    private var eventClickListener: EventClickListener? = null
    private var events: List<WeekViewEvent>? = null
    private var loadedMonths: Pair<Int, Int>? = null
    private val eventRects = ArrayList<Pair<RectF, WeekViewEvent>>()
    private var scrollOffset = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true
        // Scrolls only vertically and ignores dx, unlike the library's week view, which also
        // scrolls sideways between days.
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            val old = scrollOffset
            scrollOffset = (scrollOffset + dy).coerceIn(0f, Math.max(0f, headerHeight() + 24 * hourHeight - height))
            eventRects.filter { !it.second.isAllDay }.forEach { it.first.offset(0f, old - scrollOffset) }
            invalidate()
            return true
        }
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            val hit = eventRects.lastOrNull { it.first.contains(e.x, e.y) } ?: return false
            eventClickListener?.onEventClick(hit.second, hit.first)
            return true
        }
    })

    fun setOnEventClickListener(listener: EventClickListener?) { eventClickListener = listener }
    fun getEventClickListener() = eventClickListener
    fun setMonthChangeListener(listener: MonthLoader.MonthChangeListener) { monthChangeListener = listener; notifyDatasetChanged() }
    fun setHourHeight(height: Int) { hourHeight = height; invalidate() }
    fun setTodayHeaderTextColor(color: Int) { todayHeaderTextColor = color; invalidate() }

    /** The events of the months before, during and after the shown one (the loader's three periods). */
    fun setCurrentEvents(previous: List<WeekViewEvent>, current: List<WeekViewEvent>, next: List<WeekViewEvent>) {
        events = previous + current + next
    }

    /** Asks the listener again for the shown months' events. */
    fun notifyDatasetChanged() {
        loadedMonths = null
        invalidate()
    }

    fun goToDate(date: Calendar) {
        firstVisibleDay = (date.clone() as Calendar).apply { atMidnight(this) }
        notifyDatasetChanged()
    }

    private fun visibleDays() = (0 until numberOfVisibleDays).map {
        (firstVisibleDay.clone() as Calendar).apply { add(Calendar.DATE, it) }
    }

    /** Loads the events of the months the visible days fall in (month numbers 1-12 to the listener). */
    private fun loadEvents() {
        // Asks only for the months the visible days span, while the library also loads the month
        // before and the month after the shown one.
        val days = visibleDays()
        val first = days.first()
        val key = first[Calendar.YEAR] * 12 + first[Calendar.MONTH] to days.last()[Calendar.YEAR] * 12 + days.last()[Calendar.MONTH]
        if (key == loadedMonths) return
        loadedMonths = key
        val loaded = ArrayList<WeekViewEvent>()
        for (m in key.first..key.second) {
            loaded.addAll(monthChangeListener?.onMonthChange(m / 12, m % 12 + 1) ?: emptyList())
        }
        events = loaded.distinct()
    }

    private fun headerHeight() = textSize * 2f + allDayHeight()
    private fun allDayHeight() = if (events.orEmpty().any { it.isAllDay }) eventTextSize * 2f else 0f
    private fun timeColumnWidth() = paint.apply { textSize = this@WeekView.textSize.toFloat() }.measureText("00 PM") + columnGap

    override fun onTouchEvent(event: MotionEvent) = gestures.onTouchEvent(event)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        loadEvents()
        eventRects.clear()
        val left = timeColumnWidth()
        val dayWidth = (width - left) / numberOfVisibleDays
        val top = headerHeight() - scrollOffset
        paint.textSize = textSize.toFloat()
        paint.color = Color.GRAY
        for (hour in 0..23) {
            val y = top + hour * hourHeight
            canvas.drawLine(left, y, width.toFloat(), y, paint)
            canvas.drawText(dateTimeInterpreter?.interpretTime(hour) ?: "$hour", 0f, y + textSize, paint)
        }
        val now = today()
        visibleDays().forEachIndexed { index, day ->
            val x = left + index * dayWidth
            paint.textSize = textSize.toFloat()
            paint.color = if (day == now) todayHeaderTextColor else Color.BLACK
            canvas.drawText(dateTimeInterpreter?.interpretDate(day) ?: "${day[Calendar.DAY_OF_MONTH]}", x + columnGap, textSize * 1.5f, paint)
            val dayEnd = (day.clone() as Calendar).apply { add(Calendar.DATE, 1) }
            events.orEmpty().filter { it.startTime.before(dayEnd) && !it.endTime.before(day) }.forEach { event ->
                val rect = if (event.isAllDay) {
                    RectF(x + columnGap / 2, textSize * 2f, x + dayWidth - columnGap / 2, textSize * 2f + eventTextSize * 2f)
                } else {
                    val start = hoursOf(event.startTime, day, 0f)
                    val end = hoursOf(event.endTime, day, 24f)
                    // Overlapping events are drawn over one another at full column width, while
                    // the library places them side by side.
                    RectF(x + columnGap / 2, top + start * hourHeight, x + dayWidth - columnGap / 2, top + end * hourHeight)
                }
                paint.color = if (event.color != 0) event.color else Color.LTGRAY
                canvas.drawRect(rect, paint)
                paint.color = Color.BLACK
                paint.textSize = eventTextSize.toFloat()
                canvas.drawText(event.name ?: "", rect.left + 4, rect.top + eventTextSize, paint)
                eventRects.add(rect to event)
            }
        }
    }

    /** Hours of [time] after the start of [day], [outside] when it is on another day. */
    private fun hoursOf(time: Calendar, day: Calendar, outside: Float): Float {
        val hours = (time.timeInMillis - day.timeInMillis) / 3_600_000f
        return if (hours < 0f || hours > 24f) outside else hours
    }

    companion object {
        private fun atMidnight(cal: Calendar) {
            cal[Calendar.HOUR_OF_DAY] = 0; cal[Calendar.MINUTE] = 0; cal[Calendar.SECOND] = 0; cal[Calendar.MILLISECOND] = 0
        }
        private fun today() = Calendar.getInstance().apply { atMidnight(this) }
    }
}
