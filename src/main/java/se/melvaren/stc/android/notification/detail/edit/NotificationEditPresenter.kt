/*
 * Loads one notification for editing, keeps an editable copy beside the untouched server copy, and
 * on save compares the two so that only the needed API calls are sent. requestNotification fills
 * both copies. It reads the NotificationTransfer cache first and otherwise queries the API over a
 * two-day window. The update, add and delete methods then change only the editable copy.
 * saveNotification diffs that copy against the original, builds one Observable per change, zips
 * them, then zips any image uploads, and finally clears both copies and the transfer cache. All UI
 * feedback goes out as NotificationEditMessage values through sendMessageToUI, and one instance is
 * shared until destroy resets it.
 */
package se.melvaren.stc.android.notification.detail.edit

import com.google.gson.GsonBuilder

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable

import java.io.File

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.ISODateTimeFormat

import se.melvaren.stc.android.R
import se.melvaren.stc.android.base.BasePresenter
import se.melvaren.stc.android.base.DialogDescriptor
import se.melvaren.stc.android.base.DialogType
import se.melvaren.stc.android.config.DateTimeConverter
import se.melvaren.stc.android.config.Error
import se.melvaren.stc.android.config.LocalDateTimeConverter
import se.melvaren.stc.android.config.RxBus
import se.melvaren.stc.android.config.SharedPrefManager
import se.melvaren.stc.android.config.applySchedulers
import se.melvaren.stc.android.config.applyTokenRefreshForUser
import se.melvaren.stc.android.config.resolveLocale
import se.melvaren.stc.android.config.type
import se.melvaren.stc.android.net.StcAPI
import se.melvaren.stc.android.net.model.Notification
import se.melvaren.stc.android.net.model.PackageGroup
import se.melvaren.stc.android.net.model.PackageGroupImage
import se.melvaren.stc.android.net.model.PackageGroupImageRequest
import se.melvaren.stc.android.net.model.PackageItem
import se.melvaren.stc.android.notification.detail.NotificationTransfer
import se.melvaren.stc.android.notification.detail.SupplierRepo

/**
 * The constructor is private, so instances come only from getInstance, and date, containerId and
 * notificationId stay fixed for the life of that instance.
 */
