/*
 * Marks one calendar day in a MaterialCalendarView with a small blue dot. shouldDecorate matches
 * only days equal to myDay, and decorate adds a DotSpan of radius 5 in R.color.blue.
 */
package se.melvaren.stc.android.booking

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade
import com.prolificinteractive.materialcalendarview.spans.DotSpan
import se.melvaren.stc.android.R

/**
 * context must be non-null, because init dereferences it with !! and throws otherwise. Reassigning
 * myDay changes which day later shouldDecorate calls match.
 */
class CurrentDayDecorator(context: Context?, currentDay: CalendarDay) : DayViewDecorator {
    private val drawable: Drawable?
    private val context: Context
    var myDay: CalendarDay

    override fun shouldDecorate(day: CalendarDay): Boolean {
        return day == myDay
    }

    override fun decorate(view: DayViewFacade) {
        view.addSpan(DotSpan(5f, context.resources.getColor(R.color.blue)))
    }

    init {
        drawable = ContextCompat.getDrawable(context!!, R.drawable.bg_dark_grey_circle)
        this.context = context
        myDay = currentDay
    }
}
