package se.melvaren.stc.android.authentication.accesskey

import android.text.TextUtils
import com.google.firebase.iid.FirebaseInstanceId
import io.reactivex.Observable
import io.reactivex.functions.Function
import org.joda.time.DateTime
import retrofit2.HttpException
import se.melvaren.stc.android.R
import se.melvaren.stc.android.base.BasePresenter
import se.melvaren.stc.android.base.DialogDescriptor
import se.melvaren.stc.android.base.DialogType
import se.melvaren.stc.android.config.Error
import se.melvaren.stc.android.config.RxBus
import se.melvaren.stc.android.config.SharedPrefManager
import se.melvaren.stc.android.config.applySchedulers
import se.melvaren.stc.android.config.applyTokenRefresh
import se.melvaren.stc.android.config.generatePermissions
import se.melvaren.stc.android.config.generateToken
import se.melvaren.stc.android.config.isValidEmail
import se.melvaren.stc.android.config.type
import se.melvaren.stc.android.database.STCDatabase
import se.melvaren.stc.android.database.entites.TableAvailableBookingType
import se.melvaren.stc.android.database.entites.TableAvailableBookingTypeMe
import se.melvaren.stc.android.database.entites.TableCheckpoint
import se.melvaren.stc.android.database.entites.TableContainer
import se.melvaren.stc.android.database.entites.TableContainerMe
import se.melvaren.stc.android.database.entites.TablePermission
import se.melvaren.stc.android.database.entites.TableUnloadingArea
import se.melvaren.stc.android.database.entites.TableUser
import se.melvaren.stc.android.database.entites.TableWaitingArea
import se.melvaren.stc.android.net.StcAPI
import se.melvaren.stc.android.net.model.AuthResponse
import se.melvaren.stc.android.net.model.Container
import se.melvaren.stc.android.net.model.UnloadingArea
import se.melvaren.stc.android.net.model.User
import se.melvaren.stc.android.utils.Quadruple
import se.melvaren.stc.android.utils.Quintuple
import se.melvaren.stc.android.utils.SevenTuple
import se.melvaren.stc.android.utils.SexTuple

/**
 * <h1>AccessKeyPresenter</h1>
 *
 * The AccessKeyPresenter class is responsible for validating entered data from view and reporting back with a message
 * which suitable to this state to in spire the view.
 */
class AccessKeyPresenter private constructor(bus: RxBus, private val api: StcAPI, private val spManager: SharedPrefManager, private val database: STCDatabase) : BasePresenter<AccessKeyMessage>(bus) {

    // region Companion

    companion object {
        /**
         * Only one presenter exists at a time. The dependencies passed on the first call are kept,
         * and later arguments are ignored until destroy() clears INSTANCE.
         */
        private var INSTANCE: AccessKeyPresenter? = null
        fun getInstance(bus: RxBus, stcAPI: StcAPI, spManager: SharedPrefManager, database: STCDatabase): AccessKeyPresenter {
            if (INSTANCE == null) {
                INSTANCE = AccessKeyPresenter(bus, stcAPI, spManager, database)
            }
            return INSTANCE as AccessKeyPresenter
        }
    }

    // endregion Companion

    // region Public Function

    fun loginOptionChanged(isAccessKey: Boolean) {
        val loginViewState = LoginOptionViewState(isAccessKey, false, !isAccessKey, false, R.string.next)
        sendMessageToUI(AccessKeyMessage(loginViewState))
    }


    /**
     * The pin and password values are used only once the matching field has been shown. The first
     * submit on each path just reveals that field.
     */
    fun login(loginInput: LoginInput) {
        if (loginInput.isAccessKey) {
            processAccessKey(loginInput.key, loginInput.pin, loginInput.isPinVisible)
        } else {
            processUserNameAndPass(loginInput.username, loginInput.password, loginInput.isPassVisible)
        }
    }

    // endregion Public Function

    // region Private Function

