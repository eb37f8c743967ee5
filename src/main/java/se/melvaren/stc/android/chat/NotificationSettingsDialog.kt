/*
 * Shows a full-screen dialog listing notification types, each with a toggle. The list is stored in
 * the fragment's arguments, so it survives re-creation. The adapter reports each toggle to
 * onCheckChange, which sets the item's subscribed flag and passes it to
 * onNotificationSettingSelection. The close icon dismisses the dialog.
 */
package se.melvaren.stc.android.chat

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import se.melvaren.stc.android.App
import se.melvaren.stc.android.R
import se.melvaren.stc.android.net.model.NotificationType

class NotificationSettingsDialog() : DialogFragment(),
    NotificationTypeAdapter.NotificationTypeChange {
    /**
     * Puts the list into arguments instead of a field, because the framework re-creates fragments
     * through the no-arg constructor.
     */
    constructor(notificationTypeList: ArrayList<NotificationType>?) : this() {
        arguments = Bundle().apply { putParcelableArrayList(NOTIFICATION_TYPE_LIST, notificationTypeList) }
    }

    /**
     * Read from arguments on every access; null when no arguments or list were given.
     */
    private val notificationTypeList: ArrayList<NotificationType>? get() = arguments?.getParcelableArrayList(NOTIFICATION_TYPE_LIST)

    /**
     * Must be set before the user toggles any item, since onCheckChange invokes it with !!.
     */
    var onNotificationSettingSelection: ((NotificationType) -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialogView: View = LayoutInflater.from(activity).inflate(R.layout.layout_notification_types, null)
        val imageView = dialogView.findViewById<ImageView>(R.id.ivClose)
        val recyclerView = dialogView.findViewById<RecyclerView>(R.id.rvNotificationTypes)
        val dialogBuilder = AlertDialog.Builder(activity, R.style.DialogTheme)
        recyclerView.adapter = NotificationTypeAdapter(activity!!, this, notificationTypeList)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        imageView.setOnClickListener {
            dismiss()
        }
        dialogBuilder.setView(dialogView)
            .setCancelable(true)
        return dialogBuilder.create()
    }

    override fun onStart() {
        if (dialog != null) {
            // -1 is ViewGroup.LayoutParams.MATCH_PARENT, making the window fill the screen both
            // ways.
            val width = -1
            val height = -1

            dialog!!.window?.setLayout(width, height)
        }

        super.onStart()
    }

    override fun onDestroy() {
        super.onDestroy()
        context?.let { App.getRefWatcher(it).watch(this) }
    }

    override fun onCheckChange(notificationType: NotificationType, isChecked: Boolean) {
        notificationType.isSubscribed = isChecked
        onNotificationSettingSelection!!.invoke(notificationType)
    }

    companion object {
        private const val NOTIFICATION_TYPE_LIST = "notification_type_list"
    }
}
