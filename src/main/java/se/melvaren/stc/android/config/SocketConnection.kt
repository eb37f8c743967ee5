/*
 * Keeps one socket.io client per process, built by the first connectSocket call and reused after
 * that. The last channel given to connectSocket or jointToChannel is remembered, and the connect
 * listener sends join for it on every connection. disconnect clears the remembered channel. Every
 * outgoing event goes through emitTo, which adds the channel and user ids.
 */
package se.melvaren.stc.android.config

import android.content.Context
import io.socket.client.IO
import io.socket.client.Socket
import java.net.URLEncoder
import org.json.JSONObject
import se.melvaren.stc.android.net.model.ResponseData

/**
 * socket.io chat client. The chat server is at spManager.chatURL (by default the API host), the user token
 * goes in the connect query. Events: "join" / "leave" {channelId, userId}; "message" out
 * {channelId, waNotificationId, message, userId}; "message" in: one ResponseData, posted on the RxBus.
 */
class SocketConnection private constructor(private val context: Context, private val spManager: SharedPrefManager) {

    var mSocket: Socket? = null
    private var channel: String? = null

    fun connectSocket(channelId: String) {
        channel = channelId
        // Only the first call builds the socket, so the server URL and token are read once.
        val socket = mSocket ?: IO.socket(spManager.chatURL, IO.Options().apply {
            // A missing token is sent as an empty value.
            query = "token=" + URLEncoder.encode(spManager.userToken ?: "", "UTF-8")
        }).also { socket ->
            socket.on(Socket.EVENT_CONNECT) { channel?.let { emitTo("join", it) } }
            // Only the first argument is used; its string form is parsed into one ResponseData.
            socket.on(EVENT_MESSAGE) { args ->
                val locator = ServiceLocator.getInstance(context)
                args.firstOrNull()?.let { locator.bus.send(locator.appGson.fromJson(it.toString(), ResponseData::class.java)) }
            }
            mSocket = socket
        }
        // A socket that is already connected is left as it is, because the connect listener sends
        // join only when a connection is made.
        if (!socket.connected()) socket.connect()
    }

    fun jointToChannel(channelId: String) {
        channel = channelId
        emitTo("join", channelId)
    }

    fun disconnect(channelId: String) {
        if (mSocket?.connected() == true) emitTo("leave", channelId)
        // Clearing the channel stops a later connect from joining it again.
        channel = null
        mSocket?.disconnect()
    }

    fun sentMessage(channelId: String, waNotificationId: String?, message: String) {
        emitTo(EVENT_MESSAGE, channelId, JSONObject().put("waNotificationId", waNotificationId).put("message", message))
    }

    /**
     * emitTo changes the payload in place. For example, sentMessage("c1", null, "hi") sends only
     * message, channelId and userId, because JSONObject.put with a null value drops
     * waNotificationId.
     */
    private fun emitTo(event: String, channelId: String, payload: JSONObject = JSONObject()) {
        mSocket?.emit(event, payload.put("channelId", channelId).put("userId", spManager.userId))
    }

    companion object {
        private const val EVENT_MESSAGE = "message"
        private var instance: SocketConnection? = null

        /**
         * The first caller's SharedPrefManager is kept, and later arguments are ignored.
         */
        fun getInstance(context: Context, spManager: SharedPrefManager): SocketConnection =
                instance ?: SocketConnection(context.applicationContext, spManager).also { instance = it }
    }
}
