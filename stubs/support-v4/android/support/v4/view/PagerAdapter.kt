// Stands in for the support library's PagerAdapter (support-v4 25.1.1, not served): androidx's.
package android.support.v4.view

abstract class PagerAdapter : androidx.viewpager.widget.PagerAdapter()
