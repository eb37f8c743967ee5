/*
 * Shows a visitor's booking details and gates, and reacts to messages the presenter posts through
 * handleMessage. showActor fills both lists, stores the countdown and starts tick, which reposts
 * itself every second on a main-thread handler until the countdown says stop and then asks for the
 * actor again. Tapping a gate stores its id in lastGateId and asks the presenter to open it. When
 * location permission or location settings must come first, onRequestPermissionsResult and
 * onActivityResult retry that stored gate. Pending ticks are cleared on pause and before each
 * restart, so only one chain of ticks is queued at a time.
 */
package se.melvaren.stc.android.actor

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.common.api.Status
import org.joda.time.Period
import se.melvaren.stc.android.R
import se.melvaren.stc.android.authentication.accesskey.AccessKeyActivity
import se.melvaren.stc.android.base.DialogDescriptor
import se.melvaren.stc.android.base.STCDialog
import se.melvaren.stc.android.base.TimeBaseActivity
import se.melvaren.stc.android.config.ServiceLocator
import se.melvaren.stc.android.location.LocationFixService

/**
 * The visitor's screen after an access-key sign-in: the booking, the gates it opens now (or a
 * countdown until they do), the vehicle plate number.
 */
class ActorActivity : TimeBaseActivity<ActorPresenter>(), ActorListener, STCDialog.STCDialogListener {

    /**
     * The request codes tell permission and settings results apart; the tags tell
     * onPositiveClicked which dialog a button press came from.
     */
    companion object {
        private const val RC_LOCATION = 5
        private const val RC_SETTINGS = 6
        private const val TAG_LOCATION = "location_dialog"
        private const val TAG_LOGOUT = "logout_dialog"
    }

    private lateinit var refresher: SwipeRefreshLayout
    private lateinit var tvCountDown: TextView
    private lateinit var rvGates: RecyclerView
    private val actorAdapter = ActorAdapter(this)
    /**
     * Shared with gateAdapter and changed in place by showActor, so the adapter never needs
     * replacing; onGateClicked indexes it by adapter position.
     */
    private val gates = ArrayList<GateModel>()
    private val gateAdapter = GateAdapter(gates)
    /**
     * Null means no countdown is shown, and tick stops as soon as it finds null.
     */
    private var countDown: CountDown? = null
    /**
     * Runs ticks on the UI thread; removeCallbacksAndMessages(null) drops every pending tick at
     * once.
     */
    private val ticker = Handler(Looper.getMainLooper())
    /**
     * Kept so that opening the gate can be retried after the user grants permission or fixes
     * location settings.
     */
    private var lastGateId: String? = null

    override fun getPresenter() = ServiceLocator.getInstance(this).let { ActorPresenter.getInstance(it.bus, it.api, it.spManager) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_actor)
        refresher = findViewById(R.id.refresher)
        tvCountDown = findViewById(R.id.tvCountDown)
        rvGates = findViewById(R.id.rvGates)

