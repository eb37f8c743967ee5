/*
 * Shows bookings in a scrollable calendar that switches between a seven-day week and a single day.
 * getInstance packs the booking context into arguments, and onViewCreated reads them back,
 * configures the week view and asks the presenter for bookings. The presenter answers through
 * handleMessage, where a type 10 message stores the events and applies the week or day layout.
 * Whenever the week view scrolls into another month, onMonthChange requests that month and returns
 * the events stored so far.
 */
package se.melvaren.stc.android.booking.calendar

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.expandable.weekview.DateTimeInterpreter
import com.expandable.weekview.MonthLoader
import com.expandable.weekview.WeekView
import com.expandable.weekview.WeekViewEvent
import com.prolificinteractive.materialcalendarview.CalendarDay

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.android.synthetic.main.fragment_booking_calendar.*

import se.melvaren.stc.android.R
import se.melvaren.stc.android.base.BaseFragment
import se.melvaren.stc.android.base.BaseMessage
import se.melvaren.stc.android.booking.CurrentDayDecorator
import se.melvaren.stc.android.config.ServiceLocator
import se.melvaren.stc.android.database.entites.TableBookingDetails
import se.melvaren.stc.android.net.model.UnloadingAreaBooking

/**
 * Fragment implemented for displaying the booking calender.
 */
class BookingCalendarFragment : BaseFragment<BookingCalendarPresenter>(), MonthLoader.MonthChangeListener {

    companion object {
        private const val MONTH = "month"
        private const val YEAR = "year"
        private const val BLC_CONTAINER_ID = "blc_container_id"
        private const val UNLOADING_AREAS = "unloading_areas"
        private const val VIEW_TYPE = "view_type"
        const val SELECTED_DATE = "selected_date"
        const val WEEK_VIEW = "week_view"
        const val DAY_VIEW = "day_view"

        /**
         * Builds the fragment with every argument onViewCreated reads; the Calendar travels as a
         * Serializable and the unloading areas as a parcelable list.
         */
        fun getInstance(month: Int,
                        year: Int,
                        blcContainerId: String,
                        unloadingAreas:ArrayList<UnloadingAreaBooking>,
                        viewType: String,
                        selectedDate:Calendar): BookingCalendarFragment {

            val fragment = BookingCalendarFragment()
            val args = Bundle()
            args.putInt(MONTH, month)
            args.putInt(YEAR, year)
            args.putString(BLC_CONTAINER_ID, blcContainerId)
            args.putString(VIEW_TYPE,viewType)
            args.putParcelableArrayList(UNLOADING_AREAS,unloadingAreas)
            args.putSerializable(SELECTED_DATE,selectedDate)
            fragment.arguments = args

            return fragment
        }
    }

    /**
     * Set only by a type 10 message; onMonthChange checks isInitialized before reading it, so it
     * may still be unset at first layout.
     */
    lateinit var calenderEvents: ArrayList<WeekViewEvent>

    /**
     * Updated only by a type 8 message; onViewCreated uses its own local of the same name, read
     * from the arguments, instead.
     */
    private var currentSelectedDate: Calendar? = null


