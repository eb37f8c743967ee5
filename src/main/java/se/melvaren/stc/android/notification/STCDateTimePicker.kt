/*
 * Wraps SublimePicker in a dialog. newInstance stores the date range, the date-only flag and the
 * today-button flag in the fragment arguments, and onCreateView reads them back, configures the
 * picker and returns it as the dialog view. A chosen day becomes a Joda DateTime at the start of
 * that day plus the chosen hour and minute, and is handed to onDateSelected. Setting a date and
 * cancelling both dismiss the dialog.
 */
package se.melvaren.stc.android.notification

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.appeaser.sublimepickerlibrary.SublimePicker
import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate
import com.appeaser.sublimepickerlibrary.datepicker.SublimeDatePicker
import com.appeaser.sublimepickerlibrary.helpers.SublimeListenerAdapter
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker

import java.util.Calendar

import org.joda.time.DateTime

import se.melvaren.stc.android.R

class STCDateTimePicker : DialogFragment() {


    /**
     * Set by the caller before the dialog is shown; while it is null, choosing a date only closes
     * the dialog.
     */
    var onDateSelected: ((DateTime) -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {


        val mListener: SublimeListenerAdapter = object : SublimeListenerAdapter() {
            override fun onCancelled() {
                dialog?.dismiss()
            }

            override fun onDateTimeRecurrenceSet(
                sublimeMaterialPicker: SublimePicker?,
                selectedDate: SelectedDate?,
                hourOfDay: Int,
                minute: Int,
                recurrenceOption: SublimeRecurrencePicker.RecurrenceOption?,
                recurrenceRule: String?
            ) {

                selectedDate?.let {
                    it.startDate?.let {
                        // When either value is -1 the time is dropped, so the result is the start
                        // of the day. Hour 14 with minute 30 gives the start of the day plus 14
                        // hours and 30 minutes, which is 14:30 local time.
                        val date = if(hourOfDay != -1 && minute != -1)
                         DateTime(it).withTimeAtStartOfDay().plusHours(hourOfDay).plusMinutes(minute)
                        else
                            DateTime(it).withTimeAtStartOfDay()
                        onDateSelected?.let { it(DateTime(date)) }
                    }
                }
                dialog?.dismiss()

            }
        }

        // A missing argument bundle or key makes each bound fall back to Long.MIN_VALUE; both
        // flags fall back to false.
        val minDate = this.arguments?.getLong(MIN_DATE, Long.MIN_VALUE)?:Long.MIN_VALUE
        val maxDate = this.arguments?.getLong(MAX_DATE, Long.MIN_VALUE)?:Long.MIN_VALUE
        val dateOnly = this.arguments?.getBoolean(DATE_ONLY, false)?:false
        val showTodayBtn = this.arguments?.getBoolean(SHOW_TODAY_BTN, false)?:false


        val mSublimePicker = SublimePicker(requireContext())
        val options = SublimeOptions()
        if(dateOnly){
            options.setDisplayOptions(SublimeOptions.ACTIVATE_DATE_PICKER)
        }else {
            // The display options are a bitmask, so OR turns on the date and time pickers
            // together.
            options.setDisplayOptions(SublimeOptions.ACTIVATE_DATE_PICKER or SublimeOptions.ACTIVATE_TIME_PICKER)
        }
        options.setDateRange(minDate, maxDate)
        mSublimePicker.initializePicker(
            options,
            mListener
        )


        if (showTodayBtn) {
            // The inner date picker is private in SublimePicker, so it is reached by reflection
            SublimePicker::class.java.getDeclaredField("mDatePicker").let {
            if (it != null) {
                it.isAccessible = true
                (it.get(mSublimePicker) as? SublimeDatePicker)?.let { datePickers ->
                    mSublimePicker.findViewById<ViewGroup>(R.id.button_layout)?.apply {
                        val todayButton = Button(requireContext())
                        todayButton.layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.MATCH_PARENT
                        )
                        todayButton.setText(R.string.today)
                        // The calendar is read once, when the dialog is built, so clicking the
                        // button later still jumps to that day.
                        val current = Calendar.getInstance()
                        todayButton.setOnClickListener {
                            datePickers.updateDate(
                                current.get(Calendar.YEAR),
                                current.get(Calendar.MONTH),
                                current.get(Calendar.DAY_OF_MONTH)
                            )
                        }
                        // Index 0 puts the Today button ahead of the buttons already in
                        // button_layout.
                        addView(todayButton, 0)
                        todayButton.setTextColor(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.green
                            )
                        )
                        todayButton.setBackgroundColor(Color.TRANSPARENT)
                    }
                }
            }
        }}

        return mSublimePicker
    }


    companion object{
        private const val MIN_DATE = "min_date"
        private const val MAX_DATE = "max_date"
        private const val DATE_ONLY = "date_only"
        private const val SHOW_TODAY_BTN = "show_today_btn"
        fun newInstance( minDate: Long, maxDate: Long, isDateOnly: Boolean = false , showTodayButton: Boolean = false): STCDateTimePicker{

            // Values stored in arguments are restored when the system recreates the dialog, which
            // is why onCreateView reads them from there and not from fields.
            return STCDateTimePicker().apply {
                arguments = Bundle().apply {
                    putLong(MIN_DATE, minDate)
                    putLong(MAX_DATE, maxDate)
                    putBoolean(DATE_ONLY, isDateOnly)
                    putBoolean(SHOW_TODAY_BTN, showTodayButton)

                }
            }

        }
    }


}
