/*
 * Shows one notification for editing and passes each user change on to a
 * NotificationEditPresenter, which the fragment gets in onCreateView from the arguments that
 * newInstance packs into a Bundle. Once the view exists, onViewCreated wires the widget listeners
 * and then asks the presenter for the notification. The public updateUI method fills the widgets
 * from a Notification. The widgets report to the presenter rather than keeping edit state here. A
 * confirmation dialog from clickCancel closes the hosting activity when the user answers yes.
 */
package se.melvaren.stc.android.notification.detail.edit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView

import androidx.fragment.app.Fragment

import org.joda.time.format.DateTimeFormat

import se.melvaren.stc.android.App
import se.melvaren.stc.android.R
import se.melvaren.stc.android.base.DialogDescriptor
import se.melvaren.stc.android.base.DialogType
import se.melvaren.stc.android.base.STCDialog
import se.melvaren.stc.android.config.ServiceLocator
import se.melvaren.stc.android.config.afterTextChanged
import se.melvaren.stc.android.net.model.Notification

class NotificationEditFragment : Fragment(), STCDialog.STCDialogListener {

    private lateinit var presenter: NotificationEditPresenter

    /**
     * Read from the arguments; when true, the delete button stays hidden whatever the
     * notification's status is.
     */
    private var isBooking = false

    /**
     * These three are required arguments, and onCreateView throws IllegalArgumentException if any
     * is absent, before anything is inflated.
     */
    private lateinit var date: String
    private lateinit var containerId: String
    private lateinit var notificationId: String
    /**
     * Optional, so it reaches the presenter as null when newInstance was called without an actor.
     */
    private var actorId: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The arguments are read here, so they are read again every time the view is recreated.
        date = arguments?.getString(DATE) ?: throw IllegalArgumentException("Date is required")
        containerId =
            arguments?.getString(CONTAINER_ID) ?: throw IllegalArgumentException("Container ID is required")
        notificationId =
            arguments?.getString(NOTIFICATION_ID) ?: throw IllegalArgumentException("Notification ID is required")
        actorId = arguments?.getString(ACTOR_ID)
        isBooking = arguments?.getBoolean(IS_BOOKING) ?: false

        // The bus, api and preferences manager all come from the shared locator and go to the
        // presenter together with the identifiers read above.
        val locator = ServiceLocator.getInstance(context!!)
        val bus = locator.bus
        val api = locator.api
        val spManager = locator.spManager
        presenter =
            NotificationEditPresenter.getInstance(bus, api, spManager, date, containerId, notificationId, actorId)
        return inflater.inflate(R.layout.fragment_notification_edit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A dialog found under the cancel tag is given this fragment as listener again, so that a
        // Yes on it still reaches onPositiveClicked.
        val dialog = fragmentManager?.findFragmentByTag(CANCEL_DIALOG_TAG) as? STCDialog
        dialog?.listener = this

        // Listeners are attached before the request, so the data that later arrives through
        // updateUI meets a fully wired view.
        setupLayout()
        presenter.requestNotification(RequestSource.Notification)
    }

    override fun onDestroy() {
        super.onDestroy()
        App.getRefWatcher(context!!).watch(this)
    }

