/*
 * Drives the chat panel for one booking event: it holds the current event, opens or joins that
 * event's socket channel, sends messages, marks them read and creates a server channel when the
 * event has none. Each server call reads the stored user token inside Observable.defer, goes
 * through applyTokenRefreshForUser and applySchedulers, and reports back as BottomMessageMessage
 * values through sendMessageToUI. Because currentEvent is lateinit, the caller must assign it
 * before calling methods that read it. Failures are mapped by handleError to a toast or, for auth
 * errors, a cleared session.
 */
package se.melvaren.stc.android.booking.bottomsheet

import io.reactivex.Observable
import java.util.ArrayList
import java.util.Calendar
import se.melvaren.stc.android.R
import se.melvaren.stc.android.base.BasePresenter
import se.melvaren.stc.android.booking.calendar.weekview.model.Event
import se.melvaren.stc.android.config.Error
import se.melvaren.stc.android.config.RxBus
import se.melvaren.stc.android.config.SharedPrefManager
import se.melvaren.stc.android.config.SocketConnection
import se.melvaren.stc.android.config.applySchedulers
import se.melvaren.stc.android.config.applyTokenRefreshForUser
import se.melvaren.stc.android.config.getDate
import se.melvaren.stc.android.config.type
import se.melvaren.stc.android.database.STCDatabase
import se.melvaren.stc.android.net.StcAPI
import se.melvaren.stc.android.net.model.ResponseData
import se.melvaren.stc.android.net.model.User

/**
 * The constructor is private, so instances come only from getInstance.
 */
