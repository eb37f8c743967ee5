/*
 * Gathers app-wide helpers shared by screens and networking. The Rx extensions do their work on
 * the io scheduler and deliver results on the main thread. The retryWhen wrappers turn an HTTP 401
 * into a synchronous token refresh, store the new token in SharedPrefManager and then resubscribe
 * to the source. Stream errors map to the Error enum through type() and getErrorByCode, and lists
 * of permission names reduce to a BLCPermissions flag set. The rest are small view, locale, JSON,
 * date and file helpers.
 */
package se.melvaren.stc.android.config

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.LocaleList
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.util.Patterns
import android.util.TypedValue
import android.view.View
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.core.content.res.ResourcesCompat
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.joda.time.DateTime
import retrofit2.HttpException
import se.melvaren.stc.android.App
import se.melvaren.stc.android.database.entites.TablePermission
import se.melvaren.stc.android.location.STCLocation
import se.melvaren.stc.android.net.StcAPI
import se.melvaren.stc.android.utils.PERMISSION_LIST_BOOKING
import se.melvaren.stc.android.utils.PERMISSION_LIST_DELIVERY
import se.melvaren.stc.android.utils.PERMISSION_LIST_NOTIFICATION
import se.melvaren.stc.android.utils.PERMISSION_LIST_OPEN_GATE
import se.melvaren.stc.android.utils.PERMISSION_NOTIFICATION_CENTER

/**
 * Subscription work runs on the io pool, while downstream operators and the subscriber get items
 * on the Android main thread.
 */
fun <T> Observable<T>.applySchedulers(): Observable<T> = this
		.subscribeOn(Schedulers.io())
		.observeOn(AndroidSchedulers.mainThread())

/**
 * Only an HTTP 401 starts a blocking authenticateCall, on the thread that emitted the error. A
 * successful response with a non-null accessToken is stored with the Bearer prefix, and the
 * emitted Any makes retryWhen resubscribe. Any other error, or a failed refresh, is re-emitted and
 * ends the stream.
 */
fun <T> Observable<T>.applyTokenRefresh(api: StcAPI, spManager: SharedPrefManager): Observable<T>
		= retryWhen { errors: Observable<Throwable> ->
	errors.flatMap { error ->
		val success = (error as? HttpException)?.code() == 401
				&& api.authenticateCall().execute().let {
			if (it.isSuccessful) {
				it.body()?.accessToken?.let { token ->
					spManager.token = generateToken(token)
					true
				} ?: false
			} else {
				false
			}
		}
		if (success)
			Observable.just(Any())
		else
			Observable.error(error)
	}
}

/**
 * Process-wide flag shared by every stream wrapped with applyTokenRefreshForUser; it marks that
 * one of them is refreshing the user token right now.
 */
private var isRefreshingToken = false
fun <T> Observable<T>.applyTokenRefreshForUser(api: StcAPI, spManager: SharedPrefManager): Observable<T>
		= retryWhen { errors: Observable<Throwable> ->
	errors.flatMap { error ->
		val success = (error as? HttpException)?.code() == 401
		// If another refresh is already running, this stays true, so the stream retries after the
		// wait and relies on the token that refresh stored.
		var shouldRetry = success
		if (success) {
			if (isRefreshingToken){
				// another refresh is in progress; wait for it and retry
				Thread.sleep(5000)
			} else {
				// Set before the network call and cleared in finally, so an exception from the
				// call cannot leave the flag stuck at true.
				isRefreshingToken = true
				var isTokenGenerateSuccess = false
				try {
				// With no stored refresh token nothing is called and the original 401 propagates.
				// userToken!! throws if the user token is null; the finally block still resets the
				// flag.
				spManager.refreshToken?.let {
					api.userTokenRefreshCall(spManager.userToken!!, it).execute().let {
						if (it.isSuccessful) {
							it.body()?.let {

								// A response without a refresh token counts as failure even if it
								// has an access token. On success both tokens are replaced
								// together, and the access token gets the Bearer prefix.
								if(it.refreshToken!= null) {
									spManager.userToken = "Bearer ${it.accessToken}"
									spManager.refreshToken = it.refreshToken
									isTokenGenerateSuccess = true
								}
							}
						}
					}

				}
				} finally {
					isRefreshingToken = false
				}
				if (!isTokenGenerateSuccess) {
					// Only on failure, the error's body, headers, message, last login time and
					// current time go to Logcat and Crashlytics; reading errorBody().string()
					// consumes that body.
					val log = "Error body: ${(error as? HttpException)?.response()?.errorBody()?.string()} " +
							"\n Headers: ${(error as? HttpException)?.response()?.headers()?.toString()} " +
							"\n Message: ${(error as? HttpException)?.response()?.message().toString()} " +
							"\n Body: ${(error as? HttpException)?.response()?.body()?.toString()} " +
							"\nLast Authenticated Time: ${spManager.lastLoginTime} " +
							"\n Unauthenticated Time: ${DateTime.now()}" + "\n Raw: ${(error as? HttpException)?.message()}"
					Log.e("STCAPI", log)
					FirebaseCrashlytics.getInstance().log(log)
				}

				// Retry only if both tokens were replaced; otherwise the original error is
				// re-emitted.
				shouldRetry = isTokenGenerateSuccess
			}
		}

			// Emitting any item tells retryWhen to resubscribe to the source, while an error ends
			// the stream with that error.
			if (shouldRetry)
				Observable.just(Any())
			else
				Observable.error(error)


	}
}

