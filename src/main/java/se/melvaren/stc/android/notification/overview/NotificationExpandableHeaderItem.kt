/*
 * Renders a group header for the notification overview and drives that group's expansion. Groupie
 * hands the owning ExpandableGroup to setExpandableGroup, and bind reads its state to turn the
 * arrow and toggles it on a tap.
 */
package se.melvaren.stc.android.notification.overview

import com.xwray.groupie.ExpandableGroup
import com.xwray.groupie.ExpandableItem
import com.xwray.groupie.kotlinandroidextensions.Item
import com.xwray.groupie.kotlinandroidextensions.ViewHolder
import kotlinx.android.synthetic.main.list_item_notification_header.*
import se.melvaren.stc.android.R

/** The header of the notified / handled group with its count; a tap expands or collapses the group. */
class NotificationExpandableHeaderItem(private val status: NotificationStatus, private val count: String) : Item(), ExpandableItem {

    /**
     * Set by the ExpandableGroup before bind runs; binding the item outside such a group would
     * throw on this uninitialised field.
     */
    private lateinit var expandableGroup: ExpandableGroup

    override fun setExpandableGroup(onToggleListener: ExpandableGroup) {
        expandableGroup = onToggleListener
    }

    override fun getLayout(): Int = R.layout.list_item_notification_header

    override fun bind(viewHolder: ViewHolder, position: Int) {
        viewHolder.tvTitle.setText(if (status == NotificationStatus.Notified) R.string.notified else R.string.handled)
        viewHolder.tvCount.text = count
        viewHolder.ivArrow.rotation = if (expandableGroup.isExpanded) 180f else 0f
        viewHolder.itemView.setOnClickListener {
            expandableGroup.onToggleExpanded()
            // The arrow is turned right after the toggle, so it matches the new state without
            // waiting for a rebind.
            viewHolder.ivArrow.rotation = if (expandableGroup.isExpanded) 180f else 0f
        }
    }
}
