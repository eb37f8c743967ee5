/*
 * Shows a stop's package groups as swipeable pages, one two-column grid per group, opened at a
 * given index. openForResult puts the route, stop and container ids, the start page and an
 * editable flag into the intent, and onCreate reads them before asking the presenter for the
 * detail. The presenter answers through handleMessage with RouteDetailPaginatedMessage types:
 * loader on or off, hiding the pager, the loaded groups, a return to login, or an error dialog
 * whose positive button closes the screen. pagerIndex follows the page the user swipes to.
 */
package se.melvaren.stc.android.route.detail.pagination

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.Section
import com.xwray.groupie.kotlinandroidextensions.ViewHolder
import se.melvaren.stc.android.R
import se.melvaren.stc.android.authentication.accesskey.AccessKeyActivity
import se.melvaren.stc.android.base.DialogDescriptor
import se.melvaren.stc.android.base.STCDialog
import se.melvaren.stc.android.base.TimeBaseActivity
import se.melvaren.stc.android.config.ServiceLocator
import se.melvaren.stc.android.route.detail.DeliveryItem
import se.melvaren.stc.android.route.detail.DetailItemDecoration
import se.melvaren.stc.android.route.detail.EmptyDeliveryItem
import se.melvaren.stc.android.route.detail.OrderHeaderItem
import se.melvaren.stc.android.route.detail.PackageGroupUIModel

/**
 * A stop's package groups, one page each, opened at the group tapped in the route detail.
 */
class RouteDetailPaginatedActivity : TimeBaseActivity<RouteDetailPaginatedPresenter>(), STCDialog.STCDialogListener {

    /**
     * getPresenter reads these three ids, and onCreate fills them from the intent before its own
     * first use of presenter at requestDetail.
     */
    private lateinit var routeId: String
    private lateinit var actorId: String
    private lateinit var containerId: String
    /**
     * The page shown when the groups arrive; it starts from the intent and is updated on every
     * swipe.
     */
    private var pagerIndex = 0
    /**
     * Passed to every DeliveryItem; it is false when the caller disabled the bottom sheet.
     */
    private var isEditable = true

    override fun getPresenter(): RouteDetailPaginatedPresenter = with(ServiceLocator.getInstance(this)) {
        // The service locator must hold a database; the !! throws otherwise.
        RouteDetailPaginatedPresenter.getInstance(bus, api, spManager, containerId, routeId, actorId, database!!)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // All three ids are required extras, and !! fails at once when a caller starts the
        // activity without them.
        routeId = intent.getStringExtra(ROUTE_ID)!!
        actorId = intent.getStringExtra(ACTOR_ID)!!
        containerId = intent.getStringExtra(CONTAINER_ID)!!
        pagerIndex = intent.getIntExtra(PAGER_INDEX, 0)
        isEditable = intent.getBooleanExtra(ENABLE_BOTTOM_SHEET, true)
        // After the layout is set, an error dialog restored by the fragment manager is found by
        // its tag and pointed back at this activity instance.
        setContentView(R.layout.activity_route_detail_paginated)
        (supportFragmentManager.findFragmentByTag(ERROR_DIALOG_TAG) as? STCDialog)?.listener = this
        findViewById<View>(R.id.toolbar).findViewById<ImageView>(R.id.ivBack).setOnClickListener { onBackPressed() }
        // The result arrives asynchronously through handleMessage, and no pages exist until
        // PACKAGE_GROUPS_LOADED.
        presenter.requestDetail()
    }

    override fun swedishTimeUpdate(timeString: String) {
        findViewById<View>(R.id.toolbar).findViewById<TextView>(R.id.tvCurrentTime).text =
            getString(R.string.swedish_time_placeholder, timeString)
    }

