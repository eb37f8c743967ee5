/*
 * Shows the notifications for one date as two collapsible groups, Notified and Handled, and passes
 * user actions to a NotificationPresenter built from the service locator. The presenter reports
 * back through NotificationMessage objects tagged with a date. handleMessage uses them to toggle
 * the refresh spinner, rebuild the list, or open the login, detail, search, new-notification and
 * container-selection screens. A container chosen in the selection screen returns through
 * onActivityResult and goes to the presenter, which refreshes the data.
 */
package se.melvaren.stc.android.notification.overview

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.xwray.groupie.ExpandableGroup
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder

import se.melvaren.stc.android.R
import se.melvaren.stc.android.authentication.accesskey.AccessKeyActivity
import se.melvaren.stc.android.base.BaseFragment
import se.melvaren.stc.android.config.ServiceLocator
import se.melvaren.stc.android.notification.ContainerTreeSelectionFullActivity
import se.melvaren.stc.android.notification.detail.NotificationDetailActivity
import se.melvaren.stc.android.notification.search.NotificationSearchActivity
import se.melvaren.stc.android.route.BLCUserTabPresenter

class NotificationFragment : BaseFragment<NotificationPresenter>() {

    companion object {
        /**
         * Request code passed when the container selection screen is opened; onActivityResult
         * matches it to recognise that screen's result.
         */
        private const val CONTAINER_REQUEST_CODE = 9876
        const val DATE = "date"

        /**
         * The date is stored in the arguments bundle rather than only in a field, so it is
         * restored when the system recreates the fragment.
         */
        fun getInstance(date: String): NotificationFragment = NotificationFragment().apply {
            arguments = bundleOf(DATE to date)
        }
    }

    private var date: String = ""
    private val groupAdapter = GroupAdapter<ViewHolder>()

    /**
     * Passes the date field along with the shared service objects, so this depends on onCreateView
     * having already read the date argument.
     */
    override fun getPresenter(): NotificationPresenter = ServiceLocator.getInstance(requireContext()).run {
        NotificationPresenter.getInstance(date, bus, api, spManager, database!!)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A fragment created without the date argument throws here; getInstance is the way to
        // supply it.
        date = arguments?.getString(DATE) ?: throw IllegalArgumentException("Date is required")
        return inflater.inflate(R.layout.fragment_notification, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupLayout()
        presenter.requestNotifications()
    }

    private fun setupLayout() {
        val divider = requireContext().getDrawable(R.drawable.light_divider)!!
        val groupVerticalGap = resources.getDimensionPixelSize(R.dimen.route_overview_group_gap)
        requireView().findViewById<RecyclerView>(R.id.rvNotifications).apply {
            layoutManager = LinearLayoutManager(context)
            addItemDecoration(NotificationOverviewItemDecoration(groupVerticalGap, divider))
            adapter = groupAdapter
        }
        requireView().findViewById<SwipeRefreshLayout>(R.id.notificationsRefresher)
            .setOnRefreshListener { presenter.requestNotifications(true) }
        requireView().findViewById<RelativeLayout>(R.id.containerSelection).setOnClickListener {
            presenter.onChangeContainerClicked()
        }
        // The button stays disabled until the first DATA_LOADED message reaches updateUI, which
        // enables it.
        requireView().findViewById<Button>(R.id.btnNewNotification).isEnabled = false
        requireView().findViewById<Button>(R.id.btnNewNotification).setOnClickListener {
            presenter.onNewNotificationClicked()
        }
        setPermissions()
    }

    private fun setPermissions() {
        if (presenter.getPermissions().canCreateNotification) {
            requireView().findViewById<Button>(R.id.btnNewNotification).visibility = View.VISIBLE
        } else {
            requireView().findViewById<Button>(R.id.btnNewNotification).visibility = View.GONE
        }
    }

    /**
     * Runs for each DATA_LOADED message that has a model. It shows the container picker with the
     * current name only when the model asks for it, then rebuilds the list.
     */
    private fun updateUI(uiModel: NotificationUIModelContainer) {
        requireView().findViewById<Button>(R.id.btnNewNotification).isEnabled = true
        if (uiModel.shouldShowContainerSelection) {
            requireView().findViewById<RelativeLayout>(R.id.containerSelection).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvCurrentContainer).text = uiModel.currentContainerName
        } else {
            requireView().findViewById<RelativeLayout>(R.id.containerSelection).visibility = View.GONE
        }
        // The adapter is cleared and refilled on each load, with Notified before Handled; a status
        // with no notifications gets no group and no header.
        groupAdapter.clear()
        if (uiModel.notified.isNotEmpty()) {
            addNotificationsToGroup(NotificationStatus.Notified, uiModel.notified)
        }
        if (uiModel.handled.isNotEmpty()) {
            addNotificationsToGroup(NotificationStatus.Handled, uiModel.handled)
        }
    }

