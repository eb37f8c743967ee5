/*
 * A list row that inflates the empty-list layout and binds no data, so everything it shows comes
 * from that layout.
 */
package se.melvaren.stc.android.route.detail

import com.xwray.groupie.kotlinandroidextensions.Item
import com.xwray.groupie.kotlinandroidextensions.ViewHolder

import se.melvaren.stc.android.R

class EmptyDeliveryItem : Item() {

    override fun bind(viewHolder: ViewHolder, position: Int) {}

    override fun getLayout(): Int {
        return R.layout.list_item_empty
    }

}
