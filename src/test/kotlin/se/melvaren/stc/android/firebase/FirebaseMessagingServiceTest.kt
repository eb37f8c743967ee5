/*
 * Tests the app's FirebaseMessagingService under Robolectric by handing it the intents that Google
 * Play services would deliver. deliver builds a data message from key-value pairs and passes it
 * through handleIntent on a freshly created service. The tests read the posted notification from
 * the shadow NotificationManager and inflate its custom content view with shown to get the title
 * and description. They also inspect the intent that a tap sends. A new-token intent is checked to
 * create the channel without posting anything.
 */
package se.melvaren.stc.android.firebase

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.widget.FrameLayout
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import se.melvaren.stc.android.AppHost
import se.melvaren.stc.android.R
import se.melvaren.stc.android.route.BLCUserTabActivity

/** Push messages as Firebase hands them to the app's messaging service. */
@RunWith(RobolectricTestRunner::class)
class FirebaseMessagingServiceTest {

    /**
     * A getter, so each call fetches the service from the current application.
     */
    private val manager get() = AppHost.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Before
    fun setUp() {
        AppHost.start()
    }

    /** The intent Google Play services hands to the app's MESSAGING_EVENT service for a data message. */
    private fun deliver(vararg data: Pair<String, String>) {
        val message = RemoteMessage.Builder("stc@fcm.googleapis.com").setMessageId("m-${data.hashCode()}").setData(mapOf(*data)).build()
        // The RECEIVE action marks the intent as an incoming message, as Play services sends it.
        // handleIntent dispatches on the action.
        Robolectric.buildService(FirebaseMessagingService::class.java).create().get()
                .handleIntent(message.toIntent().setAction("com.google.android.c2dm.intent.RECEIVE"))
    }

    /**
     * Applies the notification's RemoteViews to a throwaway FrameLayout to get real views, then
     * returns the title and description text as a pair.
     */
    private fun shown(n: Notification) = n.contentView.apply(AppHost.app, FrameLayout(AppHost.app)).let {
        it.findViewById<TextView>(R.id.tvTitle).text.toString() to it.findViewById<TextView>(R.id.tvDesc).text.toString()
    }

    @Test
    fun aPushMessageShowsANotificationThatOpensTheMainTabScreen() {
        deliver("Title" to "New delivery", "Message" to "D-1 arrives at Gate 1", "CustomType" to "NOTIFICATION", "Data" to "N-1")
        // single() also fails the test unless exactly one notification was posted.
        val n = shadowOf(manager).allNotifications.single()
        assertEquals("STC-Channel", n.channelId)
        // The channel is read back from the manager, so this also checks that the service created
        // it.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("STC-Channel").importance)
        assertEquals("New delivery" to "D-1 arrives at Gate 1", shown(n))
        assertEquals(R.layout.layout_notification_view, n.contentView.layoutId)

        // savedIntent is the Intent wrapped in the PendingIntent, as Robolectric recorded it.
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(BLCUserTabActivity::class.java.name, tap.component!!.className)
        // The message's CustomType and Data come back as the type and data extras.
        assertEquals("NOTIFICATION" to "N-1", tap.getStringExtra("type") to tap.getStringExtra("data"))
        // Only the CLEAR_TASK bit is masked out, so other flags on the intent don't affect the
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, tap.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }

    @Test
    @Config(qualifiers = "night")
    fun inTheDarkThemeTheDarkLayoutIsUsed() {
        // This message has no CustomType or Data, and a notification is still posted with its
        // title and message.
        deliver("Title" to "Chat", "Message" to "Hello")
        val n = shadowOf(manager).allNotifications.single()
        // Under the night qualifier the dark variant of the layout is chosen.
        assertEquals(R.layout.layout_notification_view_dark, n.contentView.layoutId)
        assertEquals("Chat" to "Hello", shown(n))
    }

    @Test
    fun aNewDeviceTokenCreatesTheChannel() {
        // A NEW_TOKEN intent carries the new device token in the token extra.
        Robolectric.buildService(FirebaseMessagingService::class.java).create().get()
                .handleIntent(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fcm-device-token-2"))
        assertEquals("STC Channel", manager.getNotificationChannel("STC-Channel").name)
        // A token refresh creates the channel but posts no notification.
        assertEquals(0, shadowOf(manager).allNotifications.size)
    }
}
