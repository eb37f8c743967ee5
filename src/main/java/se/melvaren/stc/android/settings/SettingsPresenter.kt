/*
 * Drives the settings screen by reading and writing preferences through spManager, calling StcAPI
 * in Rx chains, rewriting the local database and reporting each outcome to the UI as
 * SettingsMessage values. One shared instance comes from getInstance and lives until destroy
 * clears it, and its constructor subscribes to the bus. Each network action sends -1 with the
 * requesting text, reads the token lazily, runs its calls, then sends -2 on both success and
 * failure before a result message or handleError. resetData gathers five or six responses into one
 * tuple that handleUserResponse writes into the tables.
 */
package se.melvaren.stc.android.settings

import android.content.Context
import android.net.Uri
import com.google.firebase.iid.FirebaseInstanceId
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.io.File
import java.util.Calendar
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import se.melvaren.stc.android.R
import se.melvaren.stc.android.base.BasePresenter
import se.melvaren.stc.android.base.DialogDescriptor
import se.melvaren.stc.android.base.DialogType
import se.melvaren.stc.android.config.AutoSelectOptionChangedMessage
import se.melvaren.stc.android.config.BLCPermissions
import se.melvaren.stc.android.config.Error
import se.melvaren.stc.android.config.LogManager
import se.melvaren.stc.android.config.RxBus
import se.melvaren.stc.android.config.SharedPrefManager
import se.melvaren.stc.android.config.applySchedulers
import se.melvaren.stc.android.config.applyTokenRefreshForUser
import se.melvaren.stc.android.config.generatePermissions
import se.melvaren.stc.android.config.type
import se.melvaren.stc.android.database.STCDatabase
import se.melvaren.stc.android.database.entites.TableAvailableBookingType
import se.melvaren.stc.android.database.entites.TableAvailableBookingTypeMe
import se.melvaren.stc.android.database.entites.TableContainer
import se.melvaren.stc.android.database.entites.TableContainerMe
import se.melvaren.stc.android.database.entites.TablePermission
import se.melvaren.stc.android.database.entites.TableUnloadingArea
import se.melvaren.stc.android.database.entites.TableUser
import se.melvaren.stc.android.net.StcAPI
import se.melvaren.stc.android.net.model.Container
import se.melvaren.stc.android.net.model.SendEmail
import se.melvaren.stc.android.net.model.UnloadingArea
import se.melvaren.stc.android.net.model.User
import se.melvaren.stc.android.utils.Quadruple
import se.melvaren.stc.android.utils.Quintuple
import se.melvaren.stc.android.utils.SexTuple

/**
 *
 * Settings Screen Presenter
 *
 */

