/*
 * Builds the app's shared services once: the preference, database, log and socket singletons, an
 * event bus, a Gson with Joda date adapters, and a Retrofit implementation of StcAPI over a
 * configured OkHttp client. The constructor must set spManager first, because the log manager,
 * socket connection and base URL all read from it. HTTP traffic passes a logging interceptor that
 * copies lines into LogManager, a network interceptor that forces a 10-second cache lifetime, and
 * a 403 handler that shows a NoPermissionDialog. removeInstance drops the cached locator so the
 * next getInstance rebuilds the client and API.
 */
package se.melvaren.stc.android.config

import android.content.Context
import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.facebook.stetho.okhttp3.StethoInterceptor
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import se.melvaren.stc.android.App
import se.melvaren.stc.android.base.NoPermissionDialog
import se.melvaren.stc.android.database.STCDatabase
import se.melvaren.stc.android.net.StcAPI

class ServiceLocator {
    val sdf: SimpleDateFormat
    /**
     * Set to the current time for each HTTP log line just before it is formatted.
     */
    var cal: Calendar? = null
    val spManager: SharedPrefManager
    val database: STCDatabase
    val logManager: LogManager
    val socketConnection: SocketConnection
    val bus = RxBus()
    val appGson: Gson
    val api: StcAPI
    private constructor(context: Context){
        spManager = SharedPrefManager.getInstance(context)
        database = STCDatabase.getAppDatabase(context)
        logManager = LogManager.getInstance(context, spManager)
        socketConnection = SocketConnection.getInstance(context, spManager)
        // The pattern prints date, time and zone, then the year a second time, with English names.
        sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss z yyyy", Locale.ENGLISH)

        // Receives each line from HttpLoggingInterceptor and drops any line containing "password"
        // from both the file and logcat. Otherwise the timestamp and the message are written as
        // two separate entries.
        val messageLogger = HttpLoggingInterceptor.Logger { message ->
            cal = Calendar.getInstance()
            if (!message.contains("password")) {
                val toAppend = sdf.format(cal!!.getTime())
                logManager.log(toAppend)
                logManager.log(message)
                Log.d("API", message)
            }
        }

        val networkInterceptor = createCacheInterceptor()
        val logging = HttpLoggingInterceptor(messageLogger)
        // BODY level logs request and response headers and bodies; the Authorization header value
        // is redacted in that output.
        logging.setLevel(HttpLoggingInterceptor.Level.BODY)
        logging.redactHeader("Authorization")

        // Uses HTTP/1.1 only and 30-second connect, write and read timeouts. Redirects are
        // returned to the caller instead of being followed.
        val httpClient = OkHttpClient.Builder().addNetworkInterceptor(StethoInterceptor())
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .protocols(arrayListOf<Protocol>(Protocol.HTTP_1_1))
                .addNetworkInterceptor(networkInterceptor)
                .addInterceptor(logging)
                .followRedirects(false)
            try {
                // Creates a 10 MiB disk cache in the STCHTTP folder under cacheDir; if creating it
                // throws, the client runs uncached.
                val cache = Cache(File(context.cacheDir, "STCHTTP"), 10*1024*1024)
                httpClient.cache(cache)
            } catch (e: Exception){
                // continue without an HTTP cache
            }

        // create a Gson that will use format before sending json to server
        appGson = GsonBuilder()
            .registerTypeAdapter(DateTimeToken().type, DateTimeConverter())
            .registerTypeAdapter(LocalDateTimeToken().type,LocalDateTimeConverter())
                .create()
        // Added after logging, so this runs as an application interceptor inside the logging one.
        // On a 403 it reads the body as JSON and takes its Permission field. A body that is not
        // JSON or lacks that field returns the response unchanged.
        val client = httpClient.addInterceptor(Interceptor { chain ->
            val request = chain.request()
            val response = chain.proceed(request)
            if (response.code() == 403) {
                val json =
                response.body()!!.charStream().readText()
                val perm = try {
                    JSONObject(json).getString("Permission")
                } catch (e: JSONException) {
                    return@Interceptor response
                }
                // At most one dialog at a time: a new one is created only when none is stored or
                // the stored one is not visible. It is shown through the current activity, which
                // must be a FragmentActivity.
                if (noPermissionDialog == null || !noPermissionDialog!!.isVisible) {

                    // Show the missing permission to the user
                    noPermissionDialog =  NoPermissionDialog(request.method() , request.url().toString() , perm)
                    if (App.mCurrentActivity!!.fragmentManager!= null) {
                        noPermissionDialog!!.show((App.mCurrentActivity as FragmentActivity).supportFragmentManager, "no_permission_dialog")
                    }
                }
            }
            return@Interceptor response
        }).build()

        // create a retrofit with the client and Gson to connect to server and send
        // & receive data
        val retro = Retrofit.Builder()
                .baseUrl(spManager.baseURL!!)
                .addConverterFactory(GsonConverterFactory.create(appGson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(client)
                .build()
        // Retrofit above takes its base URL from spManager, and its !! throws when none is set. It
        // uses appGson for conversion and returns RxJava 2 types from API calls.
        api = retro.create(StcAPI::class.java)
    }

    /**
     * Overwrites each network response's Cache-Control with max-age=10, so the cache may reuse a
     * response for up to 10 seconds whatever the server sent.
     */
    private fun createCacheInterceptor(): Interceptor {
        return Interceptor(function = fun(chain: Interceptor.Chain): Response {
            val originalResponse = chain.proceed(chain.request())
            val cacheControl = CacheControl.Builder()
                .maxAge(10, TimeUnit.SECONDS)
                .build()
            return originalResponse.newBuilder()
                    .header("Cache-Control", cacheControl.toString())
                    .build()

        })
    }
    companion object {
        /**
         * Double-checked creation with the application context; only the first context passed in
         * matters until removeInstance.
         */
        fun getInstance(context: Context): ServiceLocator{
            return instance ?: synchronized(this) {
                instance
                        ?: ServiceLocator(context.applicationContext).also { instance = it }
            }
        }
        private var instance: ServiceLocator? = null
        /**
         * The next getInstance builds a new locator and reads the base URL again. Singletons it
         * fetches, such as LogManager, are reused.
         */
        fun removeInstance(){
            instance = null
        }
        /**
         * Shared across locators so the 403 handler can tell whether a dialog is already showing.
         */
        var noPermissionDialog: NoPermissionDialog? = null
    }

}
