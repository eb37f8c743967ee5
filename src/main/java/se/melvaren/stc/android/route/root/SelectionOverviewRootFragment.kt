/*
 * Shows one selected day: a date bar plus a child fragment for that day, both driven by a shared
 * presenter. When the view is created it asks the presenter for today. The presenter's reply
 * reaches handleMessage, which calls setupDates to label the bar and replace the child fragment.
 * The arrows and the date picker change the presenter's selection and then run setupDates again.
 */
package se.melvaren.stc.android.route.root

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import kotlinx.android.synthetic.main.fragment_selection_overview_root.*
import org.joda.time.DateTime
import se.melvaren.stc.android.R
import se.melvaren.stc.android.base.BaseFragment
import se.melvaren.stc.android.config.ServiceLocator
import se.melvaren.stc.android.route.SelectionOverviewDynamicFragment
import se.melvaren.stc.android.utils.DatePickerNew

class SelectionOverviewRootFragment : BaseFragment<SelectionOverviewRootPresenter>() {
    private var blcContainerIds: ArrayList<String>? = null
    /**
     * Holds the most recently created child fragment; setupRootView assigns it.
     */
    private var fragment: Fragment? = null

    /**
     * Called on every access. getInstance returns the same instance until destroy clears it, so
     * all calls here share one selection. It needs an attached context.
     */
    override fun getPresenter(): SelectionOverviewRootPresenter {
        return ServiceLocator.getInstance(context!!).let {
            SelectionOverviewRootPresenter.getInstance(
                it.bus,
                it.api,
                it.spManager
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_selection_overview_root, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupLayout()

        // An empty string selects today; the result arrives later through handleMessage.
        getPresenter().fetchDates("")
    }

    private fun setupLayout() {
        ivNextDay.setOnClickListener {
            // Returns early when no selection exists yet, for example before the time fetch
            // completes.
            val selectedDate = getPresenter().getCurrentDate() ?: return@setOnClickListener
            getPresenter().setCurrentDate(selectedDate.dateTime.plusDays(1))
            // A non-null selection means fetchDates already stored today, so setCurrentDate
            // rebuilds a non-null selection.
            setupDates(getPresenter().getCurrentDate()!!)
        }

        ivPreviousDay.setOnClickListener {
            val selectedDate = getPresenter().getCurrentDate() ?: return@setOnClickListener
            getPresenter().setCurrentDate(selectedDate.dateTime.minusDays(1))
            setupDates(getPresenter().getCurrentDate()!!)
        }

        tvNotifDate.setOnClickListener {
            // Selectable range: 720 days before and after now
            val datePickerNew = DatePickerNew(activity!!,
                System.currentTimeMillis() - 24 * 60 * 60 * 1000 * 720L,
                System.currentTimeMillis() + 24 * 60 * 60 * 1000 * 720L, true, true)
            datePickerNew.onDateSelected = this::onDateSelected
            datePickerNew.show()
        }
    }

    private fun setupRootView(date: String, isToday: Boolean, isFutureDate: Boolean) {
        val fragmentManager = childFragmentManager
        // Each call swaps in a new dynamic fragment rather than updating the existing one.
        fragmentManager.beginTransaction()
            .replace(
                R.id.rootContainer,
                SelectionOverviewDynamicFragment.getInstance(
                    blcContainerIds,
                    date,
                    this,
                    isToday,
                    isFutureDate
                )
                    .apply {
                        this@SelectionOverviewRootFragment.fragment = this
                    }).commit()
    }

    /**
     * GONE rather than INVISIBLE, so the hidden bar frees its space; the safe calls skip the
     * update when the view is absent.
     */
    fun hideShowDate(isShow: Boolean) {
        if (isShow)
            rlDate?.visibility = View.VISIBLE
        else
            rlDate?.visibility = View.GONE
    }

    private fun setupDates(selectionOverviewMetadata: SelectionOverviewMetadata) {
        selectionOverviewMetadata.let {
            tvNotifDate.text = if (it.isToday)
                getString(R.string.today_date, it.date)
            else
                it.date
            // Future means strictly later than the stored current time, compared as full
            // LocalDateTime values including time of day.
            setupRootView(it.date, it.isToday,
                it.dateTime > it.today)
        }
    }

    private fun onDateSelected(date: DateTime) {
        // toLocalDateTime drops the time zone. The view updates only if the presenter already
        // knows today.
        getPresenter().setCurrentDate(date.toLocalDateTime())

        getPresenter().getCurrentDate()?.let { setupDates(it) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards every result to all child fragments, so the dynamic fragment receives it too.
        childFragmentManager.fragments.forEach { it.onActivityResult(requestCode, resultCode, data) }
    }

    override fun handleMessage(message: Any) {
        if (message is SelectionOverviewRootMessage) {
            // Only DATES_LOADED is handled, and only when the base class did not consume the
            // message.
            if (!super.handleBaseMessage(message)) {
                when (message.type) {
                    SelectionOverviewRootMessage.DATES_LOADED -> {
                        message.date?.let {
                            setupDates(it)
                        }
                    }
                }
            }
        }
    }

    companion object {
        private const val DYNAMIC_VIEW = "dynamic_view"
        private const val DATE_PICKER = "date_picker"
        const val DATE = "date"
    }
}
