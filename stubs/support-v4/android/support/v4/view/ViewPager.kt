// Stands in for the support library's ViewPager (com.android.support:support-v4 25.1.1, not served),
// which material-calendarview 1.4.3 is built against: the members it uses, handed on to androidx's ViewPager.
package android.support.v4.view

import android.content.Context
import android.util.AttributeSet

open class ViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        androidx.viewpager.widget.ViewPager(context, attrs) {

    interface OnPageChangeListener : androidx.viewpager.widget.ViewPager.OnPageChangeListener

    interface PageTransformer : androidx.viewpager.widget.ViewPager.PageTransformer

    open fun setAdapter(adapter: PagerAdapter?) = super.setAdapter(adapter)

    open fun setOnPageChangeListener(listener: OnPageChangeListener?) = super.addOnPageChangeListener(listener!!)

    open fun setPageTransformer(reverseDrawingOrder: Boolean, transformer: PageTransformer?) =
            super.setPageTransformer(reverseDrawingOrder, transformer)
}
