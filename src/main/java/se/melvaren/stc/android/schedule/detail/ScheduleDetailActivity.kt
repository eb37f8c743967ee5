/*
 * Shows one schedule template passed in the launching intent: the presenter is built from shared
 * service-locator objects and asked to load the schedule, and its results come back as
 * ScheduleDetailMessage objects through handleMessage. Those messages either refresh the header
 * and weekday grid, stop the pull-to-refresh spinner or send the user to the access-key screen.
 * getPresenter reads schedule, so it must not run before onCreate has assigned it from the intent.
 * The toolbar clock is updated separately through swedishTimeUpdate.
 */
package se.melvaren.stc.android.schedule.detail

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import se.melvaren.stc.android.R
import se.melvaren.stc.android.actor.GridDividerDecoration
import se.melvaren.stc.android.authentication.accesskey.AccessKeyActivity
import se.melvaren.stc.android.base.TimeBaseActivity
import se.melvaren.stc.android.config.ServiceLocator
import se.melvaren.stc.android.net.model.ScheduleTemplate
import se.melvaren.stc.android.schedule.detail.ScheduleDetailMessage.Companion.DATA_PROCESSED
import se.melvaren.stc.android.schedule.detail.ScheduleDetailMessage.Companion.GO_TO_LOGIN
import se.melvaren.stc.android.schedule.detail.ScheduleDetailMessage.Companion.HIDE_LOADER
import se.melvaren.stc.android.time.TimeRepo

class ScheduleDetailActivity : TimeBaseActivity<ScheduleDetailPresenter>() {
    /**
     * Assigned from the intent extra in onCreate; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var schedule: ScheduleTemplate

    /**
     * Passes the current schedule into the presenter factory; a null database fails here through
     * the !! operator.
     */
    override fun getPresenter(): ScheduleDetailPresenter {
        val instance = ServiceLocator.getInstance(this)
        val timeRepo = TimeRepo.getInstance(instance.api, instance.spManager)
        return ScheduleDetailPresenter.getInstance(
            instance.bus, instance.api, instance.spManager, timeRepo, schedule, instance.database!!
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Throws if the SCHEDULE extra is missing, so the activity must be started with that
        // extra, as open does.
        schedule = intent.getParcelableExtra(SCHEDULE)!!
        setContentView(R.layout.activity_schedule_detail)
        setupLayout()

        // Starts the first load; the result arrives later through handleMessage rather than as a
        // return value.
        presenter.loadSchedule()
    }

    override fun swedishTimeUpdate(timeString: String) {
        // Inside with, findViewById searches only the toolbar view, while getString still resolves
        // against the activity.
        with(findViewById<View>(R.id.toolbar)) {
            findViewById<TextView>(R.id.tvCurrentTime).text = getString(R.string.swedish_time_placeholder, timeString)
        }
    }

    /**
     * Created on the first DATA_PROCESSED message and reused afterwards, so refreshes replace
     * items instead of swapping adapters.
     */
    private var adapter: ScheduleTimeAdapter? = null

    private fun setupLayout() {
        findViewById<View>(R.id.toolbar).findViewById<View>(R.id.ivBack).setOnClickListener {
            onBackPressed()
        }

        findViewById<RecyclerView>(R.id.rvWeekdays).apply {
            layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
            addItemDecoration(GridDividerDecoration(getDrawable(R.drawable.divider), includeLastItems = true))
        }

        findViewById<SwipeRefreshLayout>(R.id.refresher).setOnRefreshListener {
            // Pull-to-refresh passes true, unlike the initial load; the spinner is cleared only by
            // a HIDE_LOADER message.
            presenter.loadSchedule(true)
        }
    }

    private fun updateUI(model: ScheduleDetailUIModel) {
        findViewById<TextView>(R.id.tvSchedulePeriod).text = model.scheduleName
        findViewById<TextView>(R.id.tvDate).text = model.currentDay
        // The access label and the second gate icon are always shown or hidden together.
        if (model.isProvidingAccess) {
            findViewById<TextView>(R.id.tvAccessStatus).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.ivGateIconTwo).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.tvAccessStatus).visibility = View.GONE
            findViewById<ImageView>(R.id.ivGateIconTwo).visibility = View.GONE
        }


        if (adapter != null) {
            adapter!!.updateItems(model.schedulePartList)
        } else {
            // Row height is passed in pixels, converted from the dimension resource.
            adapter = ScheduleTimeAdapter(model.schedulePartList, resources.getDimensionPixelSize(R.dimen.schedule_time_height))
            findViewById<RecyclerView>(R.id.rvWeekdays).adapter = adapter
        }
    }

    override fun handleMessage(message: Any) {
        // Messages of other classes are ignored; the base handler sees the rest first and stops
        // processing when it returns true.
        if (message !is ScheduleDetailMessage) return

        if (handleBaseMessage(message)) {
            return
        }

        when (message.type) {
            DATA_PROCESSED -> {
                // A null model is skipped, and only the uiModel constructor sets one.
                message.uiModel?.let(::updateUI)
            }
            HIDE_LOADER -> {
                findViewById<SwipeRefreshLayout>(R.id.refresher).isRefreshing = false
            }
            // Any other type code falls through with no effect.
            GO_TO_LOGIN -> gotoLogin()
        }
    }

    private fun gotoLogin() {
        val intent = Intent(this, AccessKeyActivity::class.java)
        startActivity(intent)
        // finishAffinity also closes the activities below this one in the task, so Back cannot
        // return to the schedule.
        finishAffinity()
    }

    companion object {
        private const val SCHEDULE = "schedule"

        /**
         * Writes the template under the same key onCreate reads.
         */
        fun open(activity: Activity, scheduleTemplate: ScheduleTemplate) {
            val intent = Intent(activity, ScheduleDetailActivity::class.java)
            intent.putExtra(SCHEDULE, scheduleTemplate)
            activity.startActivity(intent)
        }
    }
}
