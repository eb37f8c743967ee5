/*
 * Binds one row for a handled notification in the overview list. It colours the row by the express
 * flag and fills in the destination, package count and suppliers. It also picks a singular or
 * plural label, shows or hides an image marker, and reports taps with the notification id.
 */
package se.melvaren.stc.android.notification.overview

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.xwray.groupie.kotlinandroidextensions.Item
import com.xwray.groupie.kotlinandroidextensions.ViewHolder

import se.melvaren.stc.android.R

class NotificationHandledItem(
    private val notification: NotificationUIModel,
    private val onNotificationClicked: (id: String) -> Unit
) : Item() {

    override fun bind(viewHolder: ViewHolder, position: Int) {
        val ctx = viewHolder.itemView.context
        // Both branches set the background and all three text colours because bound views are
        // recycled; setting them in only one branch would leave the colours of a previous row.
        if (notification.isExpress) {
            viewHolder.itemView.setBackgroundResource(R.drawable.bg_purple_list_item)
            viewHolder.containerView.findViewById<TextView>(R.id.tvPackageCount)
                .setTextColor(Color.BLACK)
            viewHolder.containerView.findViewById<TextView>(R.id.tvItems)
                .setTextColor(Color.BLACK)
            viewHolder.containerView.findViewById<TextView>(R.id.tvSuppliers)
                .setTextColor(Color.BLACK)
        } else {
            viewHolder.itemView.setBackgroundResource(R.drawable.bg_notification_handled)
            val colorPrimary = ContextCompat.getColor(ctx, R.color.green)
            viewHolder.containerView.findViewById<TextView>(R.id.tvPackageCount)
                .setTextColor(colorPrimary)
            viewHolder.containerView.findViewById<TextView>(R.id.tvItems)
                .setTextColor(colorPrimary)
            viewHolder.containerView.findViewById<TextView>(R.id.tvSuppliers)
                .setTextColor(colorPrimary)
        }
        // Taps report the notification id, not the row position, to the callback.
        viewHolder.itemView.setOnClickListener { onNotificationClicked(notification.notificationId) }
        viewHolder.containerView.findViewById<TextView>(R.id.tvDestination).text = notification.destination
        viewHolder.containerView.findViewById<TextView>(R.id.tvPackageCount).text = notification.packageCount
        viewHolder.containerView.findViewById<TextView>(R.id.tvSuppliers).text = ctx.getString(R.string.suppliers_placeholder, notification.suppliers)
        // The count is compared as text, so only exactly "1" gives the singular label; 0, 2 or 12
        // all use the plural.
        if ("1" == notification.packageCount)
            viewHolder.containerView.findViewById<TextView>(R.id.tvItems).setText(R.string.item)
        else
            viewHolder.containerView.findViewById<TextView>(R.id.tvItems).setText(R.string.items)
        if (notification.hasImages) {
            viewHolder.containerView.findViewById<ImageView>(R.id.ivImages).visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so rows line up whether or not
            // they have images.
            viewHolder.containerView.findViewById<ImageView>(R.id.ivImages).visibility = View.INVISIBLE
        }
    }

    override fun getLayout() = R.layout.list_item_notification_handled
}
