/*
 * Runs the chat tied to a booking event. onResume takes the event from the arguments or, failing
 * that, from the shared companion field, then either loads the history, connects and marks the
 * channel read, or creates a channel first, or just connects. Creating a channel answers with
 * CHANNEL_CREATED, which then connects and marks it read. Incoming ResponseData lines for the
 * current channel are appended and scrolled into view, and lines from other users mark the channel
 * read again.
 */
package se.melvaren.stc.android.booking.bottomsheet

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import se.melvaren.stc.android.R
import se.melvaren.stc.android.authentication.accesskey.AccessKeyActivity
import se.melvaren.stc.android.base.BaseFragment
import se.melvaren.stc.android.booking.calendar.weekview.model.Event
import se.melvaren.stc.android.chat.ChatActivity
import se.melvaren.stc.android.chat.ResponseDataOldestFirst
import se.melvaren.stc.android.config.ServiceLocator
import se.melvaren.stc.android.net.model.ResponseData

/** The chat about a booking's waiting-area notification: its history, live lines over the socket, sending. */
class BottomMessageFragment : BaseFragment<BottomMessagePresenter>() {

    /**
     * Created in onViewCreated; handleMessage relies on it being set before messages arrive.
     */
    private lateinit var adapter: MessageAdapter

    override fun getPresenter(): BottomMessagePresenter {
        // Requires the fragment to be attached, since context!! throws otherwise.
        val locator = ServiceLocator.getInstance(context!!)
        return BottomMessagePresenter.getInstance(locator.bus, locator.api, locator.spManager, locator.database!!, locator.socketConnection)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_bottom_message, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = MessageAdapter(requireContext())
        view.findViewById<RecyclerView>(R.id.rvChat).apply {
            // stackFromEnd keeps the newest lines at the bottom, next to the input.
            layoutManager = LinearLayoutManager(context).apply { stackFromEnd = true }
            adapter = this@BottomMessageFragment.adapter
        }
        view.findViewById<ImageView>(R.id.ivSend).setOnClickListener {
            val input = view.findViewById<EditText>(R.id.etMessage)
            // Blank input is not sent, and the field is cleared only after a send.
            val text = input.text.toString().trim()
            if (text.isNotEmpty()) {
                presenter.sendMessage(text)
                input.setText("")
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The argument event wins over the shared companion one; with neither, nothing is loaded.
        val event = arguments?.getParcelable(EVENT) ?: currentEvent ?: return
        presenter.isFromChatActivity = activity is ChatActivity
        presenter.currentEvent = event
        val channelId = event.channelId
        // With a channel, history, live connection and read state are set up; with only a
        // waiting-area notification id and reference code, the channel is created first; otherwise
        // only the connection starts.
        when {
            channelId != null -> {
                presenter.getMessages()
                presenter.startAConnection()
                presenter.setMessageIsRead(channelId)
            }
            event.waNotificationId != null && event.referenceCode != null -> presenter.createChannel()
            else -> presenter.startAConnection()
        }
    }

    /**
     * Does nothing while detached or when the event has no channel yet.
     */
    fun disconnect() {
        if (isAdded) presenter.currentEvent.channelId?.let { presenter.disconnect(it) }
    }

    override fun handleMessage(message: Any) {
        when (message) {
            is ResponseData -> if (message.channelID == presenter.currentEvent.channelId) {
                adapter.addMessage(message)
                scrollToEnd()
                // The user's own lines do not mark the channel read; anyone else's do.
                if (message.sender?.userId != ServiceLocator.getInstance(context!!).spManager.userId)
                    presenter.setMessageIsRead(message.channelID!!)
            }
            is BottomMessageMessage -> if (!handleBaseMessage(message)) when (message.type) {
                BottomMessageMessage.GO_TO_LOGIN -> {
                    activity?.finishAffinity()
                    startActivity(Intent(activity, AccessKeyActivity::class.java))
                }
                BottomMessageMessage.CHANNEL_CREATED -> {
                    presenter.startAConnection()
                    // channelId is expected to be set by the time CHANNEL_CREATED arrives.
                    presenter.setMessageIsRead(presenter.currentEvent.channelId!!)
                }
                BottomMessageMessage.MESSAGES_FETCHED -> {
                    // History is sorted oldest first before it is added, so the last item is the
                    // newest.
                    adapter.addMessages(message.messages!!.sortedWith(ResponseDataOldestFirst()))
                    scrollToEnd()
                }
            }
        }
    }

    private fun scrollToEnd() {
        // Guarded so an empty list never scrolls to position -1.
        if (adapter.itemCount > 0) view?.findViewById<RecyclerView>(R.id.rvChat)?.scrollToPosition(adapter.itemCount - 1)
    }

    companion object {
        private const val EVENT = "event"
        /**
         * Shared by every instance; used by onResume when the arguments carry no event.
         */
        private var currentEvent: Event? = null

        fun setCurrentEvent(event: Event) {
            currentEvent = event
        }

        fun newInstance(event: Event) = BottomMessageFragment().apply {
            arguments = Bundle().apply { putParcelable(EVENT, event) }
        }
    }
}
