/*
 * Binds one pending route stop from an ActorUIModel into a Groupie list row. The row shows text
 * fields, equipment icons, a coloured package-count badge, and a singular or plural items label.
 * Tapping anywhere on the row reports the actor id to the callback supplied by the caller.
 */
package se.melvaren.stc.android.route.overview

import android.graphics.Color
import android.view.View
import androidx.core.content.ContextCompat
import com.xwray.groupie.kotlinandroidextensions.Item
import com.xwray.groupie.kotlinandroidextensions.ViewHolder
import kotlinx.android.synthetic.main.list_item_route_overview_pending.*
import se.melvaren.stc.android.R
import se.melvaren.stc.android.route.ActorUIModel

internal class RoutePendingItem(
        private val actor: ActorUIModel,
        private val onActorClicked: (id: String, shouldClearBackStack: Boolean) -> Unit
) : Item() {

    override fun bind(viewHolder: ViewHolder, position: Int) {
        viewHolder.itemView.setOnClickListener {
            // This row always passes true for clearing the back stack when the actor is opened.
            onActorClicked.invoke(actor.actorId, true)
        }
        viewHolder.tvTimePeriod.text = actor.timePeriod
        viewHolder.tvContainer.text = actor.containerDescription
        viewHolder.tvRecipient.text = actor.recipientCompany
        viewHolder.tvCode.text = actor.unloadingArea
        viewHolder.tvPackageCount.text = actor.packageCount
        // Absent equipment icons use GONE rather than INVISIBLE, so they take no space in the row.
        viewHolder.ivFork.visibility = if (actor.showForklift) View.VISIBLE else View.GONE
        viewHolder.ivCrane.visibility = if (actor.showCrane) View.VISIBLE else View.GONE
        viewHolder.ivManpower.visibility = if (actor.showManpower) View.VISIBLE else View.GONE
        viewHolder.ivTools.visibility = if (actor.showTools) View.VISIBLE else View.GONE
        viewHolder.ivTruck.visibility = if (actor.showTruck) View.VISIBLE else View.GONE

        // The model's colour code wins when present; only a null code falls back to the green
        // colour resource.
        val color= actor.countRgbColourCode?.let { Color.parseColor(it)  }
                ?: ContextCompat.getColor(viewHolder.itemView.context, R.color.green)

        viewHolder.countBackground.setBackgroundColor(color)

        // Only the exact string "1" selects the singular label; "01", " 1" or null all get the
        // plural one.
        if("1" == actor.packageCount){
            viewHolder.tvItems.setText(R.string.item)
        }else{
            viewHolder.tvItems.setText(R.string.items)

        }

    }

    override fun getLayout() = R.layout.list_item_route_overview_pending
}
