/*
 * Lists the stops of one route for a given date as expandable groups and passes the user's actions
 * to RouteOverviewPresenter. onViewCreated reads the route, container and date arguments, seeds
 * the presenter with the route and container, and starts loading. The presenter answers through
 * handleMessage with loader changes, the grouped stops, an empty state, dialogs and navigation
 * requests. A pull to refresh and a successful return from the detail screen both reload with the
 * first argument of loadActors set to true.
 */
package se.melvaren.stc.android.route.overview

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.xwray.groupie.ExpandableGroup
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.kotlinandroidextensions.ViewHolder
import se.melvaren.stc.android.R
import se.melvaren.stc.android.authentication.accesskey.AccessKeyActivity
import se.melvaren.stc.android.base.DialogDescriptor
import se.melvaren.stc.android.base.STCDialog
import se.melvaren.stc.android.base.BaseFragment
import se.melvaren.stc.android.config.ServiceLocator
import se.melvaren.stc.android.route.ActorUIModel
import se.melvaren.stc.android.route.RouteSelectorActivity
import se.melvaren.stc.android.route.detail.RouteDetailActivity

/**
 * The stops of the selected route, grouped as pending, not delivered and delivered.
 */
class RouteOverviewFragment : BaseFragment<RouteOverviewPresenter>(), STCDialog.STCDialogListener {

    /**
     * Filled from the arguments in onViewCreated and sent with every load and with route
     * selection; it is empty before that.
     */
    var date: String = ""
    /**
     * Created with the fragment, so it outlives the view and is attached to each new RecyclerView.
     */
    private val groupAdapter = GroupAdapter<ViewHolder>()

