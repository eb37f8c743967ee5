/*
 * Application subclass that starts Joda-Time Android, turns off FragmentManager's new state
 * manager, publishes itself as a static instance, and caches the LeakCanary object watcher and
 * Firebase Analytics. Activity tracking lives in companion fields, so every reader sees one value.
 * currentActivity reads and writes the shared mCurrentActivity, and activityResumed and
 * activityPaused toggle the shared visibility flag.
 */
package se.melvaren.stc.android

import android.app.Activity
import android.app.Application
import android.content.Context

import androidx.fragment.app.FragmentManager
import com.google.firebase.analytics.FirebaseAnalytics

import leakcanary.AppWatcher
import leakcanary.ObjectWatcher

import net.danlew.android.joda.JodaTimeAndroid

class App : Application() {
    private lateinit var objectWatcher: ObjectWatcher
    private lateinit var mFirebaseAnalytics: FirebaseAnalytics

    var currentActivity: Activity?
        get() {
            return mCurrentActivity
        }
        set(currentActivity) {
            Companion.mCurrentActivity = currentActivity
        }

    override fun onCreate() {
        super.onCreate()
        JodaTimeAndroid.init(this)
        // a replaced fragment is destroyed before its successor starts (the singleton presenters rely on it)
        FragmentManager.enableNewStateManager(false)
        // instance is lateinit, so reading App.instance before onCreate runs throws.
        instance = this
        objectWatcher = AppWatcher.objectWatcher

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
    }

    companion object {
        lateinit var instance: App

        var mCurrentActivity: Activity? = null

        var activityVisible //  Variable to store activity status
                = false

        /**
         * Casts the application context to App and returns its objectWatcher, which is set only in
         * onCreate.
         */
        fun getRefWatcher(context: Context): ObjectWatcher {
            val application = context.applicationContext as App
            return application.objectWatcher
        }
    }

    val isActivityVisible: Boolean
        get() = activityVisible

    fun activityResumed() {
        activityVisible = true
    }

    fun activityPaused() {
        activityVisible = false
    }
}
