/*
 * Loads the detail of one booking notification, keyed by date, container and notification id, and
 * serves it to the UI. requestNotification first checks NotificationTransfer's cache; on a miss it
 * fetches the notifications in a window around the date, puts each package group's images into
 * goodsImages or docImages, and stores the match in the transfer. updateArrival sends a copy of
 * the cached notification carrying the actor's pin code and the arrival time, then forces a
 * refresh. Every result and status goes out as a NotificationDetailMessage. One presenter lives in
 * the companion until destroy clears it together with the transfer cache.
 */
package se.melvaren.stc.android.notification.detail

import android.annotation.SuppressLint
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import io.reactivex.Observable
import org.joda.time.DateTime
import org.joda.time.LocalDateTime
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.ISODateTimeFormat
import se.melvaren.stc.android.R
import se.melvaren.stc.android.base.BasePresenter
import se.melvaren.stc.android.base.DialogDescriptor
import se.melvaren.stc.android.base.DialogType
import se.melvaren.stc.android.config.BLCPermissions
import se.melvaren.stc.android.config.DateTimeConverter
import se.melvaren.stc.android.config.Error
import se.melvaren.stc.android.config.LocalDateTimeConverter
import se.melvaren.stc.android.config.RxBus
import se.melvaren.stc.android.config.SharedPrefManager
import se.melvaren.stc.android.config.applySchedulers
import se.melvaren.stc.android.config.applyTokenRefreshForUser
import se.melvaren.stc.android.config.generatePermissions
import se.melvaren.stc.android.config.resolveLocale
import se.melvaren.stc.android.config.type
import se.melvaren.stc.android.database.STCDatabase
import se.melvaren.stc.android.net.StcAPI
import se.melvaren.stc.android.net.model.Notification
import se.melvaren.stc.android.net.model.PackageGroup
import se.melvaren.stc.android.net.model.PackageGroupImage
import se.melvaren.stc.android.notification.detail.edit.PackageGroupPhotoModel
import se.melvaren.stc.android.notification.overview.UpdateNotificationMessage

