/*
 * Shows one booking event's details in a bottom sheet and lets the user confirm, deny, update,
 * delete or reschedule it through a presenter. The event comes from the fragment arguments, and
 * every onResume pushes it into the presenter and rebuilds the layout, so views and click
 * listeners are set again each time. Events where isWANotification() is true get a status-coloured
 * button bar and, when the presenter holds an actorSearch, a from/to date, time and unloading-area
 * form whose picks go straight into presenter fields. Other events get read-only details from
 * setEventData. Presenter messages reach handleMessage, which can send the user to login or swap
 * in a new event and rebuild.
 */
package se.melvaren.stc.android.booking.bottomsheet

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.simplemobiletools.commons.extensions.isVisible
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog

import java.text.SimpleDateFormat
import java.util.Calendar

import kotlin.jvm.JvmStatic

import kotlinx.android.synthetic.main.fragment_bottom_booking_details.*

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

import se.melvaren.stc.android.R
import se.melvaren.stc.android.authentication.accesskey.AccessKeyActivity
import se.melvaren.stc.android.base.BaseFragment
import se.melvaren.stc.android.base.DialogDescriptor
import se.melvaren.stc.android.base.DialogType
import se.melvaren.stc.android.base.STCDialog
import se.melvaren.stc.android.booking.calendar.weekview.fragment.WeekFragmentsHolder
import se.melvaren.stc.android.booking.calendar.weekview.helper.ActoreTypeConverter
import se.melvaren.stc.android.booking.calendar.weekview.model.Event
import se.melvaren.stc.android.booking.create.UnloadingAreaSelection
import se.melvaren.stc.android.booking.create.UnloadingAreaSelectionDialog
import se.melvaren.stc.android.chat.MessageFragment
import se.melvaren.stc.android.config.getDrawable
import se.melvaren.stc.android.config.ServiceLocator
import se.melvaren.stc.android.net.model.PackageItem
import se.melvaren.stc.android.route.BLCUserTabActivity
import se.melvaren.stc.android.utils.DatePickerNew

/**
 * Acts as the listener for the delete confirmation STCDialog through onPositiveClicked. Every time
 * picker it opens gets its own setOnTimeSetListener lambda, so picked times go to onFromTimeSet or
 * setToTime rather than to onTimeSet.
 */
