/*
 * Binds the new-notification form to NewNotificationPresenter, which the host
 * NewNotificationActivity owns and which keeps every entered value. onViewCreated reads the
 * arguments into the presenter and seeds the container and date only on a fresh start. It then
 * builds the layout for the chosen type and, also only on a fresh start, fills the form from a
 * booking being updated. Each input writes to the presenter as it changes. Pickers and dialogs
 * hand their results to methods such as onDateSet, which update the presenter and redraw the
 * labels through showValues. INSTANCE points at the fragment whose view currently exists.
 */
package se.melvaren.stc.android.notification.new_

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import se.melvaren.stc.android.R
import se.melvaren.stc.android.booking.create.RecipientSelection
import se.melvaren.stc.android.booking.create.SendInvitationMessage
import se.melvaren.stc.android.booking.create.UnloadingAreaSelection
import se.melvaren.stc.android.booking.create.UnloadingAreaSelectionDialog
import se.melvaren.stc.android.config.ServiceLocator
import se.melvaren.stc.android.config.afterTextChanged
import se.melvaren.stc.android.database.entites.TableCheckPointsBooking
import se.melvaren.stc.android.net.model.ActorSearch
import se.melvaren.stc.android.net.model.User
import se.melvaren.stc.android.notification.ContainerTreeSelectionFullActivity
import se.melvaren.stc.android.notification.STCDateTimePicker

/**
 * The form of a new delivery notification (BLC) or booking (SLOT / PASS): container, arrival or booked
 * time, vehicle, contact, and for bookings the unloading area or checkpoints and the recipient. What is
 * entered goes straight to NewNotificationPresenter, which saves it (here or from the package groups).
 */
class NewNotificationFragment : Fragment() {

    companion object {
        /**
         * Set in onViewCreated and cleared in onDestroyView, but only while it still points at
         * that fragment, so a newer instance's reference survives.
         */
        var INSTANCE: NewNotificationFragment? = null
        private const val CONTAINER_REQUEST = 771
        private const val DATE_PICKER_TAG = "date_picker"
        private const val UNLOADING_AREA_TAG = "unloading_area"
        /**
         * The pattern for every date and time shown in the form.
         */
        private val FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm")

        /**
         * Returns a new fragment on each call. The caller must set its arguments, because
         * onViewCreated calls requireArguments.
         */
        fun getInstance(): NewNotificationFragment = NewNotificationFragment()
    }

    /**
     * Looked up on each access, so it only works while the fragment is attached to a
     * NewNotificationActivity.
     */
    private val presenter: NewNotificationPresenter get() = (requireActivity() as NewNotificationActivity).getPresenter()
    private var isBooking = false
    private var isUpdate = false
    private var actorSearch: ActorSearch? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_new_notification, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        INSTANCE = this
        val args = requireArguments()
        isBooking = args.getBoolean(NewNotificationActivity.IS_BOOKING)
        isUpdate = args.getBoolean(NewNotificationActivity.IS_UPDATED)
        actorSearch = args.getParcelable(NewNotificationActivity.SELECTED_ACTOR)
        // Booking type 1 is SLOT and 2 is PASS. Type 3, the default, or any other value is BLC.
        // Every type check below uses this string.
        presenter.selectedContainerType = when (args.getInt(NewNotificationActivity.SELECTED_BOOKING_TYPE, 3)) {
            1 -> "SLOT"
            2 -> "PASS"
            else -> "BLC"
        }
        presenter.isUpdated = isUpdate
        // Seeded only on first creation, so values the user has since changed in the presenter are
        // not overwritten after recreation.
        if (savedInstanceState == null) {
            // An empty container id is stored as null.
            presenter.containerId = args.getString(NewNotificationActivity.INITIAL_CONTAINER_ID)?.takeIf { it.isNotEmpty() }
            presenter.containerNamme = args.getString(NewNotificationActivity.INITIAL_CONTAINER_NAME)
            args.getString(NewNotificationActivity.CURRENT_SELECTED_DATE)?.takeIf { it.isNotEmpty() }?.let {
                val day = DateTime.parse(it) // the tapped slot's day and time
                // Only bookings take the tapped slot, as both from-date and from-time. A BLC
                // notification does not take it.
                if (presenter.selectedContainerType != "BLC") { presenter.fromDate = day; presenter.fromTime = day }
            }
        }
        (parentFragmentManager.findFragmentByTag(UNLOADING_AREA_TAG) as? UnloadingAreaSelectionDialog)?.onUnloadingAreaSelected =
            NewNotificationFragmentOnUnloadingAreaSet(this)
        // Listeners and labels are set on every creation. The unloading-area dialog, if still
        // shown, was rebound just above.
        setupLayout(view)
        // Fills the form from the booking only on first creation.
        if (savedInstanceState == null) actorSearch?.let { showBooking(view, it) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (INSTANCE == this) INSTANCE = null
    }

