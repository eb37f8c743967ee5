/*
 * Loads the users of the container linked to one unloading area and turns results, user choices
 * and errors into RecipientSelectionMessage objects sent through sendMessageToUI.
 * requestRecipients reads the stored token and resolves the container id, fetching the unloading
 * area only when no id is cached. It then fetches that container's users and caches both the id
 * and the list, so later calls reuse them unless isRefresh is set. Failures become a toast, or
 * clear preferences and send a login message. One instance is shared through getInstance until
 * destroy drops it.
 */
package se.melvaren.stc.android.recipient

import io.reactivex.Observable
import se.melvaren.stc.android.R
import se.melvaren.stc.android.base.BasePresenter
import se.melvaren.stc.android.config.Error
import se.melvaren.stc.android.config.RxBus
import se.melvaren.stc.android.config.SharedPrefManager
import se.melvaren.stc.android.config.applySchedulers
import se.melvaren.stc.android.config.applyTokenRefreshForUser
import se.melvaren.stc.android.config.type
import se.melvaren.stc.android.net.StcAPI
import se.melvaren.stc.android.net.model.User

class RecipientSelectionPresenter private constructor(bus: RxBus, private val api: StcAPI,
                                                      private val spManager: SharedPrefManager, private val unloadingAreaId: String) : BasePresenter<RecipientSelectionMessage>(bus) {

    private var containerId: String? = null // cache to prevent multiple fetches
    private var recipients: List<User>? = null // cache
    private var isRequesting: Boolean = false // prevent multiple requests

    companion object {

        private var instance: RecipientSelectionPresenter? = null

        /**
         * The arguments are used only when no instance exists, so a later call with another
         * unloadingAreaId still returns the presenter built for the first one.
         */
        fun getInstance(bus: RxBus, api: StcAPI, spManager: SharedPrefManager, unloadingAreaId: String): RecipientSelectionPresenter {
            if (instance == null) {
                instance = RecipientSelectionPresenter(bus, api, spManager, unloadingAreaId)
            }
            return instance!!
        }

    }

    fun requestRecipients(isRefresh: Boolean = false) {

        // The loader is shown before the in-flight check, so a call made during a request shows it
        // too; the running request hides it when it finishes.
        showLoader()

        if (isRequesting) return

        // A refresh skips only this list cache; a cached containerId is still reused, so a refresh
        // refetches users but not the unloading area.
        if (recipients != null && !isRefresh) {
            hideLoader()
            sendRecipientsToUI(recipients!!)
            return
        }

        isRequesting = true

        // defer reads the token each time the chain is subscribed, not when the chain is built.
        val observable = Observable.defer {
            Observable.just(spManager.userToken)
        }.flatMap { token ->
            val containerId = this.containerId
            if (containerId != null) {
                Observable.just(Pair(token, containerId))
            } else {
                api.getUnloadingArea(token, unloadingAreaId).flatMap { unloadingArea ->
                    Observable.just(Pair(token, unloadingArea.containerId))
                }
            }
        }.flatMap {
            // The container id is paired with the users so that the subscriber can cache both.
            api.getUsersForContainer(it.first, it.second).flatMap { users ->
                Observable.just(Pair(it.second, users))
            }
        }.applyTokenRefreshForUser(api, spManager).applySchedulers()

        observable.subscribe({
            hideLoader()
            // isRequesting is reset on both the success and error paths; otherwise every later
            // call would return early at the in-flight check.
            isRequesting = false
            containerId = it.first
            recipients = it.second
            sendRecipientsToUI(recipients!!)
        }, {
            hideLoader()
            handleError(it)
            isRequesting = false
        })

    }

    private fun showLoader() {
        sendMessageToUI(RecipientSelectionMessage(RecipientSelectionMessage.SHOW_LOADER))
    }

    private fun hideLoader() {
        sendMessageToUI(RecipientSelectionMessage(RecipientSelectionMessage.HIDE_LOADER))
    }

    // -3 is the toast message type
    private fun showToast(resId: Int) {
        sendMessageToUI(RecipientSelectionMessage(-3, resId))
    }

    private fun sendRecipientsToUI(recipients: List<User>) {
        // Full names join first and last name with one space, so "X" and "Y" give "X Y".
        sendMessageToUI(RecipientSelectionMessage(recipients.map { RecipientUIModel(it.userId, "${it.firstName} ${it.lastName}", it.company) }))
    }

    fun onRecipientSelected(recipient: RecipientUIModel?) {
        if (recipient != null) {
            sendMessageToUI(RecipientSelectionMessage(recipient.userId, recipient.fullName, recipient.company))
        } else {
            showToast(R.string.must_select_recipient)
        }
    }

    /**
     * A name of only spaces trims to empty and gets the toast; a typed name is sent with a null id
     * and company.
     */
    fun onAddRecipient(recipientName: String) {
        val trimmedName = recipientName.trim()
        if (trimmedName.isNotEmpty()) {
            sendMessageToUI(RecipientSelectionMessage(null, trimmedName, null))
        } else {
            showToast(R.string.must_enter_recipient)
        }
    }

    /**
     * Only the shared reference is cleared, so the next getInstance builds a presenter with empty
     * caches.
     */
    override fun destroy() {
        instance = null
    }

    private fun notifyLoginRequired() {
        spManager.clear()
        sendMessageToUI(RecipientSelectionMessage(RecipientSelectionMessage.GO_TO_LOGIN))
    }

    private fun handleError(error: Throwable) {
        when (error.type()) {
            Error.NETWORK_ERROR -> showToast(R.string.network_error)
            // An unauthorized error and invalid credentials take the same path: preferences are
            // cleared and the UI is sent to login.
            Error.UNAUTHORIZED -> notifyLoginRequired()
            Error.INVALID_CREDENTIALS -> notifyLoginRequired()
            else -> showToast(R.string.something_went_wrong)
        }
    }

}
