/*
 * Shows a date bar above a child container that holds the route selection for one day. On view
 * creation it reads the date (and, when built by getInstance, the container ids) from its
 * arguments and asks the presenter to fetch dates. A SelectionOverviewRootMessage of type 1
 * carries the loaded metadata, which sets the date label and replaces the child fragment. The
 * arrows and the date picker change the presenter's current date and then rebuild the child the
 * same way.
 */
package se.melvaren.stc.android.route.root

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import java.util.ArrayList
import kotlinx.android.synthetic.main.fragment_selection_overview_root.view.*
import org.joda.time.DateTime
import se.melvaren.stc.android.R
import se.melvaren.stc.android.base.BaseFragment
import se.melvaren.stc.android.base.BaseMessage
import se.melvaren.stc.android.config.ServiceLocator
import se.melvaren.stc.android.route.RouteSelectionContainerFragment
import se.melvaren.stc.android.utils.DatePickerNew

/**
 * isNew is true only through getInstance; Kotlin's no-argument constructor leaves it false, and
 * then blcContainerIds stays null.
 */
class SelectionActivityRootFragment(private var isNew: Boolean = false) : BaseFragment<SelectionOverviewRootPresenter>() {

    companion object {

        private const val ROUTE_SELECTION = "route_selection"
        private const val DATE_PICKER = "date_picker"
        const val DATE = "date"
        private const val CONTAINER_IDS = "container_ids"
        private const val SHOULD_PASS = "should_pass_result"

        /**
         * Everything is stored in the arguments Bundle. The date must be set, because
         * onViewCreated unwraps it with !!.
         */
        fun getInstance(containerIds: ArrayList<String>?,
                        shouldPass: Boolean, date: String): SelectionActivityRootFragment {
            val fragment = SelectionActivityRootFragment(true)

            val arguments = Bundle()
            arguments.putStringArrayList(CONTAINER_IDS, containerIds)
            arguments.putBoolean(SHOULD_PASS, shouldPass)
            arguments.putString(DATE, date)
            fragment.arguments = arguments
            return fragment
        }
    }

    private var blcContainerIds: ArrayList<String>? = null
    private var date = ""
    private var fragment: Fragment? = null

    override fun getPresenter(): SelectionOverviewRootPresenter {
        // context!! requires the fragment to be attached when the presenter is created.
        val serviceLocator = ServiceLocator.getInstance(context!!)
        return SelectionOverviewRootPresenter.getInstance(serviceLocator.bus, serviceLocator.api, serviceLocator.spManager)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_selection_overview_root, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (isNew) {
            blcContainerIds = arguments?.getStringArrayList(CONTAINER_IDS)!!
        }

        // The date argument is required: the !! throws if it is absent.
        this.date = arguments?.getString(DATE)!!

        setupLayout()

        // The screen stays without a child until a type 1 message arrives.
        presenter.fetchDates(date)
    }

    private fun setupLayout() {
        requireView().ivNextDay.setOnClickListener {
            // Taps are ignored until the presenter has a current date, which means before dates
            // have loaded.
            val current = presenter.getCurrentDate() ?: return@setOnClickListener
            presenter.setCurrentDate(current.dateTime.plusDays(1))
            // The metadata is read again after setting the date, so isToday and the label reflect
            // the new day.
            setupDates(presenter.getCurrentDate()!!)
        }

        requireView().ivPreviousDay.setOnClickListener {
            val current = presenter.getCurrentDate() ?: return@setOnClickListener
            presenter.setCurrentDate(current.dateTime.minusDays(1))
            setupDates(presenter.getCurrentDate()!!)
        }

        // For the range, 720*24*60*60 = 62,208,000 still fits in an Int, and multiplying by 1000L
        // then widens it to the Long 62,208,000,000 ms.
        requireView().tvNotifDate.setOnClickListener {
            // selectable range: 720 days before and after now
            val datePicker = DatePickerNew(
                    activity!!,
                    System.currentTimeMillis() - 720 * 24 * 60 * 60 * 1000L,
                    System.currentTimeMillis() + 720 * 24 * 60 * 60 * 1000L,
                    true,
                    true
            )

            datePicker.onDateSelected = ::onDateSelected

            datePicker.show()
        }
    }


    private fun setupRootView(date: String, isToday: Boolean, isFuture: Boolean) {
        val fragmentManager = childFragmentManager
        val transaction = fragmentManager.beginTransaction()
        // A new child is built on every date change, with the current ids and the derived
        // today/future flags.
        fragment = RouteSelectionContainerFragment.getInstance(blcContainerIds, true, date, isToday, isFuture)

        // replace removes the previous child from rootContainer, so only one day's selection is
        // hosted at a time.
        transaction.replace(R.id.rootContainer, fragment!!)
        transaction.commit()
    }

    private fun setupDates(selectionOverviewMetadata: SelectionOverviewMetadata) {
        val date = selectionOverviewMetadata.date
        requireView().tvNotifDate.text = if (selectionOverviewMetadata.isToday) {
            getString(R.string.today_date, selectionOverviewMetadata.date)
        } else {
            selectionOverviewMetadata.date
        }

        // isFuture is strictly later than today, so a dateTime equal to today gives false.
        setupRootView(date, selectionOverviewMetadata.isToday, selectionOverviewMetadata.dateTime > selectionOverviewMetadata.today)
    }

    private fun onDateSelected(date: DateTime) {
        presenter.setCurrentDate(date.toLocalDateTime())
        // If the presenter returns null, the label and the child are left unchanged.
        presenter.getCurrentDate()?.let { setupDates(it) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarding passes results to all children, so the nested container receives the results
        // meant for it.
        val fragments = childFragmentManager.fragments
        for (frag in fragments) {
            frag.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun handleMessage(message: Any) {
        if (message !is SelectionOverviewRootMessage) {
            return
        }

        // Base messages are handled first, and a handled base message stops the processing here.
        if (super.handleBaseMessage(message as BaseMessage)) {
            return
        }

        // 1: dates loaded
        when (message.type) {
            // A type 1 message without a date, and any other type, are ignored.
            1 -> message.date?.let { setupDates(it) }
        }

    }
}
