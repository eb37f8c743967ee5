/*
 * Base for activities paired with a BasePresenter. While the activity is resumed it subscribes to
 * the shared RxBus and passes each message to handleMessage on the main thread. It also sets the
 * presenter's visibility flag and the App's current activity. It locks the screen to portrait,
 * applies the saved language in attachBaseContext, and on start in debug mode compares a
 * debug-mode permission with the stored flag. On a mismatch it resets preferences and restarts
 * from the splash screen. Subclasses supply getPresenter, override handleMessage, and can call
 * handleBaseMessage for toast and progress messages.
 */
package se.melvaren.stc.android.base

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.io.File
import java.util.Locale
import se.melvaren.stc.android.App
import se.melvaren.stc.android.R
import se.melvaren.stc.android.config.LogManager
import se.melvaren.stc.android.config.RxBus
import se.melvaren.stc.android.config.ServiceLocator
import se.melvaren.stc.android.config.SharedPrefManager
import se.melvaren.stc.android.config.SocketConnection
import se.melvaren.stc.android.config.getLanguageWrapper
import se.melvaren.stc.android.splash.SplashActivity

abstract class BaseActivity<T : BasePresenter<*>> : AppCompatActivity() {

        /**
         * The bus is looked up through ServiceLocator on each access, so after removeInstance a
         * later access goes through a freshly built locator.
         */
        val bus: RxBus
        get() = ServiceLocator.getInstance(this).bus
    private var uiMessageSubscription: Disposable? = null
    var app: App? = null
    var socketConnection: SocketConnection? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    override fun onStart() {
        super.onStart()
        val spManager = ServiceLocator.getInstance(this).spManager
        LogManager.getInstance(this@BaseActivity, spManager)
        // The !! throws if the stored debug flag is null.
        if (spManager.isDebug!!) {
            checkDebugModeEnability(spManager)
            val color = ContextCompat.getColor(this, R.color.red)
            // The safe call skips the colouring when the layout has no toolbar view.
            findViewById<Toolbar>(R.id.toolbar)?.setBackgroundColor(color)
            this.window.statusBarColor = color
        }
    }

    /**
     * Disposing here stops bus messages from reaching a paused activity. onResume builds a new
     * subscription.
     */
    override fun onPause() {
        super.onPause()
        presenter.isViewVisible = false
        uiMessageSubscription?.dispose()
        clearReferences()
        app?.activityPaused()
    }

    override fun onResume() {
        super.onResume()
        uiMessageSubscription = bus
                .toObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { message -> this@BaseActivity.handleMessage(message) }
        presenter.isViewVisible = true
        // The App is cached on first resume. The cast assumes the application context is App.
        if (app == null) {
            app = applicationContext as App
        }
        // Marks this activity as current, which clearReferences undoes on pause or destroy.
        app!!.currentActivity = this
        app!!.activityResumed()
    }

    /**
     * When the permission disagrees with the stored flag, preferences are cleared and the base URL
     * and flag are rewritten. The ServiceLocator instance is then dropped so later lookups are
     * rebuilt with the new values. Finally every activity in the task is finished and the splash
     * screen is started, using the stay animation on both transitions.
     */
    private fun checkDebugModeEnability(spManager: SharedPrefManager) {
        val isDebugPermitted = ContextCompat.checkSelfPermission(this, "se.melvaren.stc.android.debugmode") == PackageManager.PERMISSION_GRANTED
        if (isDebugPermitted != spManager.isDebug) {
            spManager.clear()
            val baseUrl: String
            val isDebug: Boolean
            if (isDebugPermitted) {
                baseUrl = "http://dev-server.example/"
                isDebug = true
            } else {
                baseUrl = "https://api-server.example/"
                isDebug = false
            }
            spManager.baseURL = baseUrl
            spManager.isDebug = isDebug
            ServiceLocator.removeInstance()
            finishAffinity()
            overridePendingTransition(R.anim.stay, R.anim.stay)
            val intent = Intent(this@BaseActivity, SplashActivity::class.java)
            startActivity(intent)
            overridePendingTransition(R.anim.stay, R.anim.stay)
        }
    }

    private fun deleteCache(context: Context) {
        try {
            val dir = context.cacheDir
            deleteDir(dir)
        } catch (e: Exception) {
        }

    }

    /**
     * Deletes depth first: children go before their directory, and the first failed child stops
     * the walk with false. A plain file is deleted directly. A null path, or one that is neither
     * file nor directory, returns false.
     */
    private fun deleteDir(dir: File?): Boolean {
        if (dir != null && dir.isDirectory) {
            val children = dir.list()
            for (child in children) {
                val success = deleteDir(File(dir, child))
                if (!success) {
                    return false
                }
            }
            return dir.delete()
        } else return dir != null && dir.isFile && dir.delete()
    }

    abstract fun getPresenter(): T
    /**
     * The JvmName keeps this getter's JVM name from clashing with the abstract getPresenter
     * method. Each access calls getPresenter.
     */
    val presenter: T @JvmName("presenter") get() = getPresenter()

    override fun onDestroy() {
        super.onDestroy()
        // The presenter is destroyed only when the activity ends for good, not when it is
        // recreated for a configuration change.
        if (!isChangingConfigurations) {
            presenter.destroy()
        }
        clearReferences()
    }

    private fun clearReferences() {
        // Clears the App's current activity only if it is still this one, so an activity that
        // resumed meanwhile stays registered.
        if (app != null && App.mCurrentActivity != null && this == App.mCurrentActivity) {
            app!!.currentActivity = null
        }
    }

    protected open fun handleMessage(message: Any) {

    }

    private fun showProgressDialog(resId: Int) {
        val progress = STCProgressDialog.newInstance(resId)
        progress.isCancelable = false
        // The "stc_progress" tag is how hideProgressDialog finds this dialog again.
        progress.show(supportFragmentManager, "stc_progress")
    }

    private fun hideProgressDialog() {
        val fragment = supportFragmentManager.findFragmentByTag("stc_progress")
        if (fragment is STCProgressDialog)
            fragment.dismiss()
    }

    /**
     * Returns true for the shared toast and progress types and false otherwise, so a subclass can
     * go on to handle its own message types.
     */
    protected fun handleBaseMessage(message: BaseMessage): Boolean {
        when (message.type) {
            BaseMessage.SHOW_TOAST -> Toast.makeText(this, message.resId, Toast.LENGTH_SHORT).show()
            BaseMessage.SHOW_PROGRESS -> showProgressDialog(message.resId)
            BaseMessage.HIDE_PROGRESS -> hideProgressDialog()
            else -> return false
        }
        return true
    }

    override fun attachBaseContext(newBase: Context?) {
        // A saved language code becomes the Locale. Without one, the device default is used. The
        // base context is wrapped with that locale before it is attached.
        if (newBase != null) {
            //override with user's choice of language

            val spManager = ServiceLocator.getInstance(newBase).spManager
            val language = spManager.language
            val locale: Locale
            if (language != null)
                locale = Locale(language)
            else
                locale = Locale.getDefault()
            super.attachBaseContext(newBase.getLanguageWrapper(locale))
        } else
            super.attachBaseContext(newBase)

    }

    private fun onSendData(type: Int) {}
}
