/*
 * Shows a chat for an Event handed over by open(), which packs the Parcelable event and a users
 * string into the intent. onCreate reads both back: the users string becomes the title and the
 * event goes to a BottomMessageFragment in chatContainer. The fragment is added only on first
 * creation, since after recreation the FragmentManager restores the earlier one.
 */
package se.melvaren.stc.android.chat

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import se.melvaren.stc.android.R
import se.melvaren.stc.android.base.BaseActivity
import se.melvaren.stc.android.base.DummyPresenter
import se.melvaren.stc.android.booking.bottomsheet.BottomMessageFragment
import se.melvaren.stc.android.booking.calendar.weekview.model.Event
import se.melvaren.stc.android.config.ServiceLocator

/** A chat from the notification centre's chat list: the members in the title, the chat below. */
class ChatActivity : BaseActivity<DummyPresenter>() {

    override fun getPresenter() = DummyPresenter.getInstance(ServiceLocator.getInstance(this).bus)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = intent.getStringExtra(USERS) // the action bar shows the activity title (a toolbar title set here is overwritten)
        toolbar.setNavigationOnClickListener { finish() }
        // Throws when the activity was started without the event extra, so it has to be opened
        // through open().
        val event = intent.getParcelableExtra<Event>(EVENT)!!
        if (savedInstanceState == null)
            // Adding the fragment again on recreation would put a second chat on top of the
            // restored one.
            supportFragmentManager.beginTransaction().add(R.id.chatContainer, BottomMessageFragment.newInstance(event), CHAT).commit()
    }

    companion object {
        private const val EVENT = "event"
        private const val USERS = "users"
        private const val CHAT = "chat"

        fun open(activity: Activity, event: Event, users: String) {
            activity.startActivity(Intent(activity, ChatActivity::class.java).putExtra(EVENT, event).putExtra(USERS, users))
        }
    }
}
