/*
 * Drives the booking screen: it fetches the actor record and a SwedishTime from the API, turns
 * them into display rows and gate models, and sends every outcome to the view as an ActorMessage
 * through sendMessageToUI. While the view is visible, a 30-second poll fetches the actor again
 * without showing a loader, until a logout or unauthorized outcome sets shouldStopCallingActor.
 * Opening a gate takes several steps: openGate stores the gate and a fresh request id; a
 * LocationMessage on the bus with that same id stores the coordinates and calls processPinForGate;
 * that method calls openCheckpoint and polls the resulting job once a second.
 */
package se.melvaren.stc.android.actor

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.joda.time.DateTimeZone
import se.melvaren.stc.android.R
import se.melvaren.stc.android.base.BasePresenter
import se.melvaren.stc.android.base.DialogDescriptor
import se.melvaren.stc.android.base.DialogType
import se.melvaren.stc.android.config.Error
import se.melvaren.stc.android.config.LanguageMessage
import se.melvaren.stc.android.config.RxBus
import se.melvaren.stc.android.config.SharedPrefManager
import se.melvaren.stc.android.config.applySchedulers
import se.melvaren.stc.android.config.applyTokenRefresh
import se.melvaren.stc.android.config.type
import se.melvaren.stc.android.location.LocationMessage
import se.melvaren.stc.android.net.StcAPI
import se.melvaren.stc.android.net.model.Actor
import se.melvaren.stc.android.time.SwedishTime
import se.melvaren.stc.android.time.TimeRepo

/**
 * The constructor is private, so instances come only from getInstance, which keeps one shared
 * presenter until destroy clears it.
 */
class ActorPresenter private constructor(bus: RxBus, private val api: StcAPI, private val spManager: SharedPrefManager) : BasePresenter<ActorMessage>(bus) {

    companion object {

        /**
         * Holds the cached presenter; it is null before the first getInstance call and again after
         * destroy.
         */
        private var INSTANCE: ActorPresenter? = null

        /**
         * The arguments are used only when no instance is cached; later calls get the existing
         * presenter even if they pass a different bus, api or spManager.
         */
        fun getInstance(bus: RxBus, api: StcAPI, spManager: SharedPrefManager): ActorPresenter {
            var presenter = INSTANCE
            if (presenter == null) {
                presenter = ActorPresenter(bus, api, spManager)
                INSTANCE = presenter
            }
            return presenter
        }

        /**
         * Caps the job-status reads in processPinForGate: after the fifth read the job is passed
         * on whatever its status.
         */
        private const val MAX_RECALL = 5

        /**
         * These are the only actor types the screen supports; handleActorResponse answers any
         * other type with a logout dialog.
         */
        private const val SLOT = "SLOT"
        private const val PASS = "PASS"

        /**
         * TIMEOUT and COMPLETED are the currentStatus values that end job polling;
         * CHECKPOINT_OPENED is the job-type-specific status that counts as a successful opening.
         */
        private const val TIMEOUT = "TIMEOUT"
        private const val COMPLETED = "COMPLETED"
        private const val CHECKPOINT_OPENED = "CHECKPOINT_OPEN_REQUEST__CHECKPOINT_OPENED"

    }

