/*
 * Shows the routes for one date in a two-page pager and leaves the decisions to a presenter.
 * getInstance stores the arguments, and onCreate and onCreateView read them back. onViewCreated
 * reconnects any open dialogs and asks for routes. The presenter replies with
 * RouteSelectionMessage values, which handleMessage turns into loader, retry and button
 * visibility, dialogs, and a pager adapter that is created only once routes are loaded. The click
 * handlers take the selected route from the current page's RouteSelectorFragment and send it back
 * to the presenter with an action string.
 */
package se.melvaren.stc.android.route

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import kotlinx.android.synthetic.main.fragment_route_selection_container.*
import se.melvaren.stc.android.R
import se.melvaren.stc.android.authentication.accesskey.AccessKeyActivity
import se.melvaren.stc.android.base.BaseFragment
import se.melvaren.stc.android.base.DialogDescriptor
import se.melvaren.stc.android.base.STCDialog
import se.melvaren.stc.android.config.ServiceLocator
import se.melvaren.stc.android.net.model.Route

class RouteSelectionContainerFragment : BaseFragment<RouteSelectionPresenter>(), STCDialog.STCDialogListener {

    private var blcContainerIds: ArrayList<String>? = null
    private var shouldPassResult = false
    private var isToday = false
    private var isFuture = false
    var date: String = ""

    /**
     * Uses blcContainerIds and shouldPassResult as they are at the moment of the call, so before
     * onCreate has run they are still null and false.
     */
    override fun getPresenter(): RouteSelectionPresenter = with(ServiceLocator.getInstance(context!!)) {
            RouteSelectionPresenter.getInstance(bus, api, spManager, blcContainerIds, shouldPassResult, logManager, database!!)
        }

    /**
     * Set only in showRoutes, so click, page-change and refresh code that reads it must not run
     * before a ROUTES_LOADED message, or the lateinit access throws.
     */
    private lateinit var pagerAdapter: RouteSelectionPagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        blcContainerIds = arguments?.getStringArrayList(CONTAINER_IDS)
        shouldPassResult = arguments?.getBoolean(SHOULD_PASS) ?: false

        isFuture = arguments?.getBoolean(IS_FUTURE) ?: false
        isToday = arguments?.getBoolean(IS_TODAY) ?: false
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // There is no default date, so creating this fragment without DATE fails here with
        // IllegalArgumentException.
        date = arguments?.getString(DATE) ?: throw IllegalArgumentException("Date is required")
        return inflater.inflate(R.layout.fragment_route_selection_container, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Dialogs that outlive a recreation are found again by their tags and given this fragment
        // as listener, so their positive clicks still reach onPositiveClicked.
        super.onViewCreated(view, savedInstanceState)

        (fragmentManager?.findFragmentByTag(ROUTE_CHANGE_DIALOG) as? STCDialog)?.listener = this
        (fragmentManager?.findFragmentByTag(ROUTE_CHANGE_SUCCESS_DIALOG) as? STCDialog)?.listener = this

        setupLayout()

        presenter.requestRoutes(date = date, isToday= isToday, isFuture = isFuture)
    }

    override fun handleMessage(message: Any) {
        // Only RouteSelectionMessage is handled here. handleBaseMessage gets the first chance, and
        // a true result stops the type dispatch below.
        if (message !is RouteSelectionMessage) return
        if (handleBaseMessage(message)) return
        when (message.type) {
            RouteSelectionMessage.SHOW_LOADER -> progress.visibility = View.VISIBLE
            RouteSelectionMessage.HIDE_LOADER -> progress.visibility = View.GONE
            RouteSelectionMessage.GO_TO_LOGIN -> gotoLogin()
            RouteSelectionMessage.ROUTES_LOADED -> showRoutes()
            RouteSelectionMessage.CLOSE -> activity?.finish()
            RouteSelectionMessage.SHOW_RETRY_BUTTON -> btnRetry.visibility = View.VISIBLE
            RouteSelectionMessage.HIDE_RETRY_BUTTON -> btnRetry.visibility = View.GONE
            // A message with no descriptor shows no dialog.
            RouteSelectionMessage.CHANGE_ROUTE_DIALOG -> message.descriptor?.let {
                showDialog(it, ROUTE_CHANGE_DIALOG)
            }
            RouteSelectionMessage.ROUTE_CHANGED_DIALOG -> message.descriptor?.let {
                showDialog(it, ROUTE_CHANGE_SUCCESS_DIALOG)
            }
            RouteSelectionMessage.HIDE_REFRESHER_SPINNER -> setRefreshState(false)
            // A SHOW_BUTTONS message without isAssign leaves the buttons unchanged.
            RouteSelectionMessage.SHOW_BUTTONS -> message.isAssign?.let {
                showButtons(it)
            }
        }
    }

