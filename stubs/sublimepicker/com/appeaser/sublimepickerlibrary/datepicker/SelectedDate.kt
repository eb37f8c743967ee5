// Stands in for sublimepicker's SelectedDate (not served): the picked day (a range of one day here).
package com.appeaser.sublimepickerlibrary.datepicker

import java.util.Calendar

class SelectedDate(val startDate: Calendar?, val endDate: Calendar? = startDate)
