package se.melvaren.stc.android.code

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager

/**
 * A tab strip for a [ViewPager] (in the manner of the Android samples' SlidingTabLayout): one tab
 * per page, from a custom tab layout; the page's icon when the adapter is a [TabIconProvider], else
 * its title; the selected page underlined in the [TabColorizer]'s colour. A tab's click selects its page.
 */
class SlidingTabLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : HorizontalScrollView(context, attrs) {

    /** The colour of the indicator under the tab at a position. */
    interface TabColorizer {
        fun getIndicatorColor(position: Int): Int
    }

    /** Adapters whose tabs show icons. */
    interface TabIconProvider {
        fun getPageIconResId(position: Int): Int
    }

    private val tabStrip = TabStrip(context)
    private var viewPager: ViewPager? = null
    private var distributeEvenly = false
    private var tabViewLayoutId = 0
    private var tabViewContentId = 0

    init {
        isHorizontalScrollBarEnabled = false
        isFillViewport = true
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }

    fun setDistributeEvenly(distributeEvenly: Boolean) {
        this.distributeEvenly = distributeEvenly
    }

    /** The layout of each tab and the id of its icon (ImageView) or title (TextView) inside it. */
    fun setCustomTabView(layoutResId: Int, contentViewId: Int) {
        tabViewLayoutId = layoutResId
        tabViewContentId = contentViewId
    }

    fun setCustomTabColorizer(tabColorizer: TabColorizer) {
        tabStrip.colorizer = tabColorizer
        tabStrip.invalidate()
    }

    fun setViewPager(viewPager: ViewPager?) {
        tabStrip.removeAllViews()
        this.viewPager = viewPager ?: return
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                if (viewPager == this@SlidingTabLayout.viewPager) select(position)
            }
        })
        populateTabStrip()
    }

    private fun populateTabStrip() {
        val pager = viewPager ?: return
        val adapter = pager.adapter ?: return
        for (i in 0 until adapter.count) {
            val tab = if (tabViewLayoutId != 0) LayoutInflater.from(context).inflate(tabViewLayoutId, tabStrip, false) else TextView(context)
            val content = if (tabViewContentId != 0) tab.findViewById(tabViewContentId) else tab
            if (adapter is TabIconProvider && content is ImageView) content.setImageResource(adapter.getPageIconResId(i))
            else if (content is TextView) content.text = adapter.getPageTitle(i)
            tab.contentDescription = adapter.getPageTitle(i)
            if (distributeEvenly) tab.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
            tab.setOnClickListener { pager.currentItem = i }
            tabStrip.addView(tab)
        }
        select(pager.currentItem)
    }

    private fun select(position: Int) {
        for (i in 0 until tabStrip.childCount) tabStrip.getChildAt(i).isSelected = i == position
        tabStrip.selected = position
        tabStrip.invalidate()
        tabStrip.getChildAt(position)?.let { smoothScrollTo(it.left, 0) }
    }

    private class TabStrip(context: Context) : LinearLayout(context) {
        var colorizer: TabColorizer? = null
        var selected = 0
        private val paint = Paint()
        private val thickness = (3 * resources.displayMetrics.density).toInt()

        init {
            setWillNotDraw(false)
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val tab: View = getChildAt(selected) ?: return
            paint.color = colorizer?.getIndicatorColor(selected) ?: 0xFF000000.toInt()
            canvas.drawRect(tab.left.toFloat(), (height - thickness).toFloat(), tab.right.toFloat(), height.toFloat(), paint)
        }
    }
}