    /**
     * Requires the fragment to be attached, since context is forced non-null; the presenter is
     * fetched anew through BookingCalendarPresenter.getInstance on each call.
     */
    override fun getPresenter() : BookingCalendarPresenter {
        ServiceLocator.getInstance(context!!).apply {
            return BookingCalendarPresenter.getInstance(bus,
                api, spManager, database)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_booking_calendar, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // getInt yields 0 when a key is missing, so month and year are null only when arguments
        // itself is null, which the forced unwraps below reject.
        val month = arguments?.getInt(MONTH)
        val year = arguments?.getInt(YEAR)
        val blcContainerId = arguments?.getString(BLC_CONTAINER_ID)
        val unloadingAreaBooking = arguments?.getParcelableArrayList<UnloadingAreaBooking>(UNLOADING_AREAS)!!
        val currentSelectedView = arguments?.getString(VIEW_TYPE)!!
        val currentSelectedDate =  arguments?.getSerializable(SELECTED_DATE) as Calendar

        setupLayout()

        getPresenter().requestBookings(true, month!!, year!!, blcContainerId!!, unloadingAreaBooking, ArrayList(),
                currentSelectedView,currentSelectedDate)
    }


    private fun setupLayout() {

        setupWeekView()
    }

    @SuppressLint("ClickableViewAccessibility")
    private  fun setupWeekView(){
        // Set an action when any event is clicked.
        weekView.setOnEventClickListener(weekView.getEventClickListener())

        // Returning true consumes the long press so it goes no further.
        weekView.setOnLongClickListener(View.OnLongClickListener { _ ->
            true
        })
        weekView.setOnEventClickListener(WeekView.EventClickListener { event, eventRect -> Toast.makeText(activity, "Clicked " + event.name, Toast.LENGTH_SHORT).show() })

        weekView.dateTimeInterpreter = object : DateTimeInterpreter {
            // Upper-cased short weekday name plus day of month in the default locale, so a Monday
            // the 5th gives MON 5 in English.
            override fun interpretDate(date: Calendar): String {
                val weekdayNameFormat : SimpleDateFormat=
                SimpleDateFormat("EE",Locale.getDefault())
                val ab = weekdayNameFormat.format(date.time)
                val dateTemp = SimpleDateFormat(" d",Locale.getDefault())
                return ab.toUpperCase()+dateTemp.format(date.time)
            }

            override fun interpretTime(hour: Int): String {
                // Converts 24-hour values to 12-hour labels: 0 gives 12 AM, 9 gives 9 AM, 12 gives
                // 12 PM and 15 gives 3 PM.
                return (if(hour > 11) (if(hour == 12) 12 else hour - 12).toString()+" PM" else if(hour == 0) "12 AM" else hour.toString()+" AM")
            }
        }

        // The week view scrolls without end; the events of a month are provided each time the month changes.
        weekView.setMonthChangeListener(this)
        weekView.setHourHeight(600)
    }

    /**
     * Treats date.month as 1-based and moves it to Calendar's 0-based month before passing it to
     * the presenter.
     */
    private fun setupDate(date: CalendarDay) {
        val calender = Calendar.getInstance()
        calender.set(date.year, date.month-1, date.day)

        getPresenter().setCurrentDate(false, calender)

    }

    private fun getDate(milliSeconds: Long, dateFormat: String): String {
        // Create a DateFormatter object for displaying date in specified format.
        val formatter = SimpleDateFormat(dateFormat)

        // Create a calendar object that will convert the date and time value in milliseconds to date.
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = milliSeconds
        return formatter.format(calendar.time)
    }

    private fun changeToDayView() {

        // A hidden week view is made visible again only here; changeToWeekView leaves visibility
        // as it is.
        if (weekView.visibility == View.GONE) {
            weekView.visibility = View.VISIBLE
        }

        weekView.numberOfVisibleDays = 1
        weekView.notifyDatasetChanged()
        // applyDimension turns dp and sp into pixels and toInt truncates, so at density 2.0 the 8
        // dp gap becomes 16 px; the day layout uses a wider gap and larger text than the week
        // layout.
        val padding2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics).toInt()
        weekView.columnGap = padding2
        val xPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, resources.displayMetrics).toInt()
        val xPadding2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, resources.displayMetrics).toInt()
        weekView.textSize = xPadding
        weekView.eventTextSize= xPadding2
        
        weekView.setTodayHeaderTextColor(resources.getColor(R.color.green))
        
    }

    private fun changeToWeekView() {
        // Seven columns with a 2 dp gap and 10 sp text, so at density 1.5 the gap is 3 px and the
        // text 15 px.
        weekView.numberOfVisibleDays = 7
        weekView.notifyDatasetChanged()
        val padding2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, resources.displayMetrics).toInt()
        weekView.columnGap = padding2
        val xPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10f, resources.displayMetrics).toInt()
        val xPadding2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10f, resources.displayMetrics).toInt()
        weekView.textSize = xPadding
        weekView.eventTextSize= xPadding2
        weekView.setTodayHeaderTextColor(resources.getColor(R.color.green))
    }

    /**
     * Only BookingCalendarMessage instances not consumed by handleBaseMessage reach the switch;
     * other type codes are ignored.
     */
    override fun handleMessage(message: Any) {
        if(message is BookingCalendarMessage &&
            !handleBaseMessage(message as BaseMessage)) {

            when (message.type) {
                7 -> updateBookingDetails(message.bookingDetails!!)
                8 -> {
                    currentSelectedDate = message.currentSelectedDate
                }
                5 -> {
                    val viewType = message.currentSelectedView

                    if(viewType == WEEK_VIEW) {
                        changeToWeekView()
                    }
                    else if(viewType == DAY_VIEW) {
                        changeToDayView()
                    }


                }
                // Type 10 replaces the stored events and then applies the layout for the view type
                // it carries; a value other than WEEK_VIEW or DAY_VIEW changes nothing visible.
                10 ->{
                    calenderEvents = message.weekEvents!!
                    val viewType = message.currentSelectedView

                    if(viewType == WEEK_VIEW) {
                        changeToWeekView()
                    }
                    else if(viewType == DAY_VIEW) {
                        changeToDayView()
                    }
                }
            }
        }
    }

    /**
     * newMonth is taken as 1-based, so the presenter is asked for newMonth-1; the week view's
     * current events are then set to three empty lists.
     */
    override fun onMonthChange(newYear: Int, newMonth: Int): MutableList<WeekViewEvent> {
        val startTime = Calendar.getInstance()
        startTime[Calendar.MONTH] = newMonth-1
        startTime[Calendar.YEAR] = newYear
        startTime[Calendar.DAY_OF_MONTH] = 1
        getPresenter().requestBookings(false, newMonth-1,newYear)

        println("==========")
        weekView.setCurrentEvents(ArrayList(),ArrayList(),
            ArrayList())

        // Returns every stored event for whichever month is asked, not only the new one, as a
        // fresh list with repeats removed by WeekViewEvent equality; before any type 10 message it
        // returns an empty list.
        var resultCalVewEvent:MutableList<WeekViewEvent> = ArrayList()

        if(this::calenderEvents.isInitialized) {
            var listCalEvent = ArrayList<WeekViewEvent>()
            listCalEvent.addAll(calenderEvents.distinct())
            resultCalVewEvent= listCalEvent
        }

        return resultCalVewEvent
    }

    private fun addCalendarEvents(calenderEvents: ArrayList<CurrentDayDecorator>) {

    }

    fun updateBookingDetails(bookingDetails: ArrayList<TableBookingDetails>) {
    }
}
