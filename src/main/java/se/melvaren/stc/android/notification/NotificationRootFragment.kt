/*
 * Shows notifications for one selected day, with controls to step a day forward or back or to pick
 * a date, and hosts a NotificationFragment for that day in rootContainer. When the view is created
 * it asks the presenter to load the current Swedish time. The result comes back asynchronously
 * through handleMessage, which calls setupDates. Each later date change also goes through
 * setupDates, which updates the label and swaps in a new child fragment. The selected day lives in
 * the presenter, not here.
 */
package se.melvaren.stc.android.notification

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import org.joda.time.DateTime

import se.melvaren.stc.android.R
import se.melvaren.stc.android.base.BaseFragment
import se.melvaren.stc.android.config.ServiceLocator
import se.melvaren.stc.android.notification.overview.NotificationFragment
import se.melvaren.stc.android.utils.DatePickerNew

class NotificationRootFragment : BaseFragment<NotificationRootPresenter>() {

    /**
     * Holds the child fragment most recently placed by setupRootView and is replaced on every date
     * change.
     */
    private lateinit var fragment: Fragment





    /**
     * The presenter is a single shared instance, so these ServiceLocator dependencies are used
     * only when none exists yet. Later calls get the existing presenter with its selected date.
     */
    override fun getPresenter(): NotificationRootPresenter {
        val context = requireContext()
        val serviceLocator = ServiceLocator.getInstance(context)
        return NotificationRootPresenter.getInstance(
            serviceLocator.bus,
            serviceLocator.api,
            serviceLocator.spManager
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_notification_root, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setupLayout()
        // An empty string makes the presenter start from the fetched current time. The result
        // arrives later as a message, not as a return value.
        presenter.fetchDates("")
    }



    private fun setupLayout() {
        requireView().findViewById<ImageView>(R.id.ivNextDay).setOnClickListener {
            // Until the first time fetch completes there is no metadata, so taps on the arrows do
            // nothing.
            val current = presenter.getCurrentDate() ?: return@setOnClickListener
            presenter.setCurrentDate(current.dateTime.plusDays(1))
            // The !! holds because setCurrentDate always stores non-null metadata just before this
            // call.
            setupDates(presenter.getCurrentDate()!!)
        }
        requireView().findViewById<ImageView>(R.id.ivPreviousDay).setOnClickListener {
            val current = presenter.getCurrentDate() ?: return@setOnClickListener
            presenter.setCurrentDate(current.dateTime.minusDays(1))
            setupDates(presenter.getCurrentDate()!!)
        }
        requireView().findViewById<TextView>(R.id.tvNotifDate).setOnClickListener {
            val datePicker = DatePickerNew(requireActivity(), -1,-1, true, true)
            datePicker.onDateSelected = { dateTime -> onDateSelected(dateTime) }
            datePicker.setListener(object : DatePickerNew.OnSPCalendarListener {
                override fun onCalendarChangeListener(year: Int, month: Int, dayOfMonth: Int) {

                }

            })
            datePicker.show()
        }
    }

    /**
     * Each call builds a fresh NotificationFragment for the given date and replaces whatever
     * occupies rootContainer, so the list always matches the label.
     */
    private fun setupRootView(date:String) {
        childFragmentManager.beginTransaction().also { fragmentTx ->
            fragment = NotificationFragment.getInstance(date)
            fragmentTx.replace(R.id.rootContainer, fragment)
            fragmentTx.commit()
        }
    }

    private fun setupDates(selectionOverviewMetadata: NotificationMetadata) {
        val date = selectionOverviewMetadata.date
        requireView().findViewById<TextView>(R.id.tvNotifDate).text =
            if(selectionOverviewMetadata.isToday)
                getString(R.string.today_date, selectionOverviewMetadata.date)
            else
                selectionOverviewMetadata.date
        setupRootView(date)
    }

    private fun onDateSelected(date: DateTime) {
        // The presenter marks this date as today only if it equals the fetched time exactly, time
        // of day included.
        presenter.setCurrentDate(date.toLocalDateTime())
        setupDates(presenter.getCurrentDate()!!)
    }



    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes the result to every child fragment, so the hosted NotificationFragment sees
        // results of activities started from it.
        childFragmentManager.fragments.forEach { fragment ->  fragment.onActivityResult(requestCode,resultCode,data)}
    }

    override fun handleMessage(message: Any) {
        if (message is NotificationRootMessage) {
            // Messages the base class consumes never reach the type check below.
            if (super.handleBaseMessage(message)) {
                return
            }

            when (message.type) {
                NotificationRootMessage.DATES_LOADED -> {
                    message.let {
                        // Messages without metadata are ignored, so the label and child fragment
                        // stay as they were.
                        message.date?.let {
                            setupDates(it)
                        }
                    }
                }
            }
        }
    }



    companion object {
        private const val DATE_PICKER = "date_picker"
    }
}
