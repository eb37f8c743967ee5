/*
 * Lists the gates the presenter loads and lets the user open one, drag the list into a custom
 * order, show the PIN and open the schedules. Clicks go to GatePresenter, which answers with
 * messages that handleMessage turns into view changes, dialogs, permission requests and location
 * requests. Opening a gate may first need the fine-location permission and location turned on.
 * lastGateId remembers the tapped gate so the open can be retried when the permission result or
 * the settings result comes back. A launch from the splash screen can ask to open a given gate or
 * to pick the nearest door.
 */
package se.melvaren.stc.android.gate

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.common.api.Status
import se.melvaren.stc.android.R
import se.melvaren.stc.android.actor.GateAdapter
import se.melvaren.stc.android.actor.GateModel
import se.melvaren.stc.android.authentication.accesskey.AccessKeyActivity
import se.melvaren.stc.android.base.BaseFragment
import se.melvaren.stc.android.base.DialogDescriptor
import se.melvaren.stc.android.base.STCDialog
import se.melvaren.stc.android.config.AutoSelectOptionChangedMessage
import se.melvaren.stc.android.config.ServiceLocator
import se.melvaren.stc.android.location.LocationFixService
import se.melvaren.stc.android.net.model.GateLite
import se.melvaren.stc.android.schedule.list.ScheduleListActivity
import se.melvaren.stc.android.splash.SplashActivity
import se.melvaren.stc.android.time.TimeRepo

/**
 * Gate tab: the gates of the user's related actor; a tap opens one (location fix, then PIN/reason).
 */
class GateFragment : BaseFragment<GatePresenter>(), STCDialog.STCDialogListener {

    /**
     * The request codes keep the two location flows apart: opening a tapped gate, and
     * auto-selecting the nearest door. Permission results and settings results are routed on them.
     * The tags tell onPositiveClicked and onNegativeClicked which dialog was answered.
     */
    companion object {
        private const val RC_LOCATION_OPEN = 9
        private const val RC_LOCATION_AUTO_SELECT = 17
        private const val RC_SETTINGS_OPEN = 10
        private const val RC_SETTINGS_AUTO_SELECT = 18
        private const val TAG_LOCATION = "location_dialog"
        private const val TAG_LOCATION_AUTO_SELECT = "location_dialog_auto_select"
        private const val TAG_OPEN_REASON = "open_reason_dialog"
    }

    private lateinit var rvGates: RecyclerView
    private lateinit var tvPin: TextView
    private lateinit var tvSchedules: TextView
    private lateinit var tvNoActor: TextView
    private lateinit var tvSort: TextView
    private lateinit var pbNearest: ProgressBar

    /**
     * The adapter is built over this same list, so showGates clears and refills it in place
     * instead of replacing it.
     */
    private val gates = ArrayList<GateModel>()
    private val adapter = GateAdapter(gates)
    private var pin: String? = null
    private var isPinShown = false
    /**
     * Set by UPDATE_LOCATION_REQUEST_STATE; while it is true, taps on gates are ignored so a
     * second open cannot start during a location request.
     */
    private var isRequestingLocation = false
    private var isCustomSorting = false
    /**
     * The gate most recently asked to open. It is reused when the permission is granted or
     * location is switched on.
     */
    private var lastGateId: String? = null

