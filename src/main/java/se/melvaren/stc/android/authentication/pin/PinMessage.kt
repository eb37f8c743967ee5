/*
 * Bus message to the PIN screen that carries either a typed error with a string resource or, for
 * RETURN_PIN, the entered PIN.
 */
package se.melvaren.stc.android.authentication.pin

import se.melvaren.stc.android.base.BaseMessage

class PinMessage : BaseMessage {

    companion object {
        const val RETURN_PIN = 2
    }

    var pin: String? = null
        private set

    constructor(type: Int, resId: Int) : super(type, resId)

    constructor(pin: String) : super(RETURN_PIN) {
        this.pin = pin
    }
}
