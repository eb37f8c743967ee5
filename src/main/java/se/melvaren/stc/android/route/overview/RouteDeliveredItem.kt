/*
 * Renders one delivered actor as a Groupie list row, copying fields from ActorUIModel into the
 * row's views and reporting taps through the supplied callback.
 */
package se.melvaren.stc.android.route.overview

import com.xwray.groupie.kotlinandroidextensions.Item
import com.xwray.groupie.kotlinandroidextensions.ViewHolder
import kotlinx.android.synthetic.main.list_item_route_overview_delivered.*
import se.melvaren.stc.android.R
import se.melvaren.stc.android.route.ActorUIModel

class RouteDeliveredItem(
    private val actor: ActorUIModel,
    private val onActorClicked: (String, Boolean) -> Unit,
) : Item() {

    override fun bind(viewHolder: ViewHolder, position: Int) = with(viewHolder) {
        // Reports the actor id with the flag fixed to false for every row of this type.
        itemView.setOnClickListener { onActorClicked.invoke(actor.actorId, false) }
        tvTimePeriod.text = actor.timePeriod
        tvContainer.text = actor.containerDescription
        tvRecipient.text = actor.recipientCompany
        tvCode.text = actor.unloadingArea
        // Only the exact status "DELIVERY_COMPLETE" shows the delivered label; any other status
        // shows partially delivered.
        tvDelivered.setText(if (actor.status == "DELIVERY_COMPLETE") R.string.delivered else R.string.partially_delivered)
    }

    override fun getLayout(): Int = R.layout.list_item_route_overview_delivered
}
