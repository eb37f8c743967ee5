// Stands in for sublimepicker's SublimeOptions (not served): which pickers show, and the allowed date range.
package com.appeaser.sublimepickerlibrary.helpers

/**
 * Keeps bit flags of shown pickers and a date range; setters return this.
 */
class SublimeOptions {
    companion object {
        const val ACTIVATE_DATE_PICKER = 0x01
        const val ACTIVATE_TIME_PICKER = 0x02
        const val ACTIVATE_RECURRENCE_PICKER = 0x04
    }

    private var displayOptions = ACTIVATE_DATE_PICKER
    var minDate = Long.MIN_VALUE
        private set
    var maxDate = Long.MIN_VALUE
        private set

    val isDatePickerActive get() = displayOptions and ACTIVATE_DATE_PICKER != 0
    val isTimePickerActive get() = displayOptions and ACTIVATE_TIME_PICKER != 0

    fun setDisplayOptions(options: Int): SublimeOptions = apply { displayOptions = options }

    fun setDateRange(minDate: Long, maxDate: Long): SublimeOptions = apply {
        this.minDate = minDate
        this.maxDate = maxDate
    }
}
