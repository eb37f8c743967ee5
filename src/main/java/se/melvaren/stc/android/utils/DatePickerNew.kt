/*
 * Shows a day-picking dialog around a MaterialCalendarView, optionally bounded by minDate and
 * maxDate, and hands the chosen day to onDateSelected when OK is tapped. onCreate inflates the
 * layout, preselects currentDateTime or today, applies the bounds and wires the OK, Today and
 * Cancel buttons. The picked day lives in the companion's selectedDate, which every instance
 * shares. setDate and addCalendarEvents dereference calendarView with !!, so they must run only
 * after onCreate, which happens once the dialog is shown. Month paging is forwarded to any
 * listener given through setListener.
 */
package se.melvaren.stc.android.utils

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.CalendarMode
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import java.util.Calendar
import org.joda.time.DateTime
import se.melvaren.stc.android.R
import se.melvaren.stc.android.booking.CurrentDayDecorator
import se.melvaren.stc.android.config.ServiceLocator

class DatePickerNew(
    context: Context,
    private val minDate: Long,
    private val maxDate: Long,
    private val isDateOnly: Boolean = false,
    private val showTodayButton: Boolean = false,
    private val currentDateTime: Long = 0
) : Dialog(context, R.style.DialogTheme) {

    /**
     * One-based month, set only by setDate; it stays 0 until then.
     */
    var currentMonth: Int = 0

    var calendarView: MaterialCalendarView? = null
    private var listener: OnSPCalendarListener? = null
    var onDateSelected: ((DateTime) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCancelable(true)
        setCanceledOnTouchOutside(true)
        setContentView(R.layout.sp_calendar_dialog)

        calendarView = findViewById(R.id.calendarView)
        val calendar = Calendar.getInstance()
        if (currentDateTime != 0L) {
            calendar.timeInMillis = currentDateTime
        }
        val date: CalendarDay = CalendarDay.from(calendar[Calendar.YEAR], calendar[Calendar.MONTH], calendar[Calendar.DATE])
        ServiceLocator.getInstance(context)
        // A value of -1 means no bound on that side; if both are -1 the calendar state is left
        // unedited.
        if (minDate != -1L || maxDate != -1L) {
            val bounds = calendarView!!.state().edit()
            // Joda's monthOfYear is one-based while CalendarDay here takes Calendar's zero-based
            // month, so March (3) becomes 2.
            if (minDate != -1L) DateTime(minDate).let { bounds.setMinimumDate(CalendarDay.from(it.year, it.monthOfYear - 1, it.dayOfMonth)) }
            if (maxDate != -1L) DateTime(maxDate).let { bounds.setMaximumDate(CalendarDay.from(it.year, it.monthOfYear - 1, it.dayOfMonth)) }
            bounds.setCalendarDisplayMode(CalendarMode.MONTHS).commit()
        }
        calendarView!!.setDateSelected(date, true)
        // Rebuilds the day on a fresh Calendar, so selectedDate keeps the current time of day.
        calendarView!!.setOnDateChangedListener { widget: MaterialCalendarView, dateSelected: CalendarDay, selected: Boolean ->
            val realDate = Calendar.getInstance()
            realDate[Calendar.YEAR] = dateSelected.year
            realDate[Calendar.MONTH] = dateSelected.month
            realDate[Calendar.DAY_OF_MONTH] = dateSelected.day
            selectedDate = DateTime(realDate)
        }

        if (showTodayButton) findViewById<TextView>(R.id.tvTodayBtn).visibility = View.VISIBLE
        else findViewById<TextView>(R.id.tvTodayBtn).visibility = View.GONE

        findViewById<TextView>(R.id.tvOk).setOnClickListener {
            // Rereads the widget's selection; if none exists, the last stored selectedDate is
            // used, and if that is null, Joda's constructor gives now.
            calendarView!!.selectedDate?.let { day -> selectedDate = DateTime(Calendar.getInstance().apply { set(day.year, day.month, day.day) }) }
            onDateSelected?.invoke(DateTime(selectedDate))
            dismiss()
        }
        // Today only moves and selects the day; onDateSelected fires only through OK.
        findViewById<TextView>(R.id.tvTodayBtn).setOnClickListener { setDate(Calendar.getInstance().timeInMillis) }
        findViewById<TextView>(R.id.tvCancel).setOnClickListener { dismiss() }
        calendarView!!.setOnMonthChangedListener { widget, monthDate ->
            if (listener != null) {
                listener!!.onCalendarChangeListener(monthDate.year, monthDate.month, monthDate.day)
            }
        }
    }

    /**
     * Replaces every existing decorator rather than adding to them.
     */
    fun addCalendarEvents(calenderEvents: ArrayList<CurrentDayDecorator?>?) {
        calendarView!!.removeDecorators()
        calendarView!!.addDecorators(calenderEvents)
    }

    fun setDate(date: Long) {
        val calendar = Calendar.getInstance()
        // A date of 0 means now.
        if (date != 0L) calendar.timeInMillis = date
        val calendarDay = CalendarDay.from(calendar[Calendar.YEAR], calendar[Calendar.MONTH], calendar[Calendar.DATE])
        calendarView!!.setCurrentDate(calendarDay, true)
        calendarView!!.selectedDate = calendarDay
        // Converts to one-based, so January (0) becomes 1.
        currentMonth = calendar[Calendar.MONTH] + 1
    }

    fun setListener(listener: OnSPCalendarListener) {
        this.listener = listener
    }

    interface OnSPCalendarListener {
        fun onCalendarChangeListener(year: Int, month: Int, dayOfMonth: Int)
    }

    companion object {
        private val MIN_DATE: String = "min_date"
        private val MAX_DATE: String = "max_date"
        private val DATE_ONLY: String = "date_only"
        private val SHOW_TODAY_BTN: String = "show_today_btn"
        /**
         * Shared by all instances and kept after dismiss.
         */
        var selectedDate: DateTime? = null
    }
}
