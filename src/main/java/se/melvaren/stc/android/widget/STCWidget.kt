/*
 * Drives a home-screen app widget that shows up to three nearby gates the user may open. It works
 * as a small state machine run by broadcasts the widget sends to itself. Each broadcast carries
 * the APPWIDGET_UPDATE action, the widget ids and a STATE extra, and onReceive keeps the intent so
 * updateAppWidget can choose which view to build from it. A refresh gets the last known location,
 * then runs an Rx chain over the stored permissions, user, actor and current Swedish time, and
 * rebroadcasts either LOAD_FINISHED with the nearest gates or an error state. Tapping a gate ring
 * rebroadcasts the same gates with SELECTED_GATE to show that gate's details, and a stored UUID
 * plus a 15-second timer back an automatic return to the gate list.
 */
package se.melvaren.stc.android.widget

import android.Manifest
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.location.Location
import android.view.View
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.reactivex.Observable
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import org.joda.time.Duration
import org.joda.time.Seconds
import se.melvaren.stc.android.R
import se.melvaren.stc.android.config.Error
import se.melvaren.stc.android.config.ServiceLocator
import se.melvaren.stc.android.config.SharedPrefManager
import se.melvaren.stc.android.config.applySchedulers
import se.melvaren.stc.android.config.applyTokenRefreshForUser
import se.melvaren.stc.android.config.generatePermissions
import se.melvaren.stc.android.config.type
import se.melvaren.stc.android.net.model.Access
import se.melvaren.stc.android.net.model.Actor
import se.melvaren.stc.android.net.model.GateLite
import se.melvaren.stc.android.splash.SplashActivity
import se.melvaren.stc.android.time.SwedishTime
import se.melvaren.stc.android.time.TimeRepo

/**
 * Every visible change to the widget is a full RemoteViews rebuild for one STATE value; no view
 * state survives between broadcasts except what travels in the intent extras and the details id in
 * SharedPrefManager.
 */
class STCWidget : AppWidgetProvider() {

