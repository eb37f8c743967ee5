/*
 * A fragment that shows either all routes or only the user's own routes, chosen by a boolean
 * argument. In `onCreate` it reads the matching list from `RouteRepo` once, treating null as
 * empty. It builds the adapter in `onViewCreated` and sends pull-to-refresh and row selections to
 * the parent `RouteSelectionContainerFragment`.
 */
package se.melvaren.stc.android.route

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import se.melvaren.stc.android.R
import se.melvaren.stc.android.actor.GridDividerDecoration
import se.melvaren.stc.android.net.model.Route

class RouteSelectorFragment : Fragment(),
                              RouteSelectorAdapter.RouteSelectionListener {

    lateinit var adapter: RouteSelectorAdapter
    private lateinit var routes: List<Route>
    var refresher: SwipeRefreshLayout? = null
        get() = requireView().findViewById(R.id.routeRefresher)
    private var showAllRoutes = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments or no flag, the fragment falls back to the user's own routes.
        showAllRoutes = arguments?.getBoolean(ROUTES) ?: false
        routes = if (showAllRoutes) {
            RouteRepo.instance.allRoutes ?: emptyList()
        } else {
            RouteRepo.instance.myRoutes ?: emptyList()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_route_selection, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupLayout()
    }

    private fun setupLayout() {
        adapter = RouteSelectorAdapter(this)
        // Assign the list before the adapter is attached, so the first layout already has the
        // rows.
        adapter.routes = routes

        with(requireView().findViewById<SwipeRefreshLayout>(R.id.routeRefresher)) {
            setOnRefreshListener {
                (parentFragment as? RouteSelectionContainerFragment)?.refresh()
            }
        }

        with(requireView().findViewById<RecyclerView>(R.id.rvItems)) {
            layoutManager = LinearLayoutManager(context)
            addItemDecoration(
                GridDividerDecoration(context.getDrawable(R.drawable.light_divider), false)
            )
        }
        requireView().findViewById<RecyclerView>(R.id.rvItems).adapter = adapter

        // The empty label depends only on the list read in `onCreate`, not on later changes to
        // `adapter.routes`.
        with(requireView().findViewById<TextView>(R.id.tvNoRoute)) {
            visibility = if (routes.isNotEmpty()) {
                View.GONE
            } else {
                View.VISIBLE
            }
        }
    }

    companion object {

        private const val ROUTES = "routes"

        private var routeSelectionContainerFragment: RouteSelectionContainerFragment? = null

        /**
         * Pass the flag through arguments so it is restored when the fragment is recreated.
         */
        fun getInstance(showAllRoutes: Boolean): RouteSelectorFragment {
            val frag = RouteSelectorFragment()
            val args = Bundle()
            args.putBoolean(ROUTES, showAllRoutes)
            frag.arguments = args
            return frag
        }
    }

    /**
     * Hard cast: a selection throws ClassCastException unless the parent is a
     * `RouteSelectionContainerFragment`.
     */
    override fun routeSelected(route: Route) {
        (parentFragment as RouteSelectionContainerFragment).updateButtons(route)
    }
}
