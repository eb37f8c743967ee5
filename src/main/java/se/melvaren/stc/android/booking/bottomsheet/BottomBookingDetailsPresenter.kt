/*
 * Presenter for a booking-details bottom sheet. It relays delete and update clicks onto the shared
 * RxBus, finds a booking's unloading area in the local database, and sends an edited
 * direct-delivery booking to the API. updateDirectDelivery builds its request from fromDate,
 * toDate, fromTime, toTime and selectedUnloadinArea, so these must be set before it runs. On
 * success it posts "bottom_sheet_wa_update" on the bus. The init subscription waits for
 * "bottom_sheet_wa_update_done", reloads the event for currentEvent and pushes a REFRESH message
 * to the UI. One cached instance is shared through getInstance until destroy clears it.
 */
package se.melvaren.stc.android.booking.bottomsheet

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

import se.melvaren.stc.android.R
import se.melvaren.stc.android.base.BasePresenter
import se.melvaren.stc.android.booking.calendar.weekview.model.Event
import se.melvaren.stc.android.booking.create.UnloadingAreaSelection
import se.melvaren.stc.android.config.Error
import se.melvaren.stc.android.config.RxBus
import se.melvaren.stc.android.config.SharedPrefManager
import se.melvaren.stc.android.config.applySchedulers
import se.melvaren.stc.android.config.applyTokenRefreshForUser
import se.melvaren.stc.android.config.type
import se.melvaren.stc.android.database.STCDatabase
import se.melvaren.stc.android.database.entites.TableBookingUnloadingArea
import se.melvaren.stc.android.net.StcAPI
import se.melvaren.stc.android.net.model.Access
import se.melvaren.stc.android.net.model.AccessSets
import se.melvaren.stc.android.net.model.ActorDirectRequestBody
import se.melvaren.stc.android.net.model.ActorSearch
import se.melvaren.stc.android.net.model.ScheduleParts
import se.melvaren.stc.android.net.model.Schedules

/**
 * The private constructor makes getInstance the only way to obtain a presenter, which keeps a
 * single bus subscription alive per cached instance.
 */
