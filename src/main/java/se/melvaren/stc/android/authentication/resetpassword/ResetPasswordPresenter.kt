/*
 * Checks a new password and its confirmation, and once every check passes, sends the password with
 * the reset token to the API. Every outcome reaches the view as a ResetPasswordMessage through
 * sendMessageToUI. A single shared instance lives in the companion object, and destroy clears it.
 * processPassword tests its inputs in a fixed order, and only its last branch calls the network.
 * The request runs on the io scheduler and its result is handled on the main thread, where the
 * progress indicator is hidden before success or error handling.
 */
package se.melvaren.stc.android.authentication.resetpassword

import android.text.TextUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.regex.Pattern
import retrofit2.HttpException
import se.melvaren.stc.android.R
import se.melvaren.stc.android.base.BaseMessage
import se.melvaren.stc.android.base.BasePresenter
import se.melvaren.stc.android.base.DialogDescriptor
import se.melvaren.stc.android.base.DialogType
import se.melvaren.stc.android.config.Error
import se.melvaren.stc.android.config.RxBus
import se.melvaren.stc.android.config.type
import se.melvaren.stc.android.net.StcAPI

class ResetPasswordPresenter private constructor(bus: RxBus, private val api: StcAPI) : BasePresenter<ResetPasswordMessage>(bus) {

    companion object {
        private var instance: ResetPasswordPresenter? = null

        /**
         * Once an instance exists, the bus and api passed here are ignored, so those from the
         * first call stay in use until destroy clears the instance.
         */
        fun getInstance(bus: RxBus, stcAPI: StcAPI): ResetPasswordPresenter {
            return instance ?: ResetPasswordPresenter(bus, stcAPI).also { instance = it }
        }
    }

    /**
     * Clearing the shared reference makes the next getInstance build a fresh presenter.
     */
    override fun destroy() {
        instance = null
    }

    /**
     * The order of the branches matters. While the confirmation field is hidden, a well-formed
     * password only reveals that field and the two values are not compared. A request is sent only
     * when the field is visible and both values match.
     */
    fun processPassword(password: String, confirmPassword: String, resetRequestToken: String, isConfirmPasswordVisible: Boolean) {
        when {
            TextUtils.isEmpty(password) -> {
                sendMessageToUI(ResetPasswordMessage(BaseMessage.SHOW_TOAST, R.string.invalid_password))
                sendMessageToUI(ResetPasswordMessage(2))
            }
            !isValidPasswordFormat(password) -> sendMessageToUI(ResetPasswordMessage(BaseMessage.SHOW_TOAST, R.string.password_validation))
            // Sends a view state carrying the submit label, then message code 3, instead of
            // checking the confirmation.
            !isConfirmPasswordVisible -> {
                sendMessageToUI(ResetPasswordMessage(ResetPasswordOptionViewState(true, true, R.string.submit)))
                sendMessageToUI(ResetPasswordMessage(3))
            }
            password != confirmPassword -> {
                sendMessageToUI(ResetPasswordMessage(BaseMessage.SHOW_TOAST, R.string.confirm_password_error))
                sendMessageToUI(ResetPasswordMessage(3))
            }
            else -> {
                sendMessageToUI(ResetPasswordMessage(BaseMessage.SHOW_PROGRESS, R.string.requesting))

                api.resetPassword(resetRequestToken, password)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                {
                                    sendMessageToUI(ResetPasswordMessage(BaseMessage.HIDE_PROGRESS))
                                    handleUserResponse()
                                },
                                { e ->
                                    sendMessageToUI(ResetPasswordMessage(BaseMessage.HIDE_PROGRESS))
                                    // A 447 response is shown as a dialog with the sorry and
                                    // unable_to_find_the_user texts. Any other failure is passed
                                    // to handleError as a toast.
                                    if (e is HttpException && e.code() == 447)
                                        sendDialogMessage(R.string.sorry, R.string.unable_to_find_the_user)
                                    else
                                        handleError(e)
                                }
                        )
            }
        }
    }

    fun isValidPasswordFormat(password: String): Boolean {
        // The password needs a digit, a lowercase letter, an uppercase letter, one of @#$%^&+=, no
        // whitespace and at least 8 characters. For example, "Abcdef1@" matches, "abcdef1@" fails
        // for lack of an uppercase letter, and "Abc def1@" fails on the space.
        val regex = "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[@#$%^&+=])(?=\\S+$).{8,}$"
        val pattern = Pattern.compile(regex)
        return pattern.matcher(password).matches()
    }

    private fun handleError(error: Throwable) {
        // Only errors typed as NETWORK_ERROR get the network text; every other error gets the
        // generic something_went_wrong toast.
        when (error.type()) {
            Error.NETWORK_ERROR -> sendMessageToUI(ResetPasswordMessage(BaseMessage.SHOW_TOAST, R.string.network_error))
            else -> sendMessageToUI(ResetPasswordMessage(BaseMessage.SHOW_TOAST, R.string.something_went_wrong))
        }
    }

    private fun sendDialogMessage(title: Int, message: Int) {
        sendMessageToUI(ResetPasswordMessage(DialogDescriptor(DialogType.POSITIVE, title, message, R.string.ok)))
    }

    /**
     * On success the view gets the success toast, then message code 4.
     */
    private fun handleUserResponse() {
        sendMessageToUI(ResetPasswordMessage(BaseMessage.SHOW_TOAST, R.string.password_rest_successfully))
        sendMessageToUI(ResetPasswordMessage(4))
    }
}
