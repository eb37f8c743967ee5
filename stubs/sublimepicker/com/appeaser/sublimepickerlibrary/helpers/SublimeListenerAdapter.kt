// Stands in for sublimepicker's SublimeListenerAdapter (not served): told of the picked date and time, or of cancel.
package com.appeaser.sublimepickerlibrary.helpers

import com.appeaser.sublimepickerlibrary.SublimePicker
import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker

abstract class SublimeListenerAdapter {
    abstract fun onCancelled()
    abstract fun onDateTimeRecurrenceSet(
        sublimeMaterialPicker: SublimePicker?, selectedDate: SelectedDate?, hourOfDay: Int, minute: Int,
        recurrenceOption: SublimeRecurrencePicker.RecurrenceOption?, recurrenceRule: String?
    )
}