    private fun setupLayout() {
        btnDone.setOnClickListener {
            // For a page that already exists, instantiateItem returns that fragment. selectedRoute
            // may be null, and it is passed to the presenter as it is, tagged "assign".
            val route = (pagerAdapter.instantiateItem(pager, pager.currentItem) as? RouteSelectorFragment)?.adapter?.selectedRoute
            presenter.doneClicked(route, date, "assign")
        }

        // Does the same as btnDone but with the "view" action.
        btnView.setOnClickListener {
            val route = (pagerAdapter.instantiateItem(pager, pager.currentItem) as? RouteSelectorFragment)?.adapter?.selectedRoute
            presenter.doneClicked(route, date, "view")
        }

        btnRetry.setOnClickListener {
            presenter.requestRoutes(true, date = date, isToday= isToday, isFuture = isFuture)
        }

        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            // Reads pager.currentItem rather than pos. If a route is selected, page 0 hides
            // btnDone, while page 1 hands the route to presenter.routeSelection and does not set
            // btnDone itself. With no selection, both buttons are hidden.
            override fun onPageSelected(pos: Int) {
                val route = (pagerAdapter.instantiateItem(pager, pager.currentItem) as? RouteSelectorFragment)?.adapter?.selectedRoute
                if(route != null) {
                    btnView.visibility = View.VISIBLE
                    when (pager.currentItem) {
                        0 -> {
                            btnDone.visibility = View.GONE
                        }
                        1 -> {
                            presenter.routeSelection(route)
                        }
                    }
                }else{
                    btnView.visibility = View.GONE
                    btnDone.visibility = View.GONE
                }

            }
        })
    }

    /**
     * The tag tells the two dialogs apart: the confirm dialog triggers changeRoute and the success
     * dialog triggers routeChangeAcknowledged. Any other tag is ignored.
     */
    override fun onPositiveClicked(tag: String?) {
        if (tag == ROUTE_CHANGE_DIALOG) {
            presenter.changeRoute()
        } else if (tag == ROUTE_CHANGE_SUCCESS_DIALOG) {
            presenter.routeChangeAcknowledged()
        }
    }

    override fun onNegativeClicked(tag: String?) {}

    /**
     * Turns on the pull spinner on the pages before reloading. The spinner stays on until a
     * HIDE_REFRESHER_SPINNER message arrives.
     */
    fun refresh() {
        setRefreshState(true)
        presenter.requestRoutes(true, false, date, isToday, isFuture)
    }

    private fun setRefreshState(value: Boolean) {

        // pager.childCount counts the page views that are attached right now, not getCount. With
        // both pages attached it is 2, so positions 0 and 1 are updated.
        for (i in 0 until pager.childCount) {
            val f = pagerAdapter.instantiateItem(pager, i) as? RouteSelectorFragment
            f?.refresher?.isRefreshing = value
        }

    }

    private fun showRoutes() {

        // A new adapter is built on every ROUTES_LOADED, so each load replaces the pages with
        // fresh RouteSelectorFragment instances.
        pagerAdapter = RouteSelectionPagerAdapter(childFragmentManager, context!!)
        pager.adapter = pagerAdapter

    }

    private fun gotoLogin() {
        // Finishes every activity in this task's affinity before opening the access key screen.
        activity?.finishAffinity()
        startActivity(Intent(activity, AccessKeyActivity::class.java))
    }

    /**
     * The dialog cannot be cancelled, so only its buttons close it. If fragmentManager is null,
     * nothing is shown.
     */
    private fun showDialog(descriptor: DialogDescriptor, tag: String? = null) {
        STCDialog.newInstance(descriptor).apply {
            listener = this@RouteSelectionContainerFragment
            isCancelable = false
        }.also { fragmentManager?.let { fm -> it.show(fm, tag)  } }
    }

    /**
     * For example, on page 1 with isToday true and isAssign false, btnDone is shown and btnView
     * reads "view". With isAssign true, btnDone is hidden and btnView reads start_delivery.
     */
    private fun showButtons(isAssign: Boolean){
        btnView.visibility = View.VISIBLE
        when (pager.currentItem) {
            0 -> {
                btnDone.visibility = View.GONE
            }
            1 -> {
                if ((isToday || isFuture) && !isAssign) {
                    btnDone.visibility = View.VISIBLE
                }
                else{
                    btnDone.visibility = View.GONE
                }
            }
        }

        if(isAssign && isToday) btnView.text = getString(R.string.start_delivery)
        else btnView.text = getText(R.string.view)
    }

    /**
     * Gives code outside this fragment a way to run the same presenter step as selecting page 1.
     */
    fun updateButtons(route: Route){
        presenter.routeSelection(route)
    }

    companion object {

        const val DATE = "date"
        private const val CONTAINER_IDS = "container_ids"
        const val SHOULD_PASS = "should_pass_result"
        private const val IS_TODAY = "is_today"
        private const val IS_FUTURE = "is_future"

        private const val ROUTE_CHANGE_DIALOG = "route_change_dialog"
        private const val ROUTE_CHANGE_SUCCESS_DIALOG = "route_change_success_dialog"

        /**
         * The keys written here are the ones onCreate and onCreateView read. Only date is checked
         * when it is read.
         */
        fun getInstance(containerIds: ArrayList<String>?, shouldPass: Boolean, date : String, isToday: Boolean, isFuture: Boolean) =
                RouteSelectionContainerFragment().apply {
                    arguments = Bundle().apply {
                        putStringArrayList(CONTAINER_IDS, containerIds)
                        putBoolean(SHOULD_PASS, shouldPass)
                        putBoolean(IS_TODAY, isToday)
                        putBoolean(IS_FUTURE, isFuture)
                        putString(DATE, date)
                    }
                }
    }
}
