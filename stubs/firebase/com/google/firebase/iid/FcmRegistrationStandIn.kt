package com.google.firebase.iid

// Stands in for Google's side of FCM registration (Play services and Google's servers answering the
// served firebase-iid's token request, which can't be reached here): stores a device token where the
// served FirebaseInstanceId keeps Google's reply, so its getToken() returns it as on a registered
// device. Started by the tests and the start, as the device would have registered.

import com.google.firebase.FirebaseApp

object FcmRegistrationStandIn {

    /** Stores [token] as the default app's FCM registration token (sender id, scope "*"). */
    fun register(token: String, app: FirebaseApp = FirebaseApp.getInstance()) {
        val context = app.applicationContext
        val subtype = if (app.name == FirebaseApp.DEFAULT_APP_NAME) "" else app.persistenceKey
        Store(context).saveToken(subtype, Metadata.getDefaultSenderId(app), "*", token, Metadata(context).appVersionCode)
    }
}
