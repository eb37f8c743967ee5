/*
 * Draws the header row for one package group with its reference, order number, package count and
 * origin, and passes pagerIndex to the callback when the row is tapped. The count's background
 * takes the group's colour code or falls back to the green colour resource. getSpanSize makes the
 * row take two spans in a grid layout.
 */
package se.melvaren.stc.android.route.detail

import android.graphics.Color
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.xwray.groupie.kotlinandroidextensions.Item
import com.xwray.groupie.kotlinandroidextensions.ViewHolder

import se.melvaren.stc.android.R

class OrderHeaderItem(
    private val group: PackageGroupUIModel,
    private val pagerIndex: Int,
    private val onPackageGroupClicked: (Int) -> Unit
) : Item() {

    override fun bind(viewHolder: ViewHolder, position: Int) {
        viewHolder.itemView.setOnClickListener { onPackageGroupClicked(pagerIndex) }
        val context = viewHolder.itemView.context
        viewHolder.containerView?.findViewById<TextView>(R.id.tvRef)!!.text = context.getString(R.string.ref, group.reference)
        viewHolder.containerView?.findViewById<TextView>(R.id.tvOrd)!!.text = context.getString(R.string.ord, group.orderNo)
        viewHolder.containerView?.findViewById<TextView>(R.id.tvPackageCount)!!.text = group.packageCount
        viewHolder.containerView?.findViewById<TextView>(R.id.tvOrigin)!!.text = group.origin
        // Color.parseColor expects forms such as "#RRGGBB" and throws IllegalArgumentException on
        // a malformed string; a null code uses the green resource.
        viewHolder.containerView?.findViewById<LinearLayout>(R.id.countBackground)!!.setBackgroundColor(group.countRgbColourCode?.run { Color.parseColor(this) } ?: ContextCompat.getColor(viewHolder.itemView.context, R.color.green))
        // Compares the count text, so only exactly "1" picks the singular label; "0" or "12" get
        // the plural.
        if ("1" == group.packageCount) viewHolder.containerView?.findViewById<TextView>(R.id.tvItems)!!.setText(R.string.item)
        else viewHolder.containerView?.findViewById<TextView>(R.id.tvItems)!!.setText(R.string.items)
    }

    override fun getLayout(): Int {
        return R.layout.list_item_delivery_header
    }

    /**
     * Returns 2 whatever spanCount the layout has.
     */
    override fun getSpanSize(spanCount: Int, position: Int): Int {
        return 2
    }

}