class BottomMessagePresenter private constructor(
        private val bus: RxBus,
        private val api: StcAPI,
        private val spManager: SharedPrefManager,
        private val database: STCDatabase,
        private val socketConnection: SocketConnection
) : BasePresenter<BottomMessageMessage>(bus) {

    companion object {
        private var instance: BottomMessagePresenter? = null

        /**
         * Dependencies are used only on the first call; later calls return the stored presenter
         * even if different arguments are passed, so event state persists across screens.
         */
        fun getInstance(bus: RxBus, stcAPI: StcAPI, spManager: SharedPrefManager, database: STCDatabase, socketConnection: SocketConnection): BottomMessagePresenter {
            return instance
                    ?: BottomMessagePresenter(bus, stcAPI, spManager, database, socketConnection).also { instance = it }
        }

    }

    lateinit var currentChannel: String
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var currentEvent: Event

    /**
     * Passed along in UpdateMessageDetails so bus listeners know the context of the update.
     */
    var isFromChatActivity: Boolean = false

    override fun destroy() {

        socketConnection?.let {
            // The isInitialized check lets destroy run safely even when no event was ever set.
            if (::currentEvent.isInitialized && currentEvent.channelId != null) {
                socketConnection.disconnect(currentEvent.channelId!!)
            }
        }
    }

    fun startAConnection() {

        if (currentEvent?.channelId != null) {

            // A connected socket only needs to join the channel; otherwise connectSocket opens the
            // socket with that channel id.
            if (socketConnection.mSocket != null && socketConnection.mSocket!!.connected()) {
                socketConnection.jointToChannel(currentEvent?.channelId!!)
            } else {
                socketConnection.connectSocket(currentEvent?.channelId!!)
            }
        } else {
            showToast(R.string.channel_not_found)
        }

    }

    fun disconnect(channelId: String) {
        socketConnection.disconnect(channelId)
    }

    fun sendMessage(message: String) {
        if (currentEvent?.channelId != null) {

            // The event's waNotificationId travels with each message alongside the channel id.
            socketConnection.sentMessage(currentEvent.channelId!!, currentEvent.waNotificationId, message)


        } else {
            showToast(R.string.channel_not_found)
        }

    }

    fun updateUnReadCount() {
        bus.send(UpdateMessageDetails(isFromChatActivity))
    }

    /**
     * Builds the member list, then creates the channel: with a groupId the group's users are
     * fetched, otherwise the list starts empty.
     */
    fun createChannel() {
        showProgress(R.string.creating_channel)

        val observable = Observable.defer { Observable.just(spManager.userToken) }
                .flatMap { token ->
                    if (currentEvent?.groupId != null) {
                        api.getUserGroup(token, currentEvent?.groupId!!)
                                .flatMap { membersList ->
                                    Observable.just(Pair(token, membersList.users))
                                }
                    } else Observable.just(Pair(token, mutableListOf<User>()))


                }
                .flatMap { pair ->

                    val token = pair.first
                    // For group users A and B this yields [A, B], then the current user is
                    // appended, giving [A, B, self], so the creator is always a member.
                    val membersList = pair.second!!.map { it.userId }.toMutableList()

                    membersList.add(spManager.userId!!)

                    // referenceCode and waNotificationId must be non-null here, and the creation
                    // time is the current moment formatted as "yyyy-MM-dd HH:mm:ss".
                    api.createChannel(token,
                            currentEvent?.referenceCode!!, "Chat", currentEvent?.waNotificationId!!, true,
                            getDate(Calendar.getInstance().timeInMillis, "yyyy-MM-dd HH:mm:ss")!!, membersList)
                            .flatMap { Observable.just(it) }
                }

        observable.applyTokenRefreshForUser(api, spManager)
                .applySchedulers()
                .subscribe({
                    hideProgress()
                    // The emitted value is the new channel id; it is stored on the event before
                    // getMessages, which reads currentEvent.channelId.
                    currentEvent.channelId = it
                    getMessages()

                    // The local event row is updated only when the event has a MID.
                    currentEvent.MID?.let { id -> database.eventDAO()!!.updateChannelId(it, id) }
                    sendMessageToUI(BottomMessageMessage(5))


                }, { throwable ->
                    handleError(throwable.type())
                    hideProgress()
                })

    }

    fun getMessages() {
        val observable = Observable.defer { Observable.just(spManager.userToken) }
                .flatMap { token ->
                    api.getMessages(token, 1, currentEvent.channelId!!, 100)
                            .flatMap { Observable.just(it) }
                }

        observable.applyTokenRefreshForUser(api, spManager)
                .applySchedulers()
                .subscribe({
                    // responseData is cast to ArrayList<ResponseData>; any other runtime type
                    // would throw inside this success handler.
                    sendMessageToUI(BottomMessageMessage(6, it.responseData as ArrayList<ResponseData>))


                }, { throwable ->
                    handleError(throwable.type())
                })
    }

    fun setMessageIsRead(channelId: String) {
        val observable = Observable.defer { Observable.just(spManager.userToken) }
                .flatMap { token ->
                    api.setReadMessage(token, channelId)
                            .flatMap { Observable.just(it) }
                }

        observable.applyTokenRefreshForUser(api, spManager)
                .applySchedulers()
                .subscribe({
                   // On success the local unread count for the channel is reset to 0 before
                   // listeners are told to refresh.
                   database.eventDAO()!!.updateUnReadCount(channelId,0)
                    updateUnReadCount()

                }, { throwable ->

                })
    }

    private fun handleError(error: Error) {
        when (error) {
            Error.NETWORK_ERROR -> showToast(R.string.network_error)
            // Both auth errors clear stored preferences and tell the UI that login is required.
            Error.UNAUTHORIZED, Error.INVALID_CREDENTIALS -> notifyLoginRequired()
            else -> showToast(R.string.something_went_wrong)
        }
    }

    private fun notifyLoginRequired() {
        // Preferences are cleared before the UI is notified, so the screen reacting to the message
        // sees a logged-out state.
        spManager.clear()
        sendMessageToUI(BottomMessageMessage(3))

    }

    private fun showLoader() {
        sendMessageToUI(BottomMessageMessage(1))
    }

    private fun hideLoader() {
        sendMessageToUI(BottomMessageMessage(2))
    }

    private fun showToast(resId: Int) {
        sendMessageToUI(BottomMessageMessage(-3, resId))
    }

    private fun showProgress(resId: Int) {
        sendMessageToUI(BottomMessageMessage(-1, resId))
    }

    private fun hideProgress() {
        sendMessageToUI(BottomMessageMessage(-2))
    }

    class UpdateMessageDetails(val isFromChatActivity: Boolean)

}