@SuppressLint("CheckResult")
class NotificationDetailPresenter private constructor(
    private val bus: RxBus,
    private val api: StcAPI,
    private val spManager: SharedPrefManager,
    private val date: String,
    private val containerId : String,
    private val notificationId: String,
    private val database: STCDatabase,
    private val actorId:String?
):BasePresenter<NotificationDetailMessage> (bus){

    /**
     * Last detail sent to the UI; a refresh sets it to null before fetching, and the success
     * callback fills it.
     */
    private var notificationDetail: NotificationDetailUIModel? = null
    /**
     * Set only after an arrival update succeeds; destroy reads it to ask the overview to reload
     * this date.
     */
    var isUpdated = false

    /**
     * Blocks overlapping fetches; both subscribe callbacks reset it, so a failed request does not
     * lock later calls.
     */
    private var isRequesting = false

    fun requestNotification(isRefresh: Boolean = false){
        // The loader is shown before the in-flight check, so a repeated call during a request
        // leaves hiding it to the running request's callback.
        showLoader()
        if (isRequesting) return
        if (isRefresh || notificationDetail == null) {
            notificationDetail = null
            isRequesting = true
            // defer reads spManager.userToken when the chain is subscribed, not when it is built.
            val request = Observable.defer { Observable.just(spManager.userToken) }.flatMap {
                    val transfer = NotificationTransfer.getInstance()
                    // A refresh empties the whole transfer cache, so the lookup below misses and a
                    // network fetch follows.
                    if(isRefresh)transfer.clear()
                    val cachedDetail = transfer.getNotificationDetailUIModel(containerId, notificationId, date)
                    if(cachedDetail!=null){
                        Observable.just(cachedDetail)
                    }else{
                        val formatter  = ISODateTimeFormat.dateTime()
                        val dtStr = date
                        // Window runs from midnight two days before the date to the last
                        // millisecond of two days after, in the default zone; removing "Z" only
                        // changes the text when that zone prints as UTC.
                        val dt = DateTime.parse(dtStr, DateTimeFormat.forPattern("yyyy-MM-dd"))
                        val plusDays = dt.withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59).withMillisOfSecond(999).plusDays(2)
                        val to = plusDays.toString(formatter).replace("Z","")

                        val minusDays = DateTime.parse(dtStr, DateTimeFormat.forPattern("yyyy-MM-dd")).minusDays(2)
                        val fromDate = minusDays.toString(formatter).replace("Z","")

                        // The query uses spManager.selectedContainerID, while the result is cached
                        // under this presenter's containerId.
                        api.getBookingNotifications(it, spManager.selectedContainerID!!,fromDate, to).flatMap {
                            // No notification with a matching id becomes the "no_notification"
                            // error, which the error callback turns into a dialog.
                            it.find {notification->
                                notificationId == notification.notificationId
                            }?.let {
                                // Images of top-level groups and of every actor's groups are
                                // sorted before populating, so the cached UI model sees them.
                                it.packageGroups.forEach {packageGroup->
                                    assignImagesToPackageGroup(packageGroup,packageGroup.images)
                                }
                                it.actors.forEach {
                                    it.packageGroups.forEach {packageGroup->
                                        assignImagesToPackageGroup(packageGroup,packageGroup.images)
                                    }
                                }
                                transfer.populateNotification(it, containerId, date, resolveLocale(spManager))
                                // The !! relies on populateNotification storing the model under
                                // the same three keys used here.
                                Observable.just(transfer.getNotificationDetailUIModel(containerId,notificationId,date)!!)
                            } ?: Observable.error<NotificationDetailUIModel> {IllegalStateException("no_notification")}
                        }
                    }
                }

            request
                .applyTokenRefreshForUser(api, spManager)
                .applySchedulers()
                .subscribe({
                    hideLoader()
                    isRequesting = false
                    notificationDetail = it
                    sendMessageToUI(NotificationDetailMessage(notificationDetail!!))
                },{
                    hideLoader()
                    isRequesting = false
                    // Recognised by type and message text together, so this string must match the
                    // one raised in the fetch.
                    if(it is IllegalStateException && it.message == "no_notification"){
                        val dialogDescriptor = DialogDescriptor(DialogType.POSITIVE, R.string.sorry, R.string.problem_loading_detail, R.string.ok)
                        // Code 5 carries a dialog instead of a detail.
                        sendMessageToUI(NotificationDetailMessage(5,dialogDescriptor))
                    }else{
                        handleError(it.type())
                    }

                })
        } else {
            // Detail is already loaded and no refresh was asked, so it is resent without any
            // network call.
            hideLoader()
            sendMessageToUI(NotificationDetailMessage(notificationDetail!!))
        }
    }

    fun requestPackageGroupForPosition(position: Int){
        // With three groups, positions 0 to 2 send a model; -1, 3 or a missing detail send
        // nothing.
        notificationDetail?.packageGroups?.also{packageGroups ->
            if(packageGroups.isNotEmpty() && position < packageGroups.count() && position >= 0){
                val packageUIModel = NotificationPackageUIModel(packageGroups[position], position)
                sendMessageToUI(NotificationDetailMessage(packageUIModel))
            }
        }
    }

    fun updateArrival(arrivalTime: DateTime){
        // Reads the cached notification; when it is absent the elvis below only refreshes and no
        // update is sent.
        val notification = NotificationTransfer.getInstance().getNotification(containerId, notificationId, date)
        notification?.also{
            showProgress(R.string.updating)
            // The related actor is fetched first so its pinCode can go into the update; the token
            // is paired with it for the next step.
            Observable.defer { Observable.just(spManager.userToken) }.flatMap { token ->
                api.getRelatedActor(token, it.relatedActorId!!).flatMap { actor ->
                    Observable.just(token to actor)
                }
            }.flatMap { (token, actor) ->
                val gson = GsonBuilder().registerTypeAdapter(object : TypeToken<DateTime>(){}.type,
                        DateTimeConverter()).registerTypeAdapter(object : TypeToken<LocalDateTime>(){}.type,
                        LocalDateTimeConverter()).create()
                // A Gson round trip with the date converters builds a separate Notification, so
                // setting pinCode and actualArrival leaves the cached one untouched.
                val toJson = gson.toJson(it)
                val copyNotification = gson.fromJson(toJson, Notification::class.java)
                copyNotification.pinCode = actor.pinCode
                copyNotification.actualArrival = arrivalTime.toLocalDateTime()

                // andThen turns the Completable into a one-item Observable so the success callback
                // runs.
                api.updateNotification(token, containerId, notificationId, copyNotification)
                        .andThen(Observable.just("Success"))
            }
                   .applyTokenRefreshForUser(api, spManager)
                   .applySchedulers()
                   .subscribe( {
                       hideProgress()
                       isUpdated = true
                       // The refresh replaces the cached detail with the server's updated version.
                       requestNotification(true)
                       showToast(R.string.marked_as_arrived)
                   }, {
                       hideProgress()
                       handleError(it.type())
                   })
        }?:requestNotification(true)
    }

    private fun notifyLoginRequired(){
        // Stored preferences are cleared before code 4 tells the UI that login is required.
        spManager.clear()
        sendMessageToUI(NotificationDetailMessage(4))
    }

    /**
     * Unauthorized and invalid credentials both log out; any kind other than network error shows a
     * generic toast.
     */
    private fun handleError(error: Error){
        when (error){
            Error.NETWORK_ERROR -> {showToast(R.string.network_error)}
            Error.UNAUTHORIZED-> notifyLoginRequired()
            Error.INVALID_CREDENTIALS -> notifyLoginRequired()
            else -> showToast(R.string.something_went_wrong)
        }
    }

    private fun assignImagesToPackageGroup(group:PackageGroup, images:List<PackageGroupImage>){
        // Type 1 images go to goodsImages and type 2 to docImages; other types are ignored, lists
        // are created on first use, and a list that is not a MutableList gets no additions.
        images.filter { it.type == 1 }.forEach {image->
            if(group.goodsImages == null)group.goodsImages = arrayListOf()
            (group.goodsImages as? MutableList)?.add(PackageGroupPhotoModel(image.imageId, image.path, false))
        }
        images.filter { it.type == 2 }.forEach {image->
            if(group.docImages == null)group.docImages = arrayListOf()
            (group.docImages as? MutableList)?.add(PackageGroupPhotoModel(image.imageId, image.path, false))
        }
    }

    /**
     * UI codes used here: 1 and 2 show and hide the loader, -1 and -2 show and hide progress with
     * text, -3 shows a toast.
     */
    private fun showLoader(){
        sendMessageToUI(NotificationDetailMessage(1))
    }

    private fun hideLoader(){
        sendMessageToUI(NotificationDetailMessage(2))
    }

    private fun showToast(messguageId: Int){
        sendMessageToUI(NotificationDetailMessage(-3, messguageId))
    }

    private fun showProgress(message: Int){
        sendMessageToUI(NotificationDetailMessage(-1, message))
    }

    private fun hideProgress(){
        sendMessageToUI(NotificationDetailMessage(-2))
    }

    override fun destroy() {
        // The overview is told only when an update happened and a token is still stored; a null
        // token throws here.
        if(spManager.userToken!!.isNotEmpty() && isUpdated) {
            bus.send(UpdateNotificationMessage(date))
        }
        NotificationTransfer.getInstance().clear()
        // Clearing the singleton makes the next getInstance build a presenter with fresh
        // arguments.
        cachedPresenter = null
    }

    companion object {
        private var cachedPresenter: NotificationDetailPresenter? = null
        fun getInstance(bus: RxBus, api: StcAPI, spManager: SharedPrefManager, date: String, containerId: String, notificationId: String, database: STCDatabase, actorId: String? = null): NotificationDetailPresenter {
            // An existing instance is returned as is, ignoring the arguments passed, even a
            // different notificationId or date.
            if(cachedPresenter == null){
                cachedPresenter = NotificationDetailPresenter(bus, api, spManager, date, containerId, notificationId, database, actorId)
            }
            return cachedPresenter!!
        }
    }

    fun getPermissions():BLCPermissions{
       // Builds permissions from all stored permission rows, reading the database on the calling
       // thread.
       return database.permissionDAO()!!.getAll()!!.generatePermissions()
    }
}