/**
 * Gives Java callers a static form of the extension under its own JVM name.
 */
@JvmName("applySchedulersTo")
fun <T> applySchedulers(observable: Observable<T>) = observable.applySchedulers()

@JvmName("applyTokenRefreshForUserTo")
fun <T> applyTokenRefreshForUser(observable: Observable<T>, api: StcAPI, spManager: SharedPrefManager) = observable.applyTokenRefreshForUser(api, spManager)

/**
 * For example, "abc" becomes "Bearer abc", the form stored as the token.
 */
fun generateToken(token: String) = "Bearer $token"

/**
 * The anonymous TypeToken subclass keeps the full generic type, for example List<String>, which
 * Gson needs because erasure drops it from a plain class.
 */
inline fun <reified T> typeTokenOf(): Type = object : TypeToken<T>(){}.type

/**
 * HTTP errors map by status code, IOExceptions count as network errors and anything else is
 * unknown.
 */
fun Throwable.type() = when (this) {
	is HttpException -> getErrorByCode(this.code())
	is IOException -> Error.NETWORK_ERROR
	else -> Error.UNKNOWN_ERROR
}

@JvmName("typeOf")
fun type(error: Throwable) = error.type()

/**
 * For example, 422 gives UN_PROCESSABLE, and both 495 and 499 give INVALID_CREDENTIALS; any
 * unlisted code, such as 500, gives UNKNOWN_ERROR.
 */
fun getErrorByCode(code: Int): Error = when (code) {
		401 -> Error.UNAUTHORIZED
		404 -> Error.NOT_FOUND
		422 -> Error.UN_PROCESSABLE
		470 -> Error.INVALID_STATE
		471 -> Error.INVALID_FORMAT
		489 -> Error.EXPIRED
		499, 495 -> Error.INVALID_CREDENTIALS
		488 -> Error.CANCELLED
		403 -> Error.FORBIDDEN
		else -> Error.UNKNOWN_ERROR
	}

/**
 * Copies latitude, longitude and the mock-provider flag.
 */
fun Location.toSTCLocation()= STCLocation(this.latitude, this.longitude, this.isFromMockProvider)


/**
 * Changes the resources' Configuration object in place, then builds a context from it. On API 24
 * and up it also sets the process-wide default LocaleList.
 */
fun Context.getLanguageWrapper(newLocale: Locale): ContextWrapper {
	val config = this.resources.configuration
	val ctx = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
		config.setLocale(newLocale)
		val localeList = LocaleList(newLocale)
		LocaleList.setDefault(localeList)
		config.setLocale(localeList.get(0))
		ContextWrapper(this.createConfigurationContext(config))
	} else {
		config.setLocale(newLocale)
		ContextWrapper(this.createConfigurationContext(config))
	}
	return ctx
}

@JvmName("isValidEmailAddress")
fun isValidEmail(email: CharSequence) = email.isValidEmail()