    fun updateUI(notification: Notification) {
        if (requireView().findViewById<LinearLayout>(R.id.mainContent) != null) {
            requireView().findViewById<LinearLayout>(R.id.mainContent).visibility = View.VISIBLE
        }
        updateExpressState(notification.isExpress)
        // Each date is written as the day, short month name and four-digit year, followed by its
        // label in parentheses; a null date leaves that field's previous text unchanged.
        notification.estimatedArrival?.let {
            requireView().findViewById<EditText>(R.id.etEstArrivalBlc).setText(
                "${it.toString(
                    DateTimeFormat.forPattern("dd MMM yyyy")
                )} (${getString(R.string.est_arrival)})"
            )
        }
        notification.actualArrival?.let {
            requireView().findViewById<EditText>(R.id.etArrivalBlc).setText(
                "${it.toString(
                    DateTimeFormat.forPattern("dd MMM yyyy")
                )} (${getString(R.string.actual_arrival)})"
            )
        }
        requireView().findViewById<EditText>(R.id.etPlateNo).setText(notification.plateNo)
        // A box is checked only when requestedResources contains its exact uppercase code, the
        // same code setupLayout sends, and a null list leaves every box unchecked.
        requireView().findViewById<CheckBox>(R.id.cbCrane).isChecked = notification.requestedResources?.contains("CRANE") ?: false
        requireView().findViewById<CheckBox>(R.id.cbForkLift).isChecked = notification.requestedResources?.contains(
            "FORKLIFT"
        ) ?: false
        requireView().findViewById<CheckBox>(R.id.cbLabourers).isChecked = notification.requestedResources?.contains(
            "MANPOWER"
        ) ?: false
        requireView().findViewById<CheckBox>(R.id.cbTools).isChecked = notification.requestedResources?.contains("TOOLS") ?: false
        requireView().findViewById<CheckBox>(R.id.cbTruck).isChecked = notification.requestedResources?.contains("TRUCK") ?: false
        // Delete is offered only when the status is exactly "CREATED" and the screen is not a
        // booking.
        requireView().findViewById<Button>(R.id.btnDeleteNotification).visibility =
            when (notification.statusDescription == "CREATED" && !isBooking) {
                true -> View.VISIBLE
                false -> View.GONE
            }
        // Count includes the package groups of every actor
        var packageGroupsCount = notification.packageGroups.size
        for (actor in notification.actors) {
            packageGroupsCount += actor.packageGroups.size
        }
        requireView().findViewById<TextView>(R.id.tvPackageGroupCount).text =
            getString(R.string.package_groups_number, packageGroupsCount)
    }

    private fun updateExpressState(isExpress: Boolean) {
        // Changing isChecked fires the change listener set in setupLayout, so the express flag
        // loaded through updateUI is also passed on to the presenter.
        requireView().findViewById<Switch>(R.id.cbExpress).isChecked = isExpress
    }

    private fun setupLayout() {
        requireView().findViewById<Button>(R.id.btnSave).setOnClickListener { _ -> presenter.saveNotification() }
        // Fires on every text change with the trimmed text, so the presenter never receives
        // leading or trailing spaces.
        requireView().findViewById<EditText>(R.id.etPlateNo).afterTextChanged { presenter.updatePlateNo(it.trim()) }
        // Tapping the whole row flips the switch, which then goes through the change listener
        // below, so the row and the switch report to the presenter the same way.
        requireView().findViewById<RelativeLayout>(R.id.express).setOnClickListener {
            requireView().findViewById<Switch>(R.id.cbExpress).let { sw -> sw.isChecked = sw.isChecked.not() }
        }
        requireView().findViewById<Switch>(R.id.cbExpress).setOnCheckedChangeListener { _, checked ->
            presenter.updateIsExpress(checked)
            // This sets the value the switch already has, so no second change callback follows.
            updateExpressState(checked)
        }
        // Click listeners, unlike the switch's change listener, fire only on user taps, so the
        // checks set by updateUI are not sent back to the presenter; each tap sends the new
        // checked state together with the resource code.
        requireView().findViewById<CheckBox>(R.id.cbCrane).setOnClickListener {
            presenter.updateResourcesRequired(
                requireView().findViewById<CheckBox>(R.id.cbCrane).isChecked,
                "CRANE"
            )
        }
        requireView().findViewById<CheckBox>(R.id.cbForkLift).setOnClickListener {
            presenter.updateResourcesRequired(
                requireView().findViewById<CheckBox>(R.id.cbForkLift).isChecked,
                "FORKLIFT"
            )
        }
        requireView().findViewById<CheckBox>(R.id.cbLabourers).setOnClickListener {
            presenter.updateResourcesRequired(
                requireView().findViewById<CheckBox>(R.id.cbLabourers).isChecked,
                "MANPOWER"
            )
        }
        requireView().findViewById<CheckBox>(R.id.cbTools).setOnClickListener {
            presenter.updateResourcesRequired(
                requireView().findViewById<CheckBox>(R.id.cbTools).isChecked,
                "TOOLS"
            )
        }
        requireView().findViewById<CheckBox>(R.id.cbTruck).setOnClickListener {
            presenter.updateResourcesRequired(
                requireView().findViewById<CheckBox>(R.id.cbTruck).isChecked,
                "TRUCK"
            )
        }
        requireView().findViewById<Button>(R.id.btnDeleteNotification).setOnClickListener { presenter.deleteNotification() }
        requireView().findViewById<RelativeLayout>(R.id.btnPackageGroups).setOnClickListener { presenter.onPackageGroupsClicked() }
    }

    /**
     * The dialog cannot be dismissed by back or outside taps, and it is shown only while the
     * fragment has a fragmentManager.
     */
    fun clickCancel() {
        val descriptor = DialogDescriptor(
            type = DialogType.POSITIVE_NEGATIVE,
            title = R.string.confirm,
            message = R.string.cancel_confirmation_message,
            positiveText = R.string.yes,
            negativeText = R.string.no
        )
        STCDialog.newInstance(descriptor).apply {
            isCancelable = false
            listener = this@NotificationEditFragment
            this@NotificationEditFragment.fragmentManager?.let {
                show(
                    it, CANCEL_DIALOG_TAG
                )
            }
        }
    }

    /**
     * Only the cancel dialog's tag is acted on, and a Yes to it finishes the hosting activity.
     */
    override fun onPositiveClicked(tag: String?) {
        when (tag) {
            CANCEL_DIALOG_TAG -> {
                activity?.finish()
            }
        }
    }

    /**
     * Choosing No does nothing here, so the edit screen stays open.
     */
    override fun onNegativeClicked(tag: String?) {}

    companion object {
        /**
         * Set by newInstance to the most recently created fragment.
         */
        var INSTANCE: NotificationEditFragment? = null
        private const val DATE = "date"
        private const val CONTAINER_ID = "container_id"
        private const val NOTIFICATION_ID = "notification_id"
        /**
         * Each key must be the same in newInstance and in onCreateView, or the read falls back to
         * null or false.
         */
        private const val IS_BOOKING = "is_Booking"
        private const val ACTOR_ID = "actor_id"
        private const val CANCEL_DIALOG_TAG = "cancel_tag"
        /**
         * actorId defaults to null and is stored that way; the other values are stored as given
         * and checked only when onCreateView reads them.
         */
        fun newInstance(
            date: String,
            containerId: String,
            notificationId: String,
            isBooking: Boolean,
            actorId: String? = null
        ): NotificationEditFragment {
            return NotificationEditFragment().apply {
                arguments = Bundle().apply {
                    putString(DATE, date)
                    putString(CONTAINER_ID, containerId)
                    putString(NOTIFICATION_ID, notificationId)
                    putBoolean(IS_BOOKING, isBooking)
                    putString(ACTOR_ID, actorId)
                }
                INSTANCE = this
            }
        }
    }
}