    /**
     * Processes the access key and pin.
     * @param key access key entered by the user.
     * @param pin pin entered by the user.
     */
    fun processAccessKey(key: String, pin: String, isPinVisible: Boolean) {
        // Check accessKey length before adding - to process request.
        if (key.length != 6) {
            // _Message_: access key length should be 6 digit.
            sendMessageToUI(AccessKeyMessage(-3, R.string.access_key_length))
            // _Message_: Make the button clickable again.
            sendMessageToUI(AccessKeyMessage(2))
            // The codes for making the button clickable again depend on the step: 2 before the pin
            // is shown, 1 after it, 6 before the password is shown and 7 after it.
            return
        }

        // Check is pin visible or not if not then show pin.
        if (!isPinVisible) {
            // _Message_: Shows the pin entry to the user.
            val viewState = LoginOptionViewState(true, true, false, false, R.string.login)
            // A valid 6-character key on its own never sends a request. It only switches the form
            // to show the pin and relabels the button to login.
            sendMessageToUI(AccessKeyMessage(viewState))
            // _Message_: Make the button clickable again.
            sendMessageToUI(AccessKeyMessage(1))
            return
        }

        // Check pin length before adding - to process request.
        if (pin.length != 6) {
            // _Message_: Message pin length should be 6 digit.
            sendMessageToUI(AccessKeyMessage(-3, R.string.pin_length))
            // _Message_: Make the button clickable again.
            sendMessageToUI(AccessKeyMessage(1))
            return
        }

        // Generate access key from the entered key and send request.
        val generatedKey = key.substring(0, 3) + "-" + key.substring(3)

        // _Message_: Shows in progress to the user.
        sendMessageToUI(AccessKeyMessage(-1, R.string.requesting))

        // defer reads spManager.token when the chain is subscribed rather than when it is built.
        // Any resubscription by the token-refresh wrapper therefore picks up the currently stored
        // token.
        val observableAPI = Observable.defer {
            Observable.just(spManager.token)
        }
                .flatMap { token ->
                    api.validateActor(token, pin, generatedKey)
                }

        // The progress view is hidden on both outcomes before the result is handled.
        applySchedulers(observableAPI.applyTokenRefresh(api, spManager))
                .subscribe({
                    // _Message_: Hide the in progress view to the user
                    sendMessageToUI(AccessKeyMessage(-2))
                    // Handler for the success response
                    handleResponse(it)
                }, {
                    // _Message_: Hide the in progress view to the user
                    sendMessageToUI(AccessKeyMessage(-2))
                    // Handler for the error response
                    handleError(it)
                })
    }

