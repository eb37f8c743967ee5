/*
 * Robolectric tests of the chat about a booking and of the message presenter's chat list and push
 * inbox, run against the stub server and its socket. setUp signs in as user U-1 and copies every
 * bus message into a synchronized list. Tests poll that list, the stub server's data and the
 * laid-out chat list through AppHost.waitFor. ChatActivity is always started from a plain host
 * activity, and the intent it records is built into a real activity. A second account on its own
 * socket stands for the other chat member. fetched reads only bus entries after a given index, so
 * each presenter call is matched to its own reply.
 */
package se.melvaren.stc.android.chat

import android.widget.EditText
import android.widget.TextView
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import se.melvaren.stc.android.AppHost
import se.melvaren.stc.android.R
import se.melvaren.stc.android.booking.calendar.weekview.model.Event
import se.melvaren.stc.android.config.generateToken
import se.melvaren.stc.android.net.model.Response
import se.melvaren.stc.android.net.model.ResponseData
import se.melvaren.stc.stubs.StcServer
import se.melvaren.stc.stubs.unread
import java.net.URLEncoder
import java.util.Collections

/** The chat and the notification centre: the chat about a booking over the socket, the chat list, the push inbox. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {

    private lateinit var server: StcServer
    /**
     * Synchronized because the bus subscriber adds to it while the test thread reads it in waits.
     */
    private val bus = Collections.synchronizedList(mutableListOf<Any>())

    @Before
    fun setUp() {
        server = AppHost.start()
        val auth = AppHost.locator.api.authenticateUser("staff@stc.example", "Staff#2024").blockingFirst()
        AppHost.locator.spManager.userToken = generateToken(auth.accessToken)
        // The user id decides which lines count as own, shown in txtMyMessage, and which as
        // others', shown in txtOtherMessage.
        AppHost.locator.spManager.userId = "U-1"
        AppHost.locator.bus.toObservable().subscribe { bus += it }
    }

    /**
     * Any of the three may be null, to drive the path where the booking has no channel yet. The
     * group is always G-1.
     */
    private fun event(channelId: String?, waNotificationId: String?, referenceCode: String?) = Event().apply {
        this.channelId = channelId
        this.waNotificationId = waNotificationId
        this.referenceCode = referenceCode
        groupId = "G-1"
    }

    private fun openChat(event: Event): ChatActivity {
        val from = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity::class.java).setup().get()
        ChatActivity.open(from, event, "Nils Ek")
        // Robolectric only records the intent from open, so it is taken from the host's shadow and
        // used to build and set up the chat activity.
        return Robolectric.buildActivity(ChatActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
    }

    private fun shown(activity: ChatActivity, id: Int): List<String> =
            activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rvChat).let { rv ->
                rv.measure(0, 0); rv.layout(0, 0, 1080, 4000)
                (0 until rv.childCount).mapNotNull { rv.getChildAt(it).findViewById<TextView>(id)?.text?.toString() }
            }

    /** Another member (Nils, U-2) on the chat socket, in channel CH-1. */
    private fun otherMember(received: MutableList<String>): Socket {
        val token = AppHost.locator.api.authenticateUser("noperm@stc.example", "NoPerm#2024").blockingFirst().accessToken
        // The second account's token is URL-encoded into the socket query.
        val socket = IO.socket(AppHost.chatUrl, IO.Options().apply { query = "token=" + URLEncoder.encode(generateToken(token), "UTF-8") })
        socket.on("message") { args -> received += (args[0] as JSONObject).getString("Message") }
        // Joining CH-1 on connect lets this socket receive the channel's lines. Each received
        // line's Message field goes into received.
        socket.on(Socket.EVENT_CONNECT) { socket.emit("join", JSONObject().put("channelId", "CH-1")) }
        socket.connect()
        return socket
    }

    @After
    fun tearDown() {
        AppHost.locator.socketConnection.mSocket?.close() // the app has one; each test starts a new one
    }

    /**
     * Sending before the app's socket connects could lose the line, so the tests wait here first.
     */
    private fun connected() = AppHost.waitFor { AppHost.locator.socketConnection.mSocket?.connected() == true }

    @Test
    fun aLineSentInTheOpenChatIsStoredAndReachesTheOtherMembersAndComesBack() {
        val nils = Collections.synchronizedList(mutableListOf<String>())
        val other = otherMember(nils)
        val chat = openChat(event("CH-1", "W-2", "WA-0002"))
        AppHost.waitFor { shown(chat, R.id.txtOtherMessage) == listOf("Truck is on its way", "Gate 2 please") }
        assertEquals(listOf("Nils", "Nils"), shown(chat, R.id.txtOtherUser))
        AppHost.waitFor { server.unread("CH-1", "U-1") == 0 } // opened: read
        connected()
        chat.findViewById<EditText>(R.id.etMessage).setText("On my way")
        chat.findViewById<android.view.View>(R.id.ivSend).performClick()
        AppHost.waitFor { shown(chat, R.id.txtMyMessage) == listOf("On my way") } // back over the socket, as own
        // Proves the line reached the other member's socket, not only the sender's own list.
        AppHost.waitFor { nils.contains("On my way") }
        val stored = AppHost.locator.api.getMessages(AppHost.locator.spManager.userToken, 1, "CH-1", 100).blockingFirst().responseData
        assertEquals("On my way" to "U-1", stored.last().message to stored.last().sender!!.userId)
        // The other member has not opened the chat, so their unread count for CH-1 is exactly 1.
        assertEquals(1, server.unread("CH-1", "U-2"))

        other.emit("message", JSONObject().put("channelId", "CH-1").put("message", "Use gate 3"))
        AppHost.waitFor { shown(chat, R.id.txtOtherMessage).lastOrNull() == "Use gate 3" } // others' line, live
        other.disconnect()
    }

    @Test
    fun withoutAChannelTheBookingsChatIsCreatedForItsGroupElseChannelNotFound() {
        val ev = event(null, "W-1", "WA-0001")
        val chat = openChat(ev)
        // The app has created the channel once the server's record for W-1 gains a ChannelId.
        AppHost.waitFor { server.objects("waNotifications").first { it["WANotificationID"].asString == "W-1" }.has("ChannelId") }
        val channel = server.objects("channels").single { it["Data"].asString == "W-1" }
        // The new channel's members are U-1 and U-2, in that order.
        assertEquals(listOf("U-1", "U-2"), channel.getAsJsonArray("members").map { it.asString })
        assertEquals(channel["ChannelId"].asString, AppHost.locator.api.getWA(AppHost.locator.spManager.userToken, "W-1").blockingFirst().channelId)
        AppHost.waitFor { bus.any { it is se.melvaren.stc.android.booking.bottomsheet.BottomMessageMessage && it.type == 6 } }
        connected()
        chat.findViewById<EditText>(R.id.etMessage).setText("Hello")
        chat.findViewById<android.view.View>(R.id.ivSend).performClick()
        AppHost.waitFor { shown(chat, R.id.txtMyMessage) == listOf("Hello") }

        // An event with no channel, notification or reference gives the channel_not_found toast.
        openChat(event(null, null, null))
        AppHost.waitFor { ShadowToast.getTextOfLatestToast() == chat.getString(R.string.channel_not_found) }
        val missing = runCatching { AppHost.locator.api.getMessages(AppHost.locator.spManager.userToken, 1, "CH-404", 100).blockingFirst() }
        // A channel that does not exist fails the request, and its error text contains 404.
        assertTrue(missing.exceptionOrNull().toString().contains("404"))
    }

    private fun presenter() = AppHost.locator.let {
        MessagePresenter.getInstance(it.bus, it.api, it.spManager, it.database!!, it.socketConnection).apply { isViewVisible = true }
    }

    /**
     * Only entries past index after are searched, so an earlier fetch reply isn't taken for the
     * new one. Callers record bus.size before the call.
     */
    private fun fetched(after: Int): MessageListMessage {
        AppHost.waitFor { bus.drop(after).any { it is MessageListMessage && it.type == MessageListMessage.MESSAGES_FETCHED } }
        return bus.drop(after).filterIsInstance<MessageListMessage>().first { it.type == MessageListMessage.MESSAGES_FETCHED }
    }

    @Test
    fun theChatListCountsUnreadLinesUntilTheChatIsOpened() {
        val presenter = presenter()
        presenter.getChats()
        val chats: List<Response> = fetched(0).chatList!!
        // The unread count is a string: "1" for CH-1 before the chat is opened.
        assertEquals(listOf("CH-1" to "1"), chats.map { it.channelId to it.unreadCount })
        assertEquals(setOf("Sara", "Nils"), chats[0].sender!!.map { it.firstName }.toSet())

        openChat(event("CH-1", "W-2", "WA-0002"))
        AppHost.waitFor { server.unread("CH-1", "U-1") == 0 }
        presenter.refreshPushNotificationList()
        val n = bus.size
        presenter.getChats()
        assertEquals("0", fetched(n).chatList!![0].unreadCount)
    }

    @Test
    fun theInboxComesInPagesOfFiftyAndByType() {
        val inbox = server.data.getAsJsonArray("pushNotifications")
        // 120 items are added. With the three already there that makes 123, which pages of fifty
        // split as 50, 50, 23.
        repeat(120) { i ->
            inbox.add(StcServer.parse("""{"userId": "U-1", "MessageID": "X-$i", "Title": "T$i", "Message": "m$i", "Type": "WARNING", "ShortCode": "SLOT", "CreatedAt": "2030-04-01T10:00:00"}"""))
        }
        val presenter = presenter()
        presenter.getPushNotificationsAll()
        val pages = mutableListOf(fetched(0).messageList!!.size)
        // Pages are requested until currantPage reaches allPagesCount. Each round records bus.size
        // first, so fetched sees only that page.
        while (presenter.currantPage < presenter.allPagesCount) {
            val n = bus.size
            presenter.callToNextPage(null)
            pages += fetched(n).messageList!!.size
        }
        assertEquals(listOf(50, 50, 23), pages)
        assertEquals(listOf("P-1", "P-2", "P-3"), fetched(0).messageList!!.take(3).map { it.messageID }) // newest first

        presenter.refreshPushNotificationList()
        val n = bus.size
        presenter.getPushNotifications("CRITICAL")
        // listOf(null).size is 1, so exactly one CRITICAL item is expected.
        assertEquals(listOf<ResponseData?>(null).size, fetched(n).messageList!!.size)
        assertEquals("Gate 2 out of order", fetched(n).messageList!![0].message)
    }
}