class BottomBookingDetailsPresenter private constructor(
    private val bus: RxBus,
    private val api: StcAPI,
    private val spManager: SharedPrefManager,
    private val database: STCDatabase
) : BasePresenter<BottomBookingDetailsMessage>(bus) {
    private var disposable: CompositeDisposable? = null
    var actorSearch: ActorSearch? = null
    /**
     * The date fields give the yyyy-MM-dd part and the time fields give the HH:mm:ss part of the
     * schedule that updateDirectDelivery sends.
     */
    var fromDate: DateTime? = null
    var toDate: DateTime? = null
    var fromTime: DateTime? = null
    var toTime: DateTime? = null
    var fromDateTime: DateTime? = null
    var toDateTime: DateTime? = null
    /**
     * This must be set before a "bottom_sheet_wa_update_done" message arrives, because the init
     * subscription dereferences it and its waNotificationId with !!.
     */
    var currentEvent: Event? = null
    var selectedUnloadinArea: TableBookingUnloadingArea? = null
    /**
     * This holds the UnloadingAreaID of the last area matched by getUnloadingArea and keeps its
     * previous value when nothing matches.
     */
    var selectedUnloadinAreaIndex: String = ""
    private var messageSubscription: Disposable? = null
    /**
     * Any bus subscriber listening for UpdateBookingDetails receives this, and the button string
     * tells them which action was taken.
     */
    fun clickDelete(bottomSheetDelete: String, currentEvent: Event) {
        println("99999999")
        bus.send(UpdateBookingDetails(bottomSheetDelete, currentEvent))
    }
    fun updateBooking(bottomSheetUpdate: String, currentEvent: Event) {
        bus.send(UpdateBookingDetails(bottomSheetUpdate, currentEvent))
    }

    /**
     * Scans every stored unloading area for the first one whose ID equals the unloadingAreaID of
     * the first access entry. Given areas A1 and A2 and an access ID of A2, it stores A2 in both
     * selection fields and returns a selection with selectedItem A2. It returns null and leaves
     * the fields unchanged when nothing matches. An empty accessList throws.
     */
    fun getUnloadingArea(actorSearch: ActorSearch): UnloadingAreaSelection? {
        val unloadingAreasDao = database.unloadingAreaBookingDAO()!!
        val unloadingAreas = unloadingAreasDao.all!!
        for (unloadingArea in unloadingAreas) {
            if (unloadingArea.UnloadingAreaID == (actorSearch.accessList.get(0) as Access).unloadingAreaID ){
                selectedUnloadinArea = unloadingArea
                selectedUnloadinAreaIndex=unloadingArea.UnloadingAreaID!!
                return UnloadingAreaSelection().apply {
                    selectedItem = unloadingArea.UnloadingAreaID!!
                    selectedUnloadingAreas = unloadingArea
                }
            }
        }
    return null
    }

    /**
     * With the default showErrorIfInvalidData of false, a missing area returns silently without
     * any toast.
     */
    fun updateDirectDelivery(showErrorIfInvalidData: Boolean = false,actorSearch: ActorSearch) {
        if (selectedUnloadinArea == null) {
            if (showErrorIfInvalidData) showToast(R.string.unloading_area_required)
            return
        }
        showProgress(R.string.requesting)
        // defer reads spManager.userToken on each subscription instead of when the chain is built.
        val observable = Observable.defer {
            Observable.just(
                spManager.userToken
            )
        }
            .flatMap { token: String ->
                val newScheduleParts = ScheduleParts(
                    fromDate!!.toString(DateTimeFormat.forPattern("yyyy-MM-dd"))+"T"+fromTime!!.toString(
                        DateTimeFormat.forPattern("HH:mm:ss")
                    ),
                    toDate!!.toString(DateTimeFormat.forPattern("yyyy-MM-dd"))+"T"+toTime!!.toString(
                        DateTimeFormat.forPattern("HH:mm:ss")
                    ),
                    PreFlex = actorSearch!!.accessList!!.get(0).schedules.get(0).scheduleDefinitions.get(0).preFlex
                )
                // The ScheduleParts above joins date and time with a "T", so a fromTime of 08:30
                // ends in "T08:30:00". Its PreFlex is copied from the first definition of the
                // first schedule of the first access.
                val access = actorSearch.accessList.get(0)
                // This mutates the access object held inside actorSearch, so the caller's copy
                // carries the selected area afterwards.
                access.unloadingAreaID = selectedUnloadinArea!!.UnloadingAreaID!!
                val newAccessList = ArrayList<Access>()
                newAccessList.add(access)
                // The accessList of actorSearch is reduced to only its first access, and any
                // further entries are dropped.
                actorSearch.accessList = arrayListOf()
                actorSearch.accessList = newAccessList

                val scheduleList = ArrayList<ScheduleParts>()
                scheduleList.add(newScheduleParts)

                val schedules = Schedules(
                    scheduleList,""
                )
                val newSchedulesList = ArrayList<Schedules>()
                newSchedulesList.add(schedules)

                // Container and recipient details come from the first access, and
                // RequestedResources is sent empty.
                val accessSets = AccessSets(
                    Schedules = newSchedulesList,
                    DestinationContainerID = access!!.destinationContainerId,
                    UnloadingAreaID = selectedUnloadinArea!!.UnloadingAreaID,
                    RecipientName = access.recipientName,
                    RecipientCompany = access.recipientCompany,
                    RecipientPhone = access!!.recipientPhone,
                    RequestedResources = arrayListOf()
                )
                val accessSetList=java.util.ArrayList<AccessSets>()
                accessSetList.add(accessSets)
                // Apart from AccessSets, every field is copied unchanged from actorSearch.
                val requestBody =   ActorDirectRequestBody(
                    ActorType = actorSearch!!.actorType!!,
                    Email = actorSearch!!.email,
                    Comment = actorSearch!!.comment,
                    PinCode = actorSearch!!.pinCode,
                    Phone = actorSearch!!.phone,
                    MaxUsageTimes = actorSearch!!.maxUsageTimes,
                    NoOfDeliveries = actorSearch!!.noOfDeliveries,
                    UnloadingTimeInMins = actorSearch!!.unloadingTimeInMins,
                    AccessSets = accessSetList,
                    PackageGroups = actorSearch!!.packageGroups,
                    IsLocked =actorSearch!!.isLocked
                )
                      // The response is paired with the token used for it, though the success
                      // handler below ignores the emitted value.
                      api.updateBookings(
                          token,
                          actorSearch!!.actorID!!,
                          requestBody
                      ).flatMap { Observable.just(Pair(token, it)) }


                }



        applySchedulers(applyTokenRefreshForUser(observable, api, spManager))

            .subscribe({
                // Success does not hide the progress shown earlier. Progress is hidden only when a
                // "bottom_sheet_wa_update_done" message reaches the init subscription.
                bus.send(UpdateBookingDetails("bottom_sheet_wa_update", null))
            },
                {error ->
                    hideProgress()
                    handleError(error.type())

                }
            )

    }


    /**
     * Network errors show a network toast. Unauthorized or invalid-credential errors clear stored
     * preferences and route to login. Every other error shows a generic toast.
     */
    private fun handleError(error: Error) = when (error) {
        Error.NETWORK_ERROR -> showToast(R.string.network_error)
        Error.UNAUTHORIZED, Error.INVALID_CREDENTIALS -> notifyLoginRequired()
        else -> showToast(R.string.something_went_wrong)
    }
    /**
     * spManager is cleared before the UI is told to go to login.
     */
    private fun notifyLoginRequired() {
        spManager.clear()
        sendMessageToUI(BottomBookingDetailsMessage(BottomBookingDetailsMessage.GO_TO_LOGIN))
    }
    /**
     * The UI message codes are -3 for a toast, -1 to show progress and -2 to hide it, each with an
     * optional string resource.
     */
    private fun showToast(resId: Int) = sendMessageToUI(
        BottomBookingDetailsMessage(-3, resId)
    )

    private fun showProgress(resId: Int) =
        sendMessageToUI(BottomBookingDetailsMessage(-1, resId))

    private fun hideProgress() =
        sendMessageToUI(BottomBookingDetailsMessage(-2))

    /**
     * Clearing the cache makes the next getInstance build a new presenter with a fresh bus
     * subscription, and disposing messageSubscription stops this instance from reacting to later
     * bus messages.
     */
    override fun destroy() {
        cachedPresenter = null
        if (messageSubscription != null) {
            messageSubscription!!.dispose()
        }
        if (disposable != null) {
            if (!disposable!!.isDisposed) {
                disposable!!.dispose()
            }
        }
    }
    companion object {
        private var cachedPresenter: BottomBookingDetailsPresenter? = null
        /**
         * Once an instance is cached, later calls return it and ignore the arguments passed in.
         */
        fun getInstance(
            bus: RxBus,
            stcAPI: StcAPI,
            spManager: SharedPrefManager,
            database: STCDatabase
        ): BottomBookingDetailsPresenter {
            if (cachedPresenter == null) {
                cachedPresenter = BottomBookingDetailsPresenter(bus, stcAPI, spManager, database)
            }
            return cachedPresenter!!
        }
    }
    /**
     * btnType carries the action string that subscribers compare against. event is null for the
     * update-finished notices.
     */
    class UpdateBookingDetails constructor(val btnType:String,val event: Event?)
    init {
        selectedUnloadinAreaIndex = ""
        /**
         * Messages are handled on the Android main thread. Only UpdateBookingDetails carrying
         * "bottom_sheet_wa_update_done" is acted on, so the "bottom_sheet_wa_update" this
         * presenter sends is ignored here.
         */
        messageSubscription = bus.toObservable()
            .observeOn(AndroidSchedulers.mainThread()).subscribe {  message ->
                when (message) {
                    is UpdateBookingDetails -> {
                        if (message.btnType=="bottom_sheet_wa_update_done"){
                            // This loads the stored events for the WA notification ID. Only the
                            // first row is sent to the UI with REFRESH and the flag true, and when
                            // none is found only the progress is hidden.
                            var accessData =database.eventDAO()!!.getEventByWAId(currentEvent!!.waNotificationId!!)
                            if(!accessData.isEmpty()){
                                sendMessageToUI(BottomBookingDetailsMessage(BottomBookingDetailsMessage.REFRESH, accessData.get(0) ,true))
                            }
                            hideProgress()
                        }
                    }
                }
            }

    }


}
