/*
 * Binds one undelivered route stop into a list row showing its time period, container, recipient
 * and unloading area, with a reopen action.
 */
package se.melvaren.stc.android.route.overview

import com.xwray.groupie.kotlinandroidextensions.Item
import com.xwray.groupie.kotlinandroidextensions.ViewHolder
import kotlinx.android.synthetic.main.list_item_route_overview_undelivered.*
import se.melvaren.stc.android.R
import se.melvaren.stc.android.route.ActorUIModel

internal class RouteUndeliveredItem(
        private val actor: ActorUIModel,
        private val onReopenClicked: (id: String) -> Unit
) : Item() {

    override fun bind(viewHolder: ViewHolder, position: Int) {
        // Only the reopen label is clickable, not the whole row, and it passes just the actor id.
        viewHolder.tvReopen.setOnClickListener {
            onReopenClicked.invoke(actor.actorId)
        }
        viewHolder.tvTimePeriod.text = actor.timePeriod
        viewHolder.tvContainer.text = actor.containerDescription
        viewHolder.tvRecipient.text = actor.recipientCompany
        viewHolder.tvCode.text = actor.unloadingArea
    }

    override fun getLayout() = R.layout.list_item_route_overview_undelivered
}