    /**
     * The presenter is built from the ServiceLocator's bus, API, preferences and database;
     * database!! throws if the locator has no database.
     */
    override fun getPresenter(): GatePresenter = ServiceLocator.getInstance(requireContext()).let {
        GatePresenter.getInstance(it.bus, it.api, it.spManager, TimeRepo.getInstance(it.api, it.spManager), it.database!!)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_gate, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rvGates = view.findViewById(R.id.rvGates)
        tvPin = view.findViewById(R.id.tvPin)
        tvSchedules = view.findViewById(R.id.tvSchedules)
        tvNoActor = view.findViewById(R.id.tvNoActor)
        tvSort = view.findViewById(R.id.tvSort)
        pbNearest = view.findViewById(R.id.pbNearest)

        rvGates.layoutManager = LinearLayoutManager(context)
        rvGates.adapter = adapter
        // Row click listeners are attached when a row attaches and cleared when it detaches. The
        // position is read at click time, so a row being removed can report NO_POSITION, which
        // onGateClicked filters out.
        rvGates.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) = view.setOnClickListener { onGateClicked(rvGates.getChildAdapterPosition(it)) }
            override fun onChildViewDetachedFromWindow(view: View) = view.setOnClickListener(null)
        })
        // Only up and down drags are allowed, with no swipe directions. isLongPressDragEnabled is
        // read on each long press, so dragging works only while custom sorting is on.
        ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
            override fun isLongPressDragEnabled() = isCustomSorting
            // Returning true tells ItemTouchHelper the move was applied, so the drag continues
            // from the new position.
            override fun onMove(rv: RecyclerView, from: RecyclerView.ViewHolder, to: RecyclerView.ViewHolder): Boolean {
                adapter.onMoveGateItem(from.adapterPosition, to.adapterPosition)
                return true
            }
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
        }).attachToRecyclerView(rvGates)

        tvPin.setOnClickListener { presenter.togglePin() }
        tvSchedules.setOnClickListener { presenter.onSchedulesClicked() }
        tvSort.setOnClickListener { toggleCustomSorting() }

        // a reason dialog left open (configuration change) opens through the presenter again
        (childFragmentManager.findFragmentByTag(TAG_OPEN_REASON) as? GateOpenCommentDialog)?.onOpen = GateFragmentOnViewCreatedClosure(presenter)::invoke
        // The nearest-door auto-selection is requested on every view creation, not only when the
        // option changes.
        presenter.onAutoSelectNearestDoorClicked()
        requireActivity().intent.getParcelableExtra<GateLite>(SplashActivity.OPEN_GATE)?.let {
            // The extra is removed after reading, so recreating the view with the same activity
            // intent does not open the gate again.
            requireActivity().intent.removeExtra(SplashActivity.OPEN_GATE)
            lastGateId = it.gateID
            presenter.openGate(it.gateID)
        }
        // A nearest-door launch asks for the location permission first; a grant continues in
        // onRequestPermissionsResult with RC_LOCATION_AUTO_SELECT.
        if (requireActivity().intent.getBooleanExtra(SplashActivity.NEAREST_DOOR, false)) requestLocationPermission(RC_LOCATION_AUTO_SELECT)
    }

    private fun onGateClicked(position: Int) {
        // Taps are ignored when the row has no position, when a location request is pending, and
        // in sorting mode.
        if (position == RecyclerView.NO_POSITION || isRequestingLocation || isCustomSorting) return
        lastGateId = gates[position].id
        presenter.openGate(gates[position].id)
    }

    /**
     * Leaving sort mode saves the gate ids in the list's current order as the custom order.
     * Entering it only switches the adapter and the button label.
     */
    private fun toggleCustomSorting() {
        isCustomSorting = !isCustomSorting
        adapter.enableCustomSortingMode(isCustomSorting)
        tvSort.setText(if (isCustomSorting) R.string.done else R.string.sort)
        if (!isCustomSorting) presenter.setCustomSortOrder(gates.map { it.id })
    }

    override fun handleMessage(message: Any) {
        // This message is not a GateMessage, so it is checked first; only enabling the option
        // starts a lookup.
        if (message is AutoSelectOptionChangedMessage) {
            if (message.isEnabled()) presenter.onAutoSelectNearestDoorClicked()
            return
        }
        // handleBaseMessage gets the first chance at each message, and a true result means it has
        // been handled.
        if (message !is GateMessage || handleBaseMessage(message)) return
        when (message.type) {
            GateMessage.SHOW_LOADER -> pbNearest.isVisible = true
            GateMessage.HIDE_LOADER -> pbNearest.isVisible = false
            GateMessage.GO_TO_LOGIN -> {
                startActivity(Intent(activity, AccessKeyActivity::class.java))
                activity?.finishAffinity()
            }
            GateMessage.NO_ACTOR -> showGates(null)
            GateMessage.TOGGLE_PIN -> {
                isPinShown = !isPinShown
                showPin()
            }
            GateMessage.DATA_LOADED -> showGates(message.gateModel)
            GateMessage.OPEN_SCHEDULE_LIST -> message.schedules?.let { ScheduleListActivity.open(this, it) }
            // The presenter's request id is registered with LocationFixService before the service
            // starts. A null id does nothing.
            GateMessage.REQUEST_LOCATION -> message.stringData?.let { requestId ->
                LocationFixService.requestLocation(requestId, false)
                LocationFixService.startLocationService(requireActivity(), false)
            }
            GateMessage.REQUEST_LOCATION_PERMISSION -> requestLocationPermission(RC_LOCATION_OPEN)
            GateMessage.REQUEST_LOCATION_PERMISSION_FOR_AUTO_SELECT -> requestLocationPermission(RC_LOCATION_AUTO_SELECT)
            GateMessage.LOCATION_PROVIDER_DISABLED_FOR_OPEN_GATE -> resolve(message.locationStatus, RC_SETTINGS_OPEN)
            GateMessage.LOCATION_PROVIDER_DISABLED_FOR_AUTO_SELECT -> resolve(message.locationStatus, RC_SETTINGS_AUTO_SELECT)
            GateMessage.SHOW_OPEN_REASON_DIALOG -> message.commentDialogState?.let { state ->
                GateOpenCommentDialog.newInstance(state).also {
                    it.onOpen = GateFragmentShowOpenReasonDialogClosure(presenter)::invoke
                }.show(childFragmentManager, TAG_OPEN_REASON)
            }
            GateMessage.SHOW_BASIC_DIALOG -> message.dialogDescriptor?.let { showDialog(it, null) }
            GateMessage.SHOW_LOCATION_DIALOG -> message.dialogDescriptor?.let { showDialog(it, TAG_LOCATION) }
            GateMessage.SHOW_LOCATION_DIALOG_FOR_AUTO_SELECT -> message.dialogDescriptor?.let { showDialog(it, TAG_LOCATION_AUTO_SELECT) }
            GateMessage.SHOW_NEAREST_LOCATION_PROGRESS -> pbNearest.isVisible = true
            GateMessage.HIDE_NEAREST_LOCATION_PROGRESS -> pbNearest.isVisible = false
            GateMessage.UPDATE_LOCATION_REQUEST_STATE -> isRequestingLocation = message.booleanData
            GateMessage.CANCEL_LOCATION_REQUEST -> message.stringData?.let { LocationFixService.cancelRequest(it, requireActivity()) }
            GateMessage.SCROLL_TO_CHECKPOINT -> selectGate(message.stringData)
            GateMessage.SHOW_STRING_TOAST -> Toast.makeText(context, message.stringData, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A null model means there is no actor: only tvNoActor is shown, and the list keeps its old
     * contents.
     */
    private fun showGates(model: GateUIModel?) {
        tvNoActor.isVisible = model == null
        rvGates.isVisible = model != null
        tvSchedules.isVisible = model != null
        tvPin.isVisible = model != null
        tvSort.isVisible = model != null
        model ?: return

        pin = model.pin
        showPin()
        // For example, with 2 schedules the text is the count line, then a newline, then
        // model.schedules.
        tvSchedules.text = if (model.schedulesProvidingAccess > 0)
            getString(R.string.schedules_providing_access, model.schedulesProvidingAccess) + "\n" + model.schedules
        else getString(R.string.no_schedule_providing_access)

        // Each gate's access flag is recomputed from the presenter on every load.
        model.gates.forEach { it.isAccessible = presenter.isAccessible(it.id) }
        val order = presenter.getCustomSortOrder()
        // The saved order is used only if the presenter reports custom sorting and an order
        // exists. Gates missing from it get Int.MAX_VALUE and go last, keeping their incoming
        // order because sortedBy is stable. Order [B, A] with gates A, B, C gives B, A, C.
        val sorted = if (presenter.isCustomSortOrder() && order != null)
            model.gates.sortedBy { gate -> order.indexOf(gate.id).let { if (it < 0) Int.MAX_VALUE else it } }
        else model.gates.sortedWith(GatesByName())
        gates.clear()
        gates.addAll(sorted)
        adapter.notifyDataSetChanged()
    }

    private fun showPin() {
        // A null pin shows as an empty value.
        tvPin.text = if (isPinShown) getString(R.string.your_pin, pin ?: "") else getString(R.string.show_pin)
    }

    /**
     * An unknown id does nothing. The selection is posted so it runs after the scroll's layout,
     * when the target row's view holder exists; the visible rows are deselected first.
     */
    private fun selectGate(gateId: String?) {
        val position = gates.indexOfFirst { it.id == gateId }
        if (position < 0) return
        rvGates.scrollToPosition(position)
        rvGates.post {
            for (i in 0 until rvGates.childCount) rvGates.getChildAt(i).isSelected = false
            rvGates.findViewHolderForAdapterPosition(position)?.itemView?.isSelected = true
        }
    }

    private fun requestLocationPermission(requestCode: Int) {
        requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), requestCode)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // An empty grantResults, as when the request is cancelled, counts as a denial.
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        when (requestCode) {
            // A grant retries the last gate; a denial is reported to the presenter.
            RC_LOCATION_OPEN -> if (granted) lastGateId?.let { presenter.openGate(it) } else presenter.notifyLocationPermissionDeclined()
            RC_LOCATION_AUTO_SELECT -> if (granted) presenter.onAutoSelectNearestDoorClicked(true) else presenter.notifyLocationPermissionDeclinedForAutoSelect()
        }
    }

    /** Lets the user turn location on (the settings' own dialog), else says it is needed. */
    private fun resolve(status: Status?, requestCode: Int) {
        // The location-settings dialog comes from the Status resolution, and its outcome arrives
        // in onActivityResult under the given request code.
        if (status != null && status.hasResolution()) {
            startIntentSenderForResult(status.resolution!!.intentSender, requestCode, null, 0, 0, 0, null)
        } else {
            presenter.notifyLocationProviderSettingsNotSatisfied()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than OK, such as the user declining, ends here without retrying.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            RC_SETTINGS_OPEN -> lastGateId?.let { presenter.openGate(it) }
            RC_SETTINGS_AUTO_SELECT -> presenter.onAutoSelectNearestDoorClicked(true)
        }
    }

    /**
     * The fragment is set as listener so button clicks come back with the dialog's tag; basic
     * dialogs have a null tag, which neither handler acts on.
     */
    private fun showDialog(descriptor: DialogDescriptor, tag: String?) {
        STCDialog.newInstance(descriptor).also { it.listener = this }.show(childFragmentManager, tag)
    }

    override fun onPositiveClicked(tag: String?) {
        when (tag) {
            // Confirming a location dialog asks for the permission in that dialog's own flow.
            TAG_LOCATION -> requestLocationPermission(RC_LOCATION_OPEN)
            TAG_LOCATION_AUTO_SELECT -> requestLocationPermission(RC_LOCATION_AUTO_SELECT)
        }
    }

    override fun onNegativeClicked(tag: String?) {
        // Declining the nearest-door location dialog turns auto-selection off.
        if (tag == TAG_LOCATION_AUTO_SELECT) presenter.disableAutoSelectNearestDoor()
    }
}
