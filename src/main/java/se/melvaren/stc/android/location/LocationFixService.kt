/*
 * Runs a background service that gets a device location fix and posts the outcome on the app bus
 * as a LocationMessage. On creation it builds a high-accuracy request and connects a Play services
 * client. Once connected, it checks the fine location permission and then the location settings.
 * Only if both pass does it query the last known location and subscribe to updates. Companion
 * state is shared with callers: requestId tags every message, and locationSent gates delivery so
 * that one fix is posted each time a caller clears the flag.
 */
package se.melvaren.stc.android.location

import android.Manifest
import android.app.Activity
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import se.melvaren.stc.android.config.ServiceLocator
import se.melvaren.stc.android.config.toSTCLocation

class LocationFixService : Service(), GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    companion object {
        /**
         * Rearms or disarms delivery on the running service without starting it: false lets the
         * next fix be posted, and requestId tags later messages.
         */
        fun requestLocation(requestId: String, stopPassLocation: Boolean) {
            LocationFixService.locationSent = stopPassLocation
            LocationFixService.requestId = requestId
        }

        /**
         * The intent carries no extras, so any request ID must come from requestLocation.
         */
        fun startLocationService(activity: Activity, stopPassLocation: Boolean) {
            LocationFixService.locationSent = stopPassLocation

            val newIntent = Intent(activity, LocationFixService::class.java)

            @Suppress("TooGenericExceptionCaught")
            try {
                activity.startService(newIntent)
            } catch (exc: Exception) {

            }
        }

        /**
         * Stopping runs onDestroy, which drops updates; the flag is then left false, so a later
         * fix would be posted unless a caller sets it again.
         */
        fun cancelRequest(requestId: String, activity: Activity) {
            val newIntent = Intent(activity, LocationFixService::class.java)
            newIntent.putExtra(REQUEST_ID, requestId)
            activity.stopService(newIntent)
            locationSent = false
        }

        private var requestId: String? = null
        private const val REQUEST_ID = "request_id"
        private const val MAX_WAIT_TIME = "max_wait_time"
        /**
         * Starts true, so nothing is posted until a caller passes false.
         */
        private var locationSent = true
    }

    private var googleApiClient: GoogleApiClient? = null
    private var locationRequest: LocationRequest? = null
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * The intent is ignored; START_STICKY asks the system to recreate the service after it is
     * killed, which runs onCreate and reconnects.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        return START_STICKY
    }

    override fun onCreate() {
        super.onCreate()

        setupLocationRequest()

    }

    private fun setupLocationRequest() {
        locationRequest = LocationRequest.create()
        // Intervals are in milliseconds: updates about every 8 s, never faster than every 5 s.
        locationRequest?.interval = 8000
        locationRequest?.fastestInterval = 5000
        locationRequest?.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

        // First we need to check availability of play services
        googleApiClient = GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build()

        googleApiClient?.connect()
    }

    override fun onConnected(bundle: Bundle?) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ServiceLocator.getInstance(this).bus.send(LocationMessage(LocationMessage.PERMISSION_REQUIRED, requestId = requestId))
            stopSelf()
        } else {
            // locationRequest was set in setupLocationRequest before connecting, so the non-null
            // assertion holds here.
            val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest!!)

            val result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build())
            result.setResultCallback {
                val status = it.status
                when (status.statusCode) {
                    LocationSettingsStatusCodes.SUCCESS -> {
                        // location settings are satisfied -> receive updates
                        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
                        fusedLocationClient.lastLocation
                                .addOnSuccessListener {
                                    // A cached fix is posted at once if delivery is still armed;
                                    // null means there is no cached fix, and the service waits for
                                    // updates instead.
                                    if (!locationSent && it != null) {
                                        ServiceLocator.getInstance(this).bus.send(LocationMessage(it.toSTCLocation(), requestId))
                                        locationSent = true
                                    }
                                }
                                .addOnFailureListener {
                                    ServiceLocator.getInstance(this).bus.send(LocationMessage(LocationMessage.LOW_ACCURACY_DETECTED, requestId = requestId))
                                }
                        // Updates start alongside the lastLocation query; whichever path posts
                        // first sets locationSent, and the other then skips.
                        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this)
                    }
                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                        // pass the status on so the receiver can resolve the settings
                        ServiceLocator.getInstance(this).bus.send(LocationMessage(status, requestId))
                        googleApiClient?.disconnect()
                        stopSelf()
                    }
                    else -> {
                        ServiceLocator.getInstance(this).bus.send(LocationMessage(LocationMessage.PROVIDER_DISABLED_NO_RECOVERY, requestId))
                        googleApiClient?.disconnect()
                        stopSelf()
                    }
                }
            }
        }

    }

    override fun onConnectionSuspended(cause: Int) {
        // Reconnecting leads back to onConnected, which repeats the permission and settings
        // checks.
        googleApiClient?.connect()
    }

    override fun onLocationChanged(location: Location) {
        // After one fix is posted, later updates are ignored, though the subscription stays active
        // until onDestroy.
        if (locationSent) return

        // Accuracy is a radius in meters: a 40 m fix is posted directly, while a 150 m fix, or one
        // without accuracy, falls back to the last known location.
        if (location.hasAccuracy() && location.accuracy <= 100) {
            locationSent = true
            ServiceLocator.getInstance(this).bus.send(LocationMessage(location.toSTCLocation(), requestId))
        } else {
            fusedLocationClient.lastLocation
                    .addOnSuccessListener {
                        if (!locationSent && it != null) {
                            Log.d("Location", "accuracy of the last location forced location ${it.accuracy}")
                            ServiceLocator.getInstance(this).bus.send(LocationMessage(it.toSTCLocation(), requestId))
                            locationSent = true
                        }
                    }
                    .addOnFailureListener {
                        ServiceLocator.getInstance(this).bus.send(LocationMessage(LocationMessage.LOW_ACCURACY_DETECTED, requestId = requestId))
                    }
        }


    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        ServiceLocator.getInstance(this).bus.send(LocationMessage(connectionResult, requestId))
        stopSelf()
    }

    override fun onDestroy() {
        googleApiClient?.let {
            if (it.isConnected) {
                // Updates are removed only on a connected client; disconnect runs either way.
                LocationServices.FusedLocationApi.removeLocationUpdates(it, this)
            }
            it.disconnect()
        }
        super.onDestroy()
    }
}
