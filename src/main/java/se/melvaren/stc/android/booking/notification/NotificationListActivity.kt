/*
 * Shows one date's notifications as two expandable groups, one for notified and one for handled
 * items. The presenter refreshes the list and reports back through handleMessage. The notification
 * list arrives either as an intent extra or through the companion's static list. Its first entry
 * is sent to the presenter on start and on every swipe refresh. onCreate must read the date before
 * setupLayout runs, because getPresenter builds the presenter with the current date field.
 */
package se.melvaren.stc.android.booking.notification

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.xwray.groupie.ExpandableGroup
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder

import se.melvaren.stc.android.R
import se.melvaren.stc.android.authentication.accesskey.AccessKeyActivity
import se.melvaren.stc.android.base.TimeBaseActivity
import se.melvaren.stc.android.config.ServiceLocator
import se.melvaren.stc.android.net.model.Notification
import se.melvaren.stc.android.notification.detail.NotificationDetailActivity
import se.melvaren.stc.android.notification.overview.NotificationExpandableHeaderItem
import se.melvaren.stc.android.notification.overview.NotificationHandledItem
import se.melvaren.stc.android.notification.overview.NotificationMessage
import se.melvaren.stc.android.notification.overview.NotificationNotifiedItem
import se.melvaren.stc.android.notification.overview.NotificationOverviewItemDecoration
import se.melvaren.stc.android.notification.overview.NotificationStatus
import se.melvaren.stc.android.notification.overview.NotificationUIModel
import se.melvaren.stc.android.notification.overview.NotificationUIModelContainer

class NotificationListActivity : TimeBaseActivity<NotificationListPresenter>() {

    companion object {

        /**
         * The date always goes into the intent. The list goes into the intent only when not coming
         * from the notification center; otherwise it is stored in the companion field, and
         * onCreate falls back to it because the extra is absent.
         */
        fun open(
            activity: Activity,
            date: String,
            notificationList: ArrayList<Notification>?,
            fromNotificationCenter: Boolean = false
        ) {
            val intent = Intent(activity, NotificationListActivity::class.java)
            intent.apply {
                putExtra(DATE, date)
                if (!fromNotificationCenter) {
                    putParcelableArrayListExtra(NOTIFICATION_LIST, notificationList)
                } else {
                    // From the notification center the list is handed over in memory instead of the intent
                    list = notificationList
                }
            }
            activity.startActivity(intent)
        }

        const val DATE = "date"
        const val NOTIFICATION_LIST = "notification_list"
        var list: ArrayList<Notification>? = null
    }

    private var date: String = ""
    /**
     * Set once in onCreate and saved in onSaveInstanceState; only its first element is ever passed
     * to the presenter.
     */
    private lateinit var actorSearchList: ArrayList<Notification>
    /**
     * Called again from setupLayout, the refresh listener and each item's click callback, each
     * time with the date field as it stands; the database must be non-null or the assertion
     * throws.
     */
    override fun getPresenter(): NotificationListPresenter {
        val gateway = ServiceLocator.getInstance(this)
        return NotificationListPresenter.getInstance(
            gateway.bus,
            date,
            gateway.api,
            gateway.spManager,
            gateway.database!!
        )
    }

