// Stands in for sublimepicker (com.appeaser.sublimepickerlibrary, not served): the members the app
// calls (notification/STCDateTimePicker). A date picker, a time picker when asked for, and OK / Cancel
// in a button row (id button_layout) that hand the picked day and time to the listener.
package com.appeaser.sublimepickerlibrary

import android.content.Context
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TimePicker
import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate
import com.appeaser.sublimepickerlibrary.datepicker.SublimeDatePicker
import com.appeaser.sublimepickerlibrary.helpers.SublimeListenerAdapter
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker
import java.util.Calendar
import se.melvaren.stc.android.R

class SublimePicker(context: Context) : FrameLayout(context) {

    private val mDatePicker = SublimeDatePicker(context)
    private val mTimePicker = TimePicker(context)
    private var listener: SublimeListenerAdapter? = null
    private var options = SublimeOptions()

    fun initializePicker(options: SublimeOptions, listener: SublimeListenerAdapter) {
        this.options = options
        this.listener = listener
        removeAllViews()
        if (options.minDate != Long.MIN_VALUE) mDatePicker.minDate = options.minDate
        if (options.maxDate != Long.MIN_VALUE) mDatePicker.maxDate = options.maxDate
        mTimePicker.setIs24HourView(true)

        val content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        if (options.isDatePickerActive) content.addView(mDatePicker)
        if (options.isTimePickerActive) content.addView(mTimePicker)
        val buttons = LinearLayout(context).apply {
            id = R.id.button_layout
            orientation = LinearLayout.HORIZONTAL
        }
        buttons.addView(Button(context).apply {
            id = R.id.buttonNegative
            setText(android.R.string.cancel)
            setOnClickListener { this@SublimePicker.listener?.onCancelled() }
        })
        buttons.addView(Button(context).apply {
            id = R.id.buttonPositive
            setText(android.R.string.ok)
            setOnClickListener { pick() }
        })
        content.addView(buttons, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(content)
    }

    /** The day on the date picker and, when the time picker is shown, its hour and minute (else -1, -1). */
    fun pick() {
        val day = Calendar.getInstance().apply {
            clear()
            set(mDatePicker.year, mDatePicker.month, mDatePicker.dayOfMonth)
        }
        val hour = if (options.isTimePickerActive) mTimePicker.hour else -1
        val minute = if (options.isTimePickerActive) mTimePicker.minute else -1
        listener?.onDateTimeRecurrenceSet(this, SelectedDate(day), hour, minute,
            SublimeRecurrencePicker.RecurrenceOption.DOES_NOT_REPEAT, null)
    }
}
