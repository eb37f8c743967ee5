package se.melvaren.stc.stubs

// Stands in for the STC chat socket server that the app's config/SocketConnection (socket.io-client
// 1.0.2, Engine.IO v3) talks to: on the served netty-socketio 1.7, on 127.0.0.1, joined to the STC
// server stand-in's channels and messages (StcServerChats.kt). The user token ("token" in the
// connect query) is checked on connect. Events in: "join" / "leave" {channelId} (members only),
// "message" {channelId, waNotificationId, message}: stored in the channel (getMessages returns it)
// and sent as one ResponseData ("message") to everyone in the channel's room, the sender too.

import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.SocketIOServer
import com.google.gson.Gson
import java.net.InetAddress
import java.net.ServerSocket

class ChatServer(private val stc: StcServer) {

    private var server: SocketIOServer? = null
    private val gson = Gson()

    /** Starts on [port] (0: a free one); returns the URL the app's chat setting takes. */
    fun start(port: Int = 0): String {
        val p = if (port != 0) port else ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }
        val config = Configuration().apply {
            hostname = "127.0.0.1"
            this.port = p
            setAuthorizationListener { data -> stc.userIdOf(data.getSingleUrlParam("token")) != null }
        }
        val s = SocketIOServer(config)
        s.addEventListener("join", Map::class.java) { client, data, _ ->
            val channelId = data["channelId"] as? String ?: return@addEventListener
            if (synchronized(stc) { stc.isMember(channelId, userOf(client)) }) client.joinRoom(channelId)
        }
        s.addEventListener("leave", Map::class.java) { client, data, _ ->
            (data["channelId"] as? String)?.let { client.leaveRoom(it) }
        }
        s.addEventListener("message", Map::class.java) { client, data, _ ->
            val channelId = data["channelId"] as? String ?: return@addEventListener
            val text = data["message"] as? String ?: return@addEventListener
            val userId = userOf(client) ?: return@addEventListener
            val stored = synchronized(stc) {
                if (stc.isMember(channelId, userId)) stc.storeMessage(channelId, userId, text) else null
            } ?: return@addEventListener
            val line = gson.fromJson(stored, Map::class.java)
            s.getRoomOperations(channelId).sendEvent("message", client, line) // the others in the channel
            client.sendEvent("message", line) // and the sender, joined or not yet
        }
        s.start()
        server = s
        return "http://127.0.0.1:$p/"
    }

    fun stop() {
        server?.stop()
        server = null
    }

    private fun userOf(client: SocketIOClient): String? = stc.userIdOf(client.handshakeData.getSingleUrlParam("token"))
}
