/*
 * Shows one row per ResponseData, with an unread dot, short code, message, local creation time and
 * title. The dot depends on isRead and type, so setRead flags the item and rebinds that row to
 * hide it. addAll and clearList change the list without notifying, so the caller must notify. A
 * row click reports the holder's adapter position through ClickNotification.
 */
package se.melvaren.stc.android.chat

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.TimeZone
import se.melvaren.stc.android.R
import se.melvaren.stc.android.net.model.ResponseData

class MessageAdapter(private var list: ArrayList<ResponseData>, private val listner: ClickNotification) :
    RecyclerView.Adapter<MessageAdapter.MessageVH>() {


    fun addAll(messages: List<ResponseData>) {
        list.addAll(messages)
    }

    fun clearList() {
        list.clear()
    }

    fun getAll(): ArrayList<ResponseData> {
        return list
    }

    fun setRead(position: Int) {
        list[position].isRead = true
        notifyItemChanged(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageVH {
        return MessageVH(LayoutInflater.from(parent.context).inflate(R.layout.layout_message_item, parent, false), listner, list)
    }

    override fun onBindViewHolder(holder: MessageVH, position: Int) {
        // isRead must be non-null. The dot is visible only for an unread item whose type is not
        // "NOTIFICATION", so read items and every NOTIFICATION get GONE.
        val isRead = list[position].isRead!!
        if (!isRead && list[position].type != "NOTIFICATION") {
            holder.ivIsReaded.visibility = View.VISIBLE
        } else {
            holder.ivIsReaded.visibility = View.GONE
        }

        // createdAt's string form is read as UTC; trailing text after the pattern is ignored, and
        // an unmatched value throws ParseException.
        val strict = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        strict.timeZone = TimeZone.getTimeZone("UTC")

        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm")
        // Converts to the device zone, so 09:30 UTC shows as 11:30 at UTC+2.
        formatter.timeZone = TimeZone.getDefault()

        val date = strict.parse(list[position].createdAt.toString())
        val dateStr = formatter.format(date)

        holder.tvShortCode.text = list[position].shortCode
        holder.tvMessage.text = list[position].message
        holder.tvDateTime.text = dateStr
        holder.tvTitle.text = list[position].title

    }

    override fun getItemCount(): Int {
        return list.size
    }


    inner class MessageVH : RecyclerView.ViewHolder {
        val ivIsReaded: ImageView
        val tvShortCode: TextView
        val tvTitle: TextView

        val tvMessage: TextView
        val tvDateTime: TextView

        constructor(itemView: View, listner: ClickNotification, list: ArrayList<ResponseData>) : super(itemView) {

            ivIsReaded = itemView.findViewById(R.id.ivIsReaded)
            tvShortCode = itemView.findViewById(R.id.tvShortCode)
            tvTitle = itemView.findViewById(R.id.tvTitle)
            tvMessage = itemView.findViewById(R.id.tvMessage)
            tvDateTime = itemView.findViewById(R.id.tvDateTime)

            itemView.setOnClickListener {
                // adapterPosition can be NO_POSITION (-1) during removal, and the listener
                // receives it unchecked.
                listner.clickNotificationItem(adapterPosition)
            }
        }


    }

    interface ClickNotification {
        fun clickNotificationItem(position: Int)
    }
}
