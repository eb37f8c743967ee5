package se.melvaren.stc.android.code

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * The main tab screen's pager: a ViewPager whose swiping between pages can be turned off
 * (the tabs still switch pages).
 */
class STCViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {

    private var allowSwipe = true

    fun setAllowSwipe(allowSwipe: Boolean) {
        this.allowSwipe = allowSwipe
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = allowSwipe && super.onInterceptTouchEvent(ev)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean = allowSwipe && super.onTouchEvent(ev)
}
