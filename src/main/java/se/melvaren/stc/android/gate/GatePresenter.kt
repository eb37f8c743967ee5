/*
 * Loads the signed-in user's related actor together with the current Swedish time, turns them into
 * a door list with active-schedule info for the UI, and drives two location-based flows: opening a
 * chosen gate and picking the nearest door. Each flow sends a fresh request id to the UI, and
 * handleMessage matches incoming LocationMessage replies on the RxBus against that id. A
 * successful fix in the open flow either asks for pin and comment or calls processPinForGate
 * directly. The actor, time, target gate and last coordinates are kept in fields and shared by
 * these methods, so opening a gate needs requestActor and a location fix first.
 */
package se.melvaren.stc.android.gate

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import org.joda.time.Duration
import org.joda.time.Seconds
import org.joda.time.chrono.ISOChronology
import se.melvaren.stc.android.R
import se.melvaren.stc.android.actor.GateModel
import se.melvaren.stc.android.base.BasePresenter
import se.melvaren.stc.android.base.DialogDescriptor
import se.melvaren.stc.android.base.DialogType
import se.melvaren.stc.android.config.AutoSelectOptionChangedMessage
import se.melvaren.stc.android.config.Error
import se.melvaren.stc.android.config.RxBus
import se.melvaren.stc.android.config.SharedPrefManager
import se.melvaren.stc.android.config.applySchedulers
import se.melvaren.stc.android.config.applyTokenRefreshForUser
import se.melvaren.stc.android.config.type
import se.melvaren.stc.android.database.STCDatabase
import se.melvaren.stc.android.location.LocationMessage
import se.melvaren.stc.android.net.StcAPI
import se.melvaren.stc.android.net.model.Actor
import se.melvaren.stc.android.net.model.ScheduleTemplate
import se.melvaren.stc.android.time.SwedishTime
import se.melvaren.stc.android.time.TimeRepo
import se.melvaren.stc.android.utils.distance
import java.util.ArrayList
import java.util.UUID

/**
 * Built only through getInstance; the bus subscription made in init lives until destroy disposes
 * it.
 */
