/*
 * Renders one NotificationUIModel as a row in a Groupie list, using the
 * list_item_notification_notified layout. bind styles the row by express status, fills in
 * destination, package count and suppliers, picks singular or plural wording from the count, and
 * shows or hides an images icon. A tap passes the notification id to the callback given by the
 * caller.
 */
package se.melvaren.stc.android.notification.overview

import android.graphics.Color
import android.view.View
import androidx.core.content.ContextCompat
import com.xwray.groupie.kotlinandroidextensions.Item
import com.xwray.groupie.kotlinandroidextensions.ViewHolder
import kotlinx.android.synthetic.main.list_item_notification_notified.*
import se.melvaren.stc.android.R

class NotificationNotifiedItem(
    private val notification: NotificationUIModel,
    private val onNotificationClicked: (String) -> Unit
) : Item() {
    override fun bind(viewHolder: ViewHolder, position: Int) {
        val context = viewHolder.itemView.context

        // Express rows get the purple background with black text, and others get the undelivered
        // background with blue text. Both branches set the background and all three text colors,
        // so a recycled holder never keeps the previous row's styling.
        if (notification.isExpress) {
            viewHolder.itemView.setBackgroundResource(R.drawable.bg_purple_list_item)
            viewHolder.tvPackageCount.setTextColor(Color.BLACK)
            viewHolder.tvItems.setTextColor(Color.BLACK)
            viewHolder.tvSuppliers.setTextColor(Color.BLACK)
        } else {
            viewHolder.itemView.setBackgroundResource(R.drawable.bg_route_overview_undelivered)
            val colorBlue = ContextCompat.getColor(context, R.color.blue)
            viewHolder.tvPackageCount.setTextColor(colorBlue)
            viewHolder.tvItems.setTextColor(colorBlue)
            viewHolder.tvSuppliers.setTextColor(colorBlue)
        }

        viewHolder.itemView.setOnClickListener {
            onNotificationClicked.invoke(notification.notificationId)
        }

        viewHolder.tvDestination.text = notification.destination
        viewHolder.tvPackageCount.text = notification.packageCount
        viewHolder.tvSuppliers.text = context.getString(R.string.suppliers_placeholder, notification.suppliers)

        // The count is compared as text, so only exactly "1" gets the singular label; "01" or " 1"
        // get the plural one.
        if ("1" == notification.packageCount) {
            viewHolder.tvItems.setText(R.string.item)
        } else {
            viewHolder.tvItems.setText(R.string.items)
        }

        // INVISIBLE keeps the icon's space reserved in the layout, unlike GONE.
        if (notification.hasImages) {
            viewHolder.ivImages.visibility = View.VISIBLE
        } else {
            viewHolder.ivImages.visibility = View.INVISIBLE
        }
    }

    override fun getLayout(): Int {
        return R.layout.list_item_notification_notified
    }

}
