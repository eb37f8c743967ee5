/*
 * Holds the form state of a notification or booking that is being created or edited, turns it into
 * server calls, and reports progress and results to the UI as numbered NewNotificationMessage
 * values sent on the bus. processSave picks a flow from selectedContainerType and from whether the
 * call is a booking or an update. Each flow checks the form fields, then chains reactive steps:
 * read the user token, fetch container data, generate a PIN or reuse the booking's PIN, upload
 * internal images, and post or update the notification or booking. The update flows compare
 * currentPackageGroups with the edited packageGroups and send one delete, add or update call for
 * each difference before the booking itself is updated. A single instance lives in the companion
 * object, so every field keeps its value across calls until destroy() clears it.
 */
package se.melvaren.stc.android.notification.new_

import io.reactivex.Observable
import java.io.File
import java.util.concurrent.Callable
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.ISODateTimeFormat
import se.melvaren.stc.android.R
import se.melvaren.stc.android.base.BasePresenter
import se.melvaren.stc.android.config.Error
import se.melvaren.stc.android.config.RxBus
import se.melvaren.stc.android.config.SharedPrefManager
import se.melvaren.stc.android.config.applySchedulers
import se.melvaren.stc.android.config.applyTokenRefreshForUser
import se.melvaren.stc.android.config.type
import se.melvaren.stc.android.database.STCDatabase
import se.melvaren.stc.android.database.entites.TableBookingUnloadingArea
import se.melvaren.stc.android.database.entites.TableCheckPointsBooking
import se.melvaren.stc.android.net.StcAPI
import se.melvaren.stc.android.net.model.AccessSets
import se.melvaren.stc.android.net.model.AccessSetsForCheckpoint
import se.melvaren.stc.android.net.model.Actor
import se.melvaren.stc.android.net.model.ActorDirectRequestBody
import se.melvaren.stc.android.net.model.ActorPassRequestBody
import se.melvaren.stc.android.net.model.ActorSearch
import se.melvaren.stc.android.net.model.CreateNotificationRequest
import se.melvaren.stc.android.net.model.Notification
import se.melvaren.stc.android.net.model.PackageGroup
import se.melvaren.stc.android.net.model.PackageGroupImage
import se.melvaren.stc.android.net.model.PackageGroupImageRequest
import se.melvaren.stc.android.net.model.PackageItem
import se.melvaren.stc.android.net.model.ScheduleParts
import se.melvaren.stc.android.net.model.Schedules
import se.melvaren.stc.android.net.model.User
import se.melvaren.stc.android.notification.detail.NotificationTransfer
import se.melvaren.stc.android.notification.detail.edit.PackageGroupPhotoModel

/**
 * The constructor is private, so callers go through getInstance. parentContainerId is used only by
 * the mark-as-arrived step of save, to list and update notifications. The other flows take their
 * container from containerId or from spManager.selectedContainerID.
 */