    /**
     * Setting this to true starts polling: startWith(1L) fires one tick at once, then interval
     * fires every 30 seconds. Setting it to false disposes the poll.
     */
    override var isViewVisible: Boolean
        get() {
            return super.isViewVisible
        }
        set(value) {
            super.isViewVisible = value
            if (value) {
                pollingSubscription = Observable.interval(30, TimeUnit.SECONDS)
                        .startWith(1L)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            // Ticks keep arriving after the stop flag is set, but they no longer
                            // trigger a fetch.
                            if (!shouldStopCallingActor) {
                                // isRefresh forces a network fetch instead of reusing the cache,
                                // and isSilent keeps the loader hidden.
                                requestActor(isRefresh = true, isSilent = true)
                            }
                        }
            } else {
                pollingSubscription?.dispose()
            }
        }

    /**
     * Holds the bus subscription and the request subscriptions, all disposed together in destroy;
     * pollingSubscription is kept apart and stops only through isViewVisible.
     */
    private var subscriptions = CompositeDisposable()
    private var pollingSubscription: Disposable? = null
    /**
     * swedishTime and actor hold the last successful fetch; requestActor reuses them when no
     * refresh is asked for.
     */
    private var swedishTime: SwedishTime? = null
    private var actor: Actor? = null
    /**
     * Set by openGate. A LocationMessage is handled only when its requestId equals
     * locationRequestId.
     */
    private var gateIdToOpen: String? = null
    private var locationRequestId: String? = null
    /**
     * -1.0 means no location has been stored yet; processPinForGate returns early while either
     * coordinate still has this value.
     */
    private var latitude: Double = -1.0
    private var longitude: Double = -1.0

    /**
     * Prevents overlapping actor fetches: a call made while one is in flight shows the loader at
     * most, and the running request delivers the result.
     */
    private var isRequesting = false
    /**
     * Set by sendLogoutDialogMessage and by an UNAUTHORIZED actor error; nothing in this class
     * clears it, so polling fetches stop for the rest of this instance's life.
     */
    private var shouldStopCallingActor = false

    /**
     * Subscribes to every bus message on the main thread; handleMessage reacts only to
     * LocationMessage and LanguageMessage.
     */
    init {
        val disposable = bus.toObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { handleMessage(it) }
        subscriptions.add(disposable)
    }

    /**
     * Clearing INSTANCE makes the next getInstance build a new presenter with fresh state.
     */
    override fun destroy() {
        subscriptions.dispose()
        INSTANCE = null
    }

    /**
     * Does nothing when no actor is cached. After the plate update it reads the actor from the
     * server again instead of keeping the local copy, fetches the time, and then updates the cache
     * and the UI.
     */
    fun updateVehicleNumber(number: String) {
        val actor = this.actor
        if (actor != null) {
            showProgress(R.string.requesting)
            val actorCopy = actor.copy(plateNo = number)
            // defer reads spManager.token when the chain is subscribed, not when it is built.
            val locationObservable = Observable.defer { Observable.just(spManager.token) }
                    .flatMap { token ->
                        api.updatePlateNumber(token, actorCopy.actorID, actorCopy)
                                .andThen(Observable.just(token))
                    }
                    .flatMap { token ->
                        api.getActor(token, spManager.actorId ?: "")
                    }
                    .flatMap { updatedActor ->
                        TimeRepo.getInstance(api, spManager).swedishTime
                                .flatMap { Observable.just(Pair(updatedActor, it)) }
                    }

            locationObservable
                    .applyTokenRefresh(api, spManager)
                    .applySchedulers()
                    .subscribe({ pair ->
                        this.actor = pair.first
                        this.swedishTime = pair.second
                        hideProgress()
                        handleActorResponse(pair.first, pair.second)
                    }, {
                        hideProgress()
                        handleError(it)
                    })
        }

    }

    /**
     * Takes one of three paths: a fetch is already in flight, a network fetch is made, or the
     * cached pair is used. For example, a first call with no cache fetches; a later requestActor()
     * with both values cached goes straight to handleActorResponse with no network call.
     */
    fun requestActor(isRefresh: Boolean = false, isSilent: Boolean = false) {
        if (isRequesting) {
            if (!isSilent) showLoader()
            return
        }
        if (isRefresh || actor == null || swedishTime == null) {
            isRequesting = true
            if (!isSilent) {
                showLoader()
            }
            // The UI needs the actor and the time together, so the time request is chained after
            // the actor request and both values travel on as a Pair.
            val actorAndTimeObservable = Observable.defer { Observable.just(spManager.token) }
                    .flatMap { token -> api.getActor(token, spManager.actorId ?: "") }
                    .flatMap { fetchedActor ->
                        val timeRepo = TimeRepo.getInstance(api, spManager)
                        timeRepo.swedishTime.flatMap { Observable.just(Pair(fetchedActor, it)) }
                    }
            subscriptions.add(actorAndTimeObservable
                    .applyTokenRefresh(api, spManager)
                    .applySchedulers()
                    .subscribe({ pair ->
                        isRequesting = false
                        this.actor = pair.first
                        this.swedishTime = pair.second
                        hideLoader()
                        handleActorResponse(pair.first, pair.second)
                    }, {
                        isRequesting = false
                        hideLoader()
                        handleActorError(it)
                    }))
        } else {
            handleActorResponse(actor!!, swedishTime!!)
        }
    }

    /**
     * The type check runs first; an empty accessList then leads to the booking-not-found dialog.
     * Both logout paths go through sendLogoutDialogMessage, which also stops the polling fetches.
     */
    private fun handleActorResponse(actor: Actor, time: SwedishTime) {
        if(actor.actorType != SLOT && actor.actorType != PASS) {
            sendLogoutDialogMessage(R.string.sorry, R.string.actor_not_supported)
            return
        }
        // transformActorForUI reads accessList[0], so it is reached only when the list is
        // non-empty.
        val size = actor.accessList.size
        if (size > 0) {
            val wrapper = transformActorForUI(actor, time)
            sendMessageToUI(ActorMessage(wrapper))
        } else {
            sendLogoutDialogMessage(R.string.booking_not_found_title, R.string.booking_not_found_message)
        }
    }

    /**
     * Makes no API call. It shows progress, stores the gate, and sends the view a message carrying
     * a new request id. Calling it again replaces the id, so location replies meant for the
     * earlier call are ignored.
     */
    fun openGate(gateIdToOpen: String) {
        sendMessageToUI(ActorMessage(ActorMessage.SHOW_PROGRESS, R.string.requesting_location))
        this.gateIdToOpen = gateIdToOpen
        locationRequestId = UUID.randomUUID().toString()
        sendMessageToUI(ActorMessage(locationRequestId!!))
    }

    /**
     * Returns without any message if there is no actor, no gate or no stored location. The
     * location is sent as "latitude, longitude"; for example, 59.33 and 18.06 become "59.33,
     * 18.06". The value emitted by openCheckpoint is passed to getJob together with the token.
     */
    fun processPinForGate(pin: String) {
        val actor = actor ?: return
        val gateId = gateIdToOpen ?: return
        if (latitude == -1.0 || longitude == -1.0) {
            return
        }
        showProgress(R.string.opening_gate)
        // Declared before subscribe so that the callbacks can remove this subscription from
        // subscriptions; it is assigned once subscribe returns.
        var gateSubscription: Disposable? = null
        val locationObservable = Observable.defer { Observable.just(spManager.token) }
                .flatMap { token ->
                    api.openCheckpoint(token, gateId, pin, actor.bookingReference, "$latitude, $longitude")
                            .flatMap {
                                Observable.just(Pair(token, it))
                            }
                }
                .flatMap { pair ->
                    var count = 0
                    api.getJob(pair.first, pair.second)
                            .flatMap {
                                count += 1
                                // Trace: if the status is neither final on reads 1 to 4, each read
                                // raises IllegalStateException and is retried after one second;
                                // read 5 is emitted as it is. A COMPLETED or TIMEOUT status on any
                                // read is emitted at once.
                                if (count < MAX_RECALL && it.currentStatus != COMPLETED && it.currentStatus != TIMEOUT) {
                                    Observable.error(IllegalStateException())
                                } else {
                                    Observable.just(it)
                                }
                            }
                            .retryWhen { errors ->
                                errors.flatMap {
                                    if (it is IllegalStateException) {
                                        Observable.timer(1, TimeUnit.SECONDS)
                                    } else {
                                        Observable.error(it)
                                    }
                                }
                            }
                }

        val sub = locationObservable
                .applyTokenRefresh(api, spManager)
                .applySchedulers()
                .subscribe({ job ->
                    hideProgress()
                    // Success needs both a final status and CHECKPOINT_OPENED. Every other
                    // outcome, including a job still pending after five reads, falls through to
                    // the failure dialog.
                    if (job.currentStatus == COMPLETED || job.currentStatus == TIMEOUT) {
                        if (job.currentJobTypeSpecificStatus == CHECKPOINT_OPENED) {
                            val d = DialogDescriptor(DialogType.POSITIVE, R.string.success, R.string.gate_opened, R.string.ok)
                            sendMessageToUI(ActorMessage(ActorMessage.SHOW_DIALOG, d))
                            subscriptions.remove(gateSubscription!!)
                            return@subscribe
                        }
                    }
                    // Silently refreshes the actor so the screen reflects the current booking
                    // state after a failed opening.
                    requestActor(true, true)
                    var dialogDescriptor: DialogDescriptor? = null
                    if (actor.accessList.isNotEmpty()) {
                        // Uses the first access whose first schedule definition has direction
                        // "IN". When that access has a recipientCompany, the dialog shows the
                        // company as a format argument; otherwise the generic dialog is used.
                        val access = actor.accessList.first { it.schedules[0].scheduleDefinitions[0].direction == "IN" }
                        access.recipientCompany?.run {
                            dialogDescriptor = DialogDescriptor(DialogType.POSITIVE, R.string.sorry, R.string.unable_to_open_gate_with_contact, R.string.ok, arrayOf(access.recipientCompany!!))
                        }
                    }
                    if (dialogDescriptor == null) {
                        dialogDescriptor = DialogDescriptor(DialogType.POSITIVE, R.string.sorry, R.string.unable_to_open_gate_without_contact, R.string.ok)
                    }
                    sendMessageToUI(ActorMessage(ActorMessage.SHOW_DIALOG, dialogDescriptor!!))
                    subscriptions.remove(gateSubscription!!)
                }, {
                    // On error the progress is hidden, the error is mapped through handleError,
                    // and this subscription removes itself from subscriptions.
                    hideProgress()
                    handleError(it)
                    subscriptions.remove(gateSubscription!!)
                })
        gateSubscription = sub
        subscriptions.add(gateSubscription)
    }

    fun isDebug() = spManager.isDebug!!

    /**
     * Uses DIALOG_CONFIRM with Yes and No buttons, so the view can tell this confirmation apart
     * from a plain dialog.
     */
    fun notifyLocationPermissionDeclined() {
        val d = DialogDescriptor(DialogType.POSITIVE_NEGATIVE,
                R.string.location_required_title,
                R.string.location_required_message,
                R.string.yes,
                negativeText = R.string.no)
        sendMessageToUI(ActorMessage(ActorMessage.DIALOG_CONFIRM, d))
    }

    fun notifyLocationProviderSettingsNotSatisfied() {
        val d = DialogDescriptor(DialogType.POSITIVE, R.string.turn_on_location_title, R.string.turn_on_location_message, R.string.ok)
        sendMessageToUI(ActorMessage(ActorMessage.SHOW_DIALOG, d))
    }

    /**
     * Sent as DIALOG_MAKE_CPC_CALL, so the view ties the user's answer to the call flow.
     */
    fun notifyPhonePermissionDeclined() {
        val d = DialogDescriptor(
                DialogType.POSITIVE_NEGATIVE,
                R.string.permission_required,
                R.string.phone_permission_required_message,
                R.string.yes,
                negativeText = R.string.no
        )
        sendMessageToUI(ActorMessage(ActorMessage.DIALOG_MAKE_CPC_CALL, d))
    }

    fun notifyReadMoreClicked() {
        val d = DialogDescriptor(DialogType.POSITIVE, R.string.title_read_more, R.string.message_read_more, R.string.ok)
        sendMessageToUI(ActorMessage(ActorMessage.SHOW_DIALOG, d))
    }

    /**
     * Maps errors from actor fetches. NOT_FOUND, EXPIRED and CANCELLED end in a logout dialog that
     * stops polling; UNAUTHORIZED stops polling and forces login; NETWORK_ERROR, UN_PROCESSABLE
     * and unmatched types only show a toast, so polling goes on.
     */
    private fun handleActorError(error: Throwable) {
        when (type(error)) {
            Error.NETWORK_ERROR -> {
                showToast(R.string.network_error)
            }
            Error.UN_PROCESSABLE -> {
                showToast(R.string.mobile_access_not_allowed)
            }
            Error.NOT_FOUND -> {
                sendLogoutDialogMessage(R.string.booking_not_found_title, R.string.booking_not_found_message)
            }
            Error.EXPIRED -> {
                sendLogoutDialogMessage(R.string.expired_title, R.string.booking_expired_message)
            }
            Error.CANCELLED -> {
                sendLogoutDialogMessage(R.string.cancelled_title, R.string.booking_cancelled_message)
            }
            Error.UNAUTHORIZED -> {
                shouldStopCallingActor = true
                notifyLoginRequired()
            }
            Error.INVALID_STATE -> {
                val d = DialogDescriptor(DialogType.POSITIVE, R.string.sorry, R.string.too_far_from_checkpoint, R.string.ok)
                sendMessageToUI(ActorMessage(ActorMessage.SHOW_DIALOG, d))
            }
            else -> {
                showToast(R.string.something_went_wrong)
            }
        }
    }

    /**
     * Used by the plate-update and gate flows. Unlike handleActorError, it does not set
     * shouldStopCallingActor, and it treats INVALID_CREDENTIALS like UNAUTHORIZED.
     */
    private fun handleError(error: Throwable) {
        when (type(error)) {
            Error.NETWORK_ERROR -> {
                showToast(R.string.network_error)
            }
            Error.INVALID_CREDENTIALS -> {
                notifyLoginRequired()
            }
            Error.UNAUTHORIZED -> {
                notifyLoginRequired()
            }
            else -> {
                showToast(R.string.something_went_wrong)
            }
        }
    }

    /**
     * Sets the stop flag before the dialog is sent, so later poll ticks make no more fetches.
     */
    private fun sendLogoutDialogMessage(title: Int, message: Int, buttonText: Int = R.string.ok) {
        shouldStopCallingActor = true
        val dialogDescriptor = DialogDescriptor(
                DialogType.POSITIVE,
                title,
                message,
                buttonText
        )
        sendMessageToUI(ActorMessage(ActorMessage.DIALOG_LOGOUT, dialogDescriptor))
    }

    /**
     * Clears the stored preferences before the view is sent to activation.
     */
    fun notifyLoginRequired() {
        spManager.clear()
        sendMessageToUI(ActorMessage(ActorMessage.START_ACTIVATION))
    }

    /**
     * Does nothing without a cached actor. distinctBy keeps the first access for each
     * checkPointID; for example, accesses with ids A, A and B give two checkpoints.
     */
    fun onViewGatesClicked() {
        actor?.run {
            sendMessageToUI(ActorMessage(accessList.distinctBy { it.checkPointID }.map {
                it.checkpoint
            }.toTypedArray()))
        }
    }

    private fun handleMessage(message: Any) {
        when (message) {
            is LocationMessage -> {
                // Ignores replies when no request has been made or when the id belongs to a
                // different request.
                locationRequestId?.run {
                    if (this == message.requestId) {
                        when (message.type) {
                            LocationMessage.PERMISSION_REQUIRED -> {
                                hideProgress()
                                sendMessageToUI(ActorMessage(ActorMessage.DIALOG_REQUEST_LOCATION_PERMISSION))
                            }
                            LocationMessage.PROVIDER_DISABLED -> {
                                hideProgress()
                                // The locationStatus is forwarded to the view only when the
                                // message carries one.
                                message.locationStatus?.run {
                                    sendMessageToUI(ActorMessage(this))
                                }
                            }
                            LocationMessage.PROVIDER_DISABLED_NO_RECOVERY, LocationMessage.PLAY_SERVICE_CONNECTION_FAILURE -> {
                                hideProgress()
                                showToast(R.string.unable_to_get_location)
                            }
                            LocationMessage.SUCCESS -> {
                                hideProgress()
                                message.location?.run {
                                    // A mocked location gets a dialog, and its coordinates are not
                                    // stored.
                                    if (isMocked) {
                                        val d = DialogDescriptor(DialogType.POSITIVE, R.string.mocked_location_title, R.string.mocked_location_message, R.string.ok)
                                        sendMessageToUI(ActorMessage(ActorMessage.SHOW_DIALOG, d))
                                    } else {
                                        this@ActorPresenter.latitude = latitude
                                        this@ActorPresenter.longitude = longitude
                                        // If no actor is cached, the coordinates are stored but
                                        // nothing else happens. For an unsupported type, return
                                        // leaves handleMessage; otherwise the actor's own pinCode
                                        // is used to open the gate.
                                        actor?.run {
                                            if (actorType != SLOT && actorType != PASS) {
                                                sendMessageToUI(ActorMessage(ActorMessage.CONFIRM_CPC_CALL))
                                                return
                                            } else {
                                                processPinForGate(pinCode)
                                            }
                                        }
                                    }
                                }
                            }
                            // The progress shown here stays until a later message hides it.
                            LocationMessage.LOW_ACCURACY_DETECTED -> {
                                showProgress(R.string.low_location_accuracy_message)
                            }
                        }
                    }
                }

            }
            is LanguageMessage -> {
                // Skips sending when a LANG_CHANGE_DATA_REDRAW message already sits in
                // pendingMessages, so repeated language changes leave at most one redraw waiting.
                val hasLangChangeMsgPending = pendingMessages.any { it.type == ActorMessage.LANG_CHANGE_DATA_REDRAW }
                if (!hasLangChangeMsgPending) {
                    sendMessageToUI(ActorMessage(ActorMessage.LANG_CHANGE_DATA_REDRAW))
                }
            }
        }
    }

    /**
     * This and the helpers below wrap one ActorMessage type each around sendMessageToUI.
     */
    private fun showProgress(message: Int) {
        sendMessageToUI(ActorMessage(ActorMessage.SHOW_PROGRESS, message))
    }

    private fun hideProgress() {
        sendMessageToUI(ActorMessage(ActorMessage.HIDE_PROGRESS))
    }

    private fun showToast(message: Int) {
        sendMessageToUI(ActorMessage(ActorMessage.SHOW_TOAST, message))
    }

    private fun showLoader() {
        sendMessageToUI(ActorMessage(ActorMessage.SHOW_LOADER))
    }

    private fun hideLoader() {
        sendMessageToUI(ActorMessage(ActorMessage.HIDE_LOADER))
    }

    /**
     * Builds the rows from the first access and its first schedule definition; validFrom must be
     * non-null. "MMM" with Locale.ENGLISH gives a short English month name such as "Mar", and
     * "HH:mm" gives a 24-hour time such as "07:05".
     */
    private fun transformActorForUI(actor: Actor, time: SwedishTime): ActorResponseWrapper {
        val actorModels = ArrayList<ActorModel>()
        val access = actor.accessList[0]
        val validFrom = access.schedules[0].scheduleDefinitions[0].validFrom!!
        val validFromDay = validFrom.dayOfMonth().asString
        val validFromMonth = validFrom.toString("MMM", Locale.ENGLISH)
        val validFromYear = validFrom.year().asString
        val validFromTime = validFrom.toString("HH:mm", Locale.ENGLISH)

        val validToDate = access.schedules[0].scheduleDefinitions[0].validTo

        // With a validTo date there are four ENTRANCE_AND_EXIT rows: arrival date, departure date,
        // arrival time and departure time. Without one there are only two ENTRANCE_ONLY arrival
        // rows.
        if (validToDate != null) {
            val validToDay = validToDate.dayOfMonth().asString
            val validToMonth = validToDate.toString("MMM", Locale.ENGLISH)
            val validToYear = validToDate.year().asString
            val validToTime = validToDate.toString("HH:mm", Locale.ENGLISH)
            actorModels.add(ActorModel(validFromDay, validFromMonth, validFromYear, R.string.arrival_date, R.drawable.ic_calendar, ActorViewType.ENTRANCE_AND_EXIT))
            actorModels.add(ActorModel(validToDay, validToMonth, validToYear, R.string.departure_date, R.drawable.ic_calendar, ActorViewType.ENTRANCE_AND_EXIT))
            actorModels.add(ActorModel(validFromTime, null, null, descriptionRes = R.string.arrival_time, iconRes = R.drawable.ic_clock, type = ActorViewType.ENTRANCE_AND_EXIT))
            actorModels.add(ActorModel(validToTime, null, null, descriptionRes = R.string.departure_time, iconRes = R.drawable.ic_clock, type = ActorViewType.ENTRANCE_AND_EXIT))
        } else {
            actorModels.add(ActorModel(validFromDay, validFromMonth, validFromYear, R.string.arrival_date, R.drawable.ic_calendar, ActorViewType.ENTRANCE_ONLY))
            actorModels.add(ActorModel(validFromTime, null, null, descriptionRes = R.string.arrival_time, iconRes = R.drawable.ic_clock, type = ActorViewType.ENTRANCE_ONLY))
        }

        // The plate row is ADD_VEHICLE_NO when plateNo is null or empty and EDIT_VEHICLE_NO
        // otherwise; both rows use the same description text.
        actorModels.add(ActorModel(null, null, null, descriptionRes = R.string.gates, iconRes = R.drawable.ic_gate, type = ActorViewType.VIEW_GATES))
        if (actor.plateNo == null || actor.plateNo!!.isEmpty()) {
            actorModels.add(ActorModel(actor.plateNo, null, null, descriptionRes = R.string.add_vehicle_number_plate, iconRes = R.drawable.ic_gate, type = ActorViewType.ADD_VEHICLE_NO))
        } else {
            actorModels.add(ActorModel(actor.plateNo, null, null, descriptionRes = R.string.add_vehicle_number_plate, iconRes = R.drawable.ic_gate, type = ActorViewType.EDIT_VEHICLE_NO))
        }
        actorModels.add(ActorModel(actor.pinCode, null, null, descriptionRes = R.string.pin, iconRes = R.drawable.ic_pin, type = ActorViewType.SECONDARY))

        // The unloading-area and recipient rows are added only when those values are present.
        access.unloadingArea?.run {
            actorModels.add(ActorModel(access.unloadingArea, null, null, descriptionRes = R.string.unloading_area, iconRes = R.drawable.ic_unload, type = ActorViewType.SECONDARY))
        }

        access.recipientName?.run {
            actorModels.add(ActorModel(access.recipientName, access.recipientPhone, access.recipientCompany, descriptionRes = R.string.recipient, iconRes = R.drawable.ic_building, type = ActorViewType.RECIPIENT))
        }

        val gateModels = ArrayList<GateModel>()
        var countDown: CountDown? = null
        // When access is granted now, there is one GateModel per access whose checkPointID appears
        // in currentlyPermittedCheckpoints, with no deduplication. Otherwise there are no gates,
        // and a countdown to the first permitting checkpoint's validFrom, converted to the device
        // zone, is built with its preFlex. With no such checkpoint, countDown stays null.
        val isAccessGranted = actor.isCurrentlyPermittedAccess
        if (isAccessGranted) {
            val permittedAccessList = actor.accessList.filter { candidate ->
                actor.currentlyPermittedCheckpoints!!.any { it == candidate.checkPointID }
            }
            for (permittedAccess in permittedAccessList) {
                val gateModel = GateModel(permittedAccess.checkpoint, permittedAccess.checkPointID)
                gateModels.add(gateModel)
            }
        } else {
            actor.firstPermittingCheckpointID?.run {
                val access = actor.accessList.first { it.checkPointID == actor.firstPermittingCheckpointID }
                val preFlex = access.schedules[0].scheduleDefinitions[0].preFlex
                val actualTime = access.schedules[0].scheduleDefinitions[0].validFrom!!.withZone(DateTimeZone.getDefault())
                countDown = CountDown(actualTime, time, preFlex)
            }
        }
        return ActorResponseWrapper(actorModels, gateModels, countDown)
    }

}
