/*
 * A host fragment that swaps a single child container between the route-selection screen and a
 * route overview. The date and today/future flags are read from its arguments in `onViewCreated`,
 * and then the presenter is told that the screen has loaded. The presenter replies with
 * `SelectionOverviewMessage`s through `handleMessage`, which open login, route selection or the
 * overview. An existing child with the matching tag is reused and refreshed; otherwise it is
 * created with a replace transaction.
 */
package se.melvaren.stc.android.route

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import se.melvaren.stc.android.R
import se.melvaren.stc.android.authentication.accesskey.AccessKeyActivity
import se.melvaren.stc.android.base.BaseFragment
import se.melvaren.stc.android.config.ServiceLocator
import se.melvaren.stc.android.route.overview.RouteOverviewFragment
import se.melvaren.stc.android.route.root.SelectionOverviewRootFragment

class SelectionOverviewDynamicFragment : BaseFragment<SelectionOverviewPresenter>() {

    var date = ""
    private var blcContainerIds: ArrayList<String>? = null
    var isFutureDate: Boolean = false
    var isTodayDate: Boolean = false

    override fun getPresenter(): SelectionOverviewPresenter {
        // `database!!` throws if the service locator has no database yet.
        val locator = ServiceLocator.getInstance(requireContext())
        return SelectionOverviewPresenter.getInstance(
            locator.api,
            locator.spManager,
            locator.bus,
            locator.database!!
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_container, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing date fails fast here, before the presenter is contacted.
        date = arguments?.getString(DATE) ?: throw IllegalArgumentException("Date is required")
        // Defaults fall back to the values `getInstance` already wrote into the fields, so a
        // recreated fragment keeps the flags stored in the bundle.
        isTodayDate = arguments!!.getBoolean(IS_TODAY, isTodayDate)
        isFutureDate = arguments!!.getBoolean(IS_FUTURE, isFutureDate)
        // Container ids stay null unless the caller supplied them.
        if (arguments!!.containsKey(CONTAINER_IDS)) {
            blcContainerIds = arguments?.getStringArrayList(CONTAINER_IDS)!!
        }
        presenter.notifyScreenLoaded(date, false, isTodayDate, isFutureDate)
    }

    override fun handleMessage(msg: Any) {
        if (msg is SelectionOverviewMessage) {
            // Shared base messages are handled first and stop further dispatch.
            if (handleBaseMessage(msg)) {
                return
            }
            when (msg.type) {
                SelectionOverviewMessage.GO_TO_LOGIN -> gotoLogin()
                SelectionOverviewMessage.GO_TO_ROUTE_SELECTION ->
                    gotoRouteSelection(msg.isToday!!, msg.isFuture!!)

                SelectionOverviewMessage.GO_TO_OVERVIEW ->
                    if (msg.routeId != null && msg.blcContainerId != null) {
                        gotoOverview(msg.routeId!!, msg.blcContainerId!!)
                    }

                else -> null
            }
        }
    }

    private fun gotoLogin() {
        // Finish this task's activities so back navigation cannot return to the route screens
        // after logging out.
        activity?.finishAffinity()
        startActivity(Intent(activity, AccessKeyActivity::class.java))
    }

    private fun gotoRouteSelection(
        today: Boolean,
        future: Boolean,
    ) {
        // Reuse an existing selection screen by updating its date and re-requesting routes, rather
        // than recreating it.
        val f =
            childFragmentManager.findFragmentByTag(SELECTION_FRAGMENT_TAG)
                    as? RouteSelectionContainerFragment
        if (f != null) {
            f.date = date
            f.presenter.requestRoutes(
                date = date,
                isToday = today,
                isFuture = future,
            )
        } else {
            // `replace` removes whatever child is currently in the container, such as an open
            // overview.
            val manager = childFragmentManager.beginTransaction()
            manager.replace(
                R.id.dynamicFragmentContainer,
                RouteSelectionContainerFragment.getInstance(
                    blcContainerIds,
                    false,
                    date,
                    today,
                    future,
                ),
                SELECTION_FRAGMENT_TAG
            )
            manager.commit()
        }
    }

    private fun gotoOverview(routeId: String, blcContainerId: String) {
        val f =
            childFragmentManager.findFragmentByTag(OVERVIEW_FRAGMENT_TAG)
                    as? RouteOverviewFragment
        if (f != null) {
            f.date = date
            f.presenter.updateRoute(
                routeId,
                blcContainerId,
                date
            )
        } else {
            // Opening the overview this way discards the selection child, so returning to
            // selection creates it again.
            val manager = childFragmentManager.beginTransaction()
            manager.replace(
                R.id.dynamicFragmentContainer,
                RouteOverviewFragment.getInstance(routeId, blcContainerId, date),
                OVERVIEW_FRAGMENT_TAG
            )
            manager.commit()
        }
        // Uses the static root reference set in `getInstance`; it throws if that reference is
        // null.
        selectionOverviewRootFragment!!.hideShowDate(false)
    }

    companion object {

        private const val SELECTION_FRAGMENT_TAG = "selection_tag"
        private const val OVERVIEW_FRAGMENT_TAG = "overview_tag"
        private const val IS_TODAY = "is_today"
        private const val IS_FUTURE = "is_future"
        const val CONTAINER_IDS = "container_ids"
        const val DATE = "date"

        /**
         * Shared by all instances; each `getInstance` call overwrites it, so the most recently
         * created fragment's root wins.
         */
        var selectionOverviewRootFragment: SelectionOverviewRootFragment? = null

        fun getInstance(
            containerIds: ArrayList<String>?,
            date: String,
            fragment: SelectionOverviewRootFragment,
            isToday: Boolean,
            isFuture: Boolean,
        ): SelectionOverviewDynamicFragment {
            val frag = SelectionOverviewDynamicFragment()
            val bundle = Bundle()
            containerIds?.let { bundle.putStringArrayList(CONTAINER_IDS, it) }
            bundle.putString(DATE, date)
            bundle.putBoolean(IS_TODAY, isToday)
            bundle.putBoolean(IS_FUTURE, isFuture)
            selectionOverviewRootFragment = fragment
            // Also set the fields directly so they hold the flags even before the arguments are
            // read.
            frag.isFutureDate = isFuture
            frag.isTodayDate = isToday
            frag.arguments = bundle
            return frag
        }
    }
}