    /**
     * Shows the booking block and end date only for SLOT and PASS. The unloading area appears only
     * for SLOT, checkpoints only for PASS, and Mark arrived only for a BLC not opened as a
     * booking.
     */
    private fun setupLayout(view: View) {
        val type = presenter.selectedContainerType
        view.findViewById<LinearLayout>(R.id.bookingContainer).visibility = if (type == "BLC") View.GONE else View.VISIBLE
        view.findViewById<TextView>(R.id.tvUnloadingArea).visibility = if (type == "SLOT") View.VISIBLE else View.GONE
        view.findViewById<TextView>(R.id.tvCheckpoints).visibility = if (type == "PASS") View.VISIBLE else View.GONE
        view.findViewById<CheckBox>(R.id.cbMarkArrived).visibility = if (type == "BLC" && !isBooking) View.VISIBLE else View.GONE
        view.findViewById<TextView>(R.id.tvToDate).visibility = if (type == "BLC") View.GONE else View.VISIBLE
        showValues(view)

        view.findViewById<TextView>(R.id.tvContainer).setOnClickListener {
            // The container can be changed only when the form is not a booking. The tree starts at
            // PARENT_CONTAINER_ID, or at an empty id when there is none.
            if (!isBooking) ContainerTreeSelectionFullActivity.open(this, requireArguments().getString(NewNotificationActivity.PARENT_CONTAINER_ID) ?: "", CONTAINER_REQUEST)
        }
        view.findViewById<TextView>(R.id.tvDate).setOnClickListener { pickDate(true) }
        view.findViewById<TextView>(R.id.tvToDate).setOnClickListener { pickDate(false) }
        // The trimmed plate number is written to both plate fields of the presenter.
        view.findViewById<EditText>(R.id.etPlateNo).afterTextChanged {
            presenter.plateNo = it.trim()
            presenter.plateDNoDirect = it.trim()
        }
        view.findViewById<Switch>(R.id.swExpress).setOnCheckedChangeListener { _, checked -> presenter.isExpress = checked }
        view.findViewById<CheckBox>(R.id.cbMarkArrived).setOnCheckedChangeListener { _, checked -> presenter.shouldMarkAsArrived = checked }
        val invitation = NewNotificationFragmentOnSendInvitation(this)
        // Email and phone travel together. Each change combines the edited field with the
        // presenter's current value of the other.
        view.findViewById<EditText>(R.id.etEmail).afterTextChanged { invitation(SendInvitationMessage(it.trim(), presenter.phoneNumber)) }
        view.findViewById<EditText>(R.id.etPhone).afterTextChanged { invitation(SendInvitationMessage(presenter.email, it.trim())) }
        view.findViewById<EditText>(R.id.etAdditionalInfo).afterTextChanged { presenter.additionalInfo = it.trim() }
        val recipient = NewNotificationFragmentOnRecipientSet(this)
        // A change to any of the three recipient fields rebuilds the whole recipient from all
        // three trimmed texts.
        listOf(R.id.etRecipientName, R.id.etRecipientCompany, R.id.etRecipientPhone).forEach { id ->
            view.findViewById<EditText>(id).afterTextChanged {
                recipient(RecipientSelection(text(R.id.etRecipientName), text(R.id.etRecipientCompany), text(R.id.etRecipientPhone)))
            }
        }
        view.findViewById<TextView>(R.id.tvUnloadingArea).setOnClickListener {
            // The dialog receives the current area's id, or an empty string when none is chosen.
            UnloadingAreaSelectionDialog(presenter.selectedUnloadinArea?.UnloadingAreaID ?: "").apply {
                onUnloadingAreaSelected = NewNotificationFragmentOnUnloadingAreaSet(this@NewNotificationFragment)
            }.show(parentFragmentManager, UNLOADING_AREA_TAG)
        }
        view.findViewById<TextView>(R.id.tvCheckpoints).setOnClickListener { pickCheckpoints() }
        view.findViewById<Button>(R.id.btnPackageGroups).setOnClickListener {
            // Hands the presenter its own package groups back, together with the booking and
            // update flags.
            presenter.onAddPackageGroupClicked(isBooking, isUpdate, presenter.packageGroups)
        }
        view.findViewById<Button>(R.id.btnSave).setOnClickListener {
            // Saving is left to the presenter. actorSearch is the booking read from the arguments,
            // if any.
            presenter.processSave(true, isBooking, isUpdate, actorSearch)
        }
        view.findViewById<Button>(R.id.btnCancel).setOnClickListener { clickCancel() }
    }