class GatePresenter private constructor(private val bus: RxBus,
                                        private val api: StcAPI,
                                        private val spManager: SharedPrefManager,
                                        private val timeRepo: TimeRepo,
                                        private val database: STCDatabase) : BasePresenter<GateMessage>(bus) {

    companion object {

        /**
         * The single presenter handed out by getInstance; destroy sets it back to null so the next
         * call builds a new one with new dependencies.
         */
        private var instance: GatePresenter? = null

        private const val MAX_RETRY_DURATION_MILLIS = 20000

        private const val COMPLETED = "COMPLETED"

        private const val CHECKPOINT_OPENED = "CHECKPOINT_OPEN_REQUEST__CHECKPOINT_OPENED"

        private const val TIMEOUT = "TIMEOUT"

        /**
         * Once an instance exists, the dependencies passed on later calls are ignored and the
         * cached presenter is returned.
         */
        fun getInstance(bus: RxBus, api: StcAPI, spManager: SharedPrefManager, timeRepo: TimeRepo, database: STCDatabase): GatePresenter {
            var current = instance
            if (current == null) {
                current = GatePresenter(bus, api, spManager, timeRepo, database)
                instance = current
            }
            return current
        }
    }

    /**
     * Cached result of requestActor; reused by sendActorToUI, isAccessible, togglePin, the
     * location handlers and processPinForGate.
     */
    private var actor: Actor? = null
    /**
     * Server-side Swedish time with the local millis at which it was obtained, so the current time
     * can be worked out later without a new request.
     */
    private var time: SwedishTime? = null

    /**
     * Id of the pending open-gate location request; only LocationMessages carrying this id reach
     * the open-gate branch of handleMessage.
     */
    private var locationRequestId: String? = null
    /**
     * Id of the pending nearest-door location request, kept apart from locationRequestId so each
     * reply goes to its own flow.
     */
    private var nearestGateLocationRequestId: String? = null

    /**
     * Set by openGate and read by processPinForGate as the checkpoint to open.
     */
    private var gateIdToOpen: String? = null

    private var isRequesting = false

    /**
     * -1.0 marks "no fix yet"; processPinForGate returns early while either coordinate still has
     * it, and a successful non-mocked open-gate fix overwrites both.
     */
    private var latitude = -1.0
    private var longitude = -1.0

    /**
     * Holds the bus subscription and any in-flight open requests, so destroy can dispose them all
     * at once.
     */
    private var subscriptions = CompositeDisposable()

    init {
        // Observing on the main thread means handleMessage, and all field updates it makes, run on
        // the UI thread.
        val sb = bus.toObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { m -> handleMessage(m) }

        subscriptions.add(sb)
    }

    /**
     * Starts the open-gate flow: shows a progress message, remembers the gate, then hands the UI a
     * new request id; the reply comes back as a LocationMessage.
     */
    fun openGate(gateIdToOpen: String) {
        sendMessageToUI(GateMessage(-1, R.string.requesting_location))
        this.gateIdToOpen = gateIdToOpen

        // A new UUID on each call means replies to an earlier open request no longer match and are
        // ignored.
        locationRequestId = UUID.randomUUID().toString()
        sendMessageToUI(GateMessage(8, locationRequestId!!))
        sendMessageToUI(GateMessage(16, true))
    }
    
    /**
     * Returns the cached actor at once unless isRefresh is true; otherwise loads user, actor and
     * time in one chain and caches the pair on success.
     */
    fun requestActor(isRefresh: Boolean = false) {
        showLoader()
        if (actor != null && time != null && !isRefresh) {
            hideLoader()
            sendActorToUI(actor!!, time!!)
            return
        }
        
        isRequesting = true
        // defer reads the token when subscribed rather than when the chain is built, so each
        // subscription, including any resubscription, sees the current token.
        val observable = Observable.defer { Observable.just(spManager.userToken) }
            .flatMap { token ->
                 val all = database.userDAO()!!.getAll()!!
                 // Takes the first stored user; without a relatedActorId the chain fails with
                 // "no_actor", which the error handler treats as "no actor".
                 val user = all[0]
                 if (user.relatedActorId != null) {
                     Observable.just(Pair(token, user.relatedActorId!!))
                 } else Observable.error(IllegalStateException("no_actor"))
            }
            .flatMap { (token, relatedId) ->
                api.getRelatedActor(token, relatedId)
                    .flatMap { actor ->
                        if (actor.actorType == "STANDARD" && actor.isMAEnabled) {
                            // Parse geoLocation: split geoLocation String into latitude and longitude coordinates
                            actor.accessList.forEach { access ->
                                val coords = access.geoLocation?.split(", ")
                                // geoLocation is split on ", " into latitude then longitude, for
                                // example "59.33, 18.06" gives 59.33 and 18.06; accesses without
                                // geoLocation keep their existing coordinates.
                                if (coords != null) {
                                    access.latitude = coords[0].toDouble()
                                    access.longitude = coords[1].toDouble()
                                }
                            }
                            // Only a STANDARD actor with isMAEnabled passes; any other actor ends
                            // in the same "no_actor" error as a missing related id.
                            Observable.just(actor)
                        } else {
                            Observable.error(IllegalStateException("no_actor"))
                        }
                    }
            }
            .flatMap { actor ->
                if (time != null) {
                    // A cached time is reused even on refresh; only the first load asks timeRepo.
                    Observable.just(Pair(actor, time!!))
                } else {
                    timeRepo.getSwedishTime().flatMap { t -> Observable.just(Pair(actor, t)) }
                }
            }
                
        // The chain is wrapped for token refresh first and then given its schedulers.
        applySchedulers(applyTokenRefreshForUser(observable, api, spManager))
            .subscribe({ pair ->
                hideLoader()
                isRequesting = false
                actor = pair.first
                time = pair.second
                sendActorToUI(actor!!, time!!)
            }, { error ->
                hideLoader()
                // Only the "no_actor" IllegalStateException clears the actor and sends code 4; any
                // other IllegalStateException just hides the loader, while other errors are mapped
                // by type and handled.
                if (error is IllegalStateException) {
                    if (error.message == "no_actor") {
                        actor = null
                        sendMessageToUI(GateMessage(4))
                    }
                } else {
                    val e = type(error)
                    handleError(e)
                }
                isRequesting = false
            })
    }

    /**
     * Returns null when no actor is cached; otherwise it sends the actor's pin code to the UI with
     * code 5.
     */
    fun togglePin(): Unit? {
        return actor?.let { sendMessageToUI(GateMessage(5, it.pinCode)) }
    }

    /**
     * Maps each error type to a toast, a dialog or a login prompt; unlisted types fall through to
     * a generic message.
     */
    private fun handleError(e: Error) {
        when (e) {
            Error.NETWORK_ERROR -> showToast(R.string.network_error)
            Error.UNAUTHORIZED -> notifyLoginRequired()
            Error.INVALID_CREDENTIALS -> showToast(R.string.invalid_credentials)
            Error.UN_PROCESSABLE -> showToast(R.string.mobile_access_not_allowed)
            // INVALID_STATE is shown as a "too far from checkpoint" dialog instead of a toast.
            Error.INVALID_STATE -> {
                val descriptor = DialogDescriptor(DialogType.POSITIVE, R.string.sorry, R.string.too_far_from_checkpoint, R.string.ok)
                sendMessageToUI(GateMessage(12, descriptor))
            }
            Error.CANCELLED ->showToast(R.string.booking_cancelled_message)
            Error.EXPIRED -> showToast(R.string.booking_expired_message)
            Error.NOT_FOUND -> showToast(R.string.booking_not_found_message)
            else -> showToast(R.string.something_went_wrong)
        }
    }

    private fun showToast(message: Int) {
        sendMessageToUI(GateMessage(-3, message))
    }

    private fun showLoader() {
        sendMessageToUI(GateMessage(1))
    }

    private fun hideLoader() {
        sendMessageToUI(GateMessage(2))
    }

    /**
     * Sends the same dialog as notifyLocationPermissionDeclinedForAutoSelect but with code 13, so
     * the UI can tell which flow asked.
     */
    fun notifyLocationPermissionDeclined() {
        val descriptor = DialogDescriptor(
            DialogType.POSITIVE_NEGATIVE,
            R.string.location_required_title,
            R.string.location_required_message,
            R.string.yes,
            negativeText = R.string.no
        )
        sendMessageToUI(GateMessage(13, descriptor))
    }

    fun notifyLocationPermissionDeclinedForAutoSelect() {
        val descriptor = DialogDescriptor(
                DialogType.POSITIVE_NEGATIVE,
                R.string.location_required_title,
                R.string.location_required_message,
                R.string.yes,
                negativeText = R.string.no
        )
        sendMessageToUI(GateMessage(19, descriptor))
    }

    /**
     * Besides the dialog, code 16 is sent with false, the same value the location handlers send
     * once a request ends.
     */
    fun notifyLocationProviderSettingsNotSatisfied() {
        val descriptor = DialogDescriptor(
                DialogType.POSITIVE,
                R.string.turn_on_location_title,
                R.string.turn_on_location_message,
                R.string.ok
        )

        sendMessageToUI(GateMessage(12, descriptor))
        sendMessageToUI(GateMessage(16, false))
    }

    /**
     * Does nothing unless the stored preference is on or the caller forces it with askPermission;
     * each run issues a new nearestGateLocationRequestId.
     */
    fun onAutoSelectNearestDoorClicked(askPermission: Boolean = false) {

        if (spManager.shouldAutoSelectNearestDoor || askPermission) {
            sendMessageToUI(GateMessage(14))

            nearestGateLocationRequestId = UUID.randomUUID().toString()
            sendMessageToUI(GateMessage(8, 3, nearestGateLocationRequestId!!))
            sendMessageToUI(GateMessage(16, true))
        }
    }

    /**
     * Stores the preference and broadcasts the change on the bus; handleMessage here ignores it,
     * as it only handles LocationMessage.
     */
    fun disableAutoSelectNearestDoor() {
        spManager.shouldAutoSelectNearestDoor = false
        bus.send(AutoSelectOptionChangedMessage(false))
    }

    /**
     * Stored preferences are cleared before the UI is told to ask for login.
     */
    private fun notifyLoginRequired() {
        spManager.clear()
        sendMessageToUI(GateMessage(3))
    }

    fun isCustomSortOrder(): Boolean {
        return spManager.customSortOrder != null
    }

    fun getCustomSortOrder(): List<String>? {
        return spManager.customSortOrder
    }

    fun setCustomSortOrder(order: List<String>?) {
        spManager.customSortOrder = order
    }

    private fun sendActorToUI(actor: Actor, time: SwedishTime) {
        // Seconds elapsed since the start of the current week
        val curr = time.swedishTime.plus(Duration.millis(System.currentTimeMillis() - time.obtainedMillis))
        // Current time is the server time plus local millis elapsed since it was fetched;
        // weekInSec counts from Monday 00:00, so Wednesday 10:00 gives 2 × 86400 + 36000 = 208800.
        val weekInSec = Seconds.secondsBetween(curr.withDayOfWeek(ISOChronology.getInstanceUTC().dayOfWeek().minimumValue).withTime(0,0,0,0), curr).seconds
        
        // Count the schedule templates active right now and collect their descriptions
        var activeAccessCount = 0
        val scheduleText = StringBuilder()
        
        // Templates from every access go into one list, since several accesses can share a
        // template.
        val templates = ArrayList<ScheduleTemplate>()
        actor.accessList.forEach { 
             val st = it.scheduleTemplates
             if (st != null) templates.addAll(st)
        }
        
        // Deduplicating by templateId and breaking after the first matching part makes each
        // template count at most once; two active templates "A" and "B" give a count of 2 and the
        // text "A, B".
        templates.distinctBy { it.templateId }.forEach { template ->
             for (part in template.scheduleParts) {
                 // Both bounds are inclusive, so a second exactly equal to weekStart or weekEnd
                 // counts as active.
                 if (weekInSec >= part.weekStart && weekInSec <= part.weekEnd) {
                     activeAccessCount++
                     if (scheduleText.isNotEmpty()) scheduleText.append(", ")
                     scheduleText.append(template.description)
                     break
                 }
             }
        }
        
        // Process Access List for UI
        val doorLocations = ArrayList<GateModel>()
        
        // One door per checkpoint ID; later accesses for the same checkpoint are skipped.
        a@ for (access in actor.accessList.distinctBy { it.checkPointID }) {
             // Enrich with the container description from the database
             database.checkPointsDAO()!!.getAll()
             // The checkpoint row gives a containerID, whose container description labels the
             // door.
             val cp = database.checkPointsDAO()!!.getById(access.checkPointID)
             val container = cp?.firstOrNull()?.let { database.containerDAO()!!.getContainerById(it.containerID) }
             
             // Uses the first container's description, or an empty string when no checkpoint or
             // container is found.
             doorLocations.add(GateModel(access.checkpoint, access.checkPointID, false, if (!container.isNullOrEmpty()) container!![0].description!! else ""))
        }

        val model = GateUIModel(doorLocations, activeAccessCount, actor.pinCode, scheduleText.toString())
        sendMessageToUI(GateMessage(model))
    }
    
    /**
     * Sends nothing when no actor is cached or no access carries templates; otherwise sends the
     * deduplicated templates.
     */
    fun onSchedulesClicked() {
        if (actor != null) {
             // Collect unique templates
             val templates = ArrayList<ScheduleTemplate>()
             actor!!.accessList.forEach {
                 val st = it.scheduleTemplates
                 if (st != null) templates.addAll(st)
             }
             val unique = templates.distinctBy { it.templateId }
             if (unique.isNotEmpty()) {
                  sendMessageToUI(GateMessage(ArrayList(unique)))
             }
        }
    }

    /**
     * Returns false until both actor and time are cached; otherwise true if any schedule part of
     * any template on any access for this checkpoint covers the current second of the week, worked
     * out as in sendActorToUI.
     */
    fun isAccessible(checkpointId: String): Boolean {
        if (time == null || actor == null) return false
        val curr = time!!.swedishTime.plus(Duration.millis(System.currentTimeMillis() - time!!.obtainedMillis))
        val weekInSec = Seconds.secondsBetween(curr.withDayOfWeek(ISOChronology.getInstanceUTC().dayOfWeek().minimumValue).withTime(0,0,0,0), curr).seconds
        
        val relevant = actor!!.accessList.filter { it.checkPointID == checkpointId }
        for (access in relevant) {
             val st = access.scheduleTemplates
             if (st != null) {
                 for (template in st) {
                     for (part in template.scheduleParts) {
                          if (weekInSec >= part.weekStart && weekInSec <= part.weekEnd) return true
                     }
                 }
             }
        }
        return false
    }

    private fun handleMessage(bm: Any) {
         if (bm is LocationMessage) {
                // The open-gate branch returns after handling, so a message is never handled by
                // both branches.
                if (locationRequestId != null && locationRequestId == bm.requestId) {
                    when (bm.type) {
                        LocationMessage.PERMISSION_REQUIRED -> {
                            hideProgress()
                            sendMessageToUI(GateMessage(9))
                        }
                        LocationMessage.PROVIDER_DISABLED -> {
                            hideProgress()
                            // The location status is forwarded with code 10 only when the message
                            // carries one; the progress is hidden either way.
                            if (bm.locationStatus != null) {
                                sendMessageToUI(GateMessage(bm.locationStatus!!, 10))
                            }
                        }
                        LocationMessage.PLAY_SERVICE_CONNECTION_FAILURE,
                        LocationMessage.PROVIDER_DISABLED_NO_RECOVERY -> {
                            hideProgress()
                            showToast(R.string.unable_to_get_location)
                            sendMessageToUI(GateMessage(16, false))
                        }
                        // Low accuracy only changes the progress text; the flow keeps waiting for
                        // a later message with the same id.
                        LocationMessage.LOW_ACCURACY_DETECTED -> showProgress(R.string.low_location_accuracy_message)
                        LocationMessage.SUCCESS -> {
                            sendMessageToUI(GateMessage(16, false))
                            hideProgress()

                            val location = bm.location
                            // Mocked locations are rejected with a dialog and leave latitude and
                            // longitude unchanged, so processPinForGate will not run on them.
                            if (location != null && !location.isMocked) {
                                latitude = location.latitude
                                longitude = location.longitude
                                
                                // With no cached actor both flags default to false, which leads to
                                // the dialog with both fields visible.
                                val isPinDisabled = actor?.isPinValidationDisabled ?: false
                                val isCommentDisabled = actor?.isOpenCommentDisabled ?: false
                                
                                if (isCommentDisabled && isPinDisabled) {
                                    // With both inputs disabled the gate is opened at once;
                                    // processPinForGate swaps in the actor's own pin and sends an
                                    // empty reason.
                                    processPinForGate("", "")
                                } else {
                                    // The state tells the dialog which inputs to show, for example
                                    // comment enabled and pin disabled gives PIN_DISABLED.
                                    val visibility = when {
                                        !isCommentDisabled && !isPinDisabled -> CommentDialogState.BOTH_VISIBLE
                                        !isCommentDisabled -> CommentDialogState.PIN_DISABLED
                                        else -> CommentDialogState.COMMENT_DISABLED
                                    }
                                    sendMessageToUI(GateMessage(visibility))
                                }
                            } else if (location != null) {
                                val descriptor = DialogDescriptor(DialogType.POSITIVE, R.string.mocked_location_title, R.string.mocked_location_message, R.string.ok)
                                sendMessageToUI(GateMessage(12, descriptor))
                            }
                        }
                    }

                    return
                }

                // Nearest-door branch; unlike the open-gate branch, each reply first sends code
                // 15.
                if (nearestGateLocationRequestId != null && nearestGateLocationRequestId == bm.requestId) {
                    when (bm.type) {
                        LocationMessage.PERMISSION_REQUIRED -> {
                            sendMessageToUI(GateMessage(15))
                            sendMessageToUI(GateMessage(17))
                        }

                        LocationMessage.PROVIDER_DISABLED -> {
                            sendMessageToUI(GateMessage(15))
                            if (bm.locationStatus != null) {
                                sendMessageToUI(GateMessage(bm.locationStatus!!, 18))
                            }
                        }

                        LocationMessage.PLAY_SERVICE_CONNECTION_FAILURE,
                        LocationMessage.PROVIDER_DISABLED_NO_RECOVERY -> {
                            sendMessageToUI(GateMessage(15))
                            showToast(R.string.unable_to_get_location)
                            sendMessageToUI(GateMessage(16, false))
                        }

                        LocationMessage.LOW_ACCURACY_DETECTED -> {
                            // remove the progress
                            sendMessageToUI(GateMessage(15))
                            // Low accuracy ends this flow: the UI gets code 20 with the id, and
                            // the id is cleared so later messages for it are ignored.
                            sendMessageToUI(GateMessage(20, nearestGateLocationRequestId!!))
                            sendMessageToUI(GateMessage(16, false))
                            nearestGateLocationRequestId = null
                            showToast(R.string.low_location_accuracy_message)
                        }

                        LocationMessage.SUCCESS -> {
                            sendMessageToUI(GateMessage(16, false))
                            sendMessageToUI(GateMessage(15))

                            val location = bm.location
                            if (location != null && !location.isMocked) {

                                // find the gate nearest to the current location
                                actor?.let { actor ->
                                    var nearest = Double.MAX_VALUE
                                    // Accesses with a latitude or longitude of exactly 0.0 are
                                    // skipped; the strict "<" keeps the first of equally near
                                    // gates, and nothing is sent when no access has coordinates.
                                    var nearestIds: String? = null
                                    actor.accessList.forEach { access ->
                                        if (access.latitude != 0.0 && access.longitude != 0.0) {
                                            val distance = distance(location.latitude, location.longitude, access.latitude, access.longitude)
                                            if (distance < nearest) {
                                                nearest = distance
                                                nearestIds = access.checkPointID
                                            }
                                        }
                                    }

                                    // pass the nearest gate to the UI
                                    nearestIds?.let { gateIdToOpen ->
                                        sendMessageToUI(GateMessage(21, gateIdToOpen))
                                    }
                                }
                            } else if (location != null) {
                                val descriptor = DialogDescriptor(DialogType.POSITIVE, R.string.mocked_location_title, R.string.mocked_location_message, R.string.ok)
                                sendMessageToUI(GateMessage(12, descriptor))
                            }
                        }
                    }
                }
          }
    }

    /**
     * Returns without doing anything unless an actor is cached, a gate was chosen through openGate
     * and a fix was stored.
     */
    fun processPinForGate(pin: String, reason: String) {
        val currentActor = actor ?: return
        val gateId = gateIdToOpen ?: return
        if (latitude == -1.0 || longitude == -1.0) return
        
        showProgress(R.string.opening_gate)

        var request: Disposable? = null

        val observable = Observable.defer { Observable.just(spManager.userToken) }
            .flatMap { token ->
                api.openActorCheckpoint(
                    token,
                    gateId,
                    if (currentActor.isPinValidationDisabled) currentActor.pinCode else pin,
                    currentActor.bookingReference,
                    "$latitude, $longitude",
                    if (currentActor.isOpenCommentDisabled) "" else reason
                ).flatMap { jobId -> Observable.just(jobId) }
            }
                
        // The request removes itself from subscriptions on success or error, so only pending
        // requests remain there for destroy to dispose.
        request = applySchedulers(applyTokenRefreshForUser(observable, api, spManager))
                .subscribe({ jobId ->
                    hideProgress()
                    showToast(R.string.opening_request_sent)
                    subscriptions.remove(request!!)
                }, { error ->
                    hideProgress()
                    handleError(type(error))
                    subscriptions.remove(request!!)
                })
        subscriptions.add(request)
    }
    
    private fun hideProgress() {
        sendMessageToUI(GateMessage(-2))
    }

    private fun showProgress(message: Int) {
        sendMessageToUI(GateMessage(-1, message))
    }

    /**
     * Each time the view becomes visible the actor is reloaded with isRefresh true, bypassing the
     * cached actor.
     */
    override var isViewVisible: Boolean
        get() = super.isViewVisible
        set(value) {
            super.isViewVisible = value
            if (value) {
                requestActor(true)
            }
        }

    /**
     * Disposes the bus subscription and any pending open requests, then clears the singleton so
     * getInstance builds a new presenter next time.
     */
    override fun destroy() {
        subscriptions.dispose()
        instance = null
    }
}