/**
 * Empty input fails before the platform email pattern runs. matches() needs the whole sequence to
 * fit, so surrounding spaces fail.
 */
fun CharSequence.isValidEmail(): Boolean = !TextUtils.isEmpty(this) && Patterns.EMAIL_ADDRESS.matcher(this).matches()

/**
 * Single names are checked with contains and groups with containsAll, so a group flag is set only
 * if every name in it is present; duplicates in the input make no difference.
 */
fun generatePermissions(permissions: List<String>): BLCPermissions {
	val allowOpenGate: Boolean
	val allowDelivery: Boolean
	val allowNotification: Boolean
	val allowMobileNotification: Boolean
	val allowMobileDelivery: Boolean
	val allowMobileOpenDoor: Boolean
	val allowMobileOpenGate: Boolean
	val allowMobileCalendar: Boolean


	allowMobileNotification = permissions.contains("MOBILE_BLC_NOTIFICATIONS")
	allowNotification = permissions.containsAll(PERMISSION_LIST_NOTIFICATION)

	allowMobileDelivery = permissions.contains("MOBILE_BLC_DELIVERY")
	allowDelivery = permissions.containsAll(PERMISSION_LIST_DELIVERY)

	allowMobileOpenDoor = permissions.contains("MOBILE_OPEN_DOOR")

	allowMobileOpenGate = permissions.containsAll(PERMISSION_LIST_OPEN_GATE)

	allowMobileCalendar = permissions.contains("MOBILE_CALENDAR")
	allowOpenGate = permissions.containsAll(PERMISSION_LIST_BOOKING)
	val allowLoadDetails = permissions.containsAll(listOf("CONTAINER_READ", "USER_READ"))

	// add contact permissions
	val allowEditContacts = permissions.containsAll(listOf("ACTOR_WRITE", "ACTOR_DELETE"))
	val allowDeleteContacts = permissions.containsAll(listOf("ACTOR_DELETE"))
	val allowActorBasicWriteContacts = permissions.containsAll(listOf("ACTOR_WRITE"))

	val allowEditVehicleUnloading = permissions.containsAll(listOf("BLC_READ", "VEHICLE_READ", "UNLOADINGAREA_READ"))
	val allowEditContactsSecond = permissions.containsAll(listOf("ACTOR_WRITE"))
	val allowEditContactsThird = permissions.containsAll(listOf("ACTOR_WRITE"))

	val allowNotificationCenter = permissions.containsAll(PERMISSION_NOTIFICATION_CENTER)
	// The arguments are positional, so this order must match the BLCPermissions parameter order,
	// which differs from the order the locals are declared in.
	return BLCPermissions(allowMobileOpenDoor, allowMobileNotification, allowMobileCalendar,
			allowMobileDelivery, allowMobileOpenGate, allowDelivery,
			allowNotification, allowLoadDetails, allowOpenGate,allowEditContacts,
			allowDeleteContacts,
			allowActorBasicWriteContacts,
			allowEditVehicleUnloading,
			allowEditContactsSecond,
			allowEditContactsThird, allowNotificationCenter)
}

/**
 * Needs its own JVM name because both overloads erase to a List parameter. Entries with a null
 * permissionName are dropped first.
 */
@JvmName("generateTablePermissions")
fun generatePermissions(permissions: List<TablePermission>): BLCPermissions = generatePermissions(permissions.mapNotNull { it.permissionName })

@JvmName("toPermissions")
fun List<TablePermission>.generatePermissions(): BLCPermissions = generatePermissions(this)

/**
 * Only the after-change callback is forwarded, with a null Editable passed as "". Each call adds
 * one more listener.
 */
fun EditText.afterTextChanged(afterTextChanged: (String) -> Unit) {
	this.addTextChangedListener(object : TextWatcher {
		override fun afterTextChanged(editable: Editable?) {
			val text = editable?.toString() ?: ""
			afterTextChanged.invoke(text)
		}
		override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
		override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
	})
}

/**
 * Does nothing for a null activity or when no view has focus, because the window token comes from
 * the focused view.
 */
fun hideKeyboard(activity: Activity?) {
	if (activity == null) return
	val view = activity.currentFocus
	if (view != null) {
		val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
		imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
	}
}

