/*
 * Renders a list of NotificationType entries as two kinds of row: a switch row for entries with no
 * uiType and a label row showing the group for the rest. The adapter keeps the caller's list
 * object itself, so addItems and the switch listeners edit the same entries the dialog passed in.
 * Each switch click goes to the NotificationTypeChange listener with its entry and the new checked
 * state.
 */
package se.melvaren.stc.android.chat

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView

import se.melvaren.stc.android.R
import se.melvaren.stc.android.net.model.NotificationType

class NotificationTypeAdapter(val context: Context, private val listner: NotificationTypeChange, notificationTypeList: ArrayList<NotificationType>?) : RecyclerView.Adapter<NotificationTypeViewHolder>() {

    /**
     * The constructor argument must be non-null; this line throws otherwise.
     */
    private var notificationTypes: ArrayList<NotificationType> = notificationTypeList!!

    inner class NotificationItemViewHolder(
        view: View, listner: NotificationTypeChange,
        notificationTypes: ArrayList<NotificationType>
    ) : NotificationTypeViewHolder(view) {
        var checkbox: SwitchCompat = view.findViewById(R.id.checkBox)
        var tvText: TextView = view.findViewById(R.id.tvText)

        init {
            // Reads adapterPosition at click time, so a recycled holder reports the row it
            // currently shows rather than the one it was created for.
            checkbox.setOnClickListener {
                listner.onCheckChange(
                    notificationTypes[adapterPosition],
                    checkbox.isChecked
                )
            }
        }
    }

    inner class LableViewHolder(view: View) : NotificationTypeViewHolder(view) {
        var lable: TextView = view.findViewById(R.id.tvLable)
    }

    fun addItems(notificationTypes: ArrayList<NotificationType>) {
        this.notificationTypes.addAll(notificationTypes)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return notificationTypes.size
    }

    /**
     * Example: for entries [uiType "header", uiType null] this returns 2 then 1;
     * onCreateViewHolder and onBindViewHolder both depend on this mapping.
     */
    override fun getItemViewType(position: Int): Int {
        val notificationType = notificationTypes[position]
        return when (notificationType.uiType == null) {
            true -> 1
            false -> 2
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationTypeViewHolder {
        var viewHolder: NotificationTypeViewHolder
        if (viewType == 1) {
            val view = LayoutInflater.from(context).inflate(R.layout.layout_notification_type, parent, false)
            viewHolder = NotificationItemViewHolder(view, listner, notificationTypes)
        } else {
            val view = LayoutInflater.from(context).inflate(R.layout.notification_type_lable, parent, false)
            viewHolder = LableViewHolder(view)
        }
        return viewHolder

    }

    override fun onBindViewHolder(holder: NotificationTypeViewHolder, position: Int) {

        val type = notificationTypes[position]
        when (getItemViewType(position)) {
            1 -> {
                // The cast holds because viewType 1 always gets a NotificationItemViewHolder in
                // onCreateViewHolder; isSubscribed must be non-null for these rows.
                val notificationItemViewHolder = holder as NotificationItemViewHolder
                notificationItemViewHolder.tvText.text = type.description
                notificationItemViewHolder.checkbox.isChecked = type.isSubscribed!!
            }
            else -> {
                val labelViewHolder = holder as LableViewHolder
                labelViewHolder.lable.text = type.group
            }
        }

    }

    interface NotificationTypeChange {
        fun onCheckChange(notificationType: NotificationType, isChecked: Boolean)
    }
}
