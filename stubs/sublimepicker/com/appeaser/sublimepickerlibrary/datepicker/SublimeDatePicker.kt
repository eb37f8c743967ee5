// Stands in for sublimepicker's SublimeDatePicker (not served): a day picker with updateDate(year, month, day).
package com.appeaser.sublimepickerlibrary.datepicker

import android.content.Context
import android.widget.DatePicker

/**
 * This stub builds on the platform DatePicker; the library's SublimeDatePicker is its own
 * FrameLayout.
 */
class SublimeDatePicker(context: Context) : DatePicker(context)
