/*
 * Turns incoming push messages into custom notifications; a tap on one opens BLCUserTabActivity
 * with the message type and data as extras. onNewToken logs the new token, stores the notification
 * manager in a field and, on Android O and later, registers the high-importance channel.
 * displayNotification registers the same channel again for each message, using its own local
 * manager. So it does not depend on onNewToken having run first.
 */
package se.melvaren.stc.android.firebase

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import java.util.Calendar
import se.melvaren.stc.android.R
import se.melvaren.stc.android.config.isDarkThemeOn
import se.melvaren.stc.android.route.BLCUserTabActivity

class FirebaseMessagingService : com.google.firebase.messaging.FirebaseMessagingService() {

    /**
     * Set only in onNewToken; displayNotification shadows it with a local manager and never reads
     * this field.
     */
    var notificationManager: NotificationManager? = null
    val notificationId = 1
    /**
     * Used on both registration paths and on each notification built on O and later; registering
     * an existing id again does not create a second channel.
     */
    private val channelId = "STC-Channel"
    private val channelName = "STC Channel"

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d("FirebaseToken", token)
        notificationManager =
            applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                channelId,
                channelName,
                NotificationManager.IMPORTANCE_HIGH
            )
            notificationManager!!.createNotificationChannel(notificationChannel)
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Log.d("STC", "Message received")
        displayNotification(remoteMessage)
    }

    private fun displayNotification(message: RemoteMessage) {
        var messageType = ""
        var messageData = ""
        var title = ""
        var messageString = ""
        // Only these four keys are read; any other key is just printed, and a missing key leaves
        // its value as an empty string.
        for ((key, value) in message.data) {
            when (key) {
                "Message" -> messageString = value
                "Data" -> messageData = value
                "CustomType" -> messageType = value
                "Title" -> title = value
            }
            println("$key  $value")
        }
        // NEW_TASK together with CLEAR_TASK clears any existing task first, so the activity starts
        // fresh with these extras.
        val intent = Intent(applicationContext, BLCUserTabActivity::class.java).apply {
            putExtra("type", messageType)
            putExtra("data", messageData)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        // The millisecond time narrowed to Int keeps only its low 32 bits, so the id can be
        // negative. It serves as both the request code and the notification id, so messages
        // arriving in different milliseconds neither replace each other nor share a PendingIntent.
        val notifyId = Calendar.getInstance().timeInMillis.toInt()
        val pendingIntent =
            PendingIntent.getActivity(applicationContext, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // The layout follows the app's dark-theme check; the same views are used for both the
        // collapsed and the expanded content.
        val remoteView = if (isDarkThemeOn())
            RemoteViews(
            packageName,
            R.layout.layout_notification_view_dark
        )
        else RemoteViews(
            packageName,
            R.layout.layout_notification_view
        )
        // Channel id "default" applies only below O; on O and later it is replaced with channelId
        // further down.
        val notificationBuilder =
            NotificationCompat.Builder(applicationContext, "default").setSmallIcon(R.drawable.stc_logo)
                .setContentTitle("").setContentText("").setContent(remoteView).setOngoing(false)
                .setContentIntent(pendingIntent)
                .setSound(soundUri).setDefaults(NotificationCompat.DEFAULT_ALL).setCustomBigContentView(remoteView)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
        val notificationManager =
            applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // The builder keeps this same RemoteViews object, so texts set here after setContent still
        // appear in the notification built below.
        with(remoteView) {
            setTextViewText(R.id.tvTitle, title)
            setTextViewText(R.id.tvDesc, messageString)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(channelId)
            val notificationChannel =
                NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(notificationChannel)
        }

        notificationManager.notify(notifyId, notificationBuilder.build())
    }

}
