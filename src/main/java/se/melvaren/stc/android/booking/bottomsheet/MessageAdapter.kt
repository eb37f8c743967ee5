/*
 * Shows a chat thread in a RecyclerView, laying out each message as sent or received by comparing
 * its sender's user id with the id stored in SharedPrefManager. Callers feed messages through
 * addMessage or addMessages, each of which redraws the whole list. The adapter then picks a view
 * type per row, inflates the matching layout into one of its two inner holders, and fills in the
 * text and a reformatted timestamp.
 */
package se.melvaren.stc.android.booking.bottomsheet

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

import se.melvaren.stc.android.R
import se.melvaren.stc.android.config.SharedPrefManager
import se.melvaren.stc.android.net.model.ResponseData

class MessageAdapter(val context: Context) :
    RecyclerView.Adapter<MessageViewHolder>() {

    /**
     * Backing list; addMessages swaps in a fresh copy, so later changes to the caller's list do
     * not show here.
     */
    private var messages = ArrayList<ResponseData>()

    companion object {
        private const val VIEW_TYPE_MY_MESSAGE = 1
        private const val VIEW_TYPE_OTHER_MESSAGE = 2
    }

    fun addMessage(message: ResponseData){
        messages.add(message)
        notifyDataSetChanged()
    }

    fun addMessages(message:List<ResponseData>){
        messages = ArrayList(message)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return messages.size
    }

    /**
     * Reads the stored user id on every call and compares it with the sender's id, so sender must
     * not be null. Any id that does not match, including a null stored id against a non-null
     * sender id, gives the received layout.
     */
    override fun getItemViewType(position: Int): Int {

        val message = messages[position]
        val email = SharedPrefManager.getInstance(context).userId
        return if(email == message.sender!!.userId){
            VIEW_TYPE_MY_MESSAGE
        }else VIEW_TYPE_OTHER_MESSAGE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {

        return if(viewType == VIEW_TYPE_MY_MESSAGE){
            val view = LayoutInflater.from(context)
                .inflate(R.layout.layout_send_message_item,parent,false)
            MyMessageViewHolder(view)
        }else{
            val view = LayoutInflater.from(context)
                .inflate(R.layout.layout_recived_message_item,parent,false)
            OtherMessageViewHolder(view)

        }

    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {

        val message = messages[position]
        // createdAt is read as UTC and, because the output format sets no zone, shown in the
        // device's default zone; for example 09:30 UTC shows as 11:30 on a device two hours ahead.
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        f.timeZone = TimeZone.getTimeZone("UTC")
        val d: Date =f.parse(message.createdAt.toString())
        val output =
            SimpleDateFormat("yyyy-MM-dd HH:mm")

          val formatedtime= output.format(d)
        val viewType = getItemViewType(position)
        if (viewType == VIEW_TYPE_MY_MESSAGE){
            (holder as MyMessageViewHolder).apply {
                this.messageText.text = message.message
                this.timeText.text = formatedtime
            }
        }else{
            (holder as OtherMessageViewHolder).apply {
                this.messageText.text = message.message
                this.userText.text = message.sender!!.firstName
                this.timeText.text = formatedtime

            }

        }
    }
    inner class MyMessageViewHolder(view: View) : MessageViewHolder(view) {
        var messageText : TextView = view.findViewById(R.id.txtMyMessage)
        var timeText : TextView = view.findViewById(R.id.txtMyMessageTime)
    }

    inner class OtherMessageViewHolder(view : View) : MessageViewHolder(view) {
        var messageText  : TextView= view.findViewById(R.id.txtOtherMessage)
        var userText : TextView= view.findViewById(R.id.txtOtherUser)
        var timeText : TextView = view.findViewById(R.id.txtOtherMessageTime)
    }
}