    companion object {
        /**
         * Intent extra keys (SELECTED_GATE, STATE, GATES) and the STATE values that
         * updateAppWidget switches on; any STATE value not listed here falls back to a refresh.
         */
        const val SELECTED_GATE = "selected_gate"
        const val STATE = "state"
        const val GATES = "gates"
        const val REFRESH = "refresh"
        const val LOAD_FINISHED = "finished"
        const val LOGIN_REQUIRED = "login_required"
        const val NOT_ENOUGH_PERMISSIONS = "not_enough_permissions"
        const val NO_LOCATION = "no_location"
        const val LOCATION_PERMISSION_REQUIRED = "location_permission_required"
        const val STOP_REFRESH = "stop_refresh"

        /** The details' auto fallback: back to the gates unless another gate's details opened since ([id]). */
        fun onLongResult(id: String, spManager: SharedPrefManager, context: Context, widgetAppId: IntArray, gates: ArrayList<GateLite>, @Suppress("UNUSED_PARAMETER") tick: Long) {
            // widgetDetailsId is blanked by every updateAppWidget call and set to a fresh UUID
            // each time setGateData opens a details panel, so a mismatch here means the widget was
            // redrawn after this timeout was armed and nothing is sent. On a match, LOAD_FINISHED
            // with the gates but no SELECTED_GATE redraws the rings with the details panel closed.
            if (id == spManager.widgetDetailsId) {
                val backIntent = Intent(context, STCWidget::class.java)
                backIntent.setAction("android.appwidget.action.APPWIDGET_UPDATE")
                backIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetAppId)
                backIntent.putExtra(STATE, LOAD_FINISHED)
                backIntent.putExtra(GATES, ArrayList(gates))
                context.applicationContext.sendBroadcast(backIntent)
            }
        }
    }

    /**
     * Holds the broadcast being handled so the update path can read STATE, GATES and
     * SELECTED_GATE; it stays null when onUpdate is reached without passing through onReceive,
     * which updateAppWidget treats as a refresh.
     */
    private var intent: Intent? = null

    override fun onReceive(context: Context?, intent: Intent?) {
        // Must be stored before super.onReceive, because the base class dispatches to onUpdate
        // from inside that call and onUpdate reads this field.
        this.intent = intent
        super.onReceive(context, intent)
    }

    /**
     * Each id gets its own RemoteViews built from the same stored intent, so a broadcast naming
     * several ids puts them all in the same state.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    private fun updateAppWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        // A fresh RemoteViews each time, so every visibility, text and click handler below must be
        // set again on each update; nothing carries over from the previous render.
        val views = RemoteViews(context.packageName, R.layout.stcwidget2)
        // Sizing runs before resetView because it only sets ring bitmaps and paddings, which
        // resetView does not touch.
        adjustViewSizes(context, views, appWidgetManager, appWidgetId)
        resetView(views)
        // Blanking the details id here means any pending details timeout finds a mismatch and does
        // nothing; setGateData sets a new id after this if the render opens details again.
        ServiceLocator.getInstance(context).spManager.widgetDetailsId = ""
        when (intent?.getStringExtra(STATE)) {
            LOAD_FINISHED -> {
                prepareViewForLoadFinished(context, views, appWidgetId, appWidgetManager)
            }
            REFRESH -> {
                prepareViewForRefreshingState(context, views, appWidgetId)
            }
            STOP_REFRESH -> {
                stopRefresh(context, views)
            }
            LOGIN_REQUIRED -> {
                prepareViewForLoginRequired(context, views)
            }
            LOCATION_PERMISSION_REQUIRED -> {
                prepareViewForLocationPermissionRequired(context, views)
            }
            NOT_ENOUGH_PERMISSIONS -> {
                prepareViewForNoPermission(context, views)
            }
            NO_LOCATION -> {
                prepareViewForNoLocation(context, views)
            }
            // A missing STATE (for example a system-triggered update) and an unknown STATE both
            // start a refresh, so placing the widget loads gates on its own.
            null -> {
                prepareViewForRefreshingState(context, views, appWidgetId)
            }
            else -> {
                prepareViewForRefreshingState(context, views, appWidgetId)
            }
        }
        //Add click listener for refresh
        var intentAction = Intent(context, STCWidget::class.java)
        // Uses appWidgetId as the request code so each widget instance keeps its own refresh
        // PendingIntent; with FLAG_UPDATE_CURRENT, a shared code would let one widget's ids
        // overwrite another's.
        var widgetId = intArrayOf(appWidgetId)
        intentAction.setAction("android.appwidget.action.APPWIDGET_UPDATE")
        intentAction.putExtra(STATE, REFRESH)
        intentAction.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetId)
        views.setOnClickPendingIntent(
            R.id.ivRefresh, PendingIntent.getBroadcast(
                context,
                appWidgetId,
                intentAction, PendingIntent.FLAG_UPDATE_CURRENT
            )
        )

        // Request code 0 for the outer ring; the info prompts use 1, 2 and 7, and gate intents are
        // offset by 100, 400 and 900, so none of these PendingIntents replace each other.
        val intent = Intent(context, SplashActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        views.setOnClickPendingIntent(
            R.id.ivMoreRing,
            PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        )
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * Brings every state-dependent view back to the gate-list baseline: info and details hidden,
     * gate slots INVISIBLE (so they keep their layout space), refresh icon shown, and default
     * backgrounds restored after the red inactive-details variants.
     */
    private fun resetView(views: RemoteViews) {
        views.apply {
            setViewVisibility(R.id.tvInfo, View.GONE)
            setViewVisibility(R.id.detailsContainer, View.GONE)
            setViewVisibility(R.id.gate1Container, View.INVISIBLE)
            setViewVisibility(R.id.gate2Container, View.INVISIBLE)
            setViewVisibility(R.id.gate3Container, View.INVISIBLE)
            setViewVisibility(R.id.moreContainer, View.INVISIBLE)
            setViewVisibility(R.id.overlay, View.GONE)
            setViewVisibility(R.id.ivRefresh, View.VISIBLE)

            setViewVisibility(R.id.tvOpen, View.GONE)
            setViewVisibility(R.id.tvOpenInactive, View.GONE)

            setInt(R.id.tvOpen, "setBackgroundResource", R.drawable.bg_widget_open_button)
            setInt(R.id.tvOpenInactive, "setBackgroundResource", R.drawable.bg_widget_open_inactive_button)
            setInt(R.id.tvBack, "setBackgroundResource", R.drawable.bg_widget_cancel_button)
            setInt(R.id.root, "setBackgroundResource", R.drawable.bg_widget_normal)
        }
    }

    private fun adjustViewSizes(
        context: Context,
        views: RemoteViews,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        // Ring size is the smaller of a fifth of the width and the height minus a margin, in dp.
        // Example: minWidth 250 and maxHeight 110 give (250−8)/5−6 = 42 and 110−30 = 80, so 42 dp,
        // or 84 px at density 2.
        appWidgetManager.getAppWidgetOptions(appWidgetId)?.let { option ->
            val widthPortrait = option.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
            val heightPortrait = option.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)

            // A zero option (no size reported yet) skips all sizing, leaving the layout's default
            // ring images and paddings.
            if (widthPortrait > 0 && heightPortrait > 0) {
                //Adjust width of the ring accordingly
                val spaceFor3Rings = widthPortrait - 8
                val eachRingSize = spaceFor3Rings.div(5) - 6
                val displaySize = heightPortrait - 30
                // If the result is 0 or negative on a very small widget, Bitmap.createBitmap
                // throws, getRingBitmap returns null, and the let blocks below leave the images
                // unchanged.
                val ringSizePx = convertDpToPx(context, Math.min(displaySize, eachRingSize))
                val greyBitmap = getRingBitmap(context, ringSizePx, R.color.grey)
                val greenBitmap = getRingBitmap(context, ringSizePx, R.color.green)
                greyBitmap?.let {
                    views.setBitmap(
                        R.id.ivMoreRing, "setImageBitmap",
                        greyBitmap
                    )
                }
                greenBitmap?.let {
                    views.setBitmap(
                        R.id.ivRefreshRing, "setImageBitmap",
                        greenBitmap
                    )
                }

                //Adjust height of the button accordingly and space in between rings
                val buttonHeightDp = heightPortrait - 24
                // Example: maxHeight 110 gives 86 dp, which is 172 px at density 2; since 86 > 72,
                // half of that (86 px) is subtracted, leaving 86 px of top padding. At 90 dp
                // height, 66 dp (132 px) loses a fixed 28 dp (56 px), leaving 76 px.
                val buttonHeight = convertDpToPx(context, buttonHeightDp)
                val heightToSubtract =
                    if (buttonHeightDp > 72) buttonHeight / 2 else convertDpToPx(context, 28)
                val space = buttonHeight - heightToSubtract
                // Centres the details text in the space left over, less 14 dp: 86/2 − 28 = 15 px
                // at density 2; negative values are clamped to 0 below.
                val padding = (space/2) - convertDpToPx(context, 14)
                views.setViewPadding(
                    R.id.buttonContainer, 0,
                    buttonHeight - heightToSubtract, 0, 0
                )
                views.setViewPadding(
                    R.id.gateDetailsTextContainer, 0,
                    if (padding > 0) padding else 0, 0, if (padding > 0) padding else 0
                )
            }
        }
    }

    /**
     * Draws a stroked circle of the given colour on a transparent square; any failure (including a
     * non-positive size) yields null, and every caller skips setting the image in that case.
     */
    private fun getRingBitmap(context: Context, sizePx: Int, colorRes: Int): Bitmap? {
        return try {
            val output = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(output)
            val strokeSizePx = convertDpToPx(context, 2).toFloat()
            val paint = Paint()
            paint.style = Paint.Style.STROKE
            paint.color = ContextCompat.getColor(context, colorRes)
            paint.isAntiAlias = true
            paint.strokeWidth = strokeSizePx
            // Radius is half the side minus the full stroke width so the stroke, which is centred
            // on the path, stays inside the bitmap. Example: 84 px with a 4 px stroke draws radius
            // 38 around (42, 42).
            val halfOfSize = sizePx / 2
            canvas.drawCircle(
                halfOfSize.toFloat(), halfOfSize.toFloat(),
                halfOfSize - strokeSizePx, paint
            )
            output
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().log(e.printStackTrace().toString())
            null
        }
    }

    /**
     * Truncates rather than rounds: 14 dp at density 1.5 gives 21 px, and 15 dp at 1.33 gives 19
     * px (19.95 truncated).
     */
    private fun convertDpToPx(context: Context, dp: Int): Int {
        return (dp * context.resources.displayMetrics.density).toInt()
    }

    private fun prepareViewForRefreshingState(
        context: Context,
        views: RemoteViews,
        appWidgetId: Int
    ) {
        // Only draws the loading overlay synchronously; the real result arrives later as a new
        // broadcast (LOAD_FINISHED, NOT_ENOUGH_PERMISSIONS, LOGIN_REQUIRED, STOP_REFRESH or
        // NO_LOCATION) that rebuilds the view.
        val locator = ServiceLocator.getInstance(context)
        val spManager = locator.spManager
        val api = locator.api
        val database = locator.database
        val timeRepo = TimeRepo.getInstance(api, spManager)
        // A null or empty stored token shows the login prompt; this is also what LOGIN_REQUIRED
        // leads to after spManager.clear().
        if (!spManager.userToken.isNullOrEmpty()) {
            // Only fine location is checked; without it the widget shows the prompt that opens the
            // app with the nearest_door extra.
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // The overlay replaces the refresh icon while loading; resetView on the next
                // broadcast restores the icon.
                views.setViewVisibility(R.id.ivRefresh, View.GONE)
                views.setViewVisibility(R.id.overlay, View.VISIBLE)
                val fusedLocationClient =
                    LocationServices.getFusedLocationProviderClient(context)
                // lastLocation may be null (no fix cached), in which case no chain is built and
                // the null result below triggers NO_LOCATION.
                fusedLocationClient.lastLocation.addOnSuccessListener { location ->
                    val disposable = location?.let {
                        // defer reads userToken when the chain is subscribed, not when it is
                        // built.
                        val actorObservable = Observable.defer {
                            Observable.just(
                                spManager.userToken
                            )
                        }.flatMap { token ->
                            val permissionsList =
                                database!!.permissionDAO()!!.getAll()!!
                            // Stored permissions must allow opening gates; otherwise the chain
                            // fails with the no_permission message the error handler matches on.
                            if (generatePermissions(permissionsList).canOpenGates)
                                Observable.just(token)
                            else Observable.error<String>(IllegalStateException("no_permission"))
                        }.flatMap { token ->
                            val userDAO = database!!.userDAO()!!
                            val userList = userDAO.getAll()!!
                            // Only the first stored user is used; an empty list throws here and
                            // reaches the error handler like any other failure.
                            val user = userList[0]
                            if (user.relatedActorId != null) {
                                Observable.just(Pair(token, user.relatedActorId))
                            } else {
                                Observable.error<Pair<String, String?>>(
                                    IllegalStateException("no_actor")
                                )
                            }
                        }.flatMap { tokenActorIdPair ->
                            api.getRelatedActor(
                                tokenActorIdPair.first,
                                tokenActorIdPair.second!!
                            ).flatMap { actor ->
                                if ("STANDARD" == actor.actorType && actor.isMAEnabled) {
                                    // geoLocation is split on comma-space into latitude then
                                    // longitude, e.g. "59.33, 18.06" gives 59.33 and 18.06. A
                                    // value that does not split into two numbers throws inside the
                                    // chain and ends in the error handler.
                                    for (access in actor.accessList) {
                                        access.geoLocation?.split(", ")?.let { coordinates ->
                                            access.latitude = coordinates[0].toDouble()
                                            access.longitude = coordinates[1].toDouble()
                                        }
                                    }
                                    Observable.just(actor)
                                } else {
                                    Observable.error<Actor>(IllegalStateException("no_actor"))
                                }
                            }
                        }.flatMap { actor ->
                            timeRepo.swedishTime.flatMap { swedishTime ->
                                Observable.just(Pair(actor, swedishTime))
                            }
                        }

                        // Errors from every step, including the no_permission and no_actor states,
                        // reach the second subscribe lambda; success hands the actor and time pair
                        // to processActorResponse.
                        actorObservable.applyTokenRefreshForUser(
                            api,
                            spManager
                        ).applySchedulers()
                            .subscribe({
                                processActorResponse(
                                    it.first, it.second, location, context, appWidgetId
                                )
                            }, {
                                val widgetAppId = intArrayOf(appWidgetId)
                                // Matched by exception type and message text, so the no_permission
                                // string here must stay equal to the one raised in the chain.
                                if (it is IllegalStateException && it.message == "no_permission") {
                                    val allPermissionIntent =
                                        Intent(context, STCWidget::class.java)
                                    allPermissionIntent.setAction("android.appwidget.action.APPWIDGET_UPDATE")
                                    allPermissionIntent.putExtra(
                                        AppWidgetManager.EXTRA_APPWIDGET_IDS,
                                        widgetAppId
                                    )
                                    allPermissionIntent.putExtra(
                                        STATE,
                                        NOT_ENOUGH_PERMISSIONS
                                    )
                                    context.applicationContext.sendBroadcast(allPermissionIntent)
                                } else if (it.type() == Error.UNAUTHORIZED) {
                                    // Clearing preferences removes the token, so the
                                    // LOGIN_REQUIRED view and any later refresh both end at the
                                    // login prompt until the user signs in again.
                                    spManager.clear()
                                    val loginFirstIntent =
                                        Intent(context, STCWidget::class.java)
                                    loginFirstIntent.setAction("android.appwidget.action.APPWIDGET_UPDATE")
                                    loginFirstIntent.putExtra(
                                        AppWidgetManager.EXTRA_APPWIDGET_IDS,
                                        widgetAppId
                                    )
                                    loginFirstIntent.putExtra(STATE, LOGIN_REQUIRED)
                                    context.applicationContext.sendBroadcast(loginFirstIntent)
                                } else {
                                    // Every other failure, including no_actor and parsing or index
                                    // errors, ends the spinner with the generic error text through
                                    // STOP_REFRESH.
                                    val updateIntent =
                                        Intent(context, STCWidget::class.java)
                                    updateIntent.setAction("android.appwidget.action.APPWIDGET_UPDATE")
                                    updateIntent.putExtra(
                                        AppWidgetManager.EXTRA_APPWIDGET_IDS,
                                        widgetAppId
                                    )
                                    updateIntent.putExtra(STATE, STOP_REFRESH)
                                    context.applicationContext.sendBroadcast(updateIntent)
                                }
                            })
                    }
                    // location?.let yields null only when there was no location, since subscribe
                    // returns a Disposable otherwise.
                    if (disposable == null) {
                        val widgetAppId = intArrayOf(appWidgetId)
                        val updateIntent = Intent(context, STCWidget::class.java)
                        updateIntent.setAction("android.appwidget.action.APPWIDGET_UPDATE")
                        updateIntent.putExtra(
                            AppWidgetManager.EXTRA_APPWIDGET_IDS,
                            widgetAppId
                        )
                        updateIntent.putExtra(STATE, NO_LOCATION)
                        context.applicationContext.sendBroadcast(updateIntent)
                    }
                }
            } else {
                prepareViewForLocationPermissionRequired(context, views)
            }
        } else {
            prepareViewForLoginRequired(context, views)
        }
    }

    /**
     * Tapping the message opens the app from a fresh task so the user can sign in.
     */
    private fun prepareViewForLoginRequired(context: Context, views: RemoteViews) {
        resetView(views)
        views.setViewVisibility(R.id.tvInfo, View.VISIBLE)
        views.setTextViewText(R.id.tvInfo, context.getString(R.string.login_blc))
        val intent = Intent(context, SplashActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        views.setOnClickPendingIntent(
            R.id.tvInfo, PendingIntent.getActivity(
                context,
                1, intent, PendingIntent.FLAG_UPDATE_CURRENT
            )
        )
    }

    private fun prepareViewForLocationPermissionRequired(
        context: Context,
        views: RemoteViews
    ) {
        resetView(views)
        views.setViewVisibility(R.id.tvInfo, View.VISIBLE)
        views.setTextViewText(R.id.tvInfo, context.getString(R.string.allow_location))
        val intent = Intent(context, SplashActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // The nearest_door flag is passed to SplashActivity with request code 2, separate from the
        // plain launch intents so its extra is not overwritten.
        intent.putExtra("nearest_door", true)
        views.setOnClickPendingIntent(
            R.id.tvInfo, PendingIntent.getActivity(
                context,
                2, intent, PendingIntent.FLAG_UPDATE_CURRENT
            )
        )
    }

    private fun prepareViewForNoPermission(
        context: Context,
        views: RemoteViews
    ) {
        resetView(views)
        views.setViewVisibility(R.id.tvInfo, View.VISIBLE)
        views.setTextViewText(
            R.id.tvInfo,
            context.getString(R.string.not_enough_permission_for_widget)
        )
        // Request code 7 keeps this launch intent distinct from the ones with codes 0, 1 and 2.
        val intent = Intent(context, SplashActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        views.setOnClickPendingIntent(
            R.id.tvInfo, PendingIntent.getActivity(
                context,
                7, intent, PendingIntent.FLAG_UPDATE_CURRENT
            )
        )
    }

    /**
     * No click action here; the refresh icon left visible by resetView is the way to retry.
     */
    private fun prepareViewForNoLocation(
        context: Context,
        views: RemoteViews
    ) {
        resetView(views)
        views.setViewVisibility(R.id.tvInfo, View.VISIBLE)
        views.setTextViewText(
            R.id.tvInfo,
            context.getString(R.string.unable_to_get_location)
        )
    }

    /**
     * Draws the gate list from the GATES extra, and draws one gate's details as well when
     * SELECTED_GATE matches a gate in it; an absent or empty list shows the no-gates message
     * instead.
     */
    private fun prepareViewForLoadFinished(
        context: Context,
        views: RemoteViews,
        appWidgetId: Int,
        appWidgetManager: AppWidgetManager
    ) {
        resetView(views)
        views.setViewVisibility(R.id.moreContainer, View.VISIBLE)
        // Gates travel as parcelables in every LOAD_FINISHED intent, which is why detail, back and
        // timeout broadcasts all resend the full list.
        val allGates = intent?.getParcelableArrayListExtra<GateLite>(GATES)

        if (allGates != null && allGates.isNotEmpty()) {
            var blueBitmap: Bitmap? = null
            var redBitmap: Bitmap? = null
            // Same ring-size formula as adjustViewSizes; if sizing fails, both bitmaps stay null
            // and the gate rings keep their current image.
            appWidgetManager.getAppWidgetOptions(appWidgetId)?.let { option ->
                val widthPortrait = option.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
                val heightPortrait = option.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)

                if (widthPortrait > 0 && heightPortrait > 0) {
                    val spaceFor3Rings = widthPortrait - 8
                    val eachRingSize = spaceFor3Rings.div(5) - 6
                    val displaySize = heightPortrait - 30
                    val ringSizePx = convertDpToPx(context, Math.min(displaySize, eachRingSize))
                    blueBitmap = getRingBitmap(context, ringSizePx, R.color.blue)
                    redBitmap = getRingBitmap(context, ringSizePx, R.color.red)
                }
            }

            // Only indexes 1 to 3 map to a slot; further gates are ignored, and slots with no gate
            // stay INVISIBLE from resetView.
            for (index in 1..allGates.size) {
                when (index) {
                    1 -> {
                        setGateData(
                            context,
                            allGates,
                            views,
                            R.id.tvGate1Code,
                            R.id.ivGate1Ring,
                            R.id.gate1Container,
                            index,
                            appWidgetId,
                            blueBitmap,
                            redBitmap
                        )
                    }
                    2 -> {
                        setGateData(
                            context,
                            allGates,
                            views,
                            R.id.tvGate2Code,
                            R.id.ivGate2Ring,
                            R.id.gate2Container,
                            index,
                            appWidgetId,
                            blueBitmap,
                            redBitmap
                        )
                    }
                    3 -> {
                        setGateData(
                            context,
                            allGates,
                            views,
                            R.id.tvGate3Code,
                            R.id.ivGate3Ring,
                            R.id.gate3Container,
                            index,
                            appWidgetId,
                            blueBitmap,
                            redBitmap
                        )
                    }
                }
            }
            // Shows gatesContainer, which resetView does not touch; the no-gates branch only adds
            // the info text.
            views.setViewVisibility(R.id.gatesContainer, View.VISIBLE)
        } else {
            views.setViewVisibility(R.id.tvInfo, View.VISIBLE)
            views.setTextViewText(R.id.tvInfo, context.getText(R.string.no_gates_available))
        }
    }

    @SuppressLint("MissingPermission", "CheckResult")
    private fun processActorResponse(
        actor: Actor,
        time: SwedishTime,
        currentLocation: Location,
        context: Context,
        appWidgetId: Int
    ) {
        // Moves the server-derived Swedish time forward by the wall-clock time elapsed since it
        // was obtained, so a cached time still gives the present moment.
        val duration = Duration.millis(System.currentTimeMillis() - time.obtainedMillis)
        val now = time.swedishTime.plus(duration)
        //Seconds elapsed since the start of the current week (Monday 00:00)
        val timeNow = Seconds.secondsBetween(now.withDayOfWeek(1).withTime(0, 0, 0, 0), now).seconds

        var actorGates = arrayListOf<GateLite>()

        val result = ArrayList<Access>()
        val set = HashSet<String?>()

        // Keeps only the first access for each checkPointID, so each checkpoint becomes one gate;
        // a null id also counts once.
        actor.accessList.forEach {
            if (set.add(it.checkPointID))
                result.add(it)
        }

        // Coordinates of exactly 0.0 on either axis count as unknown: distance becomes
        // Double.MAX_VALUE and the text "N/A".
        for (access in result) {
            var distance: Double
            val distanceString = if (access.latitude != 0.0 && access.longitude != 0.0) {
                distance = se.melvaren.stc.android.utils.distance(
                    currentLocation.latitude, currentLocation.longitude,
                    access.latitude, access.longitude
                )
                // distance is treated as kilometres: 0.4567 shows as 457 m, while 3.6 shows as 4
                // km after rounding.
                if (distance < 1)
                    context.getString(
                        R.string.distance_metre_placeholder, (distance * 1000).roundToInt()
                    )
                else context.getString(
                    R.string.distance_kilo_metre_placeholder, distance.roundToInt()
                )
            } else {
                distance = Double.MAX_VALUE
                "N/A"
            }
            //Active - get all access by checkpoint, then check their schedule templates against the current time
            val allGates = actor.accessList.filter { it.checkPointID == access.checkPointID }
            var isActive = false
            allGates.forEach {
                it.scheduleTemplates?.forEach { scheduleTemplate ->
                    scheduleTemplate.scheduleParts.forEach { schedule ->
                        val week_start = schedule.weekStart
                        val week_end = schedule.weekEnd
                        // weekStart and weekEnd are compared as seconds since Monday 00:00, both
                        // ends inclusive. Example: Tuesday 08:00 is 115200, which is inside a part
                        // spanning 108000 to 129600.
                        if (timeNow >= week_start && timeNow <= week_end) {
                            isActive = true
                            return@forEach
                        }
                    }
                    if (isActive) return@forEach
                }
            }

            // The numeric distance travels with the text, so sorting can use it after the text has
            // been formatted.
            val gate = GateLite(
                access.checkPointID,
                access.checkpoint,
                distanceString,
                distance,
                isActive
            )
            actorGates.add(gate)
        }

        if (actorGates.size > 1) {
            actorGates.sortWith(GatesNearestFirst())
        }

        // Capped at three because updateAppWidget only has three gate slots.
        actorGates = ArrayList(actorGates.take(3))

        // The result goes out as a broadcast rather than being drawn here, so the LOAD_FINISHED
        // path draws both fresh results and back or timeout navigation the same way.
        val widgetAppId = intArrayOf(appWidgetId)
        val finishLoadingIntent =
            Intent(context, STCWidget::class.java)
        finishLoadingIntent.setAction("android.appwidget.action.APPWIDGET_UPDATE")
        finishLoadingIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetAppId)
        finishLoadingIntent.putExtra(STATE, LOAD_FINISHED)
        finishLoadingIntent.putExtra(GATES, actorGates)
        context.applicationContext.sendBroadcast(finishLoadingIntent)
    }

    /**
     * Fills one of the three gate slots and, if this gate is the one named by SELECTED_GATE, also
     * fills and shows the shared details panel; gateIndex is 1-based.
     */
    private fun setGateData(
        context: Context,
        gates: ArrayList<GateLite>,
        views: RemoteViews,
        gateCodeId: Int,
        ringImageId: Int,
        gateContainerId: Int,
        gateIndex: Int,
        appWidgetId: Int,
        activeRingBitmap: Bitmap?,
        inactiveRingBitmap: Bitmap?
    ) {
        val selectedGate = gates[gateIndex - 1]
        // The ring shows only the first three characters of the name. The details block below runs
        // only for the gate whose id equals the SELECTED_GATE extra, so at most one slot opens the
        // panel.
        views.setTextViewText(gateCodeId, selectedGate.gateName.take(3))

        //Load nameTextView and distance of selected
        if (selectedGate.gateID == intent?.getStringExtra(
                SELECTED_GATE
            )
        ) {
            //Text data
            views.setTextViewText(R.id.tvGateName, selectedGate.gateName)
            views.setTextViewText(R.id.tvGateDistance, selectedGate.distanceText)

            //Active button
            if (selectedGate.isActive) {
                // Only active gates get the open button; inactive ones keep tvOpen and
                // tvOpenInactive hidden by resetView and switch to the red backgrounds instead.
                val intent = Intent(context, SplashActivity::class.java)
                intent.putExtra("open_gate", selectedGate)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                // Setting the gate id as the action makes each open intent distinct beyond its
                // request code.
                intent.action = selectedGate.gateID
                views.setOnClickPendingIntent(
                    R.id.tvOpen,
                    PendingIntent.getActivity(
                        context,
                        gateIndex + 400,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                    )
                )

                //Set button data
                views.setViewVisibility(R.id.tvOpenInactive, View.GONE)
                views.setViewVisibility(R.id.tvOpen, View.VISIBLE)

                //Set colors
                views.setInt(R.id.root, "setBackgroundResource", R.drawable.bg_widget_detail)
                views.setInt(
                    R.id.detailsContainer,
                    "setBackgroundResource",
                    R.drawable.bg_widget_gate_details
                )
            } else {
                //Set colors
                views.setInt(R.id.tvBack, "setBackgroundResource", R.drawable.bg_widget_inactive_cancel_button)
                views.setInt(
                    R.id.root,
                    "setBackgroundResource",
                    R.drawable.bg_inactive_widget_detail
                )
                views.setInt(
                    R.id.detailsContainer,
                    "setBackgroundResource",
                    R.drawable.bg_widget_inactive_gate_details
                )
            }
            //Set up back button
            views.setViewVisibility(R.id.detailsContainer, View.VISIBLE)
            // Back rebroadcasts the same gates without SELECTED_GATE, which redraws the list with
            // the details panel hidden.
            val widgetAppId = intArrayOf(appWidgetId)
            val backIntent = Intent(context, STCWidget::class.java)
            backIntent.putExtra(STATE, LOAD_FINISHED)
            backIntent.putExtra(GATES, gates)
            backIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetAppId)
            backIntent.setAction("android.appwidget.action.APPWIDGET_UPDATE")
            views.setOnClickPendingIntent(
                R.id.tvBack, PendingIntent.getBroadcast(
                    context, gateIndex + 900,
                    backIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            )

            //Set up auto fallback
            val spManager = ServiceLocator.getInstance(context).spManager
            // A new UUID per opened panel lets the timeout tell whether this panel is still the
            // latest thing drawn.
            val id = UUID.randomUUID().toString()
            spManager.widgetDetailsId = id
            // The timer fires 15 seconds later on its own; any redraw before then changes
            // widgetDetailsId, so a stale timeout sends nothing.
            Observable.timer(15, TimeUnit.SECONDS).subscribe(STCWidgetDetailsTimeout(id, spManager, context, widgetAppId, gates))
        }

        //Set ring color by gate state
        if (selectedGate.isActive) {
            // The active ring uses the first bitmap the caller passed (blue) and inactive gates
            // use the second (red); a null bitmap leaves the current image.
            activeRingBitmap?.let {
                views.setBitmap(
                    ringImageId, "setImageBitmap",
                    activeRingBitmap
                )
            }
        } else {
            inactiveRingBitmap?.let {
                views.setBitmap(
                    ringImageId, "setImageBitmap",
                    inactiveRingBitmap
                )
            }
        }
        views.setViewVisibility(gateContainerId, View.VISIBLE)
        //Load details for clicked gate
        val widgetAppId = intArrayOf(appWidgetId)
        // Tapping a ring rebroadcasts the current list with this gate's id; the +100 offset keeps
        // each slot's PendingIntent separate from the open (+400) and back (+900) ones.
        val detailGatesIntent = Intent(context, STCWidget::class.java)
        detailGatesIntent.putExtra(SELECTED_GATE, selectedGate.gateID)
        detailGatesIntent.putExtra(STATE, LOAD_FINISHED)
        detailGatesIntent.putExtra(GATES, gates)
        detailGatesIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetAppId)
        detailGatesIntent.setAction("android.appwidget.action.APPWIDGET_UPDATE")
        views.setOnClickPendingIntent(
            ringImageId, PendingIntent.getBroadcast(
                context, gateIndex + 100,
                detailGatesIntent, PendingIntent.FLAG_UPDATE_CURRENT
            )
        )
    }

    /**
     * Runs after resetView, so this only swaps the loading overlay back to the refresh icon and
     * shows the generic error text over the otherwise empty widget.
     */
    private fun stopRefresh(context: Context, views: RemoteViews) {
        views.setViewVisibility(R.id.overlay, View.GONE)
        views.setViewVisibility(R.id.ivRefresh, View.VISIBLE)
        views.setViewVisibility(R.id.tvInfo, View.VISIBLE)
        views.setTextViewText(R.id.tvInfo, context.getString(R.string.something_went_wrong))
    }
}
