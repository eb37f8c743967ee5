/*
 * Shared presenter that checks the PIN's length and posts its answer to the UI. That answer is an
 * error message or the PIN itself. A single instance lives in the companion until destroy clears
 * it.
 */
package se.melvaren.stc.android.authentication.pin

import se.melvaren.stc.android.R
import se.melvaren.stc.android.base.BasePresenter
import se.melvaren.stc.android.config.RxBus

class PinPresenter private constructor(bus: RxBus) : BasePresenter<PinMessage>(bus) {

    companion object {

        private var INSTANCE: PinPresenter? = null

        /**
         * The bus is used only when the instance is first built; later calls return the existing
         * presenter whatever bus they pass.
         */
        fun getInstance(bus: RxBus): PinPresenter {
            val instance = INSTANCE
            return if (instance == null) {
                val newInstance = PinPresenter(bus)
                INSTANCE = newInstance
                newInstance
            } else {
                instance
            }
        }
    }

    fun login(pin: String) {
        // For example, "12345" has length 5 and gets type -3 with pin_length, while "123456" is
        // sent back as RETURN_PIN.
        if (pin.length != 6) {
            sendMessageToUI(PinMessage(-3, R.string.pin_length))
            return
        }

        sendMessageToUI(PinMessage(pin))
    }

    override fun destroy() {
        // Clearing the field makes the next getInstance build a new presenter.
        INSTANCE = null
    }
}
