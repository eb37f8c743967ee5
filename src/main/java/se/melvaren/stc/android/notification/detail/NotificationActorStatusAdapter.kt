/*
 * Shows a fixed list of actor statuses in a RecyclerView. Each row is inflated from one layout.
 * Binding turns the status id into localized text, passes the reference through a string resource
 * and shows the date text as given.
 */
package se.melvaren.stc.android.notification.detail

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import se.melvaren.stc.android.R

class NotificationActorStatusAdapter(private val statuses: List<NotificationActorStatus>) :
        RecyclerView.Adapter<NotificationActorStatusAdapter.NotificationStatusVH>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationStatusVH {
        val inflater = LayoutInflater.from(parent.context)
        // Passing false for attachToRoot lets RecyclerView attach the row itself when it lays it
        // out.
        val entry = inflater.inflate(R.layout.list_item_notification_actor_status, parent, false)
        return NotificationStatusVH(entry)
    }

    override fun getItemCount(): Int {
        return statuses.size
    }

    override fun onBindViewHolder(holder: NotificationStatusVH, position: Int) {
        val status = statuses[position]
        // status is a string resource id
        holder.tvStatus.setText(status.status)
        // The reference is used as the format argument of R.string.ref, not shown raw.
        holder.tvReference.text = holder.itemView.context.getString(R.string.ref, status.reference)
        holder.tvDate.text = status.date
    }

    /**
     * Looks up the three TextViews once per inflated row, so binding does not repeat findViewById.
     */
    class NotificationStatusVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvStatus: TextView = itemView.findViewById(R.id.tvStatus)
        val tvReference: TextView = itemView.findViewById(R.id.tvReference)
        val tvDate: TextView = itemView.findViewById(R.id.tvDate)
    }
}
