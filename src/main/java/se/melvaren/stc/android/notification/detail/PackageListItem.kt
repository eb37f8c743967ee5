/*
 * Turns one PackageItem into a Groupie list row: getLayout names the row layout, and bind copies
 * the item's fields into that row's text views.
 */
package se.melvaren.stc.android.notification.detail

import android.widget.TextView

import com.xwray.groupie.kotlinandroidextensions.Item
import com.xwray.groupie.kotlinandroidextensions.ViewHolder

import se.melvaren.stc.android.R
import se.melvaren.stc.android.net.model.PackageItem

class PackageListItem(private val item: PackageItem) : Item() {

    override fun getLayout(): Int {
        return R.layout.list_item_package
    }

    /**
     * Each view is looked up again on every bind. The four measurements are shown as plain
     * toString text, with no unit or formatting added.
     */
    override fun bind(viewHolder: ViewHolder, position: Int) {
        viewHolder.containerView!!.findViewById<TextView>(R.id.tvDescription).text = item.description
        viewHolder.containerView!!.findViewById<TextView>(R.id.tvPackageType).text = item.type
        viewHolder.containerView!!.findViewById<TextView>(R.id.tvTrackingReference).text = item.trackingReference
        // The model field is customReference, but it fills the view for the customer reference.
        viewHolder.containerView!!.findViewById<TextView>(R.id.tvCustomerReference).text = item.customReference
        viewHolder.containerView!!.findViewById<TextView>(R.id.tvHeight).text = item.height.toString()
        viewHolder.containerView!!.findViewById<TextView>(R.id.tvWidth).text = item.width.toString()
        viewHolder.containerView!!.findViewById<TextView>(R.id.tvLength).text = item.length.toString()
        viewHolder.containerView!!.findViewById<TextView>(R.id.tvWeight).text = item.weight.toString()
    }

}
