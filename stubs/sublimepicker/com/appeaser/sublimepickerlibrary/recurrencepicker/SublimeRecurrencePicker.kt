// Stands in for sublimepicker's SublimeRecurrencePicker (not served): only its RecurrenceOption type is used.
package com.appeaser.sublimepickerlibrary.recurrencepicker

class SublimeRecurrencePicker {
    enum class RecurrenceOption { DOES_NOT_REPEAT, DAILY, WEEKLY, MONTHLY, YEARLY, CUSTOM }
}
