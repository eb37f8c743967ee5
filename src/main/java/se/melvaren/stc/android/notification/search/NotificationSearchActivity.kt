/*
 * Shows a searchable list of notifications for one date and container, and opens a notification's
 * details when a row is tapped. Another screen's fragment starts it through open, which passes the
 * date and container id as extras. Those are read in onCreate before the presenter is requested,
 * because getPresenter passes both to the presenter factory. After that, screen changes are driven
 * by NotificationSearchMessage values arriving in handleMessage. Search text goes to the
 * presenter's notificationSearch, row taps go to onNotificationSelected, and a later GO_TO_DETAILS
 * message opens the detail screen.
 */
package se.melvaren.stc.android.notification.search

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.android.synthetic.main.activity_notification_search.*
import se.melvaren.stc.android.R
import se.melvaren.stc.android.authentication.accesskey.AccessKeyActivity
import se.melvaren.stc.android.base.BaseActivity
import se.melvaren.stc.android.config.ServiceLocator
import se.melvaren.stc.android.config.afterTextChanged
import se.melvaren.stc.android.notification.detail.NotificationDetailActivity
import se.melvaren.stc.android.notification.overview.NotificationUIModel

class NotificationSearchActivity : BaseActivity<NotificationSearchPresenter>() {

    companion object {
        private const val DATE = "date"
        private const val CONTAINER_ID = "container_id"

        /**
         * Both extras must be set here, because onCreate reads them back with a non-null
         * assertion.
         */
        fun open(fragment: Fragment, date: String, containerId: String) {
            Intent(fragment.activity, NotificationSearchActivity::class.java).apply {
                putExtra(DATE, date)
                putExtra(CONTAINER_ID, containerId)
                fragment.startActivity(this)
            }
        }
    }

    private lateinit var date: String
    private lateinit var containerId: String

    private lateinit var adapter: NotificationSearchAdapter

    /**
     * Each call asks ServiceLocator for a presenter and reads containerId and date, so it must not
     * run before onCreate assigns them; otherwise the lateinit access throws.
     */
    override fun getPresenter(): NotificationSearchPresenter =
        ServiceLocator.getInstance(this).run {
            NotificationSearchPresenter.getInstance(bus, api, spManager, containerId, date)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws NullPointerException if the activity was started without these extras, for
        // example by an intent not built by open.
        date = intent.getStringExtra(DATE)!!
        containerId = intent.getStringExtra(CONTAINER_ID)!!
        setContentView(R.layout.activity_notification_search)
        // Runs before requestNotifications so that adapter is initialized before any DATA_LOADED
        // message can reach updateUI.
        setupLayout()
        getPresenter().requestNotifications()
    }

    /**
     * Every way of closing, including the back arrow, uses the slide-down exit animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.stay, R.anim.slide_down)
    }

    private fun setupLayout() {
        ivBack.setOnClickListener { onBackPressed() }

        etSearch.afterTextChanged { text -> getPresenter().notificationSearch(text) }

        // The button hides itself before the retry; a later SHOW_RETRY message makes it visible
        // again.
        btnRetry.setOnClickListener {
            btnRetry.visibility = View.GONE
            getPresenter().requestNotifications()
        }

        // The method reference is bound to the presenter instance returned at this moment.
        adapter = NotificationSearchAdapter(getPresenter()::onNotificationSelected)
        rvItems.layoutManager = LinearLayoutManager(this)
        rvItems.adapter = adapter
    }

    private fun gotoLogin() {
        // Closes this activity and the activities below it in the same task affinity, so the
        // access key screen starts with nothing to go back to.
        finishAffinity()
        startActivity(Intent(this, AccessKeyActivity::class.java))
    }

    private fun updateUI(notifications: List<NotificationUIModel>) {
        etSearch.visibility = View.VISIBLE
        rvItems.visibility = View.VISIBLE
        adapter.notifications = notifications
    }

    override fun handleMessage(message: Any) {
        // Messages of other classes are ignored, and handleBaseMessage gets the first chance; the
        // type is switched on only when it returns false.
        if (message is NotificationSearchMessage && !handleBaseMessage(message)) {
            when (message.type) {
                NotificationSearchMessage.SHOW_LOADER -> {
                    etSearch.setText("")
                    etSearch.visibility = View.GONE
                    rvItems.visibility = View.GONE
                    progress.visibility = View.VISIBLE
                }

                NotificationSearchMessage.HIDE_LOADER -> progress.visibility = View.GONE

                NotificationSearchMessage.GO_TO_LOGIN -> gotoLogin()

                // A DATA_LOADED message without a list leaves the screen unchanged.
                NotificationSearchMessage.DATA_LOADED ->
                    message.notifications?.let { updateUI(it) }

                NotificationSearchMessage.SHOW_RETRY -> btnRetry.visibility = View.VISIBLE

                NotificationSearchMessage.GO_TO_DETAILS -> {
                    val containerId = message.containerId
                    val notificationId = message.notificationId
                    // Details open only when the message carries both ids. The actor id is taken
                    // from the first loaded notification with a matching id, or is null if there
                    // is none.
                    if (containerId != null && notificationId != null) {
                        NotificationDetailActivity.open(
                            this,
                            date,
                            containerId,
                            notificationId,
                            isNewNotification = false,
                            actorID = presenter.notifications?.firstOrNull { it.notificationId == notificationId }?.relatedActorId
                        )
                    }
                }
            }
        }
    }
}