    /**
     * Needs the view to exist. Only the text-change listeners call it, and they fire while the
     * view exists.
     */
    private fun text(id: Int) = requireView().findViewById<EditText>(id).text.toString().trim()

    /**
     * Redraws every label that the EditTexts do not show themselves, all read from the presenter.
     * Each picker result ends here.
     */
    private fun showValues(view: View) {
        view.findViewById<TextView>(R.id.tvContainer).text = presenter.containerNamme ?: ""
        // BLC shows date. Bookings show fromTime, falling back to fromDate. With neither set, the
        // label shows the est_arrival string.
        val from = if (presenter.selectedContainerType == "BLC") presenter.date else presenter.fromTime ?: presenter.fromDate
        view.findViewById<TextView>(R.id.tvDate).text = from?.toString(FORMAT) ?: getString(R.string.est_arrival)
        view.findViewById<TextView>(R.id.tvToDate).text = presenter.toTime?.toString(FORMAT) ?: ""
        view.findViewById<TextView>(R.id.tvUnloadingArea).text = presenter.selectedUnloadinArea?.shortDescription ?: getString(R.string.unloading_area_required)
        // Each checkpoint is named by commonName, then name, then id, and the names are joined
        // with ", ". A null or empty selection shows the prompt.
        view.findViewById<TextView>(R.id.tvCheckpoints).text = presenter.selectedCheckpoinst?.takeIf { it.isNotEmpty() }
            ?.joinToString { it.commonName ?: it.name ?: it.checkPointID } ?: getString(R.string.select_checkpoints)
    }

    /** The booking being updated: its values in the form, and so in the presenter that sends them on saving. */
    private fun showBooking(view: View, booking: ActorSearch) {
        // Expects at least one access entry, one schedule and one definition, and reads only the
        // first of each.
        val access = booking.accessList[0]
        val part = access.schedules[0].scheduleDefinitions[0]
        presenter.apply {
            // The single validFrom fills date, fromDate and fromTime. validTo fills toDate and
            // toTime.
            date = part.validFrom; fromDate = part.validFrom; fromTime = part.validFrom; toDate = part.validTo; toTime = part.validTo; preFlex = part.preFlex
            // The area is matched by id among getUnloadingAreas. No match leaves it null.
            selectedUnloadinArea = getUnloadingAreas().firstOrNull { it.UnloadingAreaID == access.unloadingAreaID }
            // Selects the checkpoints whose id appears in any access entry, not only in the first.
            selectedCheckpoinst = ArrayList(getCheckPoints().filter { cp -> booking.accessList.any { it.checkPointID == cp.checkPointID } })
            maxUsageTimes = booking.maxUsageTimes; noOfDeliveries = booking.noOfDeliveries; unloadingTimeInMins = booking.unloadingTimeInMins
            // The booking's one isLocked flag locks both the slot and the pass.
            slotIsLocked = booking.isLocked; passIsLocked = booking.isLocked
        }
        // Null values are shown as empty text.
        mapOf(R.id.etPlateNo to booking.plateNo, R.id.etEmail to booking.email, R.id.etPhone to booking.phone, R.id.etAdditionalInfo to booking.comment,
            R.id.etRecipientName to access.recipientName, R.id.etRecipientCompany to access.recipientCompany, R.id.etRecipientPhone to access.recipientPhone)
            .forEach { (id, value) -> view.findViewById<EditText>(id).setText(value ?: "") }
        view.findViewById<Switch>(R.id.swExpress).isChecked = booking.isExpress
        showValues(view)
    }