    override fun handleMessage(message: Any) {
        // Messages of other classes on the bus are ignored; handleBaseMessage gets the first pick,
        // and a true result stops further handling.
        if (message !is RouteDetailPaginatedMessage) return
        if (handleBaseMessage(message)) return
        when (message.type) {
            RouteDetailPaginatedMessage.SHOW_LOADER -> findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
            RouteDetailPaginatedMessage.HIDE_LOADER -> findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
            // A failure and an explicit hide both only hide the pager; the progress bar is left to
            // HIDE_LOADER.
            RouteDetailPaginatedMessage.HIDE_CONTENT, RouteDetailPaginatedMessage.LOADING_FAILED ->
                findViewById<ViewPager>(R.id.pager).visibility = View.GONE
            // A loaded message with null groups changes nothing on screen.
            RouteDetailPaginatedMessage.PACKAGE_GROUPS_LOADED -> message.packageGroups?.let { showGroups(it) }
            RouteDetailPaginatedMessage.GO_TO_LOGIN -> {
                // Finishes every activity of the task before opening the login screen, so back
                // cannot return to the route screens.
                finishAffinity()
                startActivity(Intent(this, AccessKeyActivity::class.java))
            }
            RouteDetailPaginatedMessage.ERROR_DIALOG -> message.dialogDescriptor?.let { showDialog(it) }
        }
    }

    private fun showGroups(groups: List<PackageGroupUIModel>) {
        findViewById<ViewPager>(R.id.pager).apply {
            visibility = View.VISIBLE
            adapter = GroupPagerAdapter(groups)
            // Set right after the adapter so the pages open at the requested group; ViewPager
            // clamps an index outside 0 to count - 1.
            currentItem = pagerIndex
            // Keeps pagerIndex on the visible page, so a later call to showGroups reopens the same
            // page.
            addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {
                    pagerIndex = position
                }
            })
        }
    }

    private fun showDialog(descriptor: DialogDescriptor) {
        STCDialog.newInstance(descriptor).apply {
            listener = this@RouteDetailPaginatedActivity
            // Not cancelable, so the user must press a button, and the positive one closes the
            // activity.
            isCancelable = false
        }.show(supportFragmentManager, ERROR_DIALOG_TAG)
    }

    override fun onPositiveClicked(tag: String?) {
        finish()
    }

    override fun onNegativeClicked(tag: String?) {}

    private inner class GroupPagerAdapter(private val groups: List<PackageGroupUIModel>) : PagerAdapter() {

        override fun getCount() = groups.size

        /**
         * instantiateItem returns the page view itself as the key object, so comparing identity is
         * enough.
         */
        override fun isViewFromObject(view: View, obj: Any) = view == obj

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val group = groups[position]
            val groupAdapter = GroupAdapter<ViewHolder>()
            Section().apply {
                // The header gets an empty click callback, so tapping it does nothing on these
                // pages.
                setHeader(OrderHeaderItem(group, position) {})
                group.items.forEach { add(DeliveryItem(it, isEditable)) }
                // An odd number of items gets a filler cell so the last row of the two-column grid
                // is complete; for example, 3 items become 4 cells in two full rows.
                if (group.items.size % 2 != 0) add(EmptyDeliveryItem())
            }.also { groupAdapter.add(it) }
            val list = RecyclerView(container.context).apply {
                // The lookup lets each Groupie item choose its own span width, and the adapter's
                // spanCount must match the grid's 2 columns.
                layoutManager = GridLayoutManager(context, 2).apply { spanSizeLookup = groupAdapter.spanSizeLookup }
                groupAdapter.spanCount = 2
                addItemDecoration(DetailItemDecoration())
                adapter = groupAdapter
            }
            // A PagerAdapter has to add the page to the container itself; ViewPager does not add
            // it.
            container.addView(list)
            return list
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            // Removes the page built in instantiateItem when ViewPager drops it from its range of
            // kept pages.
            container.removeView(obj as View)
        }
    }

    companion object {
        private const val ROUTE_ID = "route_id"
        private const val ACTOR_ID = "actor_id"
        private const val CONTAINER_ID = "container_id"
        private const val PAGER_INDEX = "pager_index"
        private const val ENABLE_BOTTOM_SHEET = "enable_bottom_sheet"
        private const val ERROR_DIALOG_TAG = "error_dialog"

        /**
         * enableBottomSheet is read back as isEditable, which decides whether the delivery items
         * can be edited.
         */
        fun openForResult(activity: Activity, requestCode: Int, routeId: String, actorId: String, containerId: String, pagerIndex: Int, enableBottomSheet: Boolean) {
            activity.startActivityForResult(Intent(activity, RouteDetailPaginatedActivity::class.java).apply {
                putExtra(ROUTE_ID, routeId)
                putExtra(ACTOR_ID, actorId)
                putExtra(CONTAINER_ID, containerId)
                putExtra(PAGER_INDEX, pagerIndex)
                putExtra(ENABLE_BOTTOM_SHEET, enableBottomSheet)
            }, requestCode)
        }
    }
}
