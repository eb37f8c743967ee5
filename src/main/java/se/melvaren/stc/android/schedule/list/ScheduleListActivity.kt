/*
 * Shows a swipe-refreshable list of schedule templates handed over by the opening fragment, with
 * actions routed through ScheduleListPresenter. onCreate must read the intent extra before
 * anything calls getPresenter, since getPresenter passes that list on. Results arrive in
 * handleMessage as ScheduleListMessage values. Their type code chooses one action: update the
 * access-count banner, replace the adapter's list, open a schedule's detail screen, stop the
 * refresh spinner, or go to the access-key screen.
 */
package se.melvaren.stc.android.schedule.list

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import se.melvaren.stc.android.R
import se.melvaren.stc.android.authentication.accesskey.AccessKeyActivity
import se.melvaren.stc.android.base.TimeBaseActivity
import se.melvaren.stc.android.config.ServiceLocator
import se.melvaren.stc.android.net.model.ScheduleTemplate
import se.melvaren.stc.android.schedule.detail.ScheduleDetailActivity
import se.melvaren.stc.android.time.TimeRepo

class ScheduleListActivity : TimeBaseActivity<ScheduleListPresenter>() {
    /**
     * Set only in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var schedules: ArrayList<ScheduleTemplate>
    private lateinit var scheduleAdapter: ScheduleListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The !! makes a missing extra crash at start; open in the companion always puts it.
        schedules =
            intent.getParcelableArrayListExtra<ScheduleTemplate>(SCHEDULES)!!

        setContentView(R.layout.activity_schedule_list)
        setupLayout()
        // The first load passes no refresh flag, while a swipe passes true.
        getPresenter().loadSchedules()
    }

    /**
     * Each call goes back to the ServiceLocator, and database!! throws if the locator has none.
     */
    override fun getPresenter(): ScheduleListPresenter {
        val locator = ServiceLocator.getInstance(this)
        return ScheduleListPresenter.getInstance(
            locator.bus,
            locator.api,
            locator.spManager,
            TimeRepo.getInstance(locator.api, locator.spManager),
            schedules,
            locator.database!!
        )
    }

    override fun swedishTimeUpdate(timeString: String) {
        findViewById<View>(R.id.toolbar).findViewById<TextView>(R.id.tvCurrentTime).text =
            getString(R.string.swedish_time_placeholder, timeString)
    }

    private fun setupLayout() {
        // The click callback is bound to the presenter instance returned at this moment.
        scheduleAdapter = ScheduleListAdapter(getPresenter()::onScheduleClicked)

        findViewById<View>(R.id.toolbar).findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            onBackPressed()
        }

        findViewById<RecyclerView>(R.id.rvSchedules).also { rv ->
            rv.layoutManager = LinearLayoutManager(this)
            rv.addItemDecoration(ScheduleListItemDecorator(rv.resources.getDimensionPixelSize(R.dimen.vertical_margin)))
            rv.adapter = scheduleAdapter
        }

        findViewById<SwipeRefreshLayout>(R.id.refresher).setOnRefreshListener {
            getPresenter().loadSchedules(true)
        }
    }

    private fun updateCurrentAccessCount(count: Int) {
        // Zero or a negative count hides the banner instead of showing a number.
        if (count > 0) {
            findViewById<TextView>(R.id.tvScheduleAccess).text =
                getString(R.string.schedules_providing_access, count)
            findViewById<TextView>(R.id.tvScheduleAccess).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.tvScheduleAccess).visibility = View.GONE
        }
    }

    override fun handleMessage(message: Any) {
        // Other message classes are ignored, and messages consumed by handleBaseMessage stop here.
        if (message !is ScheduleListMessage || handleBaseMessage(message)) return

        with(message) {
            when (type) {
                1 -> updateCurrentAccessCount(currentAccessCount)
                2 -> {
                    // Inside with(message), schedules resolves to the message's nullable list, not
                    // the activity's field, so a null list is skipped.
                    schedules?.let {
                        scheduleAdapter.schedules = it
                        // The view jumps to the top after the list is replaced.
                        findViewById<RecyclerView>(R.id.rvSchedules).scrollToPosition(0)
                    }
                }
                3 -> scheduleTemplate?.also {
                    // Inside with, this is the message, so the activity must be named explicitly.
                    ScheduleDetailActivity.open(this@ScheduleListActivity, it)
                }
                4 -> findViewById<SwipeRefreshLayout>(R.id.refresher).isRefreshing =
                    false
                5 -> gotoLogin()
                else -> Unit
            }
        }
    }

    private fun gotoLogin() {
        startActivity(Intent(this, AccessKeyActivity::class.java))
        // finishAffinity closes this activity and those below it in the task, so back does not
        // return from the login screen.
        finishAffinity()
    }

    companion object {
        private const val SCHEDULES = "schedules"

        /**
         * The list is stored under SCHEDULES, the key that onCreate reads with
         * getParcelableArrayListExtra.
         */
        fun open(fragment: Fragment, schedules: ArrayList<ScheduleTemplate>) {
            Intent(fragment.activity, ScheduleListActivity::class.java).apply {
                putExtra(SCHEDULES, schedules)
            }.also {
                fragment.startActivity(it)
            }
        }
    }
}
