/*
 * Files a support request for a missing permission: it collects the current trace log, uploads it
 * if present, then emails details about the user and the permission through the API, reporting
 * progress to the UI as NoPermissionMessage values. raiseTicket chains the token lookup, log
 * upload and email send in one Rx stream, and an isRequesting flag blocks overlapping requests.
 * getMissionPermissions compares the stored permission table with a fixed list for a screen code
 * and builds the string that callers can pass in as the permissions text. The presenter is a
 * process-wide singleton that holds a bus subscription until destroy is called.
 */
package se.melvaren.stc.android.base

import android.content.Context
import android.net.Uri
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import se.melvaren.stc.android.R
import se.melvaren.stc.android.config.Error
import se.melvaren.stc.android.config.LogManager
import se.melvaren.stc.android.config.RxBus
import se.melvaren.stc.android.config.SharedPrefManager
import se.melvaren.stc.android.config.applySchedulers
import se.melvaren.stc.android.config.applyTokenRefreshForUser
import se.melvaren.stc.android.config.type
import se.melvaren.stc.android.database.STCDatabase
import se.melvaren.stc.android.net.StcAPI
import se.melvaren.stc.android.net.model.SendEmail
import se.melvaren.stc.android.utils.PERMISSION_LIST_BOOKING
import se.melvaren.stc.android.utils.PERMISSION_LIST_DELIVERY
import se.melvaren.stc.android.utils.PERMISSION_LIST_NOTIFICATION
import se.melvaren.stc.android.utils.PERMISSION_LIST_OPEN_GATE

/**
 * The constructor is private, so instances come only from getInstance.
 */