class BottomBookingDetailsFragment : BaseFragment<BottomBookingDetailsPresenter>(),
    STCDialog.STCDialogListener, TimePickerDialog.OnTimeSetListener {

    /**
     * Read from the arguments on every setUpLayout. When true, the button bar is not made visible,
     * the booking buttons are hidden and the calendar icon is shown.
     */
    var isFromNotificationCenter = false
    /**
     * Decides where the calendar icon leads: true returns the event to the calling activity, false
     * switches the tab activity to the booking calendar.
     */
    var isFromChatScreen = false
    /**
     * Set from the arguments the first time a view is created, and replaced when a type 12 message
     * arrives.
     */
    private lateinit var currentEvent: Event

    /**
     * Builds the presenter from the ServiceLocator on every call. Form values written here, such
     * as fromDate or selectedUnloadinArea, are read back through later calls, so the code depends
     * on getInstance handing back the same presenter. context!! throws if the fragment is not
     * attached.
     */
    override fun getPresenter(): BottomBookingDetailsPresenter {

        val serviceLocator = ServiceLocator.getInstance(context!!)
        val bus = serviceLocator.bus
        val api = serviceLocator.api
        val spManager = serviceLocator.spManager
        val db = serviceLocator.database!!

        return BottomBookingDetailsPresenter.getInstance(bus, api, spManager, db)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_bottom_booking_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only the first view creation reads the argument. This keeps an event swapped in by
        // handleMessage when the view is rebuilt for the same fragment instance.
        if (!::currentEvent.isInitialized) {
            currentEvent = arguments!!.getParcelable<Event>(EVENT)!!
        }

        // After recreation, an unloading-area dialog may still be showing under its tag. Its
        // selection callback is given an object built around this fragment, so a later pick still
        // reaches the current fragment.
        val frUnloading =
            fragmentManager?.findFragmentByTag(UNLOADING_AREA_DIALOG_TAG) as? UnloadingAreaSelectionDialog
        frUnloading?.onUnloadingAreaSelected = BottomBookingDetailsFragmentOnViewCreatedClosure(this)

    }

    override fun onResume() {
        super.onResume()
        // Rebuilding here means any event or presenter change made while the fragment was paused
        // shows up when it comes back.
        setUpLayout()
    }

    private fun setUpLayout() {
        getPresenter().currentEvent = currentEvent
        isFromNotificationCenter = arguments!!.getBoolean(IS_FROM_NOTIFICATION_CENTER)
        isFromChatScreen = arguments!!.getBoolean(IS_FROM_CHAT_SCREEN)
        // WA events get the status bar and the optional edit form. All other events only get the
        // plain detail view.
        if (currentEvent.isWANotification()) {

            // Coming from the notification center, the wrapper is left as it was rather than
            // hidden.
            if (!isFromNotificationCenter)
                llButtonWrapper.visibility = View.VISIBLE
            if (currentEvent.tentativeActor != null) {
                scrollActorWrapper.visibility = View.VISIBLE
                // The tentative actor is turned into an Event so that setEventData can fill the
                // details and set presenter.actorSearch.
                setEventData(ActoreTypeConverter.toActorEvent(currentEvent.tentativeActor!!))
            } else {
                scrollActorWrapper.visibility = View.GONE
            }
            // The status string picks the colours and buttons. For example, "A_Proposed" shows
            // Confirm, Deny and the update icon, while "B_Expected" hides all three. Any other
            // status leaves whatever the views already had.
            when (currentEvent.status) {
                "B_Expected" -> {
                    llButtonWrapper.setBackgroundResource(R.color.expected)
                    waUpdateWrapper.setBackgroundResource(R.color.expected)
                    tvActorType.setBackgroundResource(R.drawable.drawable_expected_small_background)
                    tvActorType.setTextColor(activity!!.getColor(R.color.offBlack))
                    btnConfirm.visibility = View.GONE
                    btnDeny.visibility = View.GONE
                    ivWAUpdate.visibility = View.GONE
                }
                "D_Denied" -> {
                    llButtonWrapper.setBackgroundResource(R.color.denied)
                    waUpdateWrapper.setBackgroundResource(R.color.denied)
                    tvActorType.setBackgroundResource(R.drawable.drawable_denied_small_background)
                    tvActorType.setTextColor(activity!!.getColor(R.color.mdtp_white))
                    btnConfirm.visibility = View.VISIBLE
                    btnDeny.visibility = View.GONE
                    ivWAUpdate.visibility = View.VISIBLE
                }
                "A_Proposed" -> {
                    llButtonWrapper.setBackgroundResource(R.color.proposed)
                    waUpdateWrapper.setBackgroundResource(R.color.proposed)
                    tvActorType.setBackgroundResource(R.drawable.drawable_proposed_small_background)
                    tvActorType.setTextColor(activity!!.getColor(R.color.offBlack))
                    btnConfirm.visibility = View.VISIBLE
                    btnDeny.visibility = View.VISIBLE
                    ivWAUpdate.visibility = View.VISIBLE
                }
                "C_Confirmed" -> {
                    llButtonWrapper.setBackgroundResource(R.color.confirmed)
                    waUpdateWrapper.setBackgroundResource(R.color.confirmed)
                    tvActorType.setBackgroundResource(R.drawable.drawable_confirmed_small_background)
                    tvActorType.setTextColor(activity!!.getColor(R.color.mdtp_white))
                    btnConfirm.visibility = View.GONE
                    btnDeny.visibility = View.VISIBLE
                    ivWAUpdate.visibility = View.VISIBLE
                }
            }

            btnConfirm.setOnClickListener {
                // The sheet is hidden before the presenter call. The string tells updateBooking
                // which bottom-sheet action was taken.
                WeekFragmentsHolder.hideBottomSheet()
                getPresenter().updateBooking("bottom_sheet_confirm", currentEvent)
            }

            btnDeny.setOnClickListener {
                WeekFragmentsHolder.hideBottomSheet()
                getPresenter().updateBooking("bottom_sheet_deny", currentEvent)
            }

            // Toggles the edit form open or closed. setEventData hides it again on each rebuild.
            ivWAUpdate.setOnClickListener {
                if (waUpdateWrapper.isVisible()) {
                    waUpdateWrapper.visibility = View.GONE
                } else {
                    waUpdateWrapper.visibility = View.VISIBLE
                }
            }

            // actorSearch is assigned in setEventData, which this branch only reaches when
            // tentativeActor is non-null. Otherwise it holds whatever the presenter kept from
            // earlier. With no actorSearch, the form is skipped and the update icon is hidden.
            if (getPresenter().actorSearch != null) {
                // Prefills the form from the schedule, which also sets fromTime. The to-time
                // picker's minimum-time check relies on that.
                setUpWAStartEndDateTime()
                // When the presenter finds no unloading area for the booking, the field keeps its
                // previous text.
                getPresenter().getUnloadingArea(getPresenter().actorSearch!!)
                    ?.let { onUnloadingAreSet(it) }

                etvUnloadingArea.setOnClickListener {
                    // Block repeated taps for a short while so the dialog opens only once
                    etvUnloadingArea.isEnabled = false
                    Handler().postDelayed({
                        etvUnloadingArea.isEnabled = true
                    }, 2000)
                    val unloadingAreaDialog =
                        UnloadingAreaSelectionDialog(getPresenter().selectedUnloadinAreaIndex)
                    unloadingAreaDialog.onUnloadingAreaSelected = { selectedUnloadingArea ->
                        onUnloadingAreSet(selectedUnloadingArea)
                    }
                    // With no fragment manager (detached fragment), nothing is shown, but the tap
                    // lock still clears after the delay.
                    fragmentManager?.let { fm ->
                        unloadingAreaDialog.show(fm, UNLOADING_AREA_DIALOG_TAG)
                    }
                }

                btnWAUpdateConfirm.setOnClickListener {
                    // Sends the edited direct-delivery data. The form values live in the
                    // presenter, so only the flag and actorSearch are passed.
                    getPresenter().updateDirectDelivery(true, getPresenter().actorSearch!!)
                }
                tvToDate.setOnClickListener {
                    // The picker starts at the prefilled start instant when there is one,
                    // otherwise at now.
                    val datePickerNew = DatePickerNew(
                        activity!!, if (getPresenter().fromDateTime != null) getPresenter().fromDateTime!!.millis else DateTime.now().millis, -1, true, true
                    )
                    datePickerNew.onDateSelected = { selectedDate ->
                        onToDateSet(selectedDate)
                    }
                    datePickerNew.show()
                }


                tvFromDate.setOnClickListener {
                    // The from-date picker always starts from the -1 value rather than from the
                    // current form value.
                    val datePickerNew = DatePickerNew(activity!!, -1, -1, true, true)
                    datePickerNew.onDateSelected = { selectedDate ->
                        onFromDateSet(selectedDate)
                    }
                    datePickerNew.show()
                }

                tvFromTime.setOnClickListener {

                    // The picker opens at the current clock time in 24-hour mode.
                    val now = Calendar.getInstance()
                    val timePickerDialog = com.wdullaer.materialdatetimepicker.time.TimePickerDialog.newInstance(
                        this,
                        now.get(Calendar.HOUR_OF_DAY),
                        now.get(Calendar.MINUTE), true
                    )
                    // Builds today's date with the chosen time of day, so only the hour and minute
                    // carry meaning. Milliseconds keep the current value.
                    timePickerDialog.setOnTimeSetListener { _, hour, minute, second ->
                        val calendar = Calendar.getInstance()
                        calendar.set(Calendar.HOUR_OF_DAY, hour)
                        calendar.set(Calendar.MINUTE, minute)
                        calendar.set(Calendar.SECOND, second)

                        onFromTimeSet(calendar)
                    }
                    timePickerDialog.isThemeDark = true
                    // The hour step is 1 and the minute step is 15, so only :00, :15, :30 and :45
                    // can be chosen.
                    timePickerDialog.setTimeInterval(1, 15)
                    fragmentManager?.let { fm ->
                        timePickerDialog.show(fm, FROM_TIME_DIALOG_TAG)
                    }
                }

                tvToTime.setOnClickListener {
                    val now = Calendar.getInstance()
                    // The picker starts 15 minutes after the chosen from time, or after now if
                    // none is set. For example, a from time of 09:45 opens the picker at 10:00.
                    if (getPresenter().fromTime != null) {
                        now.timeInMillis = getPresenter().fromTime!!.millis
                    }
                    now.add(Calendar.MINUTE, 15)
                    val timePickerDialog = com.wdullaer.materialdatetimepicker.time.TimePickerDialog.newInstance(
                        this,
                        now.get(Calendar.HOUR_OF_DAY),
                        now.get(Calendar.MINUTE), true
                    )
                    timePickerDialog.setOnTimeSetListener { _, hour, minute, second ->
                        val calendar = Calendar.getInstance()
                        calendar.set(Calendar.HOUR_OF_DAY, hour)
                        calendar.set(Calendar.MINUTE, minute)
                        calendar.set(Calendar.SECOND, second)
                        setToTime(calendar)
                    }
                    timePickerDialog.setTimeInterval(1, 15)
                    timePickerDialog.isThemeDark = true
                    // Compares the displayed "dd MMM yyyy" strings. Only when both dates fall on
                    // the same day is the end time held to no earlier than fromTime.
                    if (tvToDate.text == tvFromDate.text) {
                        timePickerDialog.setMinTime(
                            getPresenter().fromTime!!.hourOfDay,
                            getPresenter().fromTime!!.minuteOfHour,
                            getPresenter().fromTime!!.secondOfMinute
                        )
                    }
                    fragmentManager?.let { fm ->
                        timePickerDialog.show(fm, TO_TIME_DIALOG_TAG)
                    }
                }
            } else {
                // Without actorSearch there is no form to open, so the toggle icon is hidden.
                ivWAUpdate.visibility = View.GONE
            }
        } else {
            // Plain events always show the details and never the confirm/deny bar.
            scrollActorWrapper.visibility = View.VISIBLE
            llButtonWrapper.visibility = View.GONE
            setEventData(currentEvent)
        }
    }

    /**
     * The base class gets the first chance at each message. Only types it does not handle reach
     * the cases below, and unknown types are ignored.
     */
    override fun handleMessage(message: Any) {
        if (message is BottomBookingDetailsMessage) {
            if (!handleBaseMessage(message))
                when (message.type) {
                    3 -> {
                        gotoLogin()
                    }
                    12 -> {
                        // A type 12 message with no event leaves the current view untouched.
                        message.event?.let {
                            currentEvent = it
                            setUpLayout()
                        }

                    }
                }
        }
    }

    private fun gotoLogin() {
        // Closes this activity and those below it in the task, then opens the access-key screen as
        // a fresh start.
        activity?.finishAffinity()
        startActivity(Intent(activity, AccessKeyActivity::class.java))
    }

    private fun onFromDateSet(selectedFromDate: DateTime) {
        tvFromDate.setText(selectedFromDate.toString(DateTimeFormat.forPattern("dd MMM yyyy")))
        // Only the date part is stored here. The time is kept separately in fromTime.
        getPresenter().fromDate = selectedFromDate
    }

    private fun onToDateSet(selectedToDate: DateTime) {
        tvToDate.setText(selectedToDate.toString(DateTimeFormat.forPattern("dd MMM yyyy")))
        getPresenter().toDate = selectedToDate
    }

    private fun onFromTimeSet(calendar: Calendar) {
        // The Calendar's milliseconds become a Joda DateTime in the default time zone, and the
        // "HH:mm" text is taken from that.
        val fromTime = DateTime(calendar.timeInMillis)

        getPresenter().fromTime = fromTime
        tvFromTime.setText(fromTime.toString(DateTimeFormat.forPattern("HH:mm")))
    }

    private fun setToTime(calendar: Calendar) {
        val toTime = DateTime(calendar.timeInMillis)

        getPresenter().toTime = toTime
        tvToTime.setText(toTime.toString(DateTimeFormat.forPattern("HH:mm")))
    }

    /**
     * Reads the first access entry, its first schedule and that schedule's first definition. An
     * empty list or a null validFrom/validTo throws.
     */
    private fun setUpWAStartEndDateTime() {

        val fromDateTime = Calendar.getInstance()
        val toDateTime = Calendar.getInstance()
        val fromDate =
            getPresenter().actorSearch!!.accessList[0].schedules[0].scheduleDefinitions[0].validFrom!!
        fromDateTime.timeInMillis = fromDate.millis
        onFromDateTimeSet(fromDateTime)
        val toDate = getPresenter().actorSearch!!.accessList[0].schedules[0].scheduleDefinitions[0].validTo!!
        toDateTime.timeInMillis = toDate.millis
        onToDateTimeSet(toDateTime)
    }

    /**
     * Stores one instant as the combined start, the date and the time, so all three agree until
     * the user picks a new date or time.
     */
    private fun onFromDateTimeSet(calendar: Calendar) {
        val fromTime = DateTime(calendar.timeInMillis)
        tvFromTime.setText(fromTime.toString(DateTimeFormat.forPattern("HH:mm")))
        tvFromDate.setText(fromTime.toString(DateTimeFormat.forPattern("dd MMM yyyy")))

        getPresenter().fromDateTime = fromTime
        getPresenter().fromDate = fromTime
        getPresenter().fromTime = fromTime
    }

    private fun onToDateTimeSet(calendar: Calendar) {
        val toTime = DateTime(calendar.timeInMillis)
        tvToTime.setText(toTime.toString(DateTimeFormat.forPattern("HH:mm")))
        tvToDate.setText(toTime.toString(DateTimeFormat.forPattern("dd MMM yyyy")))

        getPresenter().toDateTime = toTime
        getPresenter().toDate = toTime
        getPresenter().toTime = toTime
    }

    override fun onTimeSet(view: TimePickerDialog?, hourOfDay: Int, minute: Int, second: Int) {

    }

    internal fun onUnloadingAreSet(unloadingAreaSelection: UnloadingAreaSelection) {

        // Both selectedUnloadingAreas and its rgbColourCode must be non-null, or the !! throws.
        etvUnloadingArea.setText(unloadingAreaSelection.selectedUnloadingAreas!!.shortDescription)

        getPresenter().selectedUnloadinAreaIndex = unloadingAreaSelection.selectedItem
        getPresenter().selectedUnloadinArea = unloadingAreaSelection.selectedUnloadingAreas
        getPresenter().selectedUnloadinArea = unloadingAreaSelection.selectedUnloadingAreas
        val drawable: LayerDrawable =
            getDrawable(unloadingAreaSelection.selectedUnloadingAreas!!.rgbColourCode!!, resources)
        // setCompoundDrawables draws with the drawable's own bounds, so a 50 by 50 pixel box has
        // to be set first, or the icon would not show at a usable size.
        drawable.setBounds(0, 0, 50, 50)
        etvUnloadingArea.setCompoundDrawables(drawable, null, null, null)
    }

    private fun setEventData(event: Event) {

        // Rebuilds presenter.actorSearch from the event's objectList. Every field below reads from
        // it, and the WA form depends on it too.
        getPresenter().actorSearch = ActoreTypeConverter.toActorSearch(event.objectList)
        llTopWrapper.setBackgroundColor(event.color)
        tvHeader.text = getPresenter().actorSearch!!.bookingReference
        tvPinCode.text = " : ${event.mPin}"
        tvBookedBy.text = " : ${getPresenter().actorSearch!!.createdByUserName}"

        // An actor type outside these four keeps the label's previous text.
        when (event.actorType) {
            "PASS" -> tvActorType.text = getString(R.string.pass)
            "TENTATIVE" -> tvActorType.text = getString(R.string.tentative)
            "MILKRUN" -> tvActorType.text = getString(R.string.milkrun)
            "DIRECT" -> tvActorType.text = getString(R.string.direct)

        }
        // Only null is checked. A non-null but empty accessList, or an empty schedules list, still
        // throws on the index 0 reads.
        if (getPresenter().actorSearch!!.accessList != null) {
            tvUnloadingArea.text = getPresenter().actorSearch!!.accessList[0].unloadingArea
            tvRecipientName.text = ": ${getPresenter().actorSearch!!.accessList[0].recipientName}"
            tvRecipientCompany.text =
                ": ${getPresenter().actorSearch!!.accessList[0].recipientCompany}"
            tvRecipientPhone.text = ": ${getPresenter().actorSearch!!.accessList[0].recipientPhone}"
            tvFlextTimeBefore.text =
                ": ${getPresenter().actorSearch!!.accessList[0].schedules[0].scheduleDefinitions[0].preFlex} ${getString(
                    R.string.mins
                )}"
        }

        tvRes.text = event.resources
        val formatter = SimpleDateFormat("dd/MM/yyyy")
        // startTS is in seconds and is multiplied by 1000 because format expects milliseconds.
        tvBottomDate.text = formatter.format(event.startTS * 1000)
        tvBottomTime.text = event.time

        val bookingItems = mutableListOf<BottomSheetMetadata>()
        // Each package group becomes one pager page. The item descriptions are joined with ", ",
        // and the type is added in brackets when it is not empty. For example, "Box" with type "A"
        // and "Crate" with no type give "Box(A), Crate".
        getPresenter().actorSearch!!.packageGroups.forEach { group ->

            val trackingId = group.reference
            val supplier = group.supplierName
            var description = ""
            group.packageItems.forEach { packageItem: PackageItem ->
                val type = if (packageItem.type?.isEmpty() == false) "(${packageItem.type})" else ""
                description += if (description.isEmpty()) "${packageItem.description}${type}" else ", ${packageItem.description}${type}"

            }

            val bookingItem = BottomSheetMetadata(trackingId, supplier, description)
            bookingItems.add(bookingItem)
        }

        val schedules = mutableListOf<BottomSheetMetadata>()
        val adapter = BookingBottomSheetAdapter(schedules, childFragmentManager)
        // With no package groups, the pager gets an empty adapter and is hidden.
        if (bookingItems.isEmpty()) {
            bookingDetailsPager.adapter = adapter
            bookingDetailsPager.adapter!!.notifyDataSetChanged()
            bookingDetailsPager.visibility = View.GONE
        } else {
            val adapter = BookingBottomSheetAdapter(bookingItems, childFragmentManager)
            // Clearing the adapter first makes the pager drop the pages it built for the previous
            // event before the new list is attached.
            bookingDetailsPager.setAdapter(null)
            bookingDetailsPager.setAdapter(adapter)
            bookingDetailsPager.setVisibility(View.VISIBLE)
        }

        tvComments.text = ": ${event.mAdditionalInfo}"
        tvUsageTimes.text = ": ${getPresenter().actorSearch!!.usageTimes}"
        tvMaxUsageTimes.text = ": ${getPresenter().actorSearch!!.maxUsageTimes}"
        tvNumberPlate.text =
            ": ${if (getPresenter().actorSearch!!.plateNo != null) getPresenter().actorSearch!!.plateNo else ""}"
        tvUnloadingTime.text =
            ": ${getPresenter().actorSearch!!.unloadingTimeInMins} ${getString(R.string.mins)}"
        // Matches the API timestamp text, for example "2020-01-31T14:05:00". Input that does not
        // match makes parse throw ParseException.
        val apiformatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")

        val newFormatter = SimpleDateFormat("yyyy-MM-dd, hh:mm a")
        // The created value is parsed from its toString() text with the API pattern, so that text
        // must match the pattern.
        if (getPresenter().actorSearch!!.created != null) {
            val oldFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")

            val newFormatter = SimpleDateFormat("yyyy-MM-dd hh:mm:a")
            val dateString =
                newFormatter.format(oldFormatter.parse(getPresenter().actorSearch!!.created.toString()))
            tvCreated.text = dateString
        }
        // A null or empty updated value shows just the ":" prefix.
        if (getPresenter().actorSearch!!.updated != null && getPresenter().actorSearch!!.updated!!.isNotEmpty()) {
            val dateString = newFormatter.format(apiformatter.parse(getPresenter().actorSearch!!.updated!!))
            tvUpdated.text = ": $dateString"
        } else {
            tvUpdated.text = ":"
        }

        ivDelete.setOnClickListener {
            // Yes/No dialog that cannot be cancelled. The Yes answer comes back through
            // onPositiveClicked with DELETE_BOOKING_TAG.
            val descriptor =
                    DialogDescriptor(DialogType.POSITIVE_NEGATIVE, R.string.confirm, R.string.delete_booking_message, R.string.yes,null, R.string.no)
            val dialog = STCDialog.newInstance(descriptor)
            dialog.isCancelable = false
            dialog.listener = this
            fragmentManager?.let { fm ->
                dialog.show(fm, DELETE_BOOKING_TAG)
            }

        }

        ivUpdate.setOnClickListener {
            // The sheet is hidden first, and the update call is posted 200 ms later on the main
            // looper.
            WeekFragmentsHolder.hideBottomSheet()
            Handler(Looper.getMainLooper()).postDelayed(Runnable {
                getPresenter().updateBooking("bottom_sheet_update", currentEvent)
            }, 200)

        }

        // The edit form always starts closed after a rebuild, and ivWAUpdate opens it.
        waUpdateWrapper.visibility = View.GONE
        // Update and delete buttons appear only for non-WA bookings that are neither MILKRUN nor
        // TENTATIVE and that were not opened from the notification center.
        if (!currentEvent.isWANotification() && currentEvent.actorType != "MILKRUN" && !isFromNotificationCenter && currentEvent.actorType != "TENTATIVE")
            bookingButtonWrapper.visibility = View.VISIBLE
        else
            bookingButtonWrapper.visibility = View.GONE


        if (isFromNotificationCenter) {
            ivCalendar.visibility = View.VISIBLE
        } else {
            ivCalendar.visibility = View.GONE
        }

        ivCalendar.setOnClickListener {
            MessageFragment.hideBottomSheet()
            // From chat, the event goes back as an activity result under "event" and the activity
            // finishes. Otherwise the host activity must be a BLCUserTabActivity, or the cast
            // throws.
            if (!isFromChatScreen) {
                (activity as BLCUserTabActivity).goToBookingCalendar(getPresenter().currentEvent)
            } else {
                val returnIntent = Intent()
                returnIntent.putExtra("event", getPresenter().currentEvent)
                activity!!.setResult(Activity.RESULT_OK, returnIntent)
                activity!!.finish()
            }
        }
    }


    override fun onPositiveClicked(tag: String?) {
        // Only the delete dialog's tag triggers the delete call. Other positive answers are
        // ignored.
        if (DELETE_BOOKING_TAG == tag) {
            getPresenter().clickDelete("bottom_sheet_delete", currentEvent)
        }
    }

    override fun onNegativeClicked(tag: String?) {

    }

    /**
     * Holds the argument keys and dialog tags. The tags let dialogs be found again after
     * recreation, as onViewCreated does for the unloading-area dialog.
     */
    companion object {

        private const val DELETE_BOOKING_TAG = "delete_booking"
        private const val UNLOADING_AREA_DIALOG_TAG = "unloading_area_tag"
        private const val FROM_TIME_DIALOG_TAG = "from_time_tag"
        private const val TO_TIME_DIALOG_TAG = "to_time_tag"
        private const val EVENT = "event_object"
        private const val IS_FROM_NOTIFICATION_CENTER = "is_from_notification_center"
        private const val IS_FROM_CHAT_SCREEN = "is_from_chat"
        lateinit var currentEvent: Event

        /**
         * The Event is stored as a Parcelable argument. The two flags default to false, which
         * shows the full button set with the calendar icon hidden.
         */
        @JvmStatic
        fun newInstance(
            event: Event, isFromNotificationCenter: Boolean = false,
            isFromChatScreen: Boolean = false
        ): BottomBookingDetailsFragment =
            BottomBookingDetailsFragment().apply {
                arguments = Bundle().apply {
                    this.putParcelable(EVENT, event)
                    putBoolean(IS_FROM_NOTIFICATION_CENTER, isFromNotificationCenter)
                    putBoolean(IS_FROM_CHAT_SCREEN, isFromChatScreen)
                }
            }
    }

}
