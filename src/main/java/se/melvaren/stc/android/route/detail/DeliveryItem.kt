/*
 * Shows one package item as a list row with description, reference and type, plus a checkbox that
 * toggles the item's isSelected flag on the model itself. isEditable only enables or disables that
 * checkbox.
 */
package se.melvaren.stc.android.route.detail

import android.widget.CheckBox
import android.widget.TextView

import com.xwray.groupie.kotlinandroidextensions.Item
import com.xwray.groupie.kotlinandroidextensions.ViewHolder

import se.melvaren.stc.android.R

class DeliveryItem (
    private val item: PackageItemUIModel,
    private val isEditable: Boolean
) : Item() {

    /**
     * Each !! throws if the inflated layout lacks that view.
     */
    override fun bind(viewHolder: ViewHolder, position: Int) {
        viewHolder.containerView?.findViewById<TextView>(R.id.tvDescription)!!.text = item.description
        viewHolder.containerView?.findViewById<TextView>(R.id.tvReference)!!.text = item.reference
        viewHolder.containerView?.findViewById<TextView>(R.id.tvType)!!.text = item.type
        viewHolder.containerView?.findViewById<CheckBox>(R.id.check)!!.isChecked = item.isSelected
        // Flips the model flag on each click instead of reading the box, so the model follows the
        // box only while this listener is the sole writer.
        viewHolder.containerView?.findViewById<CheckBox>(R.id.check)!!.setOnClickListener { item.isSelected = !item.isSelected }
        viewHolder.containerView?.findViewById<CheckBox>(R.id.check)!!.isEnabled = isEditable
    }

    override fun getLayout(): Int {
        return R.layout.list_item_delivery
    }

}