class NoPermissionPresenter private constructor(
    bus: RxBus,
    private val api: StcAPI,
    private val spManager: SharedPrefManager,
    private val logManager: LogManager,
    private val database: STCDatabase
) : BasePresenter<NoPermissionMessage>(bus) {

    /**
     * Set in init and released in destroy. Its handler is empty, so bus events are received and
     * ignored.
     */
    private var messageSubscription: Disposable?
    private var disposable: CompositeDisposable? = null
    /**
     * Set before the request starts and cleared in both the success and error callbacks, so a
     * second tap during a request returns at once.
     */
    private var isRequesting = false

    init {
        messageSubscription = bus.toObservable().observeOn(AndroidSchedulers.mainThread())
            .subscribe {
            }
        if (disposable?.isDisposed == false) {
            disposable?.dispose()
        }
    }

    companion object {
        private var instance: NoPermissionPresenter? = null

        /**
         * Builds the presenter on the first call only. Later calls return that same object and
         * ignore their arguments, so its dependencies are fixed for the life of the process.
         */
        fun getInstance(bus: RxBus, api: StcAPI, spManager: SharedPrefManager, logManager: LogManager, database: STCDatabase) : NoPermissionPresenter {

            if (instance == null) {
                instance = NoPermissionPresenter(bus, api, spManager, logManager, database)
            }
            return instance!!
        }

        /**
         * Values for raiseTicket's permissionType. PERMISSION_TYPE_SCREEN selects the screen
         * template, and any other value, including PERMISSION_TYPE_API, selects the 403 template.
         */
        const val PERMISSION_TYPE_API = "api"
        const val PERMISSION_TYPE_SCREEN = "screen"
    }

    fun raiseTicket(permissionType: String, action: String, operation: String, permissions: String, method: String = "") {
        if (isRequesting) return
        isRequesting = true

        showLoader(R.string.requesting)

        var logFile: File? = null
        var temporaryLogFile: File?
        var isLogFileAvailable = false
        // If several files share the trace name, the last one in the list is kept. If none match,
        // the ticket is sent without a log.
        val logFiles = logManager.getLogFiles()

        for (file: File in logFiles) {
            if (file.name == "STCTrace.log") {
                isLogFileAvailable = true
                logFile = file
            }
        }
        // defer reads the token only when the chain is subscribed, not when raiseTicket is called.
        val disposable = Observable.defer { Observable.just(spManager.userToken) }
            .flatMap { token ->

                if (logFiles.isNotEmpty() && isLogFileAvailable) {
                    val fileLoc = spManager.context
                    val file = Uri.fromFile(logFile)
                    // Copies the log into a new file under the cache directory, and that copy is
                    // what gets uploaded. logFile is non-null here because isLogFileAvailable is
                    // only set together with it.
                    temporaryLogFile = createTemoraryFile(fileLoc, file)

                    val part = MultipartBody.Part.createFormData(
                        "images",
                        logFile!!.name,
                        RequestBody.create(MediaType.parse("text/plain"), temporaryLogFile)
                    )

                    // The upload's returned URL becomes the log path written into the email.
                    // Without a log the path is an empty string, so the body ends with an empty
                    // "Log File Path" line.
                    api.uploadFile(token, "LOGS", part).flatMap { data ->
                        Observable.just(Pair(token, data.url))
                    }
                } else {
                    Observable.just(Pair(token, ""))
                }

            }.flatMap { pair ->
                val token = pair.first
                val filePath = pair.second
                val userName = spManager.userName
                val userFullName = spManager.userFullName
                val sdf = SimpleDateFormat("dd/M/yyyy hh:mm:ss")
                val currentDateTime = sdf.format(Date())
                val userDAO = database.userDAO()
                // Reads the phone number from the first stored user row. If the table is empty,
                // list[0] throws inside flatMap, and the stream ends in the error callback.
                val list = userDAO.getAll()
                val phone = list[0].phone
                val to: String
                val subject: String
                val body: String


                // Both templates build an HTML body joined with <br/>. The API template also
                // includes method and operation and wraps permissions in braces.
                if (permissionType == PERMISSION_TYPE_SCREEN) {
                    to = "support@helpdesk.example"
                    subject = "Screen Permission Required"
                    body = "Screen :" +action+ "<br/>Device :Android<br/>Version :4.0.10" +
                            "<br/>Version Code :54<br/>Permission Required :" + permissions +
                            "<br/>Username :" + userName + "<br/>User  :" + userFullName +
                            "<br/>Mobile  :" + phone + "<br/>DateTime :" + currentDateTime +
                            "<br/>Log File Path - $filePath"
                } else {
                    //Permission Required
                    to = "support@helpdesk.example"
                    subject = "403-Permission Required"
                    body = "Action :" + action + "<br/>Device :Android<br/>Version :4.0.10"+
                            "<br/>Version Code :54<br/>Request Type :"+method+"<br/>Operation :"+operation+
                            "<br/>Permission Required :{" + permissions + "}" +
                            "<br/>Username :" + userName + "<br/>User :" + userFullName +
                            "<br/>Mobile  :" + phone + "<br/>DateTime :" + currentDateTime +
                            "<br/>Log File Path - $filePath"
                }
                api.sendEmail(token, SendEmail(to, subject, body)).flatMap { data ->
                    Observable.just(data)
                }
            }
        // The stream is wrapped by applyTokenRefreshForUser and then applySchedulers before being
        // subscribed. Its Disposable is not kept.
        applySchedulers(applyTokenRefreshForUser(disposable, api, spManager)).subscribe({

                isRequesting = false
                hideLoader()
                // The local log is cleared only after the email call succeeds, so a failed attempt
                // keeps the log for a retry.
                logManager.clearLog()
                showToast(R.string.successfully_ticket_raised)
            }, {
                isRequesting = false
                hideLoader()
                handleError(it)
            }
            )
    }

    /**
     * Opens the URI through the content resolver and copies its bytes into a temp file in
     * cacheDir. The !! throws if the resolver returns no stream.
     */
    fun createTemoraryFile(context: Context, logFile: Uri): File {
        val stream = context.contentResolver.openInputStream(logFile)!!
        val tempFile = createTempFile(directory = context.cacheDir)
        stream.copyTo(FileOutputStream(tempFile))
        return tempFile
    }

    /**
     * Returns the entries of the screen's required list that are missing from the stored
     * permissionName values, keeping the list's order.
     */
    fun getMissionPermissions(screen: String): String {
        //get current permission list
        val permissionDAO = database.permissionDAO()
        val permissionList = permissionDAO.getAll().map { it.permissionName }
        val missionPermissionList = ArrayList<String>()

        // Only these four screen codes have lists. Any other code leaves the result empty, which
        // gives "{}".
        if(screen == "02-01"){
            // get mission permission list
            for(permission in PERMISSION_LIST_OPEN_GATE){
                if (!permissionList.contains(permission)){
                    missionPermissionList.add(permission)
                }
            }
        }else if(screen == "03-01"){
            for(permission in PERMISSION_LIST_DELIVERY){
                if (!permissionList.contains(permission)){
                    missionPermissionList.add(permission)
                }
            }
        }else if(screen == "04-01"){
            for(permission in PERMISSION_LIST_BOOKING){
                if (!permissionList.contains(permission)){
                    missionPermissionList.add(permission)
                }
            }
        }else if(screen == "05-01"){
            for(permission in PERMISSION_LIST_NOTIFICATION){
                if (!permissionList.contains(permission)){
                    missionPermissionList.add(permission)
                }
            }
        }
        // Names are upper-cased and joined by commas inside braces, with at most 10 shown. For
        // example, 12 missing names a to l give "{A,B,C,D,E,F,G,H,I,J,...}".
        return missionPermissionList.joinToString(prefix="{", postfix = "}", limit = 10, transform = {it.toUpperCase()}, separator = ",", truncated = "...")
    }

    /**
     * Network errors and all unmatched errors show a message with code -3. Unauthorized and
     * invalid-credential errors instead clear preferences and ask for login.
     */
    private fun handleError(error: Throwable) {
        when (type(error)) {
            Error.NETWORK_ERROR -> sendMessageToUI(NoPermissionMessage(-3, R.string.network_error))

            Error.UNAUTHORIZED, Error.INVALID_CREDENTIALS -> notifyLoginRequired()

            else -> sendMessageToUI(NoPermissionMessage(-3, R.string.something_went_wrong))
        }
    }

    /**
     * Code 3 tells the UI to return to login once the stored preferences have been cleared.
     */
    private fun notifyLoginRequired() {
        spManager.clear()
        sendMessageToUI(NoPermissionMessage(3))
    }

    /**
     * UI message codes used here: 1 shows the loader with a title, 2 hides it, -3 shows a text
     * message, -1 and -2 show and hide progress.
     */
    private fun showLoader(title: Int) {
        sendMessageToUI(NoPermissionMessage(1, title))
    }

    private fun hideLoader() {
        sendMessageToUI(NoPermissionMessage(2))
    }

    private fun showToast(message: Int) {
        sendMessageToUI(NoPermissionMessage(-3, message))
    }

    private fun showProgress(locationPermission: Int) {
        sendMessageToUI(NoPermissionMessage(-1, locationPermission))
    }

    private fun hideProgress() {
        sendMessageToUI(NoPermissionMessage(-2))
    }

    /**
     * Adds to the composite only when both the argument and the composite are non-null.
     */
    @Synchronized
    fun addDisposable(disposable: Disposable?) {
        disposable?.let {
            this.disposable?.add(disposable)
        }
    }

    /**
     * Releases the bus subscription. The singleton instance itself stays in the companion object.
     */
    override fun destroy() {
        messageSubscription?.dispose()
        if (disposable?.isDisposed == false) {
            disposable?.dispose()
        }
    }

}
