package se.melvaren.stc.android.gate

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import se.melvaren.stc.android.AppHost
import se.melvaren.stc.android.R
import se.melvaren.stc.android.authentication.accesskey.AccessKeyActivity
import se.melvaren.stc.android.config.generateToken
import se.melvaren.stc.android.database.entites.TableContainer
import se.melvaren.stc.android.database.entites.TableUser
import se.melvaren.stc.android.location.LocationFixService

/** Sign-in through the sign-in screen, the device's position, the location service as the platform runs it. */
object GateHost {

    /** A staff user's stored session as the e-mail sign-in leaves it: token, user, containers, checkpoints. */
    fun signInStaff(email: String = "staff@stc.example", password: String = "Staff#2024") {
        val api = AppHost.locator.api
        // AppHost.start() must have given the locator a database; this fails if it has not.
        val db = AppHost.locator.database!!
        // Every later call uses the stored token built here from the sign-in's access token.
        val token = generateToken(api.authenticateUser(email, password).blockingFirst().accessToken)
        AppHost.locator.spManager.userToken = token
        val user = api.me(token).blockingFirst()
        // Only the user id, related actor id and user name are copied into the stored user.
        db.userDAO()!!.insert(TableUser().apply { userId = user.userId; relatedActorId = user.relatedActorId; userName = user.userName })
        api.getRouteContainers(token).blockingFirst().forEach { c ->
            db.containerDAO()!!.insert(TableContainer().apply { containerId = c.containerId; description = c.description; containerType = c.containerType })
        }
        // The gate tab lists its gates from these stored checkpoints.
        db.checkPointsDAO()!!.insertAll(api.getCheckPoints(token).blockingFirst())
    }

    /** E-mail and password (staff) or access key and PIN (visitor), as typed; returns the sign-in screen. */
    fun signIn(email: String? = null, password: String = "", accessKey: String = "", pin: String = ""): AccessKeyActivity {
        val screen = Robolectric.buildActivity(AccessKeyActivity::class.java).setup().get()
        // Only a staff sign-in switches to e-mail. A visitor stays in the screen's access-key
        // mode.
        if (email != null) screen.findViewById<RadioButton>(R.id.rbEmail).performClick()
        AppHost.waitFor { true }
        screen.findViewById<EditText>(R.id.etEmail).setText(email ?: "")
        screen.findViewById<EditText>(R.id.etAccessKey).setText(accessKey)
        val button = screen.findViewById<Button>(R.id.btnLogin)
        // Sign-in takes two steps. The first tap sends the e-mail or access key, and the password
        // and PIN are typed only after the button is enabled again.
        button.performClick()
        AppHost.waitFor { button.isEnabled }
        screen.findViewById<EditText>(R.id.etPassword).setText(password)
        screen.findViewById<EditText>(R.id.etPin).setText(pin)
        button.performClick()
        val sp = AppHost.locator.spManager
        // A staff sign-in is done once checkpoints are stored, and a visitor's once the actor id
        // is set. On a timeout the error carries the server's requests and the screen's texts.
        try { AppHost.waitFor { if (email != null) AppHost.locator.database!!.checkPointsDAO()!!.getAll()!!.isNotEmpty() else sp.actorId != null } } catch (e: IllegalStateException) { throw IllegalStateException("${AppHost.server.requests} ${AppHost.texts(screen)}", e) }
        return screen
    }

    /** PIN and reason typed in the Gate tab's reason dialog, then Open. */
    fun openWithReason(gateTab: GateFragment, pin: String) {
        AppHost.waitFor { gateTab.childFragmentManager.fragments.any { it is GateOpenCommentDialog } }
        // The newest reason dialog is used when more than one has been added.
        val d = gateTab.childFragmentManager.fragments.filterIsInstance<GateOpenCommentDialog>().last().dialog!!
        d.findViewById<EditText>(R.id.etPin).setText(pin)
        // GateFragmentTest expects this reason's text as the job's RequestPayload.
        d.findViewById<RadioButton>(R.id.rdGoingToWork).performClick()
        d.findViewById<Button>(R.id.btnOpen).performClick()
    }

    /** The device's position as the location providers know it (GPS on). */
    fun setPosition(lat: Double, lng: Double, mock: Boolean = false) {
        shadowOf(AppHost.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = AppHost.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            // The fix is 10 m accurate and timed now, so it is neither too coarse nor stale for
            // the location service (the service's tests use a 100 m limit).
            accuracy = 10f
            time = System.currentTimeMillis()
            isMock = mock
        })
    }

    /** Runs the location service the app asked the platform to start (Robolectric only records the start). */
    fun runStartedLocationService() {
        // Fails when the app has started no service, and then when the started service is not
        // LocationFixService.
        val intent = shadowOf(AppHost.app).nextStartedService ?: error("no service started")
        check(intent.component!!.className == LocationFixService::class.java.name)
        // Runs with flags 0 and start id 1.
        Robolectric.buildService(LocationFixService::class.java, intent).create().startCommand(0, 1)
        AppHost.waitFor { true }
    }

    /** Near the checkpoints of the seed: CP-1 (59.3293, 18.0686), CP-2 (59.3300, 18.0700). */
    val NEAR_CP1 = 59.3294 to 18.0687
    val NEAR_CP2 = 59.3301 to 18.0702
    val FAR = 57.7089 to 11.9746
}