    /**
     * Processes the username and password.
     * @param email email entered by the user.
     * @param password password entered by the user.
     */
    private fun processUserNameAndPass(email: String, password: String, isPasswordVisible: Boolean) {
        // Check provided email for proper structure.
        if (!isValidEmail(email)) {
            // _Message_: Message invalid email address.
            sendMessageToUI(AccessKeyMessage(-3, R.string.invalid_email))
            // _Message_: Make the button clickable again
            sendMessageToUI(AccessKeyMessage(6))
            return
        }

        // Check is password visible or not if not then show password.
        if (!isPasswordVisible) {
            // _Message_: Shows the password entry to the user.
            val viewState = LoginOptionViewState(false, false, true, true, R.string.login)
            sendMessageToUI(AccessKeyMessage(viewState))
            // _Message_: Make the button clickable again.
            sendMessageToUI(AccessKeyMessage(7))
            return
        }

        // Check provided password for proper structure.
        if (TextUtils.isEmpty(password)) {
            // Message for not valid password.
            sendMessageToUI(AccessKeyMessage(-3, R.string.invalid_password))
            // _Message_: Make the button clickable again.
            sendMessageToUI(AccessKeyMessage(7))
            return
        }

        // _Message_: Shows in progress to the user.
        sendMessageToUI(AccessKeyMessage(-1, R.string.requesting))

        // The steps run one after another, and each step passes along everything gathered so far
        // in a wider tuple. A failure in any step without its own error handler ends the whole
        // login before anything is written locally.
        val chainRequest = api
                .authenticateUser(email, password).flatMap { authResponse ->
                    api.me(generateToken(authResponse.accessToken)).flatMap { user ->
                        Observable.just(Pair(authResponse, user))
                    }
                }.flatMap {
                    val serverToken = generateToken(it.first.accessToken)
                    api.getPermissions(serverToken).flatMap { permissions ->
                        Observable.just(Triple(it.first, it.second, permissions))
                    }
                }.flatMap {
                    val serverToken = generateToken(it.first.accessToken)
                    api.getRouteContainers(serverToken).flatMap { containers ->
                        val parentContainer = containers.find { it.parentContainerID == null }
                        // This is a new list holding the same Container objects, so changing
                        // parentContainerID below also changes the entries in outputContainers.
                        val outputContainers = ArrayList(containers)
                        if (parentContainer == null) {
                            // no parent container.
                            (containers as Iterable<Container>).forEach { topContainer ->
                                val parentContainers = containers.filter { notTopContainer ->
                                    topContainer.parentContainerID != null && notTopContainer.containerId.equals(topContainer.parentContainerID)
                                }
                                // With no root present, every container whose parent id matches no
                                // container in the list is re-parented to "". An empty placeholder
                                // Container is added for each such container. For example, with
                                // A(parent X) and B(parent A), A gets parent "" and one
                                // placeholder is added, while B keeps parent A.
                                if (parentContainers.isEmpty()) {
                                    topContainer.parentContainerID = ""
                                    outputContainers.add(Container("", "", null, "", mutableListOf()))
                                }
                            }
                        }
                        Observable.just(Quadruple(it.first, it.second, it.third, outputContainers as List<Container>))
                    }
                }.flatMap {
                    val serverToken = generateToken(it.first.accessToken)
                    api.getContainers(serverToken).flatMap { containers ->
                        Observable.just(Quintuple(it.first, it.second, it.third, it.fourth, containers))
                    }
                }.flatMap {
                    // Make Firebase Cloud Messaging registration request.
                    val serverToken = generateToken(it.first.accessToken)
                    // The device token can be null if messaging has not issued one yet. In that
                    // case registration is skipped and login continues.
                    val deviceToken = FirebaseInstanceId.getInstance().token
                    if (deviceToken == null) {
                        Observable.just(Quintuple(it.first, it.second, it.third, it.fourth, it.fifth))
                    } else {
                        // userId!! throws when the user has no id, which fails the whole login.
                        api.registerToken(serverToken, it.second.userId!!, "Mobile", true, deviceToken).flatMap { _ ->
                            Observable.just(Quintuple(it.first, it.second, it.third, it.fourth, it.fifth))
                        }
                    }
                }.flatMap {
                    val serverToken = generateToken(it.first.accessToken)
                    // Unloading areas are requested only with the UNLOADINGAREA_READ permission. A
                    // failed request is replaced by an empty list, so it never blocks login. Push
                    // notifications are enabled only when this request succeeds.
                    if (it.third.contains("UNLOADINGAREA_READ")) {
                        api.getRouteUnloadingAreas(serverToken).flatMap { unloadingAreas ->
                            spManager.isPushNotificationEnabled = true
                            Observable.just(SexTuple(it.first, it.second, it.third, it.fourth, it.fifth, unloadingAreas))
                        }.onErrorReturn { _ ->
                            SexTuple(it.first, it.second, it.third, it.fourth, it.fifth, ArrayList<UnloadingArea>())
                        }
                    } else {
                        Observable.just(SexTuple(it.first, it.second, it.third, it.fourth, it.fifth, ArrayList<UnloadingArea>()))
                    }
                }.flatMap {
                    val serverToken = generateToken(it.first.accessToken)
                    // Unlike unloading areas, a failed checkpoint request aborts the login.
                    api.getCheckPoints(serverToken).flatMap { checkpoints ->
                        Observable.just(SevenTuple(it.first, it.second, it.third, it.fourth, it.fifth, it.sixth, checkpoints))
                    }
                }.flatMap {
                    val serverToken = generateToken(it.first.accessToken)
                    // If user has related actor than get, else do not.
                    if (it.second.relatedActorId != null) {
                        // A failed actor lookup is swallowed: the actor is marked as not found and
                        // mA is disabled, and login continues.
                        api.getRelatedActor(serverToken, it.second.relatedActorId!!)
                                .flatMap { actor ->
                                    spManager.mAEnabled = actor.isMAEnabled
                                    spManager.isActorFound = true
                                    Observable.just(SevenTuple(it.first, it.second, it.third, it.fourth, it.fifth, it.sixth, it.seventh))
                                }.onErrorResumeNext(Function { _: Throwable ->
                                    spManager.isActorFound = false
                                    spManager.mAEnabled = false
                                    Observable.just(SevenTuple(it.first, it.second, it.third, it.fourth, it.fifth, it.sixth, it.seventh))
                                })
                    } else {
                        // Without a related actor, isActorFound is not written and keeps its
                        // stored value.
                        spManager.mAEnabled = false
                        Observable.just(SevenTuple(it.first, it.second, it.third, it.fourth, it.fifth, it.sixth, it.seventh))
                    }
                }

        // An HTTP 400 or invalid credentials shows the no-permission dialog here. Because of that,
        // handleError's INVALID_CREDENTIALS branch is reached only from the access-key path.
        applySchedulers(chainRequest).subscribe({
            // _Message_: Hide the in progress view to the user.
            sendMessageToUI(AccessKeyMessage(-2))
            // Handler on success.
            handleUserResponse(it)
        }, {
            // _Message_: Hide the in progress view to the user.
            sendMessageToUI(AccessKeyMessage(-2))
            // Handler for an exception/error.
            if ((it is HttpException && it.code() == 400) || type(it) == Error.INVALID_CREDENTIALS) {
                sendDialogMessage(R.string.sorry, R.string.no_permission)
            } else {
                handleError(it)
            }
        })
    }