    override fun getPresenter(): RouteOverviewPresenter = with(ServiceLocator.getInstance(requireContext())) {
        RouteOverviewPresenter.getInstance(bus, api, spManager, database!!)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_route_overview, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The date is a required argument, and getInstance always sets it; the next two lines
        // point dialogs restored under either tag back at this fragment, so their buttons still
        // reach the presenter.
        date = requireArguments().getString(DATE)!!
        (parentFragmentManager.findFragmentByTag(LOGOUT_DIALOG) as? STCDialog)?.listener = this
        (parentFragmentManager.findFragmentByTag(REOPEN_DIALOG) as? STCDialog)?.listener = this
        view.findViewById<RecyclerView>(R.id.rvItems).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = groupAdapter
        }
        view.findViewById<SwipeRefreshLayout>(R.id.refresher).setOnRefreshListener { presenter.loadActors(true, date) }
        view.findViewById<TextView>(R.id.tvChangeRoute).setOnClickListener { presenter.routeSelectionClicked() }
        // Both ids are required arguments, and the !! fails at once if either is missing.
        presenter.setInitialRouteAndContainerIfNeeded(requireArguments().getString(ROUTE_ID)!!, requireArguments().getString(CONTAINER_ID)!!)
        presenter.loadActors(date = date)
    }

    override fun handleMessage(message: Any) {
        if (message !is RouteOverviewMessage) return
        if (handleBaseMessage(message)) return
        // Messages that arrive while the fragment has no view are dropped after the base handling.
        val view = view ?: return
        when (message.type) {
            RouteOverviewMessage.SHOW_LOADER -> view.findViewById<SwipeRefreshLayout>(R.id.refresher).isRefreshing = true
            RouteOverviewMessage.HIDE_LOADER -> view.findViewById<SwipeRefreshLayout>(R.id.refresher).isRefreshing = false
            RouteOverviewMessage.GO_TO_LOGIN -> gotoLogin()
            RouteOverviewMessage.LOGOUT_DIALOG -> message.dialogDescriptor?.let { showDialog(it, LOGOUT_DIALOG) }
            RouteOverviewMessage.OPEN_ROUTE_SELECTION -> RouteSelectorActivity.open(this, message.containerIds, date)
            // OPEN_DETAIL must carry all three ids, since each is forced with !!, and enableDetail
            // is passed through unchanged.
            RouteOverviewMessage.OPEN_DETAIL -> RouteDetailActivity.openForResult(
                this, REQUEST_DETAIL, message.routeId!!, message.actorId!!, message.containerId!!, message.enableDetail)
            // Null actors become an empty map, which clears the list and leaves it without groups.
            RouteOverviewMessage.ACTORS_LOADED -> showActors(message.routeReference, message.actors.orEmpty())
            RouteOverviewMessage.NO_ROUTES -> {
                // Clears old groups so the empty-state text is not shown beneath a stale list.
                groupAdapter.clear()
                view.findViewById<TextView>(R.id.tvNoRoutes).visibility = View.VISIBLE
            }
            // Only hides the empty-state text; ACTORS_LOADED fills the list itself.
            RouteOverviewMessage.ROUTE_LOADED -> view.findViewById<TextView>(R.id.tvNoRoutes).visibility = View.GONE
            RouteOverviewMessage.REOPEN_DIALOG -> message.dialogDescriptor?.let { showDialog(it, REOPEN_DIALOG) }
        }
    }

    private fun showActors(reference: String?, actors: Map<DeliveryStatus, List<ActorUIModel>>) {
        requireView().findViewById<TextView>(R.id.tvRoute).text = reference
        // The whole list is rebuilt on every load, and each group starts expanded again.
        groupAdapter.clear()
        // The order is always Pending, NotDelivered, Delivered, whatever the map's order. A status
        // missing from the map gets no header, while an empty list still gets a header with the
        // count 0.
        for (status in listOf(DeliveryStatus.Pending, DeliveryStatus.NotDelivered, DeliveryStatus.Delivered)) {
            val list = actors[status] ?: continue
            ExpandableGroup(RouteExpandableHeaderItem(status, "${list.size}"), true).apply {
                list.forEach {
                    // The when is an expression and must be exhaustive, so a new DeliveryStatus
                    // value will not compile until it is handled here.
                    add(when (status) {
                        DeliveryStatus.Pending -> RoutePendingItem(it) { id, enable -> presenter.onActorSelected(id, enable) }
                        DeliveryStatus.Delivered -> RouteDeliveredItem(it) { id, enable -> presenter.onActorSelected(id, enable) }
                        // Not-delivered stops get a one-argument callback that asks the presenter
                        // to reopen the stop instead of opening it.
                        DeliveryStatus.NotDelivered -> RouteUndeliveredItem(it) { id -> presenter.reOpen(id) }
                    })
                }
            }.also { groupAdapter.add(it) }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK from the detail screen forces a reload; any other return leaves the list
        // as it is.
        if (requestCode == REQUEST_DETAIL && resultCode == Activity.RESULT_OK) presenter.loadActors(true, date)
    }

    override fun onPositiveClicked(tag: String?) {
        // The tag tells which dialog was answered; showDialog shows both of them under these tags.
        when (tag) {
            LOGOUT_DIALOG -> presenter.notifyLoginRequired()
            REOPEN_DIALOG -> presenter.reOpenConfirmed()
        }
    }

    override fun onNegativeClicked(tag: String?) {
        // Only the reopen dialog reacts to a negative answer.
        if (tag == REOPEN_DIALOG) presenter.reOpenCancelled()
    }

    private fun showDialog(descriptor: DialogDescriptor, tag: String) {
        STCDialog.newInstance(descriptor).apply {
            listener = this@RouteOverviewFragment
            // Shown on the parent fragment manager, the same one searched in onViewCreated to
            // restore the listeners.
            isCancelable = false
        }.show(parentFragmentManager, tag)
    }

    private fun gotoLogin() {
        // Finishes every activity of the task first, so back from the login screen does not return
        // here.
        activity?.finishAffinity()
        startActivity(Intent(activity, AccessKeyActivity::class.java))
    }

    companion object {
        /**
         * Request code for the detail screen; onActivityResult matches on it to decide whether to
         * reload.
         */
        private const val REQUEST_DETAIL = 441
        private const val LOGOUT_DIALOG = "logout_dialog"
        private const val REOPEN_DIALOG = "reopen_dialog"
        private const val ROUTE_ID = "route_id"
        private const val CONTAINER_ID = "container_id"
        private const val DATE = "date"

        /**
         * blcContainerId is stored under CONTAINER_ID and read back in onViewCreated.
         */
        fun getInstance(routeId: String, blcContainerId: String, date: String) = RouteOverviewFragment().apply {
            arguments = Bundle().apply {
                putString(ROUTE_ID, routeId)
                putString(CONTAINER_ID, blcContainerId)
                putString(DATE, date)
            }
        }
    }
}