class NotificationEditPresenter private constructor(
    bus: RxBus,
    private val api: StcAPI,
    private val spManager: SharedPrefManager,
    private val date: String,
    private val containerId: String,
    private val notificationId: String,
    private val actorId: String?
) : BasePresenter<NotificationEditMessage>(bus) {

    companion object {
        private var current: NotificationEditPresenter? = null
        /**
         * Returns the existing instance when there is one, and the arguments of later calls are
         * then ignored. A presenter for another notification needs destroy to have set current
         * back to null first.
         */
        fun getInstance(
            bus: RxBus,
            api: StcAPI,
            spManager: SharedPrefManager,
            date: String,
            containerId: String,
            notificationId: String,
            actorId: String? = null
        ): NotificationEditPresenter {
            if (current == null)
                current =
                    NotificationEditPresenter(bus, api, spManager, date, containerId, notificationId, actorId)
            return current!!
        }
    }

    /**
     * Stops requestNotification from starting a second fetch while one is running. It is reset in
     * both the success and the error callback.
     */
    private var isRequesting: Boolean = false
    /**
     * Holds the fetch and delete streams so that destroy can cancel them.
     */
    val subscription = CompositeDisposable()
    /**
     * Editable deep copy that the update, add and delete methods change. It is null until a fetch
     * succeeds and becomes null again after a successful save.
     */
    private var notification: Notification? = null
    /**
     * Server copy kept unchanged as the baseline that saveNotification diffs against.
     */
    private var originalNotification: Notification? = null
    fun getNotificationDestinationContainer() = notification?.destinationContainerId

    /**
     * Sends the already loaded copy at once when there is one and otherwise fetches it. source is
     * echoed back in the message so the UI can tell which caller asked.
     */
    fun requestNotification(source: RequestSource = RequestSource.Notification) {
        showLoader()
        if (isRequesting) return
        notification?.let {
            hideLoader()
            sendMessageToUI(NotificationEditMessage(it, source))
            return
        }
        isRequesting = true

        // defer reads spManager.userToken when the stream is subscribed rather than when it is
        // built.
        subscription.add(
            Observable.defer { Observable.just(spManager.userToken) }
                .flatMap { token ->
                    val transfer = NotificationTransfer.getInstance()
                    // The transfer cache is checked first, and only a miss goes to the network.
                    val notification: Notification? =
                        transfer.getNotification(containerId, notificationId, date)
                    when (notification) {
                        null -> {
                            // The query window runs from midnight of the day before date up to
                            // 23:59:59.999 on date itself. Both ends are ISO strings with any Z
                            // designator removed, so a notification timed on either of those two
                            // days is returned.
                            val formatter = ISODateTimeFormat.dateTime()
                            val to = DateTime.parse(date, DateTimeFormat.forPattern("yyyy-MM-dd"))
                                .withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59).withMillisOfSecond(999)
                                .toString(formatter).replace("Z","")
                            val from =
                                DateTime.parse(date, DateTimeFormat.forPattern("yyyy-MM-dd")).minusDays(1).toString(formatter).replace("Z","")

                            // The list is searched by notificationId. A miss becomes an
                            // IllegalStateException with message no_notification, which the error
                            // callback turns into a dialog instead of a toast.
                            api.getNotifications(token, containerId, from, to)
                                .flatMap { notifications ->
                                    notifications.firstOrNull { it.notificationId == notificationId }?.let {
                                        // Server images arrive in each group's images list. They
                                        // are sorted into goodsImages and docImages for top-level
                                        // groups and for groups nested under actors, because
                                        // saveNotification later reads those two lists.
                                        it.packageGroups.forEach { assignImagesToPackageGroup(it, it.images) }
                                        it.actors.forEach {
                                            it.packageGroups.forEach {
                                                assignImagesToPackageGroup(
                                                    it, it.images
                                                )
                                            }
                                        }

                                        // Stores the prepared notification in the transfer cache
                                        // so that later requests skip the API.
                                        transfer.populateNotification(
                                            it,
                                            containerId,
                                            date,
                                            resolveLocale(spManager)
                                        )
                                        Observable.just(it)
                                    } ?: Observable.error<Notification> { IllegalStateException("no_notification") }
                                }
                        }
                        else -> Observable.just(notification)
                    }
                }
                .applyTokenRefreshForUser(api, spManager)
                .applySchedulers()
                .subscribe({
                    hideLoader()
                    hideProgress()
                    isRequesting = false
                    // The UI and the update methods work on a JSON round-trip copy, so edits never
                    // reach originalNotification and the diff in saveNotification can see them.
                    notification = cloneNotification(it)
                    originalNotification = it
                    sendMessageToUI(NotificationEditMessage(notification!!, source))
                }, {
                    hideLoader()
                    hideProgress()
                    isRequesting = false
                    // Only the no_notification case gets the dialog. Any other
                    // IllegalStateException and all other errors go through handleError.
                    when(it) {
                        is IllegalStateException -> if (it.message == "no_notification") {
                            sendMessageToUI(NotificationEditMessage(5, DialogDescriptor(
                                DialogType.POSITIVE,
                                R.string.sorry,
                                R.string.problem_loading_detail,
                                R.string.ok
                            )))
                        } else handleError(it.type())
                        else -> handleError(it.type())
                    }
                }))
    }

    /**
     * Deletes the notification on the server. The Completable is mapped to one value so that the
     * success branch runs, hides the progress and sends the code-6 message.
     */
    fun deleteNotification() {
        showProgress(R.string.deleting_notification)
        subscription.add(
            Observable.defer { Observable.just(spManager.userToken) }
                .flatMap {
                    api.deleteNotification(it, containerId, notificationId)
                        .andThen(Observable.just("Success"))
                }
                .applyTokenRefreshForUser(api, spManager)
                .applySchedulers()
                .subscribe({
                    hideProgress()
                    sendMessageToUI(NotificationEditMessage(6))
                }, {
                    hideProgress()
                    handleError(it.type())
                })
        )
    }

    /**
     * Appends to the top-level group list, and the cast assumes that list is mutable at runtime. A
     * group added with an empty packageGroupID is treated as an insert by saveNotification.
     */
    fun addPackageGroup(packageGroup: PackageGroup) {
        notification?.let {
            (it.packageGroups as MutableList).add(packageGroup)
        }
    }

    /**
     * Removes the first group equal to packageGroup, searching the top-level list first and then
     * each actor's list. Nothing changes if no list holds it.
     */
    fun deletePackageGroup(packageGroup: PackageGroup) {
        notification?.let {

            var index = it.packageGroups.indexOf(packageGroup)
            when (index) {
                -1 -> {
                    it.actors.forEach {
                        index = it.packageGroups.indexOf(packageGroup)
                        if (index != -1) {
                            (it.packageGroups as MutableList).removeAt(index)
                            // This return leaves deletePackageGroup entirely, so only the first
                            // actor holding the group is changed.
                            return
                        }
                    }
                }
                else -> (it.packageGroups as MutableList).removeAt(index)
            }
        }
    }

    fun updatePlateNo(plateNo: String) {
        notification?.plateNo = plateNo
    }

    fun updateIsExpress(isExpress: Boolean) {
        notification?.isExpress = isExpress
    }

    /**
     * Adds or removes one resource name, replacing a null set with an empty LinkedHashSet first.
     * If the existing set is not a MutableSet, the as? cast yields null and nothing changes.
     */
    fun updateResourcesRequired(isRequired: Boolean, resource: String) {
        notification?.let {
            if (it.requestedResources == null)
                it.requestedResources = LinkedHashSet()
            if (isRequired)
                (it.requestedResources as? MutableSet)?.add(resource)
            else
                (it.requestedResources as? MutableSet)?.remove(resource)
        }
    }

    /**
     * Does nothing until a fetch has filled both copies.
     */
    fun saveNotification() {
        val notification = notification ?: return
        val originalNotification = originalNotification ?: return

        // Groups from all actors and from the top level are flattened into one list per copy, so
        // the diff below matches groups only by packageGroupID, wherever they sit.
        var packageGroups = ArrayList<PackageGroup>()
        notification.actors.forEach { packageGroups.addAll(it.packageGroups) }
        packageGroups.addAll(notification.packageGroups)

        var originalPackageGroups = ArrayList<PackageGroup>()
        originalNotification.actors.forEach { originalPackageGroups.addAll(it.packageGroups) }
        originalPackageGroups.addAll(originalNotification.packageGroups)

        // Diff the edited package groups against the originals to find what has to be sent
        val insertedPackageGroups =
            packageGroups.filter { it.packageGroupID.isEmpty() }

        // A group counts as deleted when its original ID is no longer found anywhere in the edited
        // copy. Example: originals A and B, edited A plus one group with an empty ID, gives
        // deleted [B], inserted [the new group] and existing [A].
        val deletedPackageGroups =
            originalPackageGroups.filter { o -> packageGroups.none { p -> p.packageGroupID == o.packageGroupID } }

        val existingPackageGroups =
            packageGroups.filter { it.packageGroupID.isNotEmpty() }

        val editedPackageGroups = ArrayList<PackageGroup>()
        val deletedPackageItems = LinkedHashMap<String, List<PackageItem>>()
        val insertedPackageItems = LinkedHashMap<String, List<PackageItem>>()
        val editedPackageItems = LinkedHashMap<String, List<PackageItem>>()
        var pkgGroupImgChanged = false

        // For each kept group that has an original, this records removed items, edits to the
        // reference, supplierName or orderNo header fields, and changed items, keyed by group ID.
        existingPackageGroups.forEach { pkgGroup ->
            val orgPkgGroup = originalPackageGroups.firstOrNull { it.packageGroupID == pkgGroup.packageGroupID }

            // A group whose ID is missing from the original skips these comparisons but can still
            // add new items below.
            if (orgPkgGroup != null) {
                val deleted = orgPkgGroup.packageItems.filter { item ->
                    pkgGroup.packageItems.firstOrNull { it.packageItemID == item.packageItemID } == null }
                if (deleted.isNotEmpty())
                    deletedPackageItems[pkgGroup.packageGroupID] = deleted

                if (pkgGroup.reference != orgPkgGroup.reference
                    || pkgGroup.supplierName != orgPkgGroup.supplierName
                    || pkgGroup.orderNo != orgPkgGroup.orderNo
                )
                    editedPackageGroups.add(pkgGroup)

                val edited = ArrayList<PackageItem>()
                for (item in pkgGroup.packageItems) {
                    val orgItem =
                        orgPkgGroup.packageItems.firstOrNull { it.packageItemID == item.packageItemID }
                    orgItem?.let {
                        // Items are compared with !=, that is equals, so any field difference
                        // sends the whole item as an update. Items with no matching ID are handled
                        // as inserts below.
                        if (item != orgItem)
                            edited.add(item)
                    }
                }

                if (edited.isNotEmpty())
                    editedPackageItems[pkgGroup.packageGroupID] = edited

                // Once true it stays true. It becomes true when any group holds an internal photo
                // waiting to upload or has image IDs queued for deletion.
                if (!pkgGroupImgChanged) {
                    pkgGroupImgChanged = pkgGroup.goodsImages?.any { it.isInternal } == true
                        || pkgGroup.docImages?.any { it.isInternal } == true
                        || pkgGroup.deletedDocImageIds?.isNotEmpty() == true
                        || pkgGroup.deletedGoodsImageIds?.isNotEmpty() == true
                }
            }

            // Items with an empty packageItemID are new, whether or not the group itself was
            // matched.
            val inserted = pkgGroup.packageItems.filter { it.packageItemID.isEmpty() }
            if (inserted.isNotEmpty())
                insertedPackageItems[pkgGroup.packageGroupID] = inserted
        }

        // Only plateNo, requestedResources and isExpress count as notification-level changes.
        val modelChanged = !(notification.plateNo == originalNotification.plateNo
            && notification.requestedResources == originalNotification.requestedResources
            && notification.isExpress == originalNotification.isExpress)

        // If no category found a change, the user is told there is nothing to update and no
        // request is made.
        if (
            !(deletedPackageGroups.isNotEmpty()
                || insertedPackageGroups.isNotEmpty()
                || editedPackageGroups.isNotEmpty()
                || deletedPackageItems.isNotEmpty()
                || insertedPackageItems.isNotEmpty()
                || editedPackageItems.isNotEmpty()
                || modelChanged
                || pkgGroupImgChanged)
        ) {
            showToast(R.string.nothing_to_update)
            return
        }
        showProgress(R.string.updating)

        // The token is paired with the selected container so that each request below can use its
        // containerId. selectedContainerID must be set, or the !! throws inside the stream.
        Observable.defer { Observable.just(spManager.userToken) }
            .flatMap {
                api.getContainer(it, spManager.selectedContainerID!!)
                    .flatMap { container ->
                        Observable.just(Pair(it, container))
                    }
            }.flatMap { tokenAndContainer ->
                val tokenString = tokenAndContainer.first
                val container = tokenAndContainer.second

                // pkgGroup2ObservablesList holds one Observable per notification, group or item
                // change. ngObservables collects image uploads and is filled partly while this
                // stream is assembled and partly while the group inserts run.
                val pkgGroup2ObservablesList: ArrayList<Observable<String>> = ArrayList()
                val ngObservables = ArrayList<Observable<String>>()

                if (modelChanged) {
                    // relatedActorId must be non-null. The actor's pinCode is copied into the
                    // notification before the notification is sent.
                    val observable = api.getRelatedActor(tokenString, notification.relatedActorId!!)
                        .flatMap {
                            notification.pinCode = it.pinCode
                            api.updateNotification(tokenString, container.containerId!!, notificationId, notification)
                                .andThen(Observable.just("Success"))
                        }

                    pkgGroup2ObservablesList.add(observable)
                }

                deletedPackageGroups.forEach {
                    pkgGroup2ObservablesList.add(
                        api.commonDeletePackageGroup(tokenString, it.packageGroupID)
                            .andThen(Observable.just("Success"))
                    )
                }

                // A new group with no items gets one default item from createPackage before it is
                // posted.
                insertedPackageGroups.forEach { pkgInsert ->
                    if (pkgInsert.packageItems == null || pkgInsert.packageItems.isEmpty()) {
                        pkgInsert.packageItems = ArrayList()
                        (pkgInsert.packageItems as MutableList).add(createPackage())
                    }
                    pkgGroup2ObservablesList
                        .add(api.addPackageGroup(
                            tokenString,
                            container.containerId!!,
                            notificationId,
                            pkgInsert
                        ).flatMap {
                            addImageUploadRequestsToList(
                                pkgInsert,
                                it,
                                ngObservables,
                                tokenString
                            )
                            Observable.just(it)
                        })
                }

                editedPackageGroups.forEach { pkgEdited ->
                    pkgGroup2ObservablesList
                        .add(api.commonUpdatePackageGroup(
                            tokenString,
                            pkgEdited.packageGroupID,
                            pkgEdited
                        ).andThen(Observable.just("Success")))
                }

                deletedPackageItems.forEach { pkgDelItemMap ->
                    pkgDelItemMap.value.forEach { item ->
                        pkgGroup2ObservablesList.add(
                            api.deletePackageItem(
                                tokenString,
                                container.containerId!!,
                                notificationId,
                                pkgDelItemMap.key,
                                item.packageItemID
                            ).andThen(Observable.just("Success"))
                        )
                    }
                }

                insertedPackageItems.forEach { pkgInsItemMap ->
                    pkgInsItemMap.value.forEach { item ->
                        pkgGroup2ObservablesList
                            .add(api.addPackageItem(
                                tokenString,
                                container.containerId!!,
                                notificationId,
                                pkgInsItemMap.key,
                                item
                            ).andThen(Observable.just("Success")))
                    }

                }

                editedPackageItems.forEach { pkgEditItemMap ->
                    pkgEditItemMap.value.forEach { item ->
                        pkgGroup2ObservablesList.add(
                            api.updatePackageItem(
                                tokenString,
                                container.containerId!!,
                                notificationId,
                                pkgEditItemMap.key,
                                item.packageItemID,
                                item
                            ).andThen(Observable.just("Success"))
                        )
                    }
                }

                // Uploads are queued for the internal photos of every kept group, and each queued
                // doc or goods image ID is deleted. Both lists are read straight from the edited
                // groups.
                existingPackageGroups.forEach {
                    addImageUploadRequestsToList(it, it.packageGroupID, ngObservables, tokenString)

                    it.deletedDocImageIds?.forEach { imageId ->
                        pkgGroup2ObservablesList.add(api
                            .deleteImage(tokenString, it.packageGroupID, imageId)
                            .flatMap {
                                Observable.just("Success")
                            }
                        )
                    }

                    it.deletedGoodsImageIds?.forEach { imageId ->
                        pkgGroup2ObservablesList.add(api
                            .deleteImage(tokenString, it.packageGroupID, imageId)
                            .flatMap {
                                Observable.just("Success")
                            }
                        )
                    }
                }

                // zip subscribes to every change request and emits once each one has emitted,
                // handing on ngObservables. That emission comes only after the group inserts have
                // finished, so their upload requests are already in the list. A single error fails
                // the whole save.
                if (pkgGroup2ObservablesList.isNotEmpty())
                    Observable.zip(pkgGroup2ObservablesList) { ngObservables }
                else Observable.just(ngObservables)
            }.flatMap {
                // The second stage runs the uploads together in the same way, and with no uploads
                // it completes at once.
                when {
                    it.isNotEmpty() -> Observable.zip(it) { "Success" }
                    else -> Observable.just("Success")
                }
            }
            .applyTokenRefreshForUser(api, spManager)
            .applySchedulers()
            .subscribe({
                // Both copies and the transfer cache are cleared so that the next
                // requestNotification reloads from the server.
                this.notification = null
                this.originalNotification = null
                showToast(R.string.notification_updated)
                NotificationTransfer.getInstance().clear()
                sendMessageToUI(NotificationEditMessage(7))
            },{
                hideProgress()
                handleError(it.type())
            })
    }

    fun onPackageGroupsClicked() {
        // Throws if called before a notification has been loaded.
        sendMessageToUI(NotificationEditMessage(8, notification!!))
    }

    /**
     * Builds an item with an empty ID, zero numeric values and status CREATED, so the server sees
     * it as a new item.
     */
    private fun createPackage(type: String = "", description: String = "", trackingRef: String = ""): PackageItem {
        return PackageItem("", 0.0, 0.0, 0.0, 0.0, description, trackingRef, type, "", "CREATED")
    }

    /**
     * For each internal photo, uploads the file as multipart part "images" named by its imageId,
     * then registers the stored file against pkgGroupId with its type, extension, imageName and
     * folderPath. The resulting Observables are appended to imageUploadRequests and not subscribed
     * here, and photos that are not internal are skipped.
     */
    private fun addImageUploadRequestsToList(
        pkgGroup: PackageGroup,
        pkgGroupId: String,
        imageUploadRequests: ArrayList<Observable<String>>,
        tokenString: String
    ) {
        pkgGroup.docImages?.forEach forEach@{ photo ->
            if (!photo.isInternal) return@forEach

            val file = File(photo.url)
            val reqFile = RequestBody.create(MediaType.parse("image/*"), file)
            val body = MultipartBody.Part.createFormData("images", photo.imageId, reqFile)

            // If uploadFile returns null, no request is queued for that photo.
            api.uploadFile(tokenString, "PACKAGEGROUP_DOCUMENT", body)?.let {
                it.flatMap {
                    // The extension is the text after the last dot of the local path, so photo.jpg
                    // gives jpg, and a path with no dot gives the whole path.
                    val request = PackageGroupImageRequest(
                        "Document",
                        photo.url.substringAfterLast("."),
                        it.imageName!!,
                        it.folderPath!!,
                        pkgGroupId
                    )

                    api.packageGroupImages(
                        tokenString,
                        request.packageGroupId,
                        request.fileName,
                        request.folderPath,
                        request.extension,
                        request.type
                    )?.let {
                        it.flatMap { Observable.just("Success") }
                    }

                }?.applyTokenRefreshForUser(api, spManager)?.let { imageUploadRequests.add(it) }
            }
        }

        // Same sequence for goods photos, using upload category PACKAGEGROUP_GOODS and image type
        // Goods.
        pkgGroup.goodsImages?.forEach forEach@{ photo ->
            if (!photo.isInternal) return@forEach

            val file = File(photo.url)
            val reqFile = RequestBody.create(MediaType.parse("image/*"), file)
            val body = MultipartBody.Part.createFormData("images", photo.imageId, reqFile)

            val uploadObservable = api.uploadFile(tokenString, "PACKAGEGROUP_GOODS", body)
            uploadObservable?.let {
                it.flatMap {
                    val request = PackageGroupImageRequest(
                        "Goods",
                        photo.url.substringAfterLast("."),
                        it.imageName!!,
                        it.folderPath!!,
                        pkgGroupId
                    )

                    api.packageGroupImages(
                        tokenString,
                        request.packageGroupId,
                        request.fileName,
                        request.folderPath,
                        request.extension,
                        request.type
                    )?.let {
                        it.flatMap { Observable.just("Success") }
                    }

                }?.applyTokenRefreshForUser(api, spManager)?.let { imageUploadRequests.add(it) }
            }
        }

    }

    /**
     * Each server image becomes a PackageGroupPhotoModel holding its imageId and path. The target
     * list is created when it is null, and an existing list that is not a MutableList is left
     * unchanged.
     */
    private fun assignImagesToPackageGroup(packageGroup: PackageGroup, images: List<PackageGroupImage>) {

        // type 1 is a goods image, type 2 a document image
        images.filter { it.type == 1 }.forEach {
            if (packageGroup.goodsImages == null) packageGroup.goodsImages = ArrayList()
            (packageGroup.goodsImages as? MutableList)?.add(PackageGroupPhotoModel(it.imageId, it.path, false))
        }

        images.filter { it.type == 2 }.forEach {
            if (packageGroup.docImages == null) packageGroup.docImages = ArrayList()
            (packageGroup.docImages as? MutableList)?.add(PackageGroupPhotoModel(it.imageId, it.path, false))
        }
    }

    /**
     * Deep-copies the notification by serialising it to JSON and back with Gson. The two
     * registered converters let its date-time fields survive the round trip.
     */
    private fun cloneNotification(notification: Notification): Notification {
        val gson = GsonBuilder()
            .registerTypeAdapter(NotificationEditPresenterCloneNotificationInlinedTypeTokenOfClosure().type, DateTimeConverter())
            .registerTypeAdapter(NotificationEditPresenterCloneNotificationInlinedTypeTokenOfClosure2().type, LocalDateTimeConverter())
            .create()
        return gson.fromJson(gson.toJson(notification), Notification::class.java)

    }

    /**
     * Clears everything held by spManager, then sends the code-4 message.
     */
    private fun notifyLoginRequired() {
        spManager.clear()
        sendMessageToUI(NotificationEditMessage(4))
    }

    /**
     * INVALID_CREDENTIALS and UNAUTHORIZED go through notifyLoginRequired. NETWORK_ERROR and every
     * other error show two different toasts.
     */
    private fun handleError(error: Error) {
        when (error) {
            Error.NETWORK_ERROR -> showToast(R.string.network_error)

            Error.INVALID_CREDENTIALS,
            Error.UNAUTHORIZED -> notifyLoginRequired()

            else -> showToast(R.string.something_went_wrong)
        }
    }

    /**
     * Thin wrappers that send fixed message codes; the toast and progress variants also carry a
     * string resource id.
     */
    private fun showLoader() = sendMessageToUI(NotificationEditMessage(1))
    private fun hideLoader() = sendMessageToUI(NotificationEditMessage(2))
    private fun showToast(resId: Int) = sendMessageToUI(NotificationEditMessage(-3, resId))
    private fun showProgress(resId: Int) = sendMessageToUI(NotificationEditMessage(-1, resId))
    private fun hideProgress() = sendMessageToUI(NotificationEditMessage(-2))

    /**
     * Cancels the running fetch and delete streams, drops the shared instance so the next
     * getInstance builds a fresh presenter, and resets SupplierRepo.
     */
    override fun destroy() {
        subscription.clear()
        current = null
        SupplierRepo.destroy()
    }
}