class NewNotificationPresenter private constructor(

    private val bus: RxBus,
    private val parentContainerId: String,
    private val api: StcAPI,
    private val spManager: SharedPrefManager,
    private val database: STCDatabase

) : BasePresenter<NewNotificationMessage>(bus) {

    companion object {

        /**
         * The one live presenter. It is null before the first getInstance call and again after
         * destroy() resets it.
         */
        private var instance: NewNotificationPresenter? = null

        /**
         * Creates the presenter only when none exists. While one exists, later calls ignore their
         * arguments and return the existing instance with all its form state. Example: two screens
         * that pass different parentContainerId values both get the first value until destroy()
         * runs.
         */
        fun getInstance(
            bus: RxBus,
            parentContainerId: String,
            api: StcAPI,
            spManager: SharedPrefManager,
            database: STCDatabase
        ): NewNotificationPresenter {
            if (instance == null) {
                instance = NewNotificationPresenter(
                    bus,
                    parentContainerId,
                    api,
                    spManager,
                    database
                )
            }
            return instance!!
        }
    }

    /**
     * Setting the container to any different value, including a change from null, empties
     * packageGroups, so groups prepared for one container are not sent with another. Example:
     * changing from A to B clears the list; setting A again over A keeps it.
     */
    var containerId: String? = null
        set(value) {
            if (field != value) {
                packageGroups.clear()
            }
            field = value
        }

    var containerNamme: String? = null
    /**
     * save, saveDirectBLC and onAddPackageGroupClicked all require this value. save also derives
     * three things from it: the estimated arrival, the search window for marking arrival, and the
     * date string sent with the success message.
     */
    var date: DateTime? = null
    /**
     * On success, every flow except save sets this to true. destroy() reads it to decide whether
     * to broadcast UpdateNewNotificationMessage.
     */
    var isUpdated = false
    var isLocked: Boolean = false
    /**
     * The slot flows send slotIsLocked as IsLocked and the pass flows send passIsLocked, so each
     * booking kind keeps its own lock flag.
     */
    var slotIsLocked: Boolean = false
    var passIsLocked: Boolean = false
    /**
     * When true, save follows notification creation with a lookup and an update that records the
     * actual arrival. The other flows ignore this flag.
     */
    var shouldMarkAsArrived: Boolean = false
    /**
     * save and saveDirectBLC copy this into CreateNotificationRequest. The booking flows do not
     * send it.
     */
    var isExpress: Boolean = false
    /**
     * Copied into PreFlex on every ScheduleParts that the slot and pass flows build, both for
     * create and for update.
     */
    var preFlex: Int = 0

    var notificationId: String? = null

    /**
     * Asks the UI, through message code 2, to open package group entry. The flags and the given
     * groups pass through unchanged. A container and a date are checked first, so even booking
     * flows need both set before groups can be added.
     */
    fun onAddPackageGroupClicked(
        isBooking: Boolean,
        isUpdate: Boolean = false,
        packageGroups: List<PackageGroup> = ArrayList()
    ) {
        if (containerId.isNullOrEmpty() || date == null) {
            showToast(R.string.container_date_required)
            return
        }

        sendMessageToUI(
            NewNotificationMessage(
                2,
                isBooking,
                isUpdate,
                packageGroups
            )
        )
    }

    /**
     * Sends message code 3 with no payload. No other method here uses this code.
     */
    fun onCancelClicked() {
        sendMessageToUI(NewNotificationMessage(3))
    }

    /**
     * Sends message code 4. When showErrorIfInvalidData is false, every validation step in the
     * save flows calls this instead of showing a toast, so a save of incomplete data without error
     * display leaves the screen silently.
     */
    fun goBack() {
        sendMessageToUI(NewNotificationMessage(4))
    }

    /**
     * Routes by selectedContainerType. BLC goes to saveDirectBLC for bookings and to save
     * otherwise. SLOT and PASS create a new booking unless isUpdate is set. Any other value,
     * including the empty default, falls back to save. isBooking matters only for BLC, and
     * isUpdate only for SLOT and PASS.
     */
    fun processSave(
        showErrorIfInvalidData: Boolean = false,
        isBooking: Boolean = false,
        isUpdate: Boolean = false,
        actorSearch: ActorSearch? = null
    ) {
        if (selectedContainerType == "BLC") {
            if (isBooking) {
                saveDirectBLC(showErrorIfInvalidData)
            } else {
                save(showErrorIfInvalidData)
            }
        } else if (selectedContainerType == "SLOT") {
            if (!isUpdate) {
                saveDirectDelivery(showErrorIfInvalidData)
            } else {
                // An update needs the existing booking's actorSearch. The !! throws if an update
                // is requested without one, and the same applies to the PASS update below.
                updateDirectDelivery(showErrorIfInvalidData, actorSearch!!)
            }
        } else if (selectedContainerType == "PASS") {
            if (!isUpdate) {
                savePass(showErrorIfInvalidData)
            } else {
                updatePass(showErrorIfInvalidData, actorSearch!!)
            }
        } else
            save(showErrorIfInvalidData)
    }

    /**
     * Creates a notification for containerId. When containerId is empty or date is null, no
     * request is made. Otherwise the reactive chain below runs, and the result is either the new
     * notification id with the date, or an error mapped by handleError.
     */
    private fun save(showErrorIfInvalidData: Boolean = false) {
        if (containerId.isNullOrEmpty() || date == null) {
            // With showErrorIfInvalidData the user sees which field is missing. Without it the
            // screen is left through goBack(). Every flow uses this choice.
            if (showErrorIfInvalidData) {
                showToast(R.string.container_date_required)
            } else {
                goBack()
            }
            return
        }

        // Progress is shown before the chain starts and hidden in both subscribe callbacks.
        // Because of defer, the token is read from spManager when the chain is subscribed, not
        // when it is built. The token is then carried in the Pair and Triple values, so every
        // later step uses the same token.
        showProgress(R.string.creating_notification)

        // register the notification for the container
        Observable
            // get the token
            .defer { Observable.just(spManager.userToken) }
            // get the public data for container
            .flatMap { token -> api.getContainer(token, containerId!!).flatMap { containerInfo -> Observable.just(Pair(token, containerInfo)) } }
            // generate pin
            .flatMap { tokenContainerInfoPair ->
                api.generatePin(tokenContainerInfoPair.first).flatMap { pin -> Observable.just(Triple(tokenContainerInfoPair.first, tokenContainerInfoPair.second, pin)) }
            }
            // upload package group images and make sure every group has a package item
            .flatMap { tokenContainerInfoPinTriple ->

                val imageUploadRequests = arrayListOf<Observable<String>>()
                // Runs for each group when the chain reaches this step. For each group it resets
                // imageUploads, queues an upload for each internal document and goods image, and
                // adds a placeholder item if the group has none. The uploads are only collected
                // here; concat below runs them.
                packageGroups.forEach { packageGroup ->

                    packageGroup.imageUploads = arrayListOf()

                    // Only images with isInternal set are uploaded. Images added by
                    // assignImagesToPackageGroup have it false and are skipped, so images already
                    // on the server are not sent again.
                    packageGroup.docImages?.let { images ->
                        images.filter { it.isInternal }.forEach { image ->
                            val file = File(image.url)
                            val part = MultipartBody.Part.createFormData("images", image.imageId, RequestBody.create(MediaType.parse("image/*"), file))
                            // When the upload answers, the returned name and folder are recorded
                            // as a Document entry in the group's imageUploads, which the
                            // notification request later carries. If uploadFile returns null, the
                            // safe calls skip that image. Each upload is wrapped in its own token
                            // refresh.
                            api.uploadFile(tokenContainerInfoPinTriple.first, "PACKAGEGROUP_DOCUMENT", part)?.flatMap {
                                // The extension is the text after the last dot, so a url ending in
                                // scan.pdf gives pdf. As with any substringAfterLast call without
                                // a default, a url with no dot yields the whole url.
                                val imageUpload = PackageGroupImageRequest(
                                    type = "Document",
                                    extension = image.url.substringAfterLast("."),
                                    fileName = it.imageName!!,
                                    folderPath = it.folderPath!!
                                )
                                (packageGroup.imageUploads as MutableList).add(imageUpload)
                                // The emitted value only marks completion; ignoreElements below
                                // discards it.
                                Observable.just("Success")
                            }?.applyTokenRefreshForUser(api, spManager)?.let { imageUploadRequests.add(it) }

                        }
                    }

                    // Goods images follow the same path as document images, with the
                    // PACKAGEGROUP_GOODS upload kind and a Goods entry type.
                    packageGroup.goodsImages?.let { images ->
                        images.filter { it.isInternal }.forEach { image ->
                            val file = File(image.url)
                            val part = MultipartBody.Part.createFormData("images", image.imageId, RequestBody.create(MediaType.parse("image/*"), file))
                            api.uploadFile(tokenContainerInfoPinTriple.first, "PACKAGEGROUP_GOODS", part)?.flatMap {
                                val imageUpload = PackageGroupImageRequest(
                                    type = "Goods",
                                    extension = image.url.substringAfterLast("."),
                                    fileName = it.imageName!!,
                                    folderPath = it.folderPath!!
                                )
                                (packageGroup.imageUploads as MutableList).add(imageUpload)
                                Observable.just("Success")
                            }?.applyTokenRefreshForUser(api, spManager)?.let { imageUploadRequests.add(it) }

                        }
                    }

                    // Each group must carry at least one package item. A null list is replaced and
                    // an empty list is filled, in both cases with one placeholder from
                    // createPackage. Groups that already have items are left as they are.
                    if (packageGroup.packageItems == null) {
                        packageGroup.packageItems = arrayListOf()
                        val pkgItem = createPackage()
                        (packageGroup.packageItems as MutableList).add(pkgItem)
                    } else {
                        if (packageGroup.packageItems != null && packageGroup.packageItems!!.isEmpty()) {
                            val pkgItem = createPackage()
                            (packageGroup.packageItems as MutableList).add(pkgItem)
                        }
                    }
                }

                // concat subscribes to the uploads one after another. ignoreElements with andThen
                // waits until all of them finish, so imageUploads is complete before the request
                // is built. One failed upload fails the whole chain and no notification is
                // created. An empty upload list completes at once. The new triple is reordered so
                // that second is the pin and third is the container info.
                Observable.concat(imageUploadRequests).ignoreElements()
                    .andThen(Observable.just(Triple(tokenContainerInfoPinTriple.first, tokenContainerInfoPinTriple.third, tokenContainerInfoPinTriple.second)))

            }
            // register notification
            .flatMap { tokenPubDataHashedPinTriple ->
                val notificationRequest =
                    CreateNotificationRequest(
                        destinationContainerId = containerId!!,
                        plateNo = plateNo,
                        pinCode = tokenPubDataHashedPinTriple.second,
                        estimatedArrival = date!!.toLocalDateTime(),
                        blcCheckpointId = tokenPubDataHashedPinTriple.third.checkpointId,
                        blcUnloadingAreaId = tokenPubDataHashedPinTriple.third.unloadingAreaId,
                        blcContainerId = tokenPubDataHashedPinTriple.third.containerId,
                        isExpress = isExpress,
                        email = email,
                        phone = phoneNumber,
                        packageGroups = packageGroups
                    )
                // The notification is posted under the container id that getContainer returned,
                // while destinationContainerId in the body is containerId. The BLC checkpoint,
                // unloading area and container fields also come from that container info. The
                // result pairs the token with the new notification id.
                api.createNotification(
                    tokenPubDataHashedPinTriple.first,
                    tokenPubDataHashedPinTriple.third.containerId!!, notificationRequest
                )
                    .flatMap { notificationId ->
                        Observable.just(
                            Pair(
                                tokenPubDataHashedPinTriple.first,
                                notificationId
                            )
                        )
                    }

            }
            // mark notification as arrived if required
            .flatMap { tokenNotificationIdPair ->
                if (shouldMarkAsArrived) {
                    // The search window runs from one day before date to the last millisecond of
                    // date's day. Example: a date at 10:30 gives a from value at 10:30 on the
                    // previous day and a to value at 23:59:59.999 on the same day.
                    val df = ISODateTimeFormat.dateTime()
                    // Both bounds are printed in ISO date-time format and any Z designator is
                    // removed, so a UTC value is sent without a zone suffix. Other offsets stay in
                    // the string.
                    val to = date!!.withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59).withMillisOfSecond(999).toString(df).replace("Z", "")
                    val from = date!!.minusDays(1).toString(df).replace("Z", "")
                    // Notifications are listed for parentContainerId, not containerId. The created
                    // one is then found among them by the id that createNotification returned.
                    api.getNotifications(
                        token = tokenNotificationIdPair.first,
                        containerId = parentContainerId,
                        fromDate = from,
                        toDate = to
                    )
                        // find the created notification
                        .flatMap { notifications: List<Notification> ->
                            val notification = notifications.find { notification -> notification.notificationId == tokenNotificationIdPair.second }
                            if (notification != null) {
                                Observable.just(notification)
                            } else {
                                // The Callable builds the exception only when the error is
                                // subscribed. If the new notification is not in the listed range,
                                // the chain ends here with an error even though createNotification
                                // already succeeded, and the failure goes to handleError.
                                Observable.error<Notification>(Callable { IllegalStateException("no_notification") })
                            }
                        }

                        // register the actor arrived to notification
                        .flatMap { notification ->
                            api.getRelatedActor(tokenNotificationIdPair.first, notification.relatedActorId!!).flatMap { actor -> Observable.just(Pair(notification, actor)) }
                        }.flatMap { notificationTransporterPair: Pair<Notification, Actor> ->
                            notificationTransporterPair.first.pinCode = notificationTransporterPair.second.pinCode
                            // The notification takes the related actor's pin code and the current
                            // time as its actual arrival, then is sent back through
                            // updateNotification. That call completes without a value, so andThen
                            // emits the notification id for the success callback.
                            notificationTransporterPair.first.actualArrival = DateTime.now().toLocalDateTime()
                            api.updateNotification(tokenNotificationIdPair.first, parentContainerId, tokenNotificationIdPair.second, notificationTransporterPair.first).andThen(Observable.just(tokenNotificationIdPair.second))
                        }
                } else {
                    // When arrival is not marked, the id from createNotification passes straight
                    // through to the success callback.
                    Observable.just(tokenNotificationIdPair.second)
                }
            }
            // apply common flow and notify result
            .applyTokenRefreshForUser(api, spManager)
            .applySchedulers()
            .subscribe(
                {
                    hideProgress()
                    // The success message carries the notification id and the date formatted as
                    // yyyy-MM-dd, with zero-padded month and day. Unlike the booking flows, save
                    // does not set isUpdated.
                    val dataStr = date!!.toString(DateTimeFormat.forPattern("yyyy-MM-dd"))
                    sendMessageToUI(NewNotificationMessage(it, dataStr))
                },
                {
                    // Errors from any step land here, including image uploads, the notification
                    // lookup and the arrival update. handleError shows a toast or forces a new
                    // login.
                    hideProgress()
                    handleError(it.type())
                }
            )
    }

    /**
     * Creates a notification like save, with three differences: it fetches the container from
     * spManager.selectedContainerID instead of containerId, it never marks arrival, and on success
     * it sets isUpdated and sends code 6 instead of returning the id. It still requires
     * containerId and date, because they become destinationContainerId and estimatedArrival.
     */
    private fun saveDirectBLC(showErrorIfInvalidData: Boolean = false) {
        if (containerId.isNullOrEmpty() || date == null) {
            if (showErrorIfInvalidData) {
                showToast(R.string.container_date_required)
            } else {
                goBack()
            }
            return
        }

        // Progress shown here is hidden again in both subscribe callbacks at the end of the chain.
        showProgress(R.string.creating_notification)

        // register the notification for the container
        Observable
            // get the token
            .defer { Observable.just(spManager.userToken) }
            // get the public data for container
            .flatMap { token -> api.getContainer(token, spManager.selectedContainerID!!).flatMap { containerInfo -> Observable.just(Pair(token, containerInfo)) } }
            // generate pin
            .flatMap { tokenContainerInfoPair ->
                api.generatePin(tokenContainerInfoPair.first).flatMap { pin -> Observable.just(Triple(tokenContainerInfoPair.first, tokenContainerInfoPair.second, pin)) }
            }
            // upload package group images and make sure every group has a package item
            .flatMap { tokenContainerInfoPinTriple ->

                val imageUploadRequests = arrayListOf<Observable<String>>()
                // Same preparation as in save. Internal images are uploaded one after another
                // before the request is built, their results go into imageUploads, and groups
                // without items get a placeholder.
                packageGroups.forEach { packageGroup ->

                    packageGroup.imageUploads = arrayListOf()

                    packageGroup.docImages?.let { images ->
                        images.filter { it.isInternal }.forEach { image ->
                            val file = File(image.url)
                            val part = MultipartBody.Part.createFormData("images", image.imageId, RequestBody.create(MediaType.parse("image/*"), file))
                            api.uploadFile(tokenContainerInfoPinTriple.first, "PACKAGEGROUP_DOCUMENT", part)?.flatMap {
                                val imageUpload = PackageGroupImageRequest(
                                    type = "Document",
                                    extension = image.url.substringAfterLast("."),
                                    fileName = it.imageName!!,
                                    folderPath = it.folderPath!!
                                )
                                (packageGroup.imageUploads as MutableList).add(imageUpload)
                                Observable.just("Success")
                            }?.applyTokenRefreshForUser(api, spManager)?.let { imageUploadRequests.add(it) }

                        }
                    }

                    packageGroup.goodsImages?.let { images ->
                        images.filter { it.isInternal }.forEach { image ->
                            val file = File(image.url)
                            val part = MultipartBody.Part.createFormData("images", image.imageId, RequestBody.create(MediaType.parse("image/*"), file))
                            api.uploadFile(tokenContainerInfoPinTriple.first, "PACKAGEGROUP_GOODS", part)?.flatMap {
                                val imageUpload = PackageGroupImageRequest(
                                    type = "Goods",
                                    extension = image.url.substringAfterLast("."),
                                    fileName = it.imageName!!,
                                    folderPath = it.folderPath!!
                                )
                                (packageGroup.imageUploads as MutableList).add(imageUpload)
                                Observable.just("Success")
                            }?.applyTokenRefreshForUser(api, spManager)?.let { imageUploadRequests.add(it) }

                        }
                    }

                    if (packageGroup.packageItems == null) {
                        packageGroup.packageItems = arrayListOf()
                        val pkgItem = createPackage()
                        (packageGroup.packageItems as MutableList).add(pkgItem)
                    } else {
                        if (packageGroup.packageItems != null && packageGroup.packageItems!!.isEmpty()) {
                            val pkgItem = createPackage()
                            (packageGroup.packageItems as MutableList).add(pkgItem)
                        }
                    }
                }

                // Waits for every upload, then passes the token, pin and container info on. The
                // container info comes from selectedContainerID and supplies the BLC fields and
                // the container the notification is posted under.
                Observable.concat(imageUploadRequests).ignoreElements()
                    .andThen(Observable.just(Triple(tokenContainerInfoPinTriple.first, tokenContainerInfoPinTriple.third, tokenContainerInfoPinTriple.second)))

            }
            // register notification
            .flatMap { tokenPubDataHashedPinTriple ->
                val notificationRequest =
                    CreateNotificationRequest(
                        destinationContainerId = containerId!!,
                        plateNo = plateNo,
                        pinCode = tokenPubDataHashedPinTriple.second,
                        estimatedArrival = date!!.toLocalDateTime(),
                        blcCheckpointId = tokenPubDataHashedPinTriple.third.checkpointId,
                        blcUnloadingAreaId = tokenPubDataHashedPinTriple.third.unloadingAreaId,
                        blcContainerId = tokenPubDataHashedPinTriple.third.containerId,
                        isExpress = isExpress,
                        email = email,
                        phone = phoneNumber,
                        packageGroups = packageGroups
                    )
                api.createNotification(
                    tokenPubDataHashedPinTriple.first,
                    tokenPubDataHashedPinTriple.third.containerId!!, notificationRequest
                )
                    .flatMap { notificationId ->
                        Observable.just(
                            Pair(
                                tokenPubDataHashedPinTriple.first,
                                notificationId
                            )
                        )
                    }

            }
            // apply common flow and notify result
            .applyTokenRefreshForUser(api, spManager)
            .applySchedulers()
            .subscribe(
                {
                    // isUpdated makes destroy() broadcast UpdateNewNotificationMessage later. Code
                    // 6 does not carry the created notification's id.
                    isUpdated = true
                    hideProgress()
                    sendMessageToUI(NewNotificationMessage(6))
                },
                {
                    hideProgress()
                    handleError(it.type())
                }
            )
    }

    /**
     * Builds a placeholder PackageItem with an empty id, zero dimensions and weight, empty
     * references, and status CREATED. The create flows add one to each group that has no items; in
     * an update, the empty id also marks an item as new. Every call here uses the default
     * arguments.
     */
    private fun createPackage(type: String = "", description: String = "", trackingRef: String = "") = PackageItem(
        packageItemID = "",
        height = 0.0,
        length = 0.0,
        width = 0.0,
        weight = 0.0,
        description = description,
        trackingReference = trackingRef,
        type = type,
        customReference = "",
        statusDescription = "CREATED"
    )

    /**
     * Sent as plateNo by save and saveDirectBLC. The booking flows do not use it.
     */
    var plateNo: String = ""
    var plateDNoDirect: String = ""
    /**
     * The slot flows require this and send its UnloadingAreaID in the access set.
     */
    var selectedUnloadinArea: TableBookingUnloadingArea? = null
    /**
     * The recipient's names, company and phone fill every access set. The slot flows require first
     * name, company and phone; the pass flows require only company and phone.
     */
    var selectedRecipient: User? = null
    /**
     * The slot and pass flows join fromDate's day with fromTime's clock time for the start, and
     * toDate with toTime for the end. All four must be set before those flows reach the booking
     * step, or the !! calls there throw.
     */
    var fromDate: DateTime? = null
    var toDate: DateTime? = null
    var fromTime: DateTime? = null
    var toTime: DateTime? = null
    /**
     * noOfDeliveries and maxUsageTimes are sent unchanged as NoOfDeliveries and MaxUsageTimes in
     * every slot and pass request, and both default to 1.
     */
    var noOfDeliveries: Int = 1
    var maxUsageTimes: Int = 1
    /**
     * Sent as UnloadingTimeInMins in every slot and pass request.
     */
    var unloadingTimeInMins: Int = 0
    /**
     * Checkpoints for pass bookings. An empty list stops savePass and updatePass at validation,
     * and each entry produces one access set.
     */
    var selectedCheckpoinst: ArrayList<TableCheckPointsBooking>? = arrayListOf()
    /**
     * The groups as the user has edited them. The create flows send them in the request; the
     * update flows compare them with currentPackageGroups. Changing containerId empties this list.
     */
    var packageGroups: MutableList<PackageGroup> = arrayListOf()
    /**
     * The groups as loaded before editing. In the update flows, a group here whose id is missing
     * from packageGroups is deleted.
     */
    var currentPackageGroups: ArrayList<PackageGroup> = arrayListOf()
    /**
     * Flat list of items as loaded before editing. The update flows compare each item with the
     * same-id item in the edited group to find changed items.
     */
    var currentPackageGroupsItems: ArrayList<PackageItem> = arrayListOf()
    /**
     * Chooses the flow in processSave, and the slot and pass flows send it as ActorType. The empty
     * default leads to save.
     */
    var selectedContainerType = ""
    /**
     * Sent as Comment in every slot and pass request.
     */
    var additionalInfo: String = ""
    /**
     * Phone and email are sent by every flow, in both the notification and the booking requests.
     */
    var phoneNumber: String = ""
    var email: String = ""

    /**
     * Creates a SLOT booking. It checks the unloading area and the recipient fields in order and
     * reports only the first one missing. It then uploads internal images, builds one schedule and
     * one access set, and posts the booking with a newly generated pin. It does not check
     * containerId or date, although containerId is sent inside the access set.
     */
    private fun saveDirectDelivery(showErrorIfInvalidData: Boolean = false) {
        if (selectedUnloadinArea == null) {
            if (showErrorIfInvalidData) {
                showToast(R.string.unloading_area_required)
            } else {
                goBack()
            }
            return
        }

        if (selectedRecipient == null) {
            if (showErrorIfInvalidData) {
                showToast(R.string.please_select_recipient_name)
            } else {
                goBack()
            }
            return
        }
        // A recipient with an empty first name gets the same message as a missing recipient.
        // Company and phone each have their own message.
        if (selectedRecipient!!.firstName.isNullOrEmpty()) {
            if (showErrorIfInvalidData) {
                showToast(R.string.please_select_recipient_name)
            } else {
                goBack()
            }
            return
        }
        if (selectedRecipient!!.company.isNullOrEmpty()) {
            if (showErrorIfInvalidData) {
                showToast(R.string.recipient_company_is_required)
            } else {
                goBack()
            }
            return
        }
        if (selectedRecipient!!.phone.isNullOrEmpty()) {
            if (showErrorIfInvalidData) {
                showToast(R.string.recipient_phone_is_required)
            } else {
                goBack()
            }
            return
        }


        // Progress is hidden in both subscribe callbacks. The chain reads the token through defer,
        // so it is taken when the chain is subscribed.
        showProgress(R.string.creating_notification)

        Observable
            // get the token
            .defer { Observable.just(spManager.userToken) }
            // get the public data for container
            .flatMap { token -> api.getContainer(token, spManager.selectedContainerID!!).flatMap { containerInfo -> Observable.just(Pair(token, containerInfo)) } }
            // generate pin
            .flatMap { tokenContainerInfoPair ->
                api.generatePin(tokenContainerInfoPair.first).flatMap { pin -> Observable.just(Triple(tokenContainerInfoPair.first, tokenContainerInfoPair.second, pin)) }
            }
            // upload package group images and make sure every group has a package item
            .flatMap { tokenContainerInfoPinTriple ->

                val imageUploadRequests = arrayListOf<Observable<String>>()
                // Uploads and placeholder items work as in save. Once every upload has finished,
                // only the token and the generated pin continue.
                packageGroups.forEach { packageGroup ->

                    packageGroup.imageUploads = arrayListOf()

                    packageGroup.docImages?.let { images ->
                        images.filter { it.isInternal }.forEach { image ->
                            val file = File(image.url)
                            val part = MultipartBody.Part.createFormData("images", image.imageId, RequestBody.create(MediaType.parse("image/*"), file))
                            api.uploadFile(tokenContainerInfoPinTriple.first, "PACKAGEGROUP_DOCUMENT", part)?.flatMap {
                                val imageUpload = PackageGroupImageRequest(
                                    type = "Document",
                                    extension = image.url.substringAfterLast("."),
                                    fileName = it.imageName!!,
                                    folderPath = it.folderPath!!
                                )
                                (packageGroup.imageUploads as MutableList).add(imageUpload)
                                Observable.just("Success")
                            }?.applyTokenRefreshForUser(api, spManager)?.let { imageUploadRequests.add(it) }
                        }
                    }

                    packageGroup.goodsImages?.let { images ->
                        images.filter { it.isInternal }.forEach { image ->
                            val file = File(image.url)
                            val part = MultipartBody.Part.createFormData("images", image.imageId, RequestBody.create(MediaType.parse("image/*"), file))
                            api.uploadFile(tokenContainerInfoPinTriple.first, "PACKAGEGROUP_GOODS", part)?.flatMap {
                                val imageUpload = PackageGroupImageRequest(
                                    type = "Goods",
                                    extension = image.url.substringAfterLast("."),
                                    fileName = it.imageName!!,
                                    folderPath = it.folderPath!!
                                )
                                (packageGroup.imageUploads as MutableList).add(imageUpload)
                                Observable.just("Success")
                            }?.applyTokenRefreshForUser(api, spManager)?.let { imageUploadRequests.add(it) }

                        }
                    }

                    if (packageGroup.packageItems == null) {
                        packageGroup.packageItems = arrayListOf()
                        val pkgItem = createPackage()
                        (packageGroup.packageItems as MutableList).add(pkgItem)
                    } else {
                        if (packageGroup.packageItems != null && packageGroup.packageItems!!.isEmpty()) {
                            val pkgItem = createPackage()
                            (packageGroup.packageItems as MutableList).add(pkgItem)
                        }
                    }
                }

                Observable.concat(imageUploadRequests).ignoreElements()
                    .andThen(Observable.just(Pair(tokenContainerInfoPinTriple.first, tokenContainerInfoPinTriple.third)))

            }
            // register the booking
            .flatMap { tokenPinPair ->
                val schedule1 = ScheduleParts(fromDate!!.toString(DateTimeFormat.forPattern("yyyy-MM-dd")) + "T" + fromTime!!.toString(DateTimeFormat.forPattern("HH:mm:ss")), toDate!!.toString(DateTimeFormat.forPattern("yyyy-MM-dd")) + "T" + toTime!!.toString(DateTimeFormat.forPattern("HH:mm:ss")),
                    PreFlex = preFlex)
                // schedule1 joins fromDate's yyyy-MM-dd with fromTime's HH:mm:ss, and toDate with
                // toTime. Example: a fromTime of 8:30 gives a start ending in T08:30:00. The
                // booking carries one schedule part inside one schedule.
                val schedules = Schedules(arrayListOf(schedule1), "")
                // One access set ties the schedule to containerId and the unloading area. The
                // recipient name is firstName and lastName joined with no separator, so A and B
                // give AB. The last list is sent empty.
                val accessSets = AccessSets(arrayListOf(schedules), containerId,
                    selectedUnloadinArea!!.UnloadingAreaID, selectedRecipient!!.firstName + selectedRecipient!!.lastName, selectedRecipient!!.company,
                    selectedRecipient!!.phone, arrayListOf())
                // IsLocked comes from slotIsLocked. ActorType is selectedContainerType, which is
                // SLOT when processSave routes here. The package groups carry the imageUploads
                // filled above.
                val notificationRequest = ActorDirectRequestBody(
                    PackageGroups = packageGroups,
                    PinCode = tokenPinPair.second,
                    AccessSets = arrayListOf(accessSets),
                    IsLocked = slotIsLocked,
                    ActorType = selectedContainerType,
                    MaxUsageTimes = maxUsageTimes,
                    NoOfDeliveries = noOfDeliveries,
                    UnloadingTimeInMins = unloadingTimeInMins,
                    Email = email,
                    Phone = phoneNumber,
                    Comment = additionalInfo

                )
                // The result is paired with the token, but the success callback only uses the fact
                // that it arrived.
                api.postBookings(
                    tokenPinPair.first,
                    notificationRequest
                )
                    .flatMap { notificationId ->
                        Observable.just(
                            Pair(
                                tokenPinPair.first,
                                notificationId
                            )
                        )
                    }

            }
            // apply common flow and notify result
            .applyTokenRefreshForUser(api, spManager)
            .applySchedulers()
            .subscribe(
                {
                    // Lets destroy() announce the change. Code 6 is sent the same way by every
                    // booking flow and by saveDirectBLC.
                    isUpdated = true
                    hideProgress()
                    sendMessageToUI(NewNotificationMessage(6))
                },
                {
                    hideProgress()
                    handleError(it.type())
                }
            )

    }

    /**
     * Updates an existing SLOT booking identified by actorSearch.actorID. It validates as
     * saveDirectDelivery does, computes the differences between currentPackageGroups and
     * packageGroups, and sends one request per difference. It then uploads new images and finally
     * sends the booking again through updateBookings, with the booking's existing pinCode rather
     * than a new one.
     */
    private fun updateDirectDelivery(showErrorIfInvalidData: Boolean = false, actorSearch: ActorSearch) {
        if (selectedUnloadinArea == null) {
            if (showErrorIfInvalidData) {
                showToast(R.string.unloading_area_required)
            } else {
                goBack()
            }
            return
        }

        if (selectedRecipient == null) {
            if (showErrorIfInvalidData) {
                showToast(R.string.please_select_recipient_name)
            } else {
                goBack()
            }
            return
        }
        if (selectedRecipient!!.firstName.isNullOrEmpty()) {
            if (showErrorIfInvalidData) {
                showToast(R.string.please_select_recipient_name)
            } else {
                goBack()
            }
            return
        }
        if (selectedRecipient!!.company.isNullOrEmpty()) {
            if (showErrorIfInvalidData) {
                showToast(R.string.recipient_company_is_required)
            } else {
                goBack()
            }
            return
        }
        if (selectedRecipient!!.phone.isNullOrEmpty()) {
            if (showErrorIfInvalidData) {
                showToast(R.string.recipient_phone_is_required)
            } else {
                goBack()
            }
            return
        }

        // groups that no longer exist on the booking are deleted
        val newPkgGroups = currentPackageGroups.filter { group -> packageGroups.none { it.packageGroupID == group.packageGroupID } }
        // Groups without an id are new and are posted whole with their items. They never appear in
        // editedPkgGroups, so their items never go into insertedPkgItems.
        val insertedPkgGroups = packageGroups.filter { it.packageGroupID.isEmpty() }
        // Each loaded group with an id is compared with its edited counterpart, including groups
        // about to be deleted.
        val editedPkgGroups = currentPackageGroups.filter { it.packageGroupID.isNotEmpty() }
        val updatedPkgGroups = arrayListOf<PackageGroup>()

        // These three maps are keyed by group id and hold the items to delete, add and update in
        // that group. The request steps below iterate them.
        val removedPkgItems = mutableMapOf<String, List<PackageItem>>()

        val insertedPkgItems = mutableMapOf<String, List<PackageItem>>()

        val editedPkgItems = mutableMapOf<String, List<PackageItem>>()
        val imageUploadRequestsToList = arrayListOf<Observable<String>>()

        // Worked example: loaded G1 has items i1 and i2, and the edited G1 has a changed i1, no i2
        // and one item without id. The loop yields removedPkgItems[G1] = [i2], editedPkgItems[G1]
        // = [changed i1] and insertedPkgItems[G1] = [the new item].
        for (group in editedPkgGroups) {
            val updatedPackageGroups = packageGroups.find { it.packageGroupID == group.packageGroupID }
            if (updatedPackageGroups != null) {
                // Items whose ids are missing from the edited group are deletions. The group
                // itself is queued for update only when reference, supplierName or orderNo differ;
                // other group fields do not trigger commonUpdatePackageGroup.
                group.packageItems.filter { original -> updatedPackageGroups.packageItems!!.none { it.packageItemID == original.packageItemID } }.apply {
                    if (isNotEmpty()) removedPkgItems[group.packageGroupID] = this
                    if (group.reference != updatedPackageGroups.reference || group.supplierName != updatedPackageGroups.supplierName || group.orderNo != updatedPackageGroups.orderNo) {
                        updatedPkgGroups.add(updatedPackageGroups)
                    }
                }

                val editedItems = arrayListOf<PackageItem>()
                // Each loaded item that has a same-id item in this edited group, and is not equal
                // to it under equals, is sent as an update with the edited values. Items from
                // other groups find no match and are skipped.
                for (original in currentPackageGroupsItems) {
                    val edit = updatedPackageGroups.packageItems!!.find { it.packageItemID == original.packageItemID }
                    if (edit != null && original != edit) {
                        editedItems.add(edit)
                    }
                }
                if (editedItems.isNotEmpty()) {
                    editedPkgItems[group.packageGroupID] = editedItems
                }
            }

            // Items without an id are new. When the group has no edited counterpart, its loaded
            // items are checked instead.
            val insertedItems = (updatedPackageGroups ?: group).packageItems!!.filter { it.packageItemID.isEmpty() }
            if (insertedItems.isNotEmpty()) {
                insertedPkgItems[group.packageGroupID] = insertedItems
            }

        }

        // All the lists above are computed synchronously before any request is made. Progress uses
        // the updating text rather than the creating text.
        showProgress(R.string.updating)

        Observable.defer { Observable.just(spManager.userToken) }
            .flatMap { token -> api.getContainer(token, spManager.selectedContainerID!!).flatMap { containerInfo -> Observable.just(Pair(token, containerInfo)) } }
            .flatMap { tokenContainerInfoPair ->
                actorSearch.pinCode
                // Every change request goes into this list. zip subscribes to all of them and
                // waits until each has emitted once, with no order between them. Any failure fails
                // the update before the booking is sent.
                val saveActions = arrayListOf<Observable<String>>()


                for (pkgGroup in newPkgGroups) {
                    // Deleting a group completes without a value, so andThen supplies the value
                    // zip waits for. The other Completable calls below do the same.
                    val deletePkgGroup = api.commonDeletePackageGroup(tokenContainerInfoPair.first, pkgGroup.packageGroupID).andThen(Observable.just("Success"))
                    saveActions.add(deletePkgGroup)
                }

                for (pkgGroup in insertedPkgGroups) {
                    // New groups get a placeholder item before posting, in the same way the create
                    // flows do.
                    if (pkgGroup.packageItems == null || (pkgGroup.packageItems != null && pkgGroup.packageItems!!.isEmpty())) {
                        pkgGroup.packageItems = arrayListOf()
                        val pkgItem = createPackage()
                        (pkgGroup.packageItems as MutableList).add(pkgItem)
                    }
                    // When the server returns the new group's id, that group's internal images are
                    // queued into imageUploadRequestsToList under that id. This happens while zip
                    // runs, so the list is filled before zip hands it to the next step.
                    val addPkgGroup = api.addActorPackageGroup(tokenContainerInfoPair.first, actorSearch.actorID!!, pkgGroup).flatMap { pkgGroupId ->
                        addImageUploadRequestsToList(pkgGroup, pkgGroupId, imageUploadRequestsToList, tokenContainerInfoPair.first)
                        Observable.just(pkgGroupId)
                    }
                    saveActions.add(addPkgGroup)
                }

                for (pkgGroup in updatedPkgGroups) {
                    // A group update sends the whole edited group under its existing id.
                    val updatePkgGroup = api.commonUpdatePackageGroup(tokenContainerInfoPair.first, pkgGroup.packageGroupID, pkgGroup).andThen(Observable.just("Success"))
                    saveActions.add(updatePkgGroup)
                }

                for (pkgGroupId in removedPkgItems.keys) {
                    val deletePkgItems = removedPkgItems[pkgGroupId]
                    if (deletePkgItems != null) {
                        for (pkgItem in deletePkgItems) {
                            // Each removed item is deleted by its id alone; the group id is used
                            // only as the map key.
                            val deletePkgItem = api.deleteAcotrPackageItem(tokenContainerInfoPair.first, pkgItem.packageItemID).andThen(Observable.just("Success"))
                            saveActions.add(deletePkgItem)
                        }
                    }
                }

                for (pkgGroupId in insertedPkgItems.keys) {
                    val insertPkgItems = insertedPkgItems[pkgGroupId]
                    if (insertPkgItems != null) {
                        for (pkgItem in insertPkgItems) {
                            // New items are added to the booking's actor under the id of the
                            // existing group they belong to.
                            val addPkgItem = api.addActorPackageItem(tokenContainerInfoPair.first, actorSearch.actorID!!, pkgGroupId, pkgItem).andThen(Observable.just("Success"))
                            saveActions.add(addPkgItem)
                        }
                    }
                }

                for (pkgGroupId in editedPkgItems.keys) {
                    val editPkgItems = editedPkgItems[pkgGroupId]
                    if (editPkgItems != null) {
                        for (pkgItem in editPkgItems) {
                            // Changed items are sent with their edited values under their existing
                            // ids.
                            val updatePkgItem = api.updateActorPackageItem(tokenContainerInfoPair.first, pkgItem.packageItemID, pkgItem).andThen(Observable.just("Success"))
                            saveActions.add(updatePkgItem)
                        }
                    }
                }

                // Existing groups queue their internal image uploads now. Each group's deleted
                // document and goods image ids become deleteImage calls in the same zip.
                for (pkgGroup in packageGroups) {
                    // Add images calls (new groups upload theirs once they have their id)
                    if (pkgGroup.packageGroupID.isNotEmpty()) addImageUploadRequestsToList(pkgGroup, pkgGroup.packageGroupID, imageUploadRequestsToList, tokenContainerInfoPair.first)

                    pkgGroup.deletedDocImageIds?.let { imageIdList ->
                        imageIdList.forEach {
                            saveActions.add(api.deleteImage(tokenContainerInfoPair.first, pkgGroup.packageGroupID, it).flatMap { Observable.just("Success") })
                        }
                    }

                    pkgGroup.deletedGoodsImageIds?.let { imageIdList ->
                        imageIdList.forEach {
                            saveActions.add(api.deleteImage(tokenContainerInfoPair.first, pkgGroup.packageGroupID, it).flatMap { Observable.just("Success") })
                        }
                    }
                }

                // zip over an empty list would complete without emitting, so when there are no
                // changes the image list is passed on directly. The zipper returns the shared list
                // itself, which by then also holds the uploads queued by new groups.
                if (saveActions.isNotEmpty())
                    Observable.zip(saveActions) { _ -> imageUploadRequestsToList }
                else
                    Observable.just(imageUploadRequestsToList)
            }
            .flatMap { imageRequests ->
                if (imageRequests.isNotEmpty())
                    // Image uploads are zipped in the same way, for the same reason, and then give
                    // the booking's existing pin code to the final request.
                    Observable.zip(imageRequests) { _ -> actorSearch.pinCode }
                else
                    Observable.just(actorSearch.pinCode)
            }
            .flatMap { pinCode ->
                val token = spManager.userToken
                // The schedule is rebuilt from the four date and time fields as in
                // saveDirectDelivery, so those fields must still be set during an update.
                val schedule1 = ScheduleParts(fromDate!!.toString(DateTimeFormat.forPattern("yyyy-MM-dd")) + "T" + fromTime!!.toString(DateTimeFormat.forPattern("HH:mm:ss")), toDate!!.toString(DateTimeFormat.forPattern("yyyy-MM-dd")) + "T" + toTime!!.toString(DateTimeFormat.forPattern("HH:mm:ss")),
                    PreFlex = preFlex)
                val schedules = Schedules(arrayListOf(schedule1), "")
                val accessSets = AccessSets(arrayListOf(schedules), containerId,
                    selectedUnloadinArea!!.UnloadingAreaID, selectedRecipient!!.firstName + selectedRecipient!!.lastName, selectedRecipient!!.company,
                    selectedRecipient!!.phone, arrayListOf())
                // The booking body is rebuilt from the form as in saveDirectDelivery, with the
                // existing pin and the edited groups.
                val notificationRequest = ActorDirectRequestBody(
                    PinCode = pinCode,
                    AccessSets = arrayListOf(accessSets),
                    PackageGroups = packageGroups,
                    IsLocked = slotIsLocked,
                    ActorType = selectedContainerType,
                    MaxUsageTimes = maxUsageTimes,
                    NoOfDeliveries = noOfDeliveries,
                    UnloadingTimeInMins = unloadingTimeInMins,
                    Email = email,
                    Phone = phoneNumber,
                    Comment = additionalInfo
                )
                // The token is read again from spManager here, not taken from the chain. The
                // booking is replaced under actorSearch.actorID.
                api.updateBookings(
                    token!!,
                    actorSearch.actorID!!, notificationRequest
                )
                    .flatMap { notificationId ->
                        Observable.just(
                            Pair(
                                token,
                                notificationId
                            )
                        )
                    }

            }
            .applyTokenRefreshForUser(api, spManager)
            .applySchedulers()
            .subscribe(
                {
                    // Lets destroy() announce the change, as the create flows do.
                    isUpdated = true
                    hideProgress()
                    sendMessageToUI(NewNotificationMessage(6))
                },
                {
                    hideProgress()
                    handleError(it.type())
                }
            )
    }

    /**
     * Creates a PASS booking. It requires at least one checkpoint and a recipient with company and
     * phone; there is no first name check. It then uploads internal images and posts one access
     * set per selected checkpoint with a newly generated pin. Unlike the other create flows, it
     * does not add placeholder package items.
     */
    private fun savePass(showErrorIfInvalidData: Boolean = false) {
        // selectedCheckpoinst defaults to an empty list, so the !! throws only if the field was
        // set to null.
        if (selectedCheckpoinst!!.isEmpty()) {
            if (showErrorIfInvalidData) {
                showToast(R.string.select_checkpoints)
            } else {
                goBack()
            }
            return
        }

        if (selectedRecipient == null) {
            if (showErrorIfInvalidData) {
                showToast(R.string.please_select_recipient_name)
            } else {
                goBack()
            }
            return
        }
        if (selectedRecipient!!.company.isNullOrEmpty()) {
            if (showErrorIfInvalidData) {
                showToast(R.string.recipient_company_is_required)
            } else {
                goBack()
            }
            return
        }
        if (selectedRecipient!!.phone.isNullOrEmpty()) {
            if (showErrorIfInvalidData) {
                showToast(R.string.recipient_phone_is_required)
            } else {
                goBack()
            }
            return
        }

        showProgress(R.string.creating_notification)

        Observable
            // get the token
            .defer { Observable.just(spManager.userToken) }
            // get the public data for container
            .flatMap { token -> api.getContainer(token, spManager.selectedContainerID!!).flatMap { containerInfo -> Observable.just(Pair(token, containerInfo)) } }
            // generate pin
            .flatMap { tokenContainerInfoPair ->
                api.generatePin(tokenContainerInfoPair.first).flatMap { pin -> Observable.just(Triple(tokenContainerInfoPair.first, tokenContainerInfoPair.second, pin)) }
            }
            // upload package group images
            .flatMap { tokenContainerInfoPinTriple ->

                val imageUploadRequests = arrayListOf<Observable<String>>()
                // Only internal images are uploaded, one after another, and their results go into
                // each group's imageUploads for the request.
                packageGroups.forEach { packageGroup ->

                    packageGroup.imageUploads = arrayListOf()

                    packageGroup.docImages?.let { images ->
                        images.filter { it.isInternal }.forEach { image ->
                            val file = File(image.url)
                            val part = MultipartBody.Part.createFormData("images", image.imageId, RequestBody.create(MediaType.parse("image/*"), file))
                            api.uploadFile(tokenContainerInfoPinTriple.first, "PACKAGEGROUP_DOCUMENT", part)?.flatMap {
                                val imageUpload = PackageGroupImageRequest(
                                    type = "Document",
                                    extension = image.url.substringAfterLast("."),
                                    fileName = it.imageName!!,
                                    folderPath = it.folderPath!!
                                )
                                (packageGroup.imageUploads as MutableList).add(imageUpload)
                                Observable.just("Success")
                            }?.applyTokenRefreshForUser(api, spManager)?.let { imageUploadRequests.add(it) }
                        }
                    }

                    packageGroup.goodsImages?.let { images ->
                        images.filter { it.isInternal }.forEach { image ->
                            val file = File(image.url)
                            val part = MultipartBody.Part.createFormData("images", image.imageId, RequestBody.create(MediaType.parse("image/*"), file))
                            api.uploadFile(tokenContainerInfoPinTriple.first, "PACKAGEGROUP_GOODS", part)?.flatMap {
                                val imageUpload = PackageGroupImageRequest(
                                    type = "Goods",
                                    extension = image.url.substringAfterLast("."),
                                    fileName = it.imageName!!,
                                    folderPath = it.folderPath!!
                                )
                                (packageGroup.imageUploads as MutableList).add(imageUpload)
                                Observable.just("Success")
                            }?.applyTokenRefreshForUser(api, spManager)?.let { imageUploadRequests.add(it) }
                        }
                    }
                }

                // Once every upload has finished, only the token and the pin continue.
                Observable.concat(imageUploadRequests).ignoreElements()
                    .andThen(Observable.just(Pair(tokenContainerInfoPinTriple.first, tokenContainerInfoPinTriple.third)))

            }
            // register the pass booking
            .flatMap { tokenPinPair ->
                val schedule = ScheduleParts(fromDate!!.toString(DateTimeFormat.forPattern("yyyy-MM-dd")) + "T" + fromTime!!.toString(DateTimeFormat.forPattern("HH:mm:ss")), toDate!!.toString(DateTimeFormat.forPattern("yyyy-MM-dd")) + "T" + toTime!!.toString(DateTimeFormat.forPattern("HH:mm:ss")),
                    PreFlex = preFlex)
                // schedule joins fromDate with fromTime and toDate with toTime, as in the slot
                // flows.
                val schedules = Schedules(arrayListOf(schedule), "")

                val accessSetsForCheckpoint = arrayListOf<AccessSetsForCheckpoint>()
                // Each checkpoint gets its own access set. All of them share the same schedules
                // object and recipient details, so three checkpoints give three access sets that
                // differ only in checkPointID.
                selectedCheckpoinst!!.forEach {
                    val accessSetCheckpoint = AccessSetsForCheckpoint(
                        arrayListOf(schedules),
                        containerId,
                        it.checkPointID, selectedRecipient!!.firstName + selectedRecipient!!.lastName, selectedRecipient!!.company,
                        selectedRecipient!!.phone, arrayListOf())
                    accessSetsForCheckpoint.add(accessSetCheckpoint)
                }

                // IsLocked comes from passIsLocked here, not slotIsLocked, and ActorType is PASS
                // when processSave routes here.
                val notificationRequest = ActorPassRequestBody(
                    PackageGroups = packageGroups,
                    PinCode = tokenPinPair.second,
                    AccessSets = accessSetsForCheckpoint,
                    IsLocked = passIsLocked,
                    ActorType = selectedContainerType,
                    MaxUsageTimes = maxUsageTimes,
                    NoOfDeliveries = noOfDeliveries,
                    UnloadingTimeInMins = unloadingTimeInMins,
                    Email = email,
                    Phone = phoneNumber,
                    Comment = additionalInfo

                )
                // The result is paired with the token, and the success callback only uses the fact
                // that it arrived.
                api.postPassBookings(
                    tokenPinPair.first,
                    notificationRequest
                )
                    .flatMap { notificationId ->
                        Observable.just(
                            Pair(
                                tokenPinPair.first,
                                notificationId
                            )
                        )
                    }

            }
            // apply common flow and notify result
            .applyTokenRefreshForUser(api, spManager)
            .applySchedulers()
            .subscribe(
                {
                    // Lets destroy() announce the change.
                    isUpdated = true
                    hideProgress()
                    sendMessageToUI(NewNotificationMessage(6))
                },
                {
                    hideProgress()
                    handleError(it.type())
                }
            )
    }

    /**
     * Updates an existing PASS booking. It validates as savePass does, computes the same group and
     * item differences and sends the same change requests as updateDirectDelivery, then calls
     * updatePassBookings with per-checkpoint access sets and the booking's existing pin.
     */
    private fun updatePass(showErrorIfInvalidData: Boolean = false, actorSearch: ActorSearch) {
        if (selectedCheckpoinst!!.isEmpty()) {
            if (showErrorIfInvalidData) {
                showToast(R.string.select_checkpoints)
            } else {
                goBack()
            }
            return
        }

        if (selectedRecipient == null) {
            if (showErrorIfInvalidData) {
                showToast(R.string.please_select_recipient_name)
            } else {
                goBack()
            }
            return
        }
        if (selectedRecipient!!.company.isNullOrEmpty()) {
            if (showErrorIfInvalidData) {
                showToast(R.string.recipient_company_is_required)
            } else {
                goBack()
            }
            return
        }
        if (selectedRecipient!!.phone.isNullOrEmpty()) {
            if (showErrorIfInvalidData) {
                showToast(R.string.recipient_phone_is_required)
            } else {
                goBack()
            }
            return
        }

        // groups that no longer exist on the booking are deleted
        val newPkgGroups = currentPackageGroups.filter { group -> packageGroups.none { it.packageGroupID == group.packageGroupID } }
        // Same classification as in updateDirectDelivery. New groups have an empty id, and the
        // loaded groups with an id are the ones compared below.
        val insertedPkgGroups = packageGroups.filter { it.packageGroupID.isEmpty() }
        val editedPkgGroups = currentPackageGroups.filter { it.packageGroupID.isNotEmpty() }
        val updatedPkgGroups = arrayListOf<PackageGroup>()

        val removedPkgItems = mutableMapOf<String, List<PackageItem>>()

        val insertedPkgItems = mutableMapOf<String, List<PackageItem>>()

        val editedPkgItems = mutableMapOf<String, List<PackageItem>>()
        val imageUploadRequestsToList = arrayListOf<Observable<String>>()

        // Here the group-field comparison sits outside the removed-items block, but it gives the
        // same result as in updateDirectDelivery.
        for (group in editedPkgGroups) {
            val updatedPackageGroups = packageGroups.find { it.packageGroupID == group.packageGroupID }
            if (updatedPackageGroups != null) {
                group.packageItems.filter { original -> updatedPackageGroups.packageItems!!.none { it.packageItemID == original.packageItemID } }
                    .apply { if (isNotEmpty()) removedPkgItems[group.packageGroupID] = this }
                if (group.reference != updatedPackageGroups.reference || group.supplierName != updatedPackageGroups.supplierName || group.orderNo != updatedPackageGroups.orderNo) {
                    updatedPkgGroups.add(updatedPackageGroups)
                }

                val editedItems = arrayListOf<PackageItem>()
                for (original in currentPackageGroupsItems) {
                    val edit = updatedPackageGroups.packageItems!!.find { it.packageItemID == original.packageItemID }
                    if (edit != null && original != edit) {
                        editedItems.add(edit)
                    }
                }
                if (editedItems.isNotEmpty()) {
                    editedPkgItems[group.packageGroupID] = editedItems
                }
            }

            // Items without an id are new, and the loaded group's items are used when the group
            // has no edited counterpart.
            val insertedItems = (updatedPackageGroups ?: group).packageItems!!.filter { it.packageItemID.isEmpty() }
            if (insertedItems.isNotEmpty()) {
                insertedPkgItems[group.packageGroupID] = insertedItems
            }

        }

        showProgress(R.string.updating)

        // The token is read when the chain is subscribed and used for every change request.
        Observable.defer { Observable.just(spManager.userToken) }
            .flatMap { token -> api.getContainer(token, spManager.selectedContainerID!!).flatMap { containerInfo -> Observable.just(Pair(token, containerInfo)) } }
            .flatMap { tokenContainerInfoPair ->
                actorSearch.pinCode
                // Every delete, add and update request goes into this list, and zip subscribes to
                // all of them.
                val saveActions = arrayListOf<Observable<String>>()


                for (pkgGroup in newPkgGroups) {
                    val deletePkgGroup = api.commonDeletePackageGroup(tokenContainerInfoPair.first, pkgGroup.packageGroupID).andThen(Observable.just("Success"))
                    saveActions.add(deletePkgGroup)
                }

                // New groups get a placeholder item, are posted under the booking's actor, and
                // queue their images once the server returns their id.
                for (pkgGroup in insertedPkgGroups) {
                    if (pkgGroup.packageItems == null || (pkgGroup.packageItems != null && pkgGroup.packageItems!!.isEmpty())) {
                        pkgGroup.packageItems = arrayListOf()
                        val pkgItem = createPackage()
                        (pkgGroup.packageItems as MutableList).add(pkgItem)
                    }
                    // The id returned here is used for the image uploads. This happens while zip
                    // runs, so the uploads are listed before zip emits.
                    val addPkgGroup = api.addActorPackageGroup(tokenContainerInfoPair.first, actorSearch.actorID!!, pkgGroup).flatMap { pkgGroupId ->
                        addImageUploadRequestsToList(pkgGroup, pkgGroupId, imageUploadRequestsToList, tokenContainerInfoPair.first)
                        Observable.just(pkgGroupId)
                    }
                    saveActions.add(addPkgGroup)
                }

                for (pkgGroup in updatedPkgGroups) {
                    val updatePkgGroup = api.commonUpdatePackageGroup(tokenContainerInfoPair.first, pkgGroup.packageGroupID, pkgGroup).andThen(Observable.just("Success"))
                    saveActions.add(updatePkgGroup)
                }

                for (pkgGroupId in removedPkgItems.keys) {
                    val deletePkgItems = removedPkgItems[pkgGroupId]
                    if (deletePkgItems != null) {
                        for (pkgItem in deletePkgItems) {
                            val deletePkgItem = api.deleteAcotrPackageItem(tokenContainerInfoPair.first, pkgItem.packageItemID).andThen(Observable.just("Success"))
                            saveActions.add(deletePkgItem)
                        }
                    }
                }

                for (pkgGroupId in insertedPkgItems.keys) {
                    val insertPkgItems = insertedPkgItems[pkgGroupId]
                    if (insertPkgItems != null) {
                        for (pkgItem in insertPkgItems) {
                            val addPkgItem = api.addActorPackageItem(tokenContainerInfoPair.first, actorSearch.actorID!!, pkgGroupId, pkgItem).andThen(Observable.just("Success"))
                            saveActions.add(addPkgItem)
                        }
                    }
                }

                for (pkgGroupId in editedPkgItems.keys) {
                    val editPkgItems = editedPkgItems[pkgGroupId]
                    if (editPkgItems != null) {
                        for (pkgItem in editPkgItems) {
                            val updatePkgItem = api.updateActorPackageItem(tokenContainerInfoPair.first, pkgItem.packageItemID, pkgItem).andThen(Observable.just("Success"))
                            saveActions.add(updatePkgItem)
                        }
                    }
                }

                // Existing groups queue image uploads under their own id. Deleted document and
                // goods image ids become deleteImage calls.
                for (pkgGroup in packageGroups) {
                    // Add images calls (new groups upload theirs once they have their id)
                    if (pkgGroup.packageGroupID.isNotEmpty()) addImageUploadRequestsToList(pkgGroup, pkgGroup.packageGroupID, imageUploadRequestsToList, tokenContainerInfoPair.first)

                    pkgGroup.deletedDocImageIds?.let { imageIdList ->
                        imageIdList.forEach {
                            saveActions.add(api.deleteImage(tokenContainerInfoPair.first, pkgGroup.packageGroupID, it).flatMap { Observable.just("Success") })
                        }
                    }

                    pkgGroup.deletedGoodsImageIds?.let { imageIdList ->
                        imageIdList.forEach {
                            saveActions.add(api.deleteImage(tokenContainerInfoPair.first, pkgGroup.packageGroupID, it).flatMap { Observable.just("Success") })
                        }
                    }
                }

                // The empty-list check keeps zip from completing without a value when nothing
                // changed.
                if (saveActions.isNotEmpty())
                    Observable.zip(saveActions) { _ -> imageUploadRequestsToList }
                else
                    Observable.just(imageUploadRequestsToList)
            }
            .flatMap { imageRequests ->
                if (imageRequests.isNotEmpty())
                    // Uploads are zipped in the same way, and then the existing pin code
                    // continues.
                    Observable.zip(imageRequests) { _ -> actorSearch.pinCode }
                else
                    Observable.just(actorSearch.pinCode)
            }
            .flatMap { pinCode ->
                val token = spManager.userToken
                val schedule1 = ScheduleParts(fromDate!!.toString(DateTimeFormat.forPattern("yyyy-MM-dd")) + "T" + fromTime!!.toString(DateTimeFormat.forPattern("HH:mm:ss")), toDate!!.toString(DateTimeFormat.forPattern("yyyy-MM-dd")) + "T" + toTime!!.toString(DateTimeFormat.forPattern("HH:mm:ss")),
                    PreFlex = preFlex)
                val schedules = Schedules(arrayListOf(schedule1), "")
                val accessSetsForCheckpoint = arrayListOf<AccessSetsForCheckpoint>()
                // Each checkpoint again gets its own access set with the shared schedule and
                // recipient.
                selectedCheckpoinst!!.forEach {
                    val accessSetCheckpoint = AccessSetsForCheckpoint(
                        arrayListOf(schedules),
                        containerId,
                        it.checkPointID, selectedRecipient!!.firstName + selectedRecipient!!.lastName, selectedRecipient!!.company,
                        selectedRecipient!!.phone, arrayListOf())
                    accessSetsForCheckpoint.add(accessSetCheckpoint)
                }

                // The pass body is rebuilt from the form with the booking's existing pin and
                // passIsLocked.
                val notificationRequest = ActorPassRequestBody(
                    PackageGroups = packageGroups,
                    PinCode = pinCode,
                    AccessSets = accessSetsForCheckpoint,
                    IsLocked = passIsLocked,
                    ActorType = selectedContainerType,
                    MaxUsageTimes = maxUsageTimes,
                    NoOfDeliveries = noOfDeliveries,
                    UnloadingTimeInMins = unloadingTimeInMins,
                    Email = email,
                    Phone = phoneNumber,
                    Comment = additionalInfo
                )
                // The token is read again from spManager, and the pass booking is replaced under
                // actorSearch.actorID.
                api.updatePassBookings(
                    token!!,
                    actorSearch.actorID!!, notificationRequest
                )
                    .flatMap { notificationId ->
                        Observable.just(
                            Pair(
                                token,
                                notificationId
                            )
                        )
                    }

            }
            .applyTokenRefreshForUser(api, spManager)
            .applySchedulers()
            .subscribe(
                {
                    // Lets destroy() announce the change.
                    isUpdated = true
                    hideProgress()
                    sendMessageToUI(NewNotificationMessage(6))
                },
                {
                    hideProgress()
                    handleError(it.type())
                }
            )
    }

    /**
     * Copies server-side images into the group's photo lists. Type 1 goes to goodsImages, type 2
     * goes to docImages, and other types are ignored. Each becomes a PackageGroupPhotoModel with
     * isInternal false, so no save flow uploads it again. Images are appended without a duplicate
     * check, so calling this twice with the same list lists each image twice.
     */
    fun assignImagesToPackageGroup(
        packageGroup: PackageGroup,
        images: List<PackageGroupImage>
    ) {
        val goodImages = images.filter { it.type == 1 }
        goodImages.forEach {
            // A list is created only when an image of that type is present, so a group with no
            // goods images keeps a null list. If the existing list is not a MutableList, the safe
            // cast skips the add.
            if (packageGroup.goodsImages == null) {
                packageGroup.goodsImages = arrayListOf()
            }
            (packageGroup.goodsImages as? MutableList)?.add(
                PackageGroupPhotoModel(
                    imageId = it.imageId,
                    url = it.path,
                    isInternal = false
                )
            )
        }
        val docImages = images.filter { it.type == 2 }
        docImages.forEach {
            if (packageGroup.docImages == null) {
                packageGroup.docImages = arrayListOf()
            }
            (packageGroup.docImages as? MutableList)?.add(
                PackageGroupPhotoModel(
                    imageId = it.imageId,
                    url = it.path,
                    isInternal = false
                )
            )
        }

    }

    /**
     * For each internal image of the group, queues an upload followed by a packageGroupImages call
     * that attaches the uploaded file to pkgGroupId. The update flows use this because their
     * groups already exist on the server. The observables are only added to the list; the caller's
     * zip subscribes to them.
     */
    private fun addImageUploadRequestsToList(
        pkgGroup: PackageGroup,
        pkgGroupId: String,
        imageUploadRequestsToList: MutableList<Observable<String>>,
        token: String
    ) {
        if (pkgGroup.docImages != null) {
            pkgGroup.docImages!!.let { images ->
                images.filter { it.isInternal }.forEach { image ->
                    val file = File(image.url)
                    val part = MultipartBody.Part.createFormData("images", image.imageId, RequestBody.create(MediaType.parse("image/*"), file))
                    api.uploadFile(token, "PACKAGEGROUP_DOCUMENT", part)?.flatMap {
                        // The request object only gathers the fields. run passes its
                        // packageGroupId, file name, folder, extension and type as separate
                        // arguments.
                        PackageGroupImageRequest(
                            type = "Document",
                            extension = image.url.substringAfterLast("."),
                            fileName = it.imageName!!,
                            folderPath = it.folderPath!!,
                            packageGroupId = pkgGroupId

                        ).run {
                            // If uploadFile or packageGroupImages returns null, the safe calls
                            // skip that image. The emitted Success only marks completion for zip.
                            api.packageGroupImages(
                                token,
                                packageGroupId,
                                fileName,
                                folderPath,
                                extension,
                                type
                            )
                        }
                            ?.flatMap { Observable.just("Success") }
                    }?.applyTokenRefreshForUser(api, spManager)?.let { imageUploadRequestsToList.add(it) }

                }
            }

        }

        // Goods images take the same path, with the PACKAGEGROUP_GOODS upload kind and the Goods
        // type.
        if (pkgGroup.goodsImages != null) {
            pkgGroup.goodsImages!!.let { images ->
                images.filter { it.isInternal }.forEach { image ->
                    val file = File(image.url)
                    val part = MultipartBody.Part.createFormData("images", image.imageId, RequestBody.create(MediaType.parse("image/*"), file))
                    api.uploadFile(token, "PACKAGEGROUP_GOODS", part)?.flatMap {
                        PackageGroupImageRequest(
                            type = "Goods",
                            extension = image.url.substringAfterLast("."),
                            fileName = it.imageName!!,
                            folderPath = it.folderPath!!,
                            packageGroupId = pkgGroupId

                        ).run {
                            api.packageGroupImages(
                                token,
                                packageGroupId,
                                fileName,
                                folderPath,
                                extension,
                                type
                            )
                        }
                            ?.flatMap { Observable.just("Success") }
                    }?.applyTokenRefreshForUser(api, spManager)?.let { imageUploadRequestsToList.add(it) }

                }
            }
        }

    }

    /**
     * Clears all shared preferences, including the token, before sending code 1. destroy() then
     * finds the token empty and skips its broadcast.
     */
    private fun notifyLoginRequired() {
        spManager.clear()
        sendMessageToUI(NewNotificationMessage(1))
    }

    /**
     * Returns all stored unloading areas from the local database, synchronously on the calling
     * thread. The !! throws if the DAO is null.
     */
    fun getUnloadingAreas(): List<TableBookingUnloadingArea> {
        return database.unloadingAreaBookingDAO()!!.all
    }

    /**
     * Returns all stored booking checkpoints in the same synchronous way, with the same DAO null
     * check.
     */
    fun getCheckPoints(): List<TableCheckPointsBooking> {
        return database.checkpointsBookingDAO()!!.all
    }

    /**
     * Network errors show a network toast. Unauthorized or invalid-credential errors clear
     * preferences and force a new login. Any other error shows a generic toast.
     */
    private fun handleError(error: Error) {
        when (error) {
            Error.NETWORK_ERROR -> showToast(R.string.network_error)
            Error.UNAUTHORIZED, Error.INVALID_CREDENTIALS -> notifyLoginRequired()
            else -> showToast(R.string.something_went_wrong)
        }
    }

    /**
     * Code -3 carries a string resource id for a toast, -1 carries one for the progress text, and
     * -2 hides progress.
     */
    private fun showToast(message: Int) {
        sendMessageToUI(NewNotificationMessage(-3, message))
    }

    private fun showProgress(message: Int) {
        sendMessageToUI(NewNotificationMessage(-1, message))
    }

    private fun hideProgress() {
        sendMessageToUI(NewNotificationMessage(-2))
    }

    /**
     * Broadcasts UpdateNewNotificationMessage with an empty string only when a non-empty token
     * exists and a flow set isUpdated. It then clears the shared NotificationTransfer and drops
     * the singleton, so the next getInstance starts with empty form state. The token's !! throws
     * if no token is stored.
     */
    override fun destroy() {
        val token = spManager.userToken
        if (token!!.isNotEmpty() && isUpdated) {
            bus.send(UpdateNewNotificationMessage(""))
        }

        NotificationTransfer.getInstance().clear()
        instance = null
    }

}
