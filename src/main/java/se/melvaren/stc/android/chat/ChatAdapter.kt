/*
 * Shows one row per Response, with its uppercased type, its senders' names one per line, its
 * creation time in local time and its channel name. Binding also writes the senders as a
 * comma-joined string back into the item's users field. A row click reports the holder's adapter
 * position through ClickNotification. setRead flags an item and rebinds only that row, but addAll
 * and clearList do not notify, so the caller must.
 */
package se.melvaren.stc.android.chat

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import se.melvaren.stc.android.R
import se.melvaren.stc.android.net.model.Response
import se.melvaren.stc.android.net.model.Sender

class ChatAdapter(
    var list: ArrayList<Response>,
    private val listner: ClickNotification
) :
    RecyclerView.Adapter<ChatAdapter.MessageVH>() {

    fun addAll(messages: List<Response>) {
        list.addAll(messages)
    }

    fun clearList() {
        list.clear()
    }

    fun getAll(): ArrayList<Response> {
        return list
    }

    fun setRead(position: Int) {
        list[position].isRead = true
        notifyItemChanged(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageVH {
        return MessageVH(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_message_item, parent, false),
            listner,
            list
        )
    }

    override fun onBindViewHolder(holder: MessageVH, position: Int) {
        // Reads createdAt's string form as UTC; parse(String) ignores text after the matched
        // pattern, and text that does not fit the pattern, including "null", throws
        // ParseException.
        val strict = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        strict.timeZone = TimeZone.getTimeZone("UTC")

        // With no zone set, this formatter uses the device default, so 14:05 UTC shows as 16:05 on
        // a UTC+2 device.
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm")

        val date = strict.parse(list[position].createdAt.toString())
        val dateStr = formatter.format(date)


        // A null type or sender list throws through the !! here and in the loop below.
        holder.tvShortCode.text = list[position].type!!.uppercase(Locale.getDefault())

        // Two renderings are built: for senders "X Y" and "Z W", namesString is "X Y\nZ W" for
        // display and sendUsers is "X Y, Z W".
        var sendUsers = ""
        var namesString = ""

        for (i: Sender in list[position].sender!!) {

            namesString += if (namesString.isEmpty()) {
                "${i.firstName} ${i.lastName}"
            } else {
                "\n${i.firstName} ${i.lastName}"
            }

            val prefix = if (sendUsers.isEmpty()) {
                ""
            } else {
                ", "
            }
            sendUsers += "$prefix${i.firstName} ${i.lastName}"
        }
        // The model itself is changed here, so users is set only after the row has been bound
        // once.
        list[position].users = sendUsers


        holder.tvMessage.text = namesString
        holder.tvDateTime.text = dateStr
        holder.tvTitle.text = list[position].channelName


    }

    override fun getItemCount(): Int {
        return list.size
    }


    inner class MessageVH(
        itemView: View,
        listner: ClickNotification,
        list: ArrayList<Response>
    ) : RecyclerView.ViewHolder(itemView) {

        val ivIsReaded: ImageView = itemView.findViewById(R.id.ivIsReaded)

        val tvShortCode: TextView = itemView.findViewById(R.id.tvShortCode)

        val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)

        val tvMessage: TextView = itemView.findViewById(R.id.tvMessage)

        val tvDateTime: TextView = itemView.findViewById(R.id.tvDateTime)


        init {

            itemView.setOnClickListener {
                // adapterPosition can be NO_POSITION (-1) while the row is being removed, and it
                // is passed on unchecked.
                listner.clickNotificationItem(adapterPosition)
            }
        }


    }

    interface ClickNotification {
        fun clickNotificationItem(position: Int)
    }
}
