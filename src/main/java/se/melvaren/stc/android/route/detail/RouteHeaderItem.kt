/*
 * Binds a stop's ActorDetailUIModel to the route detail header and passes the recipient's phone
 * number to the caller's callback when the number is tapped.
 */
package se.melvaren.stc.android.route.detail

import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.xwray.groupie.kotlinandroidextensions.Item
import com.xwray.groupie.kotlinandroidextensions.ViewHolder
import se.melvaren.stc.android.R

class RouteHeaderItem(
    private val actorDetail: ActorDetailUIModel,
    private val onPhoneClicked: (String) -> Unit
) : Item() {

    override fun bind(viewHolder: ViewHolder, position: Int) {
        val view = viewHolder.containerView
        view.findViewById<TextView>(R.id.tvTimePeriod).text = actorDetail.timePeriod
        view.findViewById<TextView>(R.id.tvContainer).text = actorDetail.containerDescription
        view.findViewById<TextView>(R.id.tvCode).text = actorDetail.unloadingArea
        view.findViewById<TextView>(R.id.tvRecipient).text = actorDetail.recipientCompany
        view.findViewById<TextView>(R.id.tvContact).text = actorDetail.recipientName
        view.findViewById<TextView>(R.id.tvPackageCount).text = actorDetail.packageTotalCount
        // The label is singular only when the count string is exactly "1"; any other string,
        // including "01" or a blank one, takes the plural.
        view.findViewById<TextView>(R.id.tvItems).setText(if ("1" == actorDetail.packageTotalCount) R.string.item else R.string.items)
        // A null colour code falls back to the green colour resource; otherwise the server's
        // string is parsed as an Android colour.
        view.findViewById<LinearLayout>(R.id.countBackground).setBackgroundColor(
            actorDetail.countRgbColourCode?.let { Color.parseColor(it) } ?: ContextCompat.getColor(view.context, R.color.green))
        view.findViewById<TextView>(R.id.tvPhone).apply {
            val phone = actorDetail.recipientPhone
            // A null or blank number hides the row, and the click handler below also does nothing
            // for a null number.
            visibility = if (phone.isNullOrBlank()) View.GONE else View.VISIBLE
            text = phone
            setOnClickListener { phone?.let(onPhoneClicked) }
        }
    }

    override fun getLayout(): Int = R.layout.list_item_route_detail_header

    /**
     * Returns 2 whatever the spanCount is, so in a two-column grid the header takes a whole row.
     */
    override fun getSpanSize(spanCount: Int, position: Int): Int = 2
}
