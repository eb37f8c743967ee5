// Stands in for Google Play services location (play-services-location): the fused location provider, the
// settings API and the location request types, only the members the app calls. Positions come from
// Android's LocationManager (what the device knows; tests set it through Robolectric's
// ShadowLocationManager); the Location objects are handed on unchanged, mock-location flag included.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.Result
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

fun interface LocationListener {
    fun onLocationChanged(location: Location)
}

class LocationRequest private constructor() {
    var interval: Long = 0
    var fastestInterval: Long = 0
    var priority: Int = PRIORITY_BALANCED_POWER_ACCURACY

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
        const val PRIORITY_BALANCED_POWER_ACCURACY = 102

        @JvmStatic
        fun create() = LocationRequest()
    }
}

class LocationSettingsRequest private constructor(val requests: List<LocationRequest>) {
    class Builder {
        private val requests = ArrayList<LocationRequest>()
        fun addLocationRequest(request: LocationRequest) = apply { requests += request }
        fun build() = LocationSettingsRequest(requests)
    }
}

object LocationSettingsStatusCodes {
    const val SUCCESS = CommonStatusCodes.SUCCESS
    const val RESOLUTION_REQUIRED = CommonStatusCodes.RESOLUTION_REQUIRED
    const val SETTINGS_CHANGE_UNAVAILABLE = 8502
}

class LocationSettingsResult(private val status: Status) : Result {
    override fun getStatus() = status
}

/** The device's providers: GPS, then network, then the platform's fused provider. */
private val PROVIDERS = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, "fused")

private fun Context.locationManager() = getSystemService(Context.LOCATION_SERVICE) as LocationManager

class FusedLocationProviderClient internal constructor(private val context: Context) {

    /** The most recent position a provider knows (null when none knows one). */
    @get:Throws(SecurityException::class)
    val lastLocation: Task<Location?>
        get() {
            val manager = context.locationManager()
            val last = PROVIDERS.filter { it in manager.allProviders }
                    .mapNotNull { manager.getLastKnownLocation(it) }
                    .maxByOrNull { it.time }
            return Tasks.forResult(last)
        }
}

class FusedLocationProviderApi internal constructor() {
    private val registered = HashMap<LocationListener, android.location.LocationListener>()

    /** Updates from each enabled provider, on the main looper, every [LocationRequest.interval] at most. */
    @Throws(SecurityException::class)
    fun requestLocationUpdates(client: GoogleApiClient?, request: LocationRequest?, listener: LocationListener): PendingResult<Status> {
        val manager = client!!.context.locationManager()
        val forward = registered.getOrPut(listener) { android.location.LocationListener { listener.onLocationChanged(it) } }
        PROVIDERS.filter { it in manager.allProviders && manager.isProviderEnabled(it) }.forEach {
            manager.requestLocationUpdates(it, request?.fastestInterval ?: 0, 0f, forward, Looper.getMainLooper())
        }
        return PendingResult(Status.RESULT_SUCCESS)
    }

    fun removeLocationUpdates(client: GoogleApiClient?, listener: LocationListener): PendingResult<Status> {
        registered.remove(listener)?.let { client!!.context.locationManager().removeUpdates(it) }
        return PendingResult(Status.RESULT_SUCCESS)
    }
}

class SettingsApi internal constructor() {
    /** SUCCESS while a location provider is on; RESOLUTION_REQUIRED (the user can turn it on) when all are off. */
    fun checkLocationSettings(client: GoogleApiClient?, request: LocationSettingsRequest): PendingResult<LocationSettingsResult> {
        val manager = client!!.context.locationManager()
        val on = PROVIDERS.any { it in manager.allProviders && manager.isProviderEnabled(it) }
        val status = if (on) Status(LocationSettingsStatusCodes.SUCCESS)
        else Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "Location is off")
        return PendingResult(LocationSettingsResult(status))
    }
}

object LocationServices {
    @JvmField
    val API = Api<Any>("LocationServices.API")
    @JvmField
    val FusedLocationApi = FusedLocationProviderApi()
    @JvmField
    val SettingsApi = SettingsApi()

    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context.applicationContext ?: context)
}
