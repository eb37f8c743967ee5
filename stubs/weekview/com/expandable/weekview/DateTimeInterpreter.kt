// Stand-in for com.expandable.weekview.DateTimeInterpreter (not served): the header and hour labels of the week view.
package com.expandable.weekview

import java.util.Calendar

interface DateTimeInterpreter {
    fun interpretDate(date: Calendar): String
    fun interpretTime(hour: Int): String
}
