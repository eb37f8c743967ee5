/*
 * Carries one location outcome tagged with its request ID. The type code tells which payload is
 * set. Each secondary constructor fixes the type and fills one of location, connectionResult or
 * locationStatus. The primary constructor serves status-only codes such as PERMISSION_REQUIRED and
 * leaves every payload null.
 */
package se.melvaren.stc.android.location

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.Status

class LocationMessage(val type: Int, val requestId: String?) {
    var connectionResult: ConnectionResult? = null
        private set

    var locationStatus: Status? = null
        private set

    var location: STCLocation? = null
        private set

    constructor(location: STCLocation, requestId: String?) : this(SUCCESS, requestId) {
        this.location = location
    }

    constructor(connectionResult: ConnectionResult, requestId: String?) : this(PLAY_SERVICE_CONNECTION_FAILURE, requestId) {
        this.connectionResult = connectionResult
    }

    /**
     * A settings Status always maps to PROVIDER_DISABLED, so the receiver can use it to resolve
     * the settings.
     */
    constructor(status: Status, requestId: String?) : this(PROVIDER_DISABLED, requestId) {
        this.locationStatus = status
    }

    companion object {
        val SUCCESS = 12
        val PERMISSION_REQUIRED = 13
        val PLAY_SERVICE_CONNECTION_FAILURE = 14
        val PROVIDER_DISABLED = 15
        val PROVIDER_DISABLED_NO_RECOVERY = 16
        val LOW_ACCURACY_DETECTED = 17
    }
}