class SettingsPresenter private constructor(
        bus: RxBus,
        private val spManager: SharedPrefManager,
        private val api: StcAPI,
        private val database: STCDatabase,
        private val logManager: LogManager) : BasePresenter<SettingsMessage>(bus) {

    companion object {
        /**
         * Holds the single shared presenter; destroy sets it back to null.
         */
        private var instance: SettingsPresenter? = null

        /**
         * Builds the presenter only on the first call, or the first after destroy. Later calls
         * return the existing instance and ignore the arguments passed, so a different bus or
         * database given later has no effect.
         */
        fun getInstance(
                bus: RxBus,
                spManager: SharedPrefManager,
                api: StcAPI,
                database: STCDatabase,
                logManager: LogManager): SettingsPresenter {
            instance ?: run {
                instance = SettingsPresenter(bus, spManager, api, database, logManager)
            }
            return instance as SettingsPresenter
        }
    }

    /**
     * Holds only the bus subscription made in init. The network subscriptions below are not added
     * to it.
     */
    private var subscriptions = CompositeDisposable()

    init {
        // Bus messages are moved to the main thread before handleMessage runs, so UI messages sent
        // from there come from that thread.
        bus.toObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { message ->
                    handleMessage(message)
                }
                .also { subscriptions.add( it ) }
    }

    /**
     * Only asks for confirmation. The actual logout runs when logout or
     * pushNotificationUnRegister(true) is called afterwards.
     */
    fun onLogoutClicked() {
        sendLogoutDialogMessage(R.string.logout, R.string.logout_message)
    }

    fun logout() {
        // Clearing preferences drops the stored token and user id, so every later request chain
        // reads whatever the cleared preferences now return.
        spManager.clear()
        sendMessageToUI(SettingsMessage(1))
        sendMessageToUI(SettingsMessage(-3, R.string.logout_success_message))
    }

    /**
     * Reads the stored flag, inverts it and saves it. For example, stored true becomes false, and
     * the UI receives the new value through the Boolean message.
     */
    fun toggleAutoSelectDoorOption() {
        val shouldAutoSelect = !spManager.shouldAutoSelectNearestDoor
        spManager.shouldAutoSelectNearestDoor = shouldAutoSelect
        sendMessageToUI(SettingsMessage(shouldAutoSelect))
    }

    /**
     * Sends the current auto-select state first, then the name pair only for a logged-in user.
     */
    fun notifyLoaded() {
        val isAutoSelectEnabled = spManager.shouldAutoSelectNearestDoor
        sendMessageToUI(SettingsMessage(isAutoSelectEnabled))

        val userId = spManager.userId

        // The !! throws if no user id was ever stored. An empty id skips the name message, and
        // each name is also forced non-null.
        if (userId!!.isNotEmpty()) {
            val userName = spManager.userName
            val loginName = spManager.userFullName
            // The constructor receives the full name first and the user name second.
            sendMessageToUI(SettingsMessage(loginName!!, userName!!))
        }
    }

    /**
     * Combines the token with the results of up to five sequential calls. Each flatMap carries
     * everything gathered so far forward in a larger tuple, from Pair through Triple, Quadruple
     * and Quintuple to SexTuple. A failure in any of the first four calls ends the chain in the
     * error branch.
     */
    fun resetData() {

        sendMessageToUI(SettingsMessage(-1, R.string.requesting))

        // defer reads the token when the chain is subscribed, not when the chain is built.
        Observable.defer { Observable.just(spManager.userToken) }
                .flatMap { auth -> api.me(auth).flatMap { user -> Observable.just(Pair(auth, user)) }}
                .flatMap { authUserPair -> api.getPermissions(authUserPair.first ).flatMap { permission -> Observable.just(Triple(authUserPair.first, authUserPair.second, permission )) } }
                .flatMap { authUserPermissionTriple -> api.getRouteContainers(authUserPermissionTriple.first).flatMap { routeContainer -> Observable.just(Quadruple(authUserPermissionTriple.first, authUserPermissionTriple.second, authUserPermissionTriple.third, routeContainer ))} }
                .flatMap { authUserPermissionThirdRouteQuadruple -> api.getContainers(authUserPermissionThirdRouteQuadruple.first).flatMap { meContainer -> Observable.just(Quintuple(authUserPermissionThirdRouteQuadruple.first, authUserPermissionThirdRouteQuadruple.second, authUserPermissionThirdRouteQuadruple.third, authUserPermissionThirdRouteQuadruple.fourth, meContainer ))} }
                .flatMap { quintuple ->
                    val auth = quintuple.first
                    // Unloading areas are requested only when the permission list contains that
                    // exact name. Otherwise the sixth slot is an empty list.
                    if (quintuple.third.contains("UNLOADINGAREA_READ")) {
                        // A failed unloading-area call is replaced by an empty list, so the reset
                        // still completes without unloading areas.
                        api.getRouteUnloadingAreas(auth).flatMap { routeUnloadingArea -> Observable.just(SexTuple(quintuple.first, quintuple.second, quintuple.third, quintuple.fourth, quintuple.fifth, routeUnloadingArea)) }.onErrorReturn { SexTuple(quintuple.first, quintuple.second, quintuple.third, quintuple.fourth, quintuple.fifth, ArrayList()) }
                    } else{
                        Observable.just(SexTuple(quintuple.first, quintuple.second, quintuple.third, quintuple.fourth, quintuple.fifth, ArrayList()))
                    }
                }
                .applyTokenRefreshForUser(api, spManager)
                .applySchedulers()
                .subscribe({ data ->
                    sendMessageToUI(SettingsMessage(-2))
                    // The -2 message has already been sent at this point, and handleUserResponse
                    // then sends its own success message after the database writes.
                    handleUserResponse(data)
                }, { error ->
                    sendMessageToUI(SettingsMessage(-2))
                    handleError(error)
                })
    }

    /**
     * Writes a banner with the stored user name and fixed version strings to the log, so an
     * uploaded log identifies its sender.
     */
    fun logUsernameAndVersion() {
        val userName = spManager.userName
        logManager.log("***********************************")
        logManager.log("\n")
        logManager.log("username - $userName")
        logManager.log("version - " + "4.0.10")
        logManager.log("version code - " + 54)
        logManager.log("\n")
        logManager.log("***********************************")
    }

    /**
     * Looks for a log named STCTrace.log among the log manager's files. If several files share
     * that name, the last one found is used.
     */
    fun uploadLogFile() {
        val files = logManager.getLogFiles()
        var logFile: File? = null
        var isLogFileAvailable = false

        files.forEach {
            if (it.name == "STCTrace.log") {
                isLogFileAvailable = true
                logFile = it
            }
        }

        // isLogFileAvailable can only be true when files is non-empty, so the flag alone decides
        // this branch.
        if (files.isNotEmpty() && isLogFileAvailable) {

            val context = spManager.context

            // Copy the log file into a temporary file for the upload

            val uri = Uri.fromFile(logFile)

            // The upload uses a copy in the cache directory rather than the live log file.
            val mFile = createTemoraryFile(context!!, uri)

            sendMessageToUI(SettingsMessage(-1, R.string.requesting))

            // The copy is sent as text/plain in a form field named images, keeping the original
            // log file name.
            val requestFile: RequestBody = RequestBody.create(MediaType.parse("text/plain"), mFile)

            // MultipartBody.Part is used to send also the actual file name
            val body = MultipartBody.Part.createFormData("images", logFile!!.name, requestFile)

            // The first call uploads the file and pairs the token with the returned URL. The
            // second call emails that URL together with the stored user name.
            Observable.defer { Observable.just(spManager.userToken) }
                    .flatMap { auth ->
                        api.uploadFile(auth, "LOGS", body)?.flatMap { filePath -> Observable.just(Pair(auth, filePath.url)) }
                    }
                    .flatMap { authPathPair ->

                        val msg = "A user has attached STC android logs<br/>Version - 4.0.10 <br/>Username - ${spManager.userName}<br/>File Path - ${authPathPair.second}"
                        // The email body is HTML-style text joined with br tags and carries the
                        // upload URL.
                        val email = SendEmail("support@mail.example", "STC Android Log", msg)

                        api.sendEmail(authPathPair.first, email).flatMap { emailStatus -> Observable.just(emailStatus) }
                    }
                    .applyTokenRefreshForUser(api, spManager)
                    .applySchedulers()
                    .subscribe({ emailStatus ->
                        sendMessageToUI(SettingsMessage(-2))
                        // The log is cleared and the temporary copy deleted only on success. On
                        // failure the copy stays in the cache directory.
                        sendMessageToUI(SettingsMessage(-3, R.string.log_sent_successfully))
                        logManager.clearLog()
                        mFile.delete()

                    }, { error ->
                        sendMessageToUI(SettingsMessage(-2))
                        handleError(error)
                    })

        } else {
            sendMessageToUI(SettingsMessage(-3, R.string.log_file_not_available))
        }

    }

    /**
     * Removes this device's push token from the server. When isLogout is true, a successful
     * response also logs the user out.
     */
    fun pushNotificationUnRegister(isLogout: Boolean) {

        // The device token is read once, before the request. If it is null, the !! inside flatMap
        // throws, and RxJava routes that exception to the error branch, which shows the generic
        // error.
        val device_token = FirebaseInstanceId.getInstance().token

        sendMessageToUI(SettingsMessage(-1, R.string.requesting))

        Observable.defer { Observable.just(spManager.userToken) }
                .flatMap { token ->
                    api.unRegisterToken(token, spManager.userId!!, device_token!! ).flatMap { messages -> Observable.just(messages) }
                }
                .applyTokenRefreshForUser(api, spManager)
                .applySchedulers()
                .subscribe({ _ ->

                    if (isLogout) logout()

                    // When isLogout is true, logout has already cleared preferences and sent its
                    // messages before these two.
                    sendMessageToUI(SettingsMessage(-2))
                    sendMessageToUI(SettingsMessage(-3, R.string.successfuly_un_registered))
                    // This write comes after any clear done by logout, so the disabled flag
                    // survives the logout.
                    spManager.isPushNotificationEnabled = false
                }, { error ->
                    sendMessageToUI(SettingsMessage(-2))
                    handleError(error)
                })
    }

    /**
     * Registers this device's token for the stored user with a fixed Mobile device type and the
     * flag true. The local flag is set only after the server accepts.
     */
    fun pushNotificationRegister() {

        // A null token here also ends in the error branch through the !! inside flatMap.
        val device_token = FirebaseInstanceId.getInstance().token

        sendMessageToUI(SettingsMessage(-1, R.string.requesting))

        Observable.defer { Observable.just(spManager.userToken) }
                .flatMap { token ->
                    api.registerToken(token, spManager.userId!!, "Mobile", true, device_token!! ).flatMap { messages -> Observable.just( messages ) }
                }
                .applyTokenRefreshForUser(api, spManager)
                .applySchedulers()
                .subscribe({ _ ->

                    sendMessageToUI(SettingsMessage(-2))
                    sendMessageToUI(SettingsMessage(-3, R.string.successfuly_registered))
                    spManager.isPushNotificationEnabled = true

                }, { error ->
                    sendMessageToUI(SettingsMessage(-2))
                    handleError(error)
                })
    }

    /**
     * Throws if the preference has no value.
     */
    fun getIsPushNotificationEnabled(): Boolean = spManager.isPushNotificationEnabled!!

    /**
     * Copies the content behind uri into a new file in the app cache directory and returns it.
     * Callers delete it when done. A null stream from the resolver throws at the !!.
     */
    fun createTemoraryFile(context: Context, uri: Uri): File {
        val inputStream = context.contentResolver.openInputStream(uri)
        val file = createTempFile(directory = context.cacheDir)
        inputStream!!.copyTo(file.outputStream())
        return file
    }

    /**
     * Maps the short code to a culture string, where sv becomes sv-SE and any other value,
     * including en or an empty string, becomes en-US. It then sends the first stored user with
     * that culture to the server.
     */
    fun changeLanguage(language: String) {

        val userLanguage = if (language == "sv") "sv-SE" else "en-US"

        sendMessageToUI(SettingsMessage(-1, R.string.requesting))
        // Needs at least one row in the user table, which handleUserResponse writes. If the table
        // is empty, get(0) throws before any request is made.
        val user = database.userDAO()!!.getAll()?.get(0)

        // Every field except culture is copied from the stored row. The stored row itself is not
        // updated here.
        val updatedUser = User(user!!.userId!!, user.firstName, user.lastName, user.userName, user.relatedActorId, user.company, user.phone, userLanguage )

        Observable.defer { Observable.just(spManager.userToken) }
                .flatMap { token ->
                    api.changeLanguage(token, updatedUser ).flatMap { messages -> Observable.just( messages ) }
                }
                .applyTokenRefreshForUser(api, spManager)
                .applySchedulers()
                .subscribe({ _ ->

                    sendMessageToUI(SettingsMessage(-2))
                    // Stores the short code that was passed in, such as sv, not the mapped culture
                    // string.
                    spManager.language = language

                    sendMessageToUI(SettingsMessage(5))

                }, { error ->
                    sendMessageToUI(SettingsMessage(-2))
                    handleError(error)
                })
    }

    /**
     * Turns any failure into a UI message. Authorization failures also log the user out locally.
     */
    private fun handleError(error: Throwable) {
        when (error.type()) {
            Error.NETWORK_ERROR -> sendMessageToUI(SettingsMessage(-3, R.string.network_error))
            // Both unauthorized and invalid-credential errors clear preferences and send message
            // 6, instead of showing an error text.
            Error.UNAUTHORIZED, Error.INVALID_CREDENTIALS -> notifyLoginRequired()
            else -> sendMessageToUI(SettingsMessage(-3, R.string.something_went_wrong))
        }
    }

    /**
     * Clears the stored session before telling the UI, so the next screen finds no token.
     */
    private fun notifyLoginRequired() {
        spManager.clear()
        sendMessageToUI(SettingsMessage(6))
    }

    /**
     * Ignores every bus message except auto-select changes, which are forwarded with their current
     * value.
     */
    private fun handleMessage(message: Any) {
        if( message is AutoSelectOptionChangedMessage ){ sendMessageToUI(SettingsMessage(message.isEnabled())) }
    }

    // Update data to local db, CONTAINER, CONTAINER_ME. If booking is available update in table BOOKING_TYPE, CONTAINER_ME_BOOKING_TYPE.
    private fun handleUserResponse(response: SexTuple<String, User, List<String>, List<Container>, List<Container>, List<UnloadingArea>>) {

        // generatePermissions is called here only for its effect; its return value is not kept.
        val user = response.second
        generatePermissions(response.third)
        val routeContainerList = response.fourth
        val meContainerList = response.fifth
        val routeUnloadingAreaList = response.sixth

        // Clean already available tables
        database.permissionDAO()!!.deleteAll()
        // The user table is emptied and refilled, so changeLanguage always reads the user from the
        // latest reset.
        database.userDAO()!!.deleteAll()
        database.containerDAO()!!.deleteAll()
        database.availableBookingTypeDAO()!!.deleteAll()
        database.containerMeDAO()!!.deleteAll()
        database.availableBookingTypeMeDAO()!!.deleteAll()
        database.unloadingAreaDAO()!!.deleteAll()
        // The waiting-area table is emptied here, but nothing below refills it.
        database.waitingAreaDAO()!!.deleteAll()

        // Each permission name becomes one row, and duplicate names in the list produce duplicate
        // rows.
        response.third.forEach { permissionName ->
            val tablePermission = TablePermission()
            tablePermission.permissionName = permissionName
            database.permissionDAO( )!!.insert(tablePermission)
        }

        // Copies every shown user field, including culture, into a new row.
        val tableUser = TableUser()
        tableUser.userId = user.userId
        tableUser.company = user.company
        tableUser.culture = user.culture
        tableUser.firstName = user.firstName
        tableUser.lastName = user.lastName
        tableUser.phone = user.phone
        tableUser.relatedActorId = user.relatedActorId
        tableUser.userName = user.userName

        database.userDAO()!!.insert( tableUser )

        // Update data to local db, CONTAINER, CONTAINER_ME. If booking is available update in table BOOKING_TYPE, CONTAINER_ME_BOOKING_TYPE.

        //Route Containers
        routeContainerList.forEach { container ->

            val tableContainer = TableContainer()
            // Route containers go to the container table, and their booking types are linked by
            // containerId.
            tableContainer.containerId = container.containerId
            tableContainer.containerType = container.containerType
            tableContainer.parentContainerID = container.parentContainerID
            tableContainer.parentContainerID = container.parentContainerID
            tableContainer.description = container.description

            database.containerDAO()!!.insert(tableContainer)

            // Booking Types
            container.availableBookingTypes?.forEach { bookingType ->

                val tableBookingTypeType = TableAvailableBookingType()
                // A container whose availableBookingTypes is null adds no booking-type rows.
                tableBookingTypeType.containerId = container.containerId
                tableBookingTypeType.bookingType = bookingType
                database.availableBookingTypeDAO()!!.insert(tableBookingTypeType)
            }
        }

        // Unloading Areas
        routeUnloadingAreaList.forEach { unLoadingArea ->

            val unloadingArea = TableUnloadingArea()
            // The API fields id and rgbColourCode are stored as unloadingAreaID and color.
            unloadingArea.unloadingAreaID = unLoadingArea.id
            unloadingArea.containerID = unLoadingArea.containerId
            unloadingArea.description = unLoadingArea.description
            unloadingArea.shortDescription = unLoadingArea.shortDescription
            unloadingArea.geoLocation = unLoadingArea.geoLocation
            unloadingArea.color = unLoadingArea.rgbColourCode

            database.unloadingAreaDAO()!!.insert(unloadingArea)

        }

        //Me Containers
        meContainerList.forEach { container ->

            val tableContainerMe = TableContainerMe()
            // Own containers mirror the route-container step but write to the separate Me tables.
            tableContainerMe.containerId = container.containerId
            tableContainerMe.containerType = container.containerType
            tableContainerMe.parentContainerID = container.parentContainerID
            tableContainerMe.parentContainerID = container.parentContainerID
            tableContainerMe.description = container.description
            database.containerMeDAO()!!.insert(tableContainerMe)
            container.availableBookingTypes?.forEach { bookingType ->

                val availableBookingTypeMe = TableAvailableBookingTypeMe()
                // Each booking type becomes its own row keyed by the container id. For example,
                // three types on one container give three rows.
                availableBookingTypeMe.containerId = container.containerId
                availableBookingTypeMe.bookingType = bookingType
                database.availableBookingTypeMeDAO()!!.insert(availableBookingTypeMe)
            }
        }

        // Sent only after all inserts finish, so an exception during an insert prevents this
        // message.
        sendMessageToUI(SettingsMessage(-3, R.string.successfully_reset_data))
    }

    /**
     * Rebuilds the permissions from the names stored by the last reset, not from the server.
     */
    fun getPermissions() : BLCPermissions {
        val permissionList = database.permissionDAO()!!.getAll()
        return generatePermissions(permissionList!!)
    }

    /**
     * Clears the log at most once per stored interval. A stored value of 0 means no timestamp yet,
     * so that first call only records the time.
     */
    fun resetLogWithinWeek(){

        val calendar = Calendar.getInstance()

        if( spManager.lastLogUpdated == 0L ){
            spManager.lastLogUpdated = calendar.timeInMillis
        } else {
            // 1 Week - 24 * 60 * 60 * 1000 = 86400000 * 7 = 604800000
            val weekDiff = calendar.timeInMillis - spManager.lastLogUpdated
            // The comparison is strict. At exactly seven days the log is kept, while at eight
            // days, 691200000 ms, it is cleared and the timestamp restarts.
            if( weekDiff > 604800000L ){
                logManager.clearLog()
                spManager.lastLogUpdated = calendar.timeInMillis
            }
        }
    }

    // Ask the UI to show the logout confirmation dialog
    private fun sendLogoutDialogMessage(title: Int, message: Int, buttonText: Int = R.string.yes, buttonTextNegative: Int = R.string.no) {
        // The buttons default to the yes and no strings, and the descriptor travels to the UI
        // inside message 4.
        val descriptor = DialogDescriptor(
                type = DialogType.POSITIVE_NEGATIVE,
                title = title,
                message = message,
                positiveText = buttonText,
                negativeText = buttonTextNegative)
        sendMessageToUI(SettingsMessage(4, descriptor))
    }

    /**
     * Stops the bus subscription and drops the shared instance, so the next getInstance builds a
     * new presenter that subscribes again.
     */
    override fun destroy() {
        subscriptions.dispose()
        instance = null
    }
}
