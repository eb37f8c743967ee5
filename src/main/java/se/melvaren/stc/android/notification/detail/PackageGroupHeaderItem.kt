/*
 * Binds a PackageGroup's reference, order number and supplier name into the three text views of a
 * group header row in a Groupie list.
 */
package se.melvaren.stc.android.notification.detail

import android.widget.TextView

import com.xwray.groupie.kotlinandroidextensions.Item
import com.xwray.groupie.kotlinandroidextensions.ViewHolder

import se.melvaren.stc.android.R
import se.melvaren.stc.android.net.model.PackageGroup

class PackageGroupHeaderItem(private val group: PackageGroup): Item() {
    override fun bind(viewHolder: ViewHolder, position: Int) {
        // The !! throws if the container view is null or the layout lacks this id.
        viewHolder.containerView?.findViewById<TextView>(R.id.tvPackageRef)!!.text = group.reference
        viewHolder.containerView?.findViewById<TextView>(R.id.tvOrderRef)!!.text = group.orderNo
        viewHolder.containerView?.findViewById<TextView>(R.id.tvSupplier)!!.text = group.supplierName
    }

    override fun getLayout() = R.layout.list_item_package_group_header

}
