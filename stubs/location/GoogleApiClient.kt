// Stands in for Google Play services (play-services-base): com.google.android.gms.common.api.GoogleApiClient,
// Api and PendingResult, only the members the app calls. Connecting always succeeds (there is no Play
// services process to reach): the connection callback runs on the main looper, as Play services would call it.
package com.google.android.gms.common.api

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.ConnectionResult

class Api<O>(val name: String)

/** A result handed to its callback on the main looper. */
class PendingResult<R : Result>(private val result: R) {
    fun setResultCallback(callback: ResultCallback<in R>) {
        Handler(Looper.getMainLooper()).post { callback.onResult(result) }
    }
}

class GoogleApiClient private constructor(val context: Context,
                                          private val callbacks: List<ConnectionCallbacks>) {

    interface ConnectionCallbacks {
        fun onConnected(bundle: Bundle?)
        fun onConnectionSuspended(cause: Int)
    }

    interface OnConnectionFailedListener {
        fun onConnectionFailed(connectionResult: ConnectionResult)
    }

    var isConnected = false
        private set

    fun connect() {
        Handler(Looper.getMainLooper()).post {
            isConnected = true
            callbacks.forEach { it.onConnected(null) }
        }
    }

    fun disconnect() {
        isConnected = false
    }

    class Builder(private val context: Context) {
        private val callbacks = ArrayList<ConnectionCallbacks>()

        fun addApi(api: Api<*>) = this
        fun addConnectionCallbacks(callbacks: ConnectionCallbacks) = apply { this.callbacks += callbacks }
        fun addOnConnectionFailedListener(listener: OnConnectionFailedListener) = this
        fun build() = GoogleApiClient(context, callbacks)
    }
}