    private val groupAdapter = GroupAdapter<ViewHolder>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_list)

        // Throws if the extra is missing; open always supplies it.
        date = intent.getStringExtra(DATE)!!

        // The intent extra comes first, then the saved state, then the static list. For a first
        // launch from the notification center there is no extra and no saved state, so the static
        // list is used; after recreation, the list saved in onSaveInstanceState is used instead.
        // If all three are null, the assertion throws.
        actorSearchList =
            (if (intent.hasExtra(NOTIFICATION_LIST)) intent.getParcelableArrayListExtra(
                NOTIFICATION_LIST
            )
            else savedInstanceState?.getParcelableArrayList(NOTIFICATION_LIST) ?: list)!!

        setupLayout()
    }

    private fun setupLayout() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)

        findViewById<Toolbar>(R.id.toolbar).findViewById<ImageView>(R.id.ivBack).setOnClickListener { onBackPressed() }

        val drawable = getDrawable(R.drawable.light_divider)!!
        val gap = resources.getDimensionPixelSize(R.dimen.route_overview_group_gap)

        findViewById<RecyclerView>(R.id.rvNotifications).apply {
            layoutManager = LinearLayoutManager(context)
            addItemDecoration(NotificationOverviewItemDecoration(gap, drawable))
            adapter = groupAdapter
        }

        findViewById<SwipeRefreshLayout>(R.id.notificationsRefresher).setOnRefreshListener {
            // Requires a non-empty list; an empty one throws IndexOutOfBoundsException here and at
            // the initial request below.
            getPresenter().requestNotifications(true, actorSearchList[0])
        }

        getPresenter().requestNotifications(true, actorSearchList[0])
    }

    override fun handleMessage(message: Any) {
        // Messages that handleBaseMessage consumes, non-NotificationMessage objects and any type
        // outside 1, 2, 3, 4 and 6 are ignored.
        if (message is NotificationMessage && !handleBaseMessage(message)) {
            when (message.type) {
                1 -> findViewById<SwipeRefreshLayout>(R.id.notificationsRefresher).isRefreshing =
                    true
                2 -> findViewById<SwipeRefreshLayout>(R.id.notificationsRefresher).isRefreshing =
                    false
                3 -> {
                    startActivity(Intent(this, AccessKeyActivity::class.java))
                    // Closes this activity and those beneath it in the task, so Back cannot return
                    // to the list after the redirect to AccessKeyActivity.
                    finishAffinity()
                }
                4 -> {
                    // A null model leaves the current list on screen.
                    message.uiModel?.let { updateUI(it) }
                }
                6 -> {
                    val containerId = message.containerId
                    val notificationId = message.notificationId

                    // The detail screen opens only when both ids are present; otherwise the
                    // message is dropped.
                    if (containerId != null && notificationId != null) {
                        NotificationDetailActivity.open(
                            this,
                            message.date,
                            containerId,
                            notificationId,
                            false,
                            true,
                            message.actorID
                        )
                    }
                }
            }
        }
    }

    private fun updateUI(uiModel: NotificationUIModelContainer) {
        // Rebuilds from scratch each time. The notified group is added before the handled one, so
        // it appears above it, and an empty list adds no group at all.
        groupAdapter.clear()

        uiModel.notified.takeIf { it.isNotEmpty() }?.let {
            addNotificationsToGroup(
                NotificationStatus.Notified,
                it
            )
        }
        uiModel.handled.takeIf { it.isNotEmpty() }?.let {
            addNotificationsToGroup(
                NotificationStatus.Handled,
                it
            )
        }
    }

    private fun addNotificationsToGroup(
        notificationStatus: NotificationStatus,
        notifications: List<NotificationUIModel>
    ) {
        // Pads the count to at least two digits: 7 becomes "07", while 12 stays "12". Zero cannot
        // occur because updateUI skips empty lists.
        val title = notifications.size.toString().let {
            if (it.length == 1) {
                "0$it"
            } else {
                it
            }
        }

        // The second argument makes the group start expanded.
        val expandableGroup = ExpandableGroup(
            NotificationExpandableHeaderItem(notificationStatus, title),
            true
        )

        for (model in notifications) {
            when (notificationStatus) {
                NotificationStatus.Notified -> {
                    expandableGroup.add(
                        NotificationNotifiedItem(
                            model,
                            getPresenter()::onNotificationSelected
                        )
                    )
                }
                NotificationStatus.Handled -> {
                    expandableGroup.add(
                        NotificationHandledItem(
                            model,
                            getPresenter()::onNotificationSelected
                        )
                    )
                }
                else -> {
                }
            }
        }

        groupAdapter.add(expandableGroup)
        groupAdapter.notifyDataSetChanged()
    }

    override fun swedishTimeUpdate(timeString: String) {
        // Formats the time string into the placeholder resource on the toolbar's time view.
        findViewById<Toolbar>(R.id.toolbar).findViewById<TextView>(R.id.tvCurrentTime).text =
            getString(
                R.string.swedish_time_placeholder,
                timeString
            )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Keeps the list across recreation, which matters when it came from the static field
        // rather than the intent.
        outState.putParcelableArrayList(NOTIFICATION_LIST, actorSearchList)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }


}
