/*
 * Sends the user's support text by e-mail through the API and reports each stage to the screen as
 * messages. Empty text is refused with a toast. Otherwise progress is shown, the body is built
 * from stored account data and the text, and the mail is sent with the user token. Success hides
 * progress, shows a toast and posts SENT, while an error hides progress and shows a toast. One
 * instance is kept in the companion until destroy clears it.
 */
package se.melvaren.stc.android.settings

import io.reactivex.Observable
import se.melvaren.stc.android.R
import se.melvaren.stc.android.base.BaseMessage
import se.melvaren.stc.android.base.BasePresenter
import se.melvaren.stc.android.config.Error
import se.melvaren.stc.android.config.RxBus
import se.melvaren.stc.android.config.SharedPrefManager
import se.melvaren.stc.android.config.applySchedulers
import se.melvaren.stc.android.config.applyTokenRefreshForUser
import se.melvaren.stc.android.config.type
import se.melvaren.stc.android.database.STCDatabase
import se.melvaren.stc.android.net.StcAPI
import se.melvaren.stc.android.net.model.SendEmail

/** Sends the support request as an e-mail to support (as the log and ticket e-mails go). */
class SupportRequestPresenter private constructor(bus: RxBus, private val api: StcAPI, private val spManager: SharedPrefManager, private val database: STCDatabase) : BasePresenter<SupportRequestMessage>(bus) {

    companion object {
        private var instance: SupportRequestPresenter? = null

        /**
         * While an instance exists, the arguments are ignored and that instance is returned.
         */
        fun getInstance(bus: RxBus, api: StcAPI, spManager: SharedPrefManager, database: STCDatabase): SupportRequestPresenter {
            return instance ?: SupportRequestPresenter(bus, api, spManager, database).also { instance = it }
        }
    }

    fun sendRequest(text: String) {
        if (text.isEmpty()) {
            sendMessageToUI(SupportRequestMessage(BaseMessage.SHOW_TOAST, R.string.support_request_empty))
            return
        }
        sendMessageToUI(SupportRequestMessage(BaseMessage.SHOW_PROGRESS, R.string.requesting))

        // Read on the calling thread before the send starts. With no user rows, phone is null and
        // the body then holds the text null.
        val phone = database.userDAO().getAll().firstOrNull()?.phone
        val body = "Support request<br/>Device :Android<br/>Version :4.0.10<br/>Version Code :54" +
                "<br/>Username :" + spManager.userName + "<br/>User :" + spManager.userFullName +
                "<br/>Mobile :" + phone + "<br/>Message :" + text

        // defer reads the token when the chain is subscribed, not when it is built.
        Observable.defer { Observable.just(spManager.userToken) }
                .flatMap { token -> api.sendEmail(token, SendEmail("support@helpdesk.example", "Support request", body)) }
                .applyTokenRefreshForUser(api, spManager)
                .applySchedulers()
                .subscribe({
                    sendMessageToUI(SupportRequestMessage(BaseMessage.HIDE_PROGRESS))
                    sendMessageToUI(SupportRequestMessage(BaseMessage.SHOW_TOAST, R.string.successfully_ticket_raised))
                    sendMessageToUI(SupportRequestMessage(SupportRequestMessage.SENT))
                }, { error ->
                    sendMessageToUI(SupportRequestMessage(BaseMessage.HIDE_PROGRESS))
                    // Network errors get their own toast; any other error type gets the generic
                    // one.
                    sendMessageToUI(SupportRequestMessage(BaseMessage.SHOW_TOAST,
                            if (error.type() == Error.NETWORK_ERROR) R.string.network_error else R.string.something_went_wrong))
                })
    }

    override fun destroy() {
        instance = null
    }
}
