/*
 * Draws the collapsible section header for one DeliveryStatus group, showing its count text and an
 * arrow that rotates with the group's state. Groupie passes the owning ExpandableGroup in through
 * setExpandableGroup, and that must happen before bind, because both bind and the click handler
 * read the group's expanded state.
 */
package se.melvaren.stc.android.route.overview

import android.animation.ObjectAnimator
import androidx.core.content.ContextCompat
import com.xwray.groupie.ExpandableGroup
import com.xwray.groupie.ExpandableItem
import com.xwray.groupie.kotlinandroidextensions.Item
import com.xwray.groupie.kotlinandroidextensions.ViewHolder
import kotlinx.android.synthetic.main.list_item_route_overview_header.*
import se.melvaren.stc.android.R

class RouteExpandableHeaderItem(
    private val deliveryStatus: DeliveryStatus,
    private val countText: String,
) : Item(), ExpandableItem {

    /**
     * Reading this before setExpandableGroup has run throws, so this item must be wrapped in an
     * ExpandableGroup before it is bound.
     */
    private lateinit var expandableGroup: ExpandableGroup

    override fun setExpandableGroup(onToggleListener: ExpandableGroup) {
        this.expandableGroup = onToggleListener
    }

    override fun bind(viewHolder: ViewHolder, position: Int) = with(viewHolder) {
        itemView.setOnClickListener {
            // The group is toggled first, so the isExpanded read below is the new state and the
            // arrow animates toward it. For example, going from collapsed to expanded rotates the
            // arrow from 180 to 0 degrees.
            expandableGroup.onToggleExpanded()
            // Arrow points up when expanded, down when collapsed
            when (expandableGroup.isExpanded) {
                true -> ObjectAnimator.ofFloat(ivArrow, "rotation", 0f)
                else -> ObjectAnimator.ofFloat(ivArrow, "rotation", 180f)
            }.apply {
                duration = 300
                start()
            }
        }
        tvCount.text = countText
        // Sets the rotation without animation, so a rebound or recycled row matches the group's
        // current state.
        ivArrow.rotation = if (expandableGroup.isExpanded) 0f else 180f
        val context = viewHolder.itemView.context
        when (deliveryStatus) {
            DeliveryStatus.Pending -> {
                tvGroupTitle.setText(R.string.pending)
                tvGroupTitle.setTextColor(ContextCompat.getColor(context, R.color.blue))
            }
            DeliveryStatus.NotDelivered -> {
                tvGroupTitle.setText(R.string.not_delivered)
                tvGroupTitle.setTextColor(ContextCompat.getColor(context, R.color.red))
            }
            DeliveryStatus.Delivered -> {
                tvGroupTitle.setText(R.string.delivered)
                tvGroupTitle.setTextColor(ContextCompat.getColor(context, R.color.green))
            }
        }
    }

    override fun getLayout(): Int = R.layout.list_item_route_overview_header
}