/**
 * For example, 16 dp on a screen with density 2.0 returns 32f.
 */
fun dpToPx(context: Context, valueInDp: Float): Float {
	return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, context.resources.displayMetrics)
}

/**
 * Any parse failure is printed and returns null.
 */
fun <T> convertJsonArrayToBeanList(context: Context, json: String, cls: TypeToken<ArrayList<T>>): ArrayList<T>? {
	try {
		val gson = Gson()
		val arrItems = gson.fromJson<ArrayList<T>>(json, cls.type)
		return arrItems
	} catch (ex: Exception) {
		println(ex)
		return null
	}

}

fun convertArrayListToJsonArray(context: Context, arrayList: Any): String {
	val gson = GsonBuilder().create()
	val json = gson.toJson(arrayList)
	return json
}

/**
 * A stored language wins. Otherwise a device language starting with "sv" (any case) gives "sv" and
 * every other language gives "en", so "de" gives "en".
 */
fun resolveLocale(spManager: SharedPrefManager) = spManager.language
		?: Locale.getDefault().language.let {
			when {
				it.startsWith("sv", true) -> "sv"
				else -> "en"
			}
		}

/**
 * Moves the view up by its own height over 500 ms, with fillAfter keeping the end offset, and sets
 * GONE right after the start.
 */
fun slideUp(view: View) {
	val animate = TranslateAnimation(
		0f,
		0f,
		0f,
		-view.height.toFloat()
	)
	animate.duration = 500
	animate.fillAfter = true
	view.startAnimation(animate)
	view.visibility = View.GONE
}

/**
 * Starts one view height above and slides into place over 200 ms; the view is made visible at
 * once.
 */
fun slideDown(view: View) {
	val animate = TranslateAnimation(
		0f,
		0f,
		-view.height.toFloat(),
		0f
	)
	animate.duration = 200
	animate.fillAfter = true
	view.startAnimation(animate)
	view.visibility = View.VISIBLE
}

/**
 * Layers a transparent drawable over an oval filled with the parsed color. parseColor accepts
 * forms like "#RRGGBB" and throws IllegalArgumentException for strings it cannot parse.
 */
fun getDrawable(color: String, resources: Resources): LayerDrawable {

	val padding = arrayOfNulls<Drawable>(1)
	padding[0] = ResourcesCompat.getDrawable(resources, android.R.color.transparent, null)!!
	val colorInt = Color.parseColor(color)
	val stationGradient = GradientDrawable()
	stationGradient.setColor(colorInt)
	stationGradient.shape = GradientDrawable.OVAL
	val pin = LayerDrawable(arrayOf(stationGradient, padding[0]))
	return pin
}

/**
 * Formats in the default locale and time zone. For example, pattern "yyyy-MM-dd" with 0 ms gives
 * "1970-01-01" in a UTC zone.
 */
fun getDate(milliSeconds: Long, dateFormat: String?): String {
	// Create a DateFormatter object for displaying date in specified format.
	val formatter = SimpleDateFormat(dateFormat)
	// Create a calendar object that will convert the date and time value in milliseconds to date.
	val calendar = Calendar.getInstance()
	calendar.timeInMillis = milliSeconds
	return formatter.format(calendar.time)
}

/**
 * Case-insensitive substring test that lowercases in the default locale. For example, like("Gate
 * A", "gate") is true, and an empty expr always matches.
 */
fun like(str: String, expr: String): Boolean {
	val lowerStr = str.toLowerCase()
	val lowerExpr = expr.toLowerCase()
	return try {
		lowerStr.contains(lowerExpr)
	} catch (e: Exception) {
		false
	}
}

/**
 * Copies the URI's content into a new file in the cache directory; if openInputStream returns
 * null, the !! throws.
 */
fun createTemoraryFile(context: Context, uri: Uri): File {
	val iStream = context.contentResolver.openInputStream(uri)
	val temp = createTempFile(directory = context.cacheDir)
	iStream!!.copyTo(FileOutputStream(temp))
	return temp
}

/**
 * Reads the night bits of the application's current uiMode.
 */
fun isDarkThemeOn(): Boolean {
	return (App.instance.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
}