    /**
     * Handles the Errors that comes from API or Receiver.
     * @param error error throws by RxJava or RxReceiver's Consumer/Function/BiFunctions.
     */
    private fun handleError(error: Throwable) {
        // Some errors show inline text (-3), some show a dialog, and FORBIDDEN sends its own code
        // (-5). Any unrecognised type falls back to the generic message.
        when (type(error)) {
            Error.INVALID_CREDENTIALS -> {
                // Message for invalid credentials.
                sendMessageToUI(AccessKeyMessage(-3, R.string.invalid_credentials))
            }

            Error.EXPIRED -> {
                // _Message_: Show the expire dialog to the user.
                sendDialogMessage(R.string.expired_title, R.string.booking_expired_message)
            }

            Error.CANCELLED -> {
                // _Message_: Show the cancel dialog to the user.
                sendDialogMessage(R.string.cancelled_title, R.string.booking_cancelled_message)
            }

            Error.NETWORK_ERROR -> {
                // Message for no internet.
                sendMessageToUI(AccessKeyMessage(-3, R.string.network_error))
            }

            Error.FORBIDDEN -> {
                // _Message_: Show no permission to the user.
                sendMessageToUI(AccessKeyMessage(-5))
            }

            else -> {
                // Message for something went wrong.
                sendMessageToUI(AccessKeyMessage(-3, R.string.something_went_wrong))
            }
        }
    }

    /**
     * Sends message to the view that contains dialog title and message string res ID.
     * @param title - The dialog title.
     * @param message - The dialog message.
     */
    private fun sendDialogMessage(title: Int, message: Int) {
        // _Message_: Show the error dialog to the user.
        val positiveDescriptor = DialogDescriptor(DialogType.POSITIVE, title, message, R.string.ok)
        sendMessageToUI(AccessKeyMessage(positiveDescriptor))
    }

