/*
 * Tests LocationFixService through the messages it posts on the app bus. setUp collects every
 * LocationMessage, grants fine location and turns on both the GPS and network providers.
 * startAndRequest starts the service as a screen would, runs it through GateHost and asks for a
 * position under a request id. Each test then feeds fixes through the shadow LocationManager, or
 * takes away the permission or the providers, and compares the collected messages.
 */
package se.melvaren.stc.android.location

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.location.LocationSettingsStatusCodes
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import se.melvaren.stc.android.AppHost
import se.melvaren.stc.android.gate.GateHost

/** The location fix service as the gate screens use it, each outcome it reports on the bus. */
@RunWith(RobolectricTestRunner::class)
class LocationFixServiceTest {

    /**
     * Filled in arrival order by the bus subscription in setUp. JUnit creates a new test instance
     * for each test, so each test starts with an empty list.
     */
    private val messages = ArrayList<LocationMessage>()
    private val manager get() = AppHost.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @Before
    fun setUp() {
        AppHost.start()
        // Subscribed before any service starts, so no message is missed.
        AppHost.locator.bus.toObservable().ofType(LocationMessage::class.java).subscribe { messages += it }
        shadowOf(AppHost.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        providersOn(true)
    }

    private fun providersOn(on: Boolean) = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .forEach { shadowOf(manager).setProviderEnabled(it, on) }

    /**
     * Longitude is fixed, and ageMs backdates the fix. For example, ageMs = 60_000 gives a fix one
     * minute old.
     */
    private fun fix(provider: String, lat: Double, accuracy: Float, ageMs: Long = 0) = Location(provider).apply {
        latitude = lat; longitude = 18.0686; this.accuracy = accuracy; time = System.currentTimeMillis() - ageMs
    }

    /** As the gate screen does: the service started without passing positions, then a request for one. */
    private fun startAndRequest(requestId: String) {
        val screen = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // Under Robolectric this only records the start, and the next line builds and runs the
        // service.
        LocationFixService.startLocationService(screen, true)
        GateHost.runStartedLocationService()
        // The id passed here is expected back as the message's requestId.
        LocationFixService.requestLocation(requestId, false)
    }

    private fun deliver(location: Location) {
        // simulateLocation hands the fix to the listeners registered with the manager.
        shadowOf(manager).simulateLocation(location)
        AppHost.waitFor { true }
    }

    @Test
    fun aFixOf100mOrBetterIsPassedOnOnce() {
        startAndRequest("r1")
        deliver(fix(LocationManager.GPS_PROVIDER, 59.3293, 100f))
        // The second fix is better, yet it comes after the first has been passed on, and only one
        // message is expected.
        deliver(fix(LocationManager.GPS_PROVIDER, 59.4000, 5f))
        assertEquals(listOf(LocationMessage.SUCCESS to "r1"), messages.map { it.type to it.requestId })
        assertEquals(STCLocation(59.3293, 18.0686, false), messages.single().location)
    }

    @Test
    fun aFixOfLowAccuracyGivesTheLastKnownPositionInstead() {
        // A fresh 8 m GPS fix is set as the last known position before the service starts.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 59.3300, 8f))
        startAndRequest("r2")
        // The fix is 800 m accurate, worse than the 100 m accepted in the first test, and a minute
        // old. So the last known latitude 59.3300 is expected instead of 59.5000.
        deliver(fix(LocationManager.NETWORK_PROVIDER, 59.5000, 800f, ageMs = 60_000))
        assertEquals(listOf(LocationMessage.SUCCESS to "r2"), messages.map { it.type to it.requestId })
        assertEquals(59.3300, messages.single().location!!.latitude, 0.0)
    }

    @Test
    fun withoutLocationPermissionPermissionIsAskedFor() {
        shadowOf(AppHost.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        startAndRequest("r3")
        // With the permission denied there is one message, and it has no location.
        assertEquals(listOf(LocationMessage.PERMISSION_REQUIRED to null), messages.map { it.type to it.location })
    }

    @Test
    fun withTheProvidersOffTheSettingsStatusIsPassedOn() {
        providersOn(false)
        startAndRequest("r4")
        assertEquals(listOf(LocationMessage.PROVIDER_DISABLED), messages.map { it.type })
        // RESOLUTION_REQUIRED is the settings status a screen can resolve by asking the user to
        // turn location on.
        assertEquals(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, messages.single().locationStatus!!.statusCode)
    }
}