        findViewById<RecyclerView>(R.id.rvActor).also {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = actorAdapter
        }
        rvGates.layoutManager = LinearLayoutManager(this)
        rvGates.adapter = gateAdapter
        // Listeners are set as rows attach and removed as they detach, and the position is looked
        // up at click time, so a recycled row always opens the gate it currently shows.
        rvGates.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) = view.setOnClickListener { onGateClicked(it) }
            override fun onChildViewDetachedFromWindow(view: View) = view.setOnClickListener(null)
        })
        // Pulling down asks for the actor again; the SHOW_LOADER and HIDE_LOADER messages drive
        // the spinner.
        refresher.setOnRefreshListener { presenter.requestActor(isRefresh = true) }
    }

    /**
     * Writes the given time into the toolbar clock through a placeholder string.
     */
    override fun swedishTimeUpdate(timeString: String) {
        findViewById<View>(R.id.toolbar).findViewById<TextView>(R.id.tvCurrentTime).text = getString(R.string.swedish_time_placeholder, timeString)
    }

    override fun onResume() {
        super.onResume()
        // Clearing first means a resume never queues a second chain beside an existing one.
        ticker.removeCallbacksAndMessages(null)
        if (countDown != null) tick()
    }

    override fun onPause() {
        super.onPause()
        ticker.removeCallbacksAndMessages(null)
    }

    override fun handleMessage(message: Any) {
        // Non-ActorMessage objects are ignored, and anything handleBaseMessage consumes goes no
        // further.
        if (message !is ActorMessage || handleBaseMessage(message)) return
        when (message.type) {
            ActorMessage.SHOW_LOADER -> refresher.isRefreshing = true
            ActorMessage.HIDE_LOADER -> refresher.isRefreshing = false
            ActorMessage.ACTOR_LOADED -> message.actorDetails?.let { showActor(it) }
            // The request id is registered before the service starts, so the service has it when
            // it begins.
            ActorMessage.REQUEST_LOCATION -> message.locationRequestId?.let {
                LocationFixService.requestLocation(it, false)
                LocationFixService.startLocationService(this, false)
            }
            // The answer comes back in onRequestPermissionsResult under RC_LOCATION.
            ActorMessage.DIALOG_REQUEST_LOCATION_PERMISSION -> requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), RC_LOCATION)
            ActorMessage.LOCATION_PROVIDER_DISABLED -> resolve(message.locationStatus)
            // Tagged TAG_LOCATION so that its positive button asks for the location permission.
            ActorMessage.DIALOG_CONFIRM -> message.dialogDescriptor?.let { showDialog(it, TAG_LOCATION) }
            ActorMessage.SHOW_DIALOG, ActorMessage.DIALOG_MAKE_CPC_CALL -> message.dialogDescriptor?.let { showDialog(it, null) }
            ActorMessage.DIALOG_LOGOUT -> message.dialogDescriptor?.let { showDialog(it, TAG_LOGOUT) }
            ActorMessage.START_ACTIVATION -> {
                // finishAffinity closes this and the activities under it in the task, so back
                // cannot return to this screen after sign-out.
                startActivity(Intent(this, AccessKeyActivity::class.java))
                finishAffinity()
            }
            // Recreating reloads every string in the newly chosen language.
            ActorMessage.LANG_CHANGE_DATA_REDRAW -> recreate()
            ActorMessage.SHOW_GATES -> message.gates?.let { GateListDialog.newInstance(it).show(supportFragmentManager, null) }
        }
    }

    private fun showActor(details: ActorResponseWrapper) {
        actorAdapter.update(details.actorDetails)
        gates.clear()
        // Every gate in this response is marked accessible before it is shown.
        gates.addAll(details.gates.onEach { it.isAccessible = true })
        gateAdapter.notifyDataSetChanged()
        // The "open gate" label shows only when there is at least one gate.
        findViewById<View>(R.id.tvOpenGate).isVisible = gates.isNotEmpty()
        countDown = details.countDown
        // Cancels any tick left from an earlier countdown before the new one starts.
        ticker.removeCallbacksAndMessages(null)
        tick()
    }

    /** Counts down to the start of the access window (valid from minus the early flex), then asks again. */
    private fun tick() {
        // Copied to a local so the null check smart-casts, since the field can change between
        // ticks.
        val countDown = countDown
        tvCountDown.isVisible = countDown != null
        countDown ?: return
        // Once stopped, the countdown is dropped and the actor requested again; a new countdown
        // arrives through showActor if one still applies.
        if (countDown.shouldStop()) {
            this.countDown = null
            tvCountDown.isVisible = false
            presenter.requestActor(isRefresh = true)
            return
        }
        // Time left until time minus flex minutes, e.g. time 10:00 with flex 15 and now 09:40:30
        // gives 4 minutes 30 seconds.
        val left = Period(countDown.getCurrentSwedishTime(), countDown.time.minusMinutes(countDown.flex))
        tvCountDown.text = getString(R.string.access_opens_in, left.days, left.hours, left.minutes, left.seconds)
        // Redraws once a second for as long as the countdown runs.
        ticker.postDelayed({ tick() }, 1000)
    }

    private fun onGateClicked(view: View) {
        val position = rvGates.getChildAdapterPosition(view)
        // A row that is being added or removed has no adapter position, and the click is ignored.
        if (position == RecyclerView.NO_POSITION) return
        lastGateId = gates[position].id
        presenter.openGate(gates[position].id)
    }

    private fun resolve(status: Status?) {
        // A status with a resolution opens the system settings prompt, answered in
        // onActivityResult under RC_SETTINGS; otherwise the presenter is told the settings are not
        // met.
        if (status != null && status.hasResolution()) status.startResolutionForResult(this, RC_SETTINGS)
        else presenter.notifyLocationProviderSettingsNotSatisfied()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an accepted settings change retries the last tapped gate.
        if (requestCode == RC_SETTINGS && resultCode == Activity.RESULT_OK) lastGateId?.let { presenter.openGate(it) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != RC_LOCATION) return
        // Empty grantResults, as after an interrupted request, counts as a refusal.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) lastGateId?.let { presenter.openGate(it) }
        else presenter.notifyLocationPermissionDeclined()
    }

    private fun showDialog(descriptor: DialogDescriptor, tag: String?) {
        STCDialog.newInstance(descriptor).also {
            it.listener = this
            // The logout dialog cannot be dismissed by back or an outside tap, so a button must be
            // chosen.
            it.isCancelable = tag != TAG_LOGOUT
        }.show(supportFragmentManager, tag)
    }

    override fun onPositiveClicked(tag: String?) {
        when (tag) {
            TAG_LOCATION -> requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), RC_LOCATION)
            TAG_LOGOUT -> presenter.notifyLoginRequired()
        }
    }

    /**
     * Cancelling any dialog needs no action.
     */
    override fun onNegativeClicked(tag: String?) {}

    override fun onPhoneClicked(mobileNumber: String) {
        // ACTION_DIAL opens the dialer with the number filled in; the user still places the call.
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$mobileNumber")))
    }

    override fun onPlateNumberClicked(isEditing: Boolean) {
        val input = EditText(this).apply {
            // Text is entered in capital letters.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            id = R.id.etPlateNumber
        }
        // Only trimmed, non-empty input reaches onSave; an empty entry closes the dialog silently.
        val onSave = ActorActivityOnPlateNumberClickedClosure(presenter)
        AlertDialog.Builder(this)
                .setTitle(R.string.add_vehicle_number_plate)
                .setView(input)
                .setPositiveButton(R.string.save) { _, _ ->
                    input.text.toString().trim().takeIf { it.isNotEmpty() }?.let { onSave(it) }
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
    }

    override fun onViewGatesClicked() {
        presenter.onViewGatesClicked()
    }
}