    private fun addNotificationsToGroup(status: NotificationStatus, notifications: List<NotificationUIModel>) {
        // Single-digit counts are shown zero-padded
        val headerItem = NotificationExpandableHeaderItem(status, notifications.size.toString().let {
            // For example, a list of 7 gives the header text 07, while 12 stays 12.
            if (it.length == 1) "0$it" else it
        })
        // The group starts expanded, so every row is visible without tapping the header.
        val expandableGroup = ExpandableGroup(headerItem, true)
        notifications.forEach { notification ->
            when (status) {
                NotificationStatus.Notified -> expandableGroup.add(
                    NotificationNotifiedItem(
                        notification,
                        presenter::onNotificationSelected
                    )
                )
                NotificationStatus.Handled -> expandableGroup.add(
                    NotificationHandledItem(
                        notification,
                        presenter::onNotificationSelected
                    )
                )
            }
        }
        groupAdapter.add(expandableGroup)
    }

    private fun gotoLogin() {
        startActivity(Intent(activity, AccessKeyActivity::class.java))
        // finishAffinity closes this activity and those below it in the task, so Back cannot
        // return here from the access key screen.
        activity?.finishAffinity()
    }

    override fun handleMessage(message: Any) {
        // Messages for other dates are ignored, so fragments for different dates each react only
        // to their own. handleBaseMessage gets the first chance, and the type switch runs only
        // when it returns false.
        if (message is NotificationMessage && message.date == date) {
            if (!handleBaseMessage(message)) {
                when (message.type) {
                    NotificationMessage.SHOW_LOADER -> requireView().findViewById<SwipeRefreshLayout>(R.id.notificationsRefresher).isRefreshing = true
                    NotificationMessage.HIDE_LOADER -> requireView().findViewById<SwipeRefreshLayout>(R.id.notificationsRefresher).isRefreshing = false
                    NotificationMessage.GO_TO_LOGIN -> gotoLogin()
                    NotificationMessage.DATA_LOADED -> message.uiModel?.let { uiModel -> updateUI(uiModel) }
                    NotificationMessage.SHOW_CONTAINER_SELECTION -> message.containers?.let { containers -> NotificationContainerSelectionActivity.openForResult(parentFragment!!, CONTAINER_REQUEST_CODE, date, containers) }
                    // The nested lets only check that both ids are non-null before the detail
                    // screen opens; the actor id may still be null.
                    NotificationMessage.GO_TO_DETAILS -> message.containerId?.let {
                        message.notificationId?.let {
                            NotificationDetailActivity.open(this, message.date, message.containerId!!, message.notificationId!!, message.actorID)
                        }
                    }
                    NotificationMessage.GO_TO_NEW_NOTIFICATION -> message.containerId?.let {
                        ContainerTreeSelectionFullActivity.open(this, message.containerId!!, date)
                    }
                    NotificationMessage.GO_TO_SEARCH -> message.containerId?.let {
                        NotificationSearchActivity.open(this, date, message.containerId!!)
                        // Applies the slide_up and stay animations to the transition into the
                        // search screen.
                        activity?.overridePendingTransition(R.anim.slide_up, R.anim.stay)
                    }
                }
            }
        } else if (message is BLCUserTabPresenter.SearchMessage && userVisibleHint) {
            presenter.searchClicked()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The key extra must equal this fragment's date, so only a fragment for the same date
        // applies the returned container; other results are ignored.
        if (requestCode == CONTAINER_REQUEST_CODE && resultCode == Activity.RESULT_OK
            && data?.getStringExtra("key") == date
        ) {
            data?.getStringExtra("container")?.let {
                presenter.updateContainerAndRefresh(it)
            }
        }
    }
}
