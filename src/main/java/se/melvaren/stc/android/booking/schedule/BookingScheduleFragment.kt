/*
 * Shows a month's bookings as a scrolling list of weeks and reacts to messages that its presenter
 * posts. When the view is created, it reads month, year and container id from its arguments, binds
 * the list adapter and asks the presenter for bookings. Pull-to-refresh also goes to the
 * presenter. Replies come back through handleMessage, which toggles the refresh spinner, sends the
 * user to login, or fills the adapter and passes calendar events to the parent. Event taps and
 * calendar events are cast to WeekFragmentsHolder, so the fragment must be hosted inside one.
 */
package se.melvaren.stc.android.booking.schedule

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import java.util.Calendar

import se.melvaren.stc.android.R
import se.melvaren.stc.android.authentication.accesskey.AccessKeyActivity
import se.melvaren.stc.android.base.BaseFragment
import se.melvaren.stc.android.booking.calendar.weekview.fragment.WeekFragmentsHolder
import se.melvaren.stc.android.booking.calendar.weekview.model.Event
import se.melvaren.stc.android.config.ServiceLocator
import se.melvaren.stc.android.database.entites.TableBookingUnloadingArea
import se.melvaren.stc.android.utils.LinearLayoutManager

class BookingScheduleFragment : BaseFragment<BookingSchedulePresenter>(),
        ScheduleAdapter.ListenerSchedule, BookingWAAdapter.ListenerSchedule {

    companion object {
        private const val MONTH = "month"
        private const val YEAR = "year"
        private const val BLC_CONTAINER_ID = "blc_container_id"
        private const val UNLOADING_AREAS = "unloading_areas"
        /**
         * Packs the values into a Bundle so they survive the fragment being recreated;
         * onViewCreated reads them back with the same keys.
         */
        fun getInstance(month: Int, year: Int, blcContainerId: String, unloadingAreas: ArrayList<TableBookingUnloadingArea>): BookingScheduleFragment {
            val fragment = BookingScheduleFragment()
            val args = Bundle()
            args.putInt(MONTH, month)
            args.putInt(YEAR, year)
            args.putString(BLC_CONTAINER_ID, blcContainerId)
            args.putParcelableArrayList(UNLOADING_AREAS, unloadingAreas)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Needs an attached context because context!! throws otherwise; the presenter is built from
     * the services the locator holds.
     */
    override fun getPresenter(): BookingSchedulePresenter {
        val serviceLocator = ServiceLocator.getInstance(context!!)
        return BookingSchedulePresenter.getInstance(serviceLocator.bus, serviceLocator.api,
                serviceLocator.spManager, serviceLocator.database!!)
    }

    /**
     * Starts empty and is filled only when a POPULATE_SCHEDULE message arrives; this fragment is
     * passed as both listeners the adapter takes.
     */
    private val scheduleWeekViewAdapter = ScheduleWeekAdapter(ArrayList(), this, this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_booking_schedule, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val month = arguments?.getInt(MONTH)
        val year = arguments?.getInt(YEAR)
        // A container id passed in the arguments wins; only when it is absent is the presenter's
        // stored selection used.
        val containerId = if (arguments?.getString(BLC_CONTAINER_ID) != null) {
            arguments?.getString(BLC_CONTAINER_ID)
        } else {
            presenter.getSelectedContainerId()
        }
        val unloadingAreas =  arguments?.getParcelableArrayList<TableBookingUnloadingArea>(UNLOADING_AREAS)!!

        // The adapter is bound before bookings are requested, so any result handled in
        // handleMessage lands in a list that is already attached.
        setupLayout()

        // The !! throws when the fragment has no arguments or no container id is found; a missing
        // month or year key alone gives 0 from getInt, not null.
        presenter.requestBookings(month!!, year!!, containerId!!)

        requireView().findViewById<SwipeRefreshLayout>(R.id.refresher).setOnRefreshListener { presenter.refresh() }
    }

    private fun setupLayout() {
        with(requireView().findViewById<RecyclerView>(R.id.rvSchedule)) {
            adapter = scheduleWeekViewAdapter
            layoutManager = LinearLayoutManager(activity)
        }
    }

    override fun handleMessage(message: Any) {
        // Anything that is not a BookingScheduleMessage is ignored, and handleBaseMessage gets
        // first chance; only when it returns false are the schedule types checked.
        if (message is BookingScheduleMessage && !handleBaseMessage(message)) {
            when (message.type) {
                BookingScheduleMessage.GO_TO_LOGIN -> gotoLogin()
                BookingScheduleMessage.HIDE_LOADER -> requireView().findViewById<SwipeRefreshLayout>(R.id.refresher).isRefreshing = false
                BookingScheduleMessage.SHOW_LOADER -> requireView().findViewById<SwipeRefreshLayout>(R.id.refresher).isRefreshing = true
                BookingScheduleMessage.NOTIFICATION_DELETED -> presenter.refresh()
                BookingScheduleMessage.UPDATE_SCHEDULE -> {
                    // A week list here only prompts the presenter to reload unloading areas; the
                    // list itself is shown on POPULATE_SCHEDULE.
                    if (message.getScheduleWeekList() != null) {
                        presenter.updateUnloadingAreas()
                    }
                }
                BookingScheduleMessage.POPULATE_SCHEDULE -> {
                    // Throws if the message carries no week list.
                    scheduleWeekViewAdapter.addAllItems(message.getScheduleWeekList()!!)
                    (parentFragment as WeekFragmentsHolder).addCalendarEvents(message.getCalendarEvents())
                    val weekHint = Calendar.getInstance()
                    // WEEK_OF_MONTH is 1-based and taken from today, not the requested month;
                    // today in the second week gives 2, so the list scrolls to position 1.
                    val weekIdex = weekHint[Calendar.WEEK_OF_MONTH]
                    // Scroll to the current week once the list has been populated
                    Handler().postDelayed({
                        // view?. turns the delayed scroll into a no-op if the view is gone when
                        // the 500 ms delay ends.
                        view?.findViewById<RecyclerView>(R.id.rvSchedule)?.smoothScrollToPosition(weekIdex - 1)
                    }, 500)
                }
            }
        }
    }

    private fun gotoLogin() {
        val startedActivity = activity
        val intent: Intent
        if (startedActivity != null) {
            // finishAffinity closes this activity and those below it in the task, so leaving the
            // login screen does not return here.
            startedActivity.finishAffinity()
        }
        intent = Intent(activity, AccessKeyActivity::class.java)
        startActivity(intent)
    }

    override fun onClickEvent(event: Event) {
        (parentFragment as WeekFragmentsHolder).openBottomSheet(event)
    }

    private fun gotoCurrentWeek(calendarEvents: ArrayList<ScheduleWeekUiModel>) {
    }

}