    private fun pickDate(isFrom: Boolean) {
        // The picker allows dates from the start of today up to one year later, given in
        // milliseconds.
        val now = DateTime.now().withTimeAtStartOfDay()
        STCDateTimePicker.newInstance(now.millis, now.plusYears(1).millis).apply {
            // onDateSet receives the choice together with which of the two fields was tapped.
            onDateSelected = { onDateSet(it, isFrom) }
        }.show(parentFragmentManager, DATE_PICKER_TAG)
    }

    internal fun onDateSet(dateTime: DateTime, isFrom: Boolean) {
        // BLC has a single date. For bookings, the start sets date, fromDate and fromTime
        // together, and the end sets toDate and toTime.
        if (presenter.selectedContainerType == "BLC") {
            presenter.date = dateTime
        } else if (isFrom) {
            presenter.fromDate = dateTime
            presenter.fromTime = dateTime
            presenter.date = dateTime
        } else {
            presenter.toDate = dateTime
            presenter.toTime = dateTime
        }
        showValues(requireView())
    }

    private fun pickCheckpoints() {
        val checkPoints = presenter.getCheckPoints()
        // Pre-checks each checkpoint that is already selected, matched by id. The array is then
        // updated in place as boxes change, and only OK applies it.
        val checked = BooleanArray(checkPoints.size) { i -> presenter.selectedCheckpoinst?.any { it.checkPointID == checkPoints[i].checkPointID } == true }
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.select_checkpoints)
            .setMultiChoiceItems(checkPoints.map { it.commonName ?: it.name ?: it.checkPointID }.toTypedArray(), checked) { _, which, isChecked -> checked[which] = isChecked }
            .setPositiveButton(android.R.string.ok) { _, _ ->
                NewNotificationFragmentOnCheckPointsSet(this)(ArrayList(checkPoints.filterIndexed { i, _ -> checked[i] }))
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    internal fun onUnloadingAreSet(unloadingAreaSelection: UnloadingAreaSelection) {
        // Stores the dialog's chosen area and redraws its label.
        presenter.selectedUnloadinArea = unloadingAreaSelection.selectedUnloadingAreas
        showValues(requireView())
    }

    internal fun onRecipientSet(recipientSelection: RecipientSelection) {
        // Only name, company and phone come from the form. The other User fields are empty or
        // null.
        presenter.selectedRecipient = User("", recipientSelection.fullName, "", null, null,
            recipientSelection.company, recipientSelection.phone, null)
    }

    internal fun onCheckPointsSet(checkPoints: ArrayList<TableCheckPointsBooking>) {
        presenter.selectedCheckpoinst = checkPoints
        showValues(requireView())
    }

    internal fun onSendInvitation(sendInvitation: SendInvitationMessage) {
        presenter.email = sendInvitation.email
        presenter.phoneNumber = sendInvitation.phone
    }

    fun clickCancel() {
        presenter.onCancelClicked()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful pick that returns data updates the container id and name. A cancel
        // keeps the old container.
        if (requestCode == CONTAINER_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            presenter.containerId = data.getStringExtra(ContainerTreeSelectionFullActivity.CONTAINER_ID)
            presenter.containerNamme = data.getStringExtra(ContainerTreeSelectionFullActivity.CONTAINER_NAME)
            showValues(requireView())
        }
    }
}