    /**
     * Stores the responded actor id and notifies the view to continue.
     * @param response - The api Response it`s a actor id in this request.
     */
    private fun handleResponse(response: String) {
        // Handle the event here to validate the actor.
        spManager.actorId = response
        // _Message_: To navigate the user to next screen.
        sendMessageToUI(AccessKeyMessage(3))

    }

    /**
     * Each result list replaces the matching local table. All tables are rewritten before the
     * canLogin check, so a user without login rights still overwrites the stored data.
     */
    private fun handleUserResponse(response: SevenTuple<AuthResponse, User, out List<String>, out List<Container>, out List<Container>, out List<UnloadingArea>, out List<TableCheckpoint>>) {
        val user = response.second
        val permissions = generatePermissions(response.third)
        val topContainerModels = response.fourth
        val containerModels = response.fifth
        val unloadingAreaModels = response.sixth
        val checkpointModels = response.seventh

        // Clear old Data from Local DB

        database.permissionDAO()!!.deleteAll()
        // Tables are cleared first so that rows from a previous login never mix with this one. The
        // checkpoint table is not cleared here, and the event table is cleared without being
        // refilled.
        database.userDAO()!!.deleteAll()
        database.containerDAO()!!.deleteAll()
        database.availableBookingTypeDAO()!!.deleteAll()
        database.containerMeDAO()!!.deleteAll()
        database.availableBookingTypeMeDAO()!!.deleteAll()
        database.unloadingAreaDAO()!!.deleteAll()
        database.waitingAreaDAO()!!.deleteAll()
        database.eventDAO()!!.deleteAll()

        //Update Date In Local DB

        //Permission Table
        response.third.forEach {
            val permission = TablePermission()
            permission.permissionName=it
            database.permissionDAO()!!.insert(permission)
        }

        //User Table
        val table_user = TableUser()
        table_user.userId = user.userId
        table_user.company = user.company
        table_user.culture = user.culture
        table_user.firstName = user.firstName
        table_user.lastName = user.lastName
        table_user.phone = user.phone
        table_user.relatedActorId = user.relatedActorId
        table_user.userName = user.userName
        database.userDAO()!!.insert(table_user)

        // Only the exact culture "sv-SE" selects Swedish. Any other value selects English.
        if (user.culture.equals("sv-SE")) {
            spManager.language = "sv"
        } else {
            spManager.language = "en"
        }

        // Each booking-type row is keyed by the containerId of its container. A null
        // availableBookingTypes list simply adds no rows.
        topContainerModels.forEach { topCon ->
            val tableContainer=TableContainer()
            tableContainer.containerId=topCon.containerId
            tableContainer.containerType=topCon.containerType
            tableContainer.parentContainerID=topCon.parentContainerID
            tableContainer.parentContainerID=topCon.parentContainerID
            tableContainer.description=topCon.description

            database.containerDAO()!!.insert(tableContainer)

            if(topCon.availableBookingTypes!=null) {
                topCon.availableBookingTypes!!.forEach { b ->
                    val tableAvailableBookingType= TableAvailableBookingType()
                    tableAvailableBookingType.containerId=topCon.containerId
                    tableAvailableBookingType.bookingType=b
                    database.availableBookingTypeDAO()!!.insert(tableAvailableBookingType)
                }
            }
        }

        // The same mapping as for the top containers, written to the "Me" tables from the
        // getContainers result.
        containerModels.forEach { con ->
            val containerMe=TableContainerMe()
            containerMe.containerId=con.containerId
            containerMe.containerType=con.containerType
            containerMe.parentContainerID=con.parentContainerID
            containerMe.parentContainerID=con.parentContainerID
            containerMe.description=con.description
            database.containerMeDAO()!!.insert(containerMe)

            if(con.availableBookingTypes!=null) {
                con.availableBookingTypes!!.forEach { b ->
                    val tableAvailableBookingTypeMe= TableAvailableBookingTypeMe()
                    tableAvailableBookingTypeMe.containerId=con.containerId
                    tableAvailableBookingTypeMe.bookingType=b
                    database.availableBookingTypeMeDAO()!!.insert(tableAvailableBookingTypeMe)
                }
            }
        }

        unloadingAreaModels.forEach {
            val tableArea=TableUnloadingArea()
            tableArea.unloadingAreaID = it.id
            tableArea.containerID = it.containerId
            tableArea.description = it.description
            tableArea.shortDescription = it.shortDescription
            tableArea.geoLocation = it.geoLocation
            tableArea.color = it.rgbColourCode

            database.unloadingAreaDAO()!!.insert(tableArea)
        }

        database.checkPointsDAO()!!.insertAll(checkpointModels)

        //Default value set for the books
        val prop_area=TableWaitingArea()
        // These four fixed waiting areas are recreated on every login because their table was
        // cleared above. Only the proposed and expected areas start out shown.
        prop_area.waitingAreaId="A_Proposed"
        prop_area.description="A_Proposed"
        prop_area.background=R.drawable.drawable_proposed_background
        prop_area.textColor=R.color.offBlack
        prop_area.isShow=true

        database.waitingAreaDAO()!!.insert(prop_area)

        val delivery_area=TableWaitingArea()
        delivery_area.waitingAreaId="B_Expected"
        delivery_area.description="B_Expected"
        delivery_area.background=R.drawable.drawable_expected_background
        delivery_area.textColor=R.color.offBlack
        delivery_area.isShow=true

        database.waitingAreaDAO()!!.insert(delivery_area)

        val conf_area=TableWaitingArea()
        conf_area.waitingAreaId="C_Confirmed"
        conf_area.description="C_Confirmed"
        conf_area.background=R.drawable.drawable_confirmed_background
        conf_area.textColor=R.color.mdtp_white
        conf_area.isShow=false

        database.waitingAreaDAO()!!.insert(conf_area)

        val den_area=TableWaitingArea()
        den_area.waitingAreaId="D_Denied"
        den_area.description="D_Denied"
        den_area.background=R.drawable.drawable_denied_background
        den_area.textColor=R.color.mdtp_white
        den_area.isShow=false

        database.waitingAreaDAO()!!.insert(den_area)


        // Without the login permission, preferences are cleared and none of the tokens or user
        // details below are saved.
        if (!permissions.canLogin) {
            spManager.clear()
            val negativeDescriptor = DialogDescriptor(DialogType.POSITIVE, R.string.sorry, R.string.no_permission, R.string.ok)
            sendMessageToUI(AccessKeyMessage(negativeDescriptor))
        } else {
            // userToken holds the value produced by generateToken, while userRowToken keeps the
            // raw access token.
            spManager.userToken = generateToken(response.first.accessToken)
            spManager.userRowToken = response.first.accessToken
            spManager.refreshToken = response.first.refreshToken
            spManager.userId=response.second.userId
            spManager.userName = user.userName ?: ""
            spManager.lastLoginTime = DateTime.now().toString()
            spManager.firstName = user.firstName
            spManager.lastName = user.lastName
            spManager.lastLoginTime = DateTime.now().toString()
            // For example, "Anna" and "Berg" give "Anna Berg", and "Anna" with no last name gives
            // "Anna". A missing first name always gives an empty string, even when a last name
            // exists.
            spManager.userFullName = when {
                !user.firstName.isNullOrEmpty() && !user.lastName.isNullOrEmpty() -> {
                    user.firstName + " " + user.lastName
                }

                !user.firstName.isNullOrEmpty() -> {
                    user.firstName
                }

                else -> {
                    ""
                }
            }
            // Code 8 tells the view that login completed and data is stored.
            sendMessageToUI(AccessKeyMessage(8))
        }
    }

    // endregion Private Function

    override fun destroy() = let {
        // After this, the next getInstance call builds a new presenter with the dependencies
        // passed at that time.
        INSTANCE = null
    }
}
