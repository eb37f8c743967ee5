package se.melvaren.stc.android

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.os.Bundle
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.test.platform.app.InstrumentationRegistry
import io.reactivex.plugins.RxJavaPlugins
import java.util.concurrent.atomic.AtomicInteger
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.firebase.iid.FcmRegistrationStandIn
import com.google.firebase.provider.FirebaseInitProvider
import leakcanary.AppWatcher
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.lang.reflect.Modifier
import se.melvaren.stc.android.config.ServiceLocator
import se.melvaren.stc.android.config.SharedPrefManager
import se.melvaren.stc.stubs.ChatServer
import se.melvaren.stc.stubs.StcServer
import org.robolectric.Shadows.shadowOf

/** The app as Robolectric hosts it, joined to the STC server stand-in on 127.0.0.1. */
object AppHost {

    /**
     * url is set only when server is first read, which starts it; reading url before that throws.
     */
    val server: StcServer by lazy { StcServer().also { url = it.start() } }
    lateinit var url: String
        private set
    /** The chat socket server stand-in, on the STC server's channels. */
    val chat: ChatServer by lazy { ChatServer(server).also { chatUrl = it.start() } }
    lateinit var chatUrl: String
        private set

    /** The FCM device token the device holds (FcmRegistrationStandIn). */
    const val DEVICE_TOKEN = "fcm-device-token-1"

    /**
     * Read on every call, so it is always the application of the test now running.
     */
    val app: App get() = RuntimeEnvironment.getApplication() as App
    val locator: ServiceLocator get() = ServiceLocator.getInstance(app)

    /** The activities the last start's app created. */
    private val created = mutableListOf<Activity>()
    /**
     * Records every created activity so the next start can end them; it is registered on each
     * start's app.
     */
    private val lifecycles = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, state: Bundle?) { created += activity }
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    /** Rx tasks running now (io calls, their results on the main thread). */
    private val running = AtomicInteger()

    init {
        // A task counts only while it runs, not while it waits in a queue. This is why
        // endPreviousApp needs several quiet rounds in a row.
        RxJavaPlugins.setScheduleHandler { task -> Runnable { running.incrementAndGet(); try { task.run() } finally { running.decrementAndGet() } } }
    }

    /**
     * Ends the previous test's app, as the platform would: its activities paused, stopped and destroyed (their bus
     * subscriptions and presenters disposed), and its work still on its way finished against its own singletons.
     */
    private fun endPreviousApp() {
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        created.filter { !it.isDestroyed }.forEach { activity ->
            val state = (activity as LifecycleOwner).lifecycle.currentState
            // Pause only a resumed activity and stop only a started one, in the platform's order;
            // destroy every one not yet destroyed.
            if (state.isAtLeast(Lifecycle.State.RESUMED)) instrumentation.callActivityOnPause(activity)
            if (state.isAtLeast(Lifecycle.State.STARTED)) instrumentation.callActivityOnStop(activity)
            instrumentation.callActivityOnDestroy(activity)
        }
        created.clear()
        val end = System.currentTimeMillis() + 10_000
        var quiet = 0
        // Stops after five rounds in a row with no Rx task running (at least 5 × 20 ms), or after
        // 10 s without an error.
        while (quiet < 5 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            quiet = if (running.get() == 0) quiet + 1 else 0
            Thread.sleep(20)
        }
    }

    /** A fresh start: the previous test's app ended, the app's singletons dropped, the base-URL setting pointed at the stand-in. */
    fun start(): StcServer {
        // Must come before resetSingletons, so work still under way finishes against the previous
        // app's singletons.
        endPreviousApp()
        app.registerActivityLifecycleCallbacks(lifecycles)
        // the platform starts the manifest's providers before the app
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "se.melvaren.stc.android.firebaseinitprovider")
        @Suppress("UNCHECKED_CAST") // LeakCanary's installer class is Kotlin-internal
        if (!AppWatcher.isInstalled) Robolectric.setupContentProvider(Class.forName("leakcanary.internal.MainProcessAppWatcherInstaller") as Class<ContentProvider>, "se.melvaren.stc.android.leakcanary-installer")
        server.cacheable = false
        server.reset()
        FcmRegistrationStandIn.register(DEVICE_TOKEN)
        // Must come before SharedPrefManager.getInstance below, so the settings land on the new
        // app's instance.
        resetSingletons()
        SharedPrefManager.getInstance(app).baseURL = url
        // chat is read here to start the chat server before chatUrl is used.
        SharedPrefManager.getInstance(app).chatURL = chat.let { chatUrl }
        return server
    }

    /** Each static field that holds an instance of its own class (the app's singletons) set to null. */
    private fun resetSingletons() {
        // Five steps up from App.class (android, stc, melvaren, se) reach the classes root. This
        // must change if App's package does, and it works only for classes in a directory.
        val root = File(App::class.java.classLoader.getResource("se/melvaren/stc/android/App.class").toURI()).parentFile.parentFile.parentFile.parentFile.parentFile
        root.walk().filter { it.name.endsWith(".class") }.forEach { file ->
            val name = file.relativeTo(root).path.removeSuffix(".class").replace(File.separatorChar, '.')
            // initialize = false, so walking runs no static initializers; classes that fail to
            // load are skipped.
            val owner = runCatching { Class.forName(name, false, App::class.java.classLoader) }.getOrNull() ?: return@forEach
            if (owner == App::class.java) return@forEach
            for (field in runCatching { owner.declaredFields }.getOrDefault(emptyArray())) {
                // Only non-final fields of the class's own type. A Kotlin object's INSTANCE is
                // static final and is kept.
                if (Modifier.isStatic(field.modifiers) && !Modifier.isFinal(field.modifiers) && field.type == owner) {
                    // Needed for private fields.
                    field.isAccessible = true
                    field.set(null, null)
                }
            }
        }
    }

    /** Runs the main looper until [done] holds (the app's Rx chains run on io threads). */
    fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // The main looper is idled before every check, so done() sees results posted from io
            // threads. waitFor { true } runs it once and returns.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // Throws IllegalStateException "timed out"; callers catch it to add context.
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** A user's tap: only on a view that is shown, has a size on screen and shows what it is. */
    fun tap(view: View) {
        shadowOf(Looper.getMainLooper()).idle()
        // NO_ID is -1, and getResourceEntryName throws on ids that have no entry.
        val name = if (view.id > 0) view.resources.getResourceEntryName(view.id) else view.toString()
        // A zero width or height means the view was never laid out.
        check(view.isShown && view.width > 0 && view.height > 0) { "$name can't be tapped: ${view.width}x${view.height} px" }
        check(showsWhatItIs(view)) { "$name shows nothing" }
        view.performClick()
    }

    /**
     * A plain ColorDrawable background or an empty TextView doesn't count; any other kind of view
     * counts as showing nothing.
     */
    private fun showsWhatItIs(view: View): Boolean = view.isShown && when (view) {
        is TextView -> !view.text.isNullOrBlank() || !view.hint.isNullOrBlank() || view.compoundDrawables.any { it != null }
        is ImageView -> view.drawable != null
        is ViewGroup -> (0 until view.childCount).any { showsWhatItIs(view.getChildAt(it)) } || view.background.let { it != null && it !is ColorDrawable }
        else -> false
    }

    /** [v] and every view under it. */
    fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** The texts the screen shows. */
    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    /**
     * Hidden subtrees and blank texts are left out. EditText is a TextView, so typed text is
     * included, in depth-first order.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
