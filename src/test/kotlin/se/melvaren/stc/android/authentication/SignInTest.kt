/*
 * Drives the sign-in activity under Robolectric against the server returned by AppHost.start, and
 * checks both ways in: access key with PIN, and email with password. Each test clears the server's
 * request log and the dialog registry, then builds a resumed activity. Helpers type into the
 * fields and press the single login button, which first reveals the second field and then submits.
 * Assertions read the stored session from spManager, the database tables filled after a staff
 * sign-in, and the request log, whose entries read as method, path and status.
 */
package se.melvaren.stc.android.authentication

import android.app.AlertDialog
import android.content.SharedPreferences
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import com.google.firebase.iid.FirebaseInstanceId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import se.melvaren.stc.android.AppHost
import se.melvaren.stc.android.R
import se.melvaren.stc.android.authentication.accesskey.AccessKeyActivity
import se.melvaren.stc.android.base.NoPermissionDialog
import se.melvaren.stc.stubs.StcServer

/** The sign-in screen with its presenter against the STC server stand-in. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {

    private lateinit var server: StcServer
    private lateinit var screen: AccessKeyActivity
    private lateinit var controller: ActivityController<AccessKeyActivity>
    /**
     * Getters, so each read goes through AppHost.locator as it is at that moment.
     */
    private val spManager get() = AppHost.locator.spManager
    private val db get() = AppHost.locator.database

    @Before
    fun setUp() {
        server = AppHost.start()
        // Cleared so the none { } checks see only this test's requests.
        server.requests.clear()
        // Otherwise dialogs() would still list dialogs shown by earlier tests.
        ShadowDialog.reset()
        controller = Robolectric.buildActivity(AccessKeyActivity::class.java).setup()
        screen = controller.get()
    }

    private fun field(id: Int) = screen.findViewById<EditText>(id)
    /**
     * Each press is followed by AppHost.waitFor with a condition that is already true, the call
     * these tests make after any step that starts work they must let finish.
     */
    private fun press() = screen.findViewById<Button>(R.id.btnLogin).performClick().also { AppHost.waitFor { true } }
    private fun string(id: Int) = screen.getString(id)

    /**
     * The first press accepts the key and shows the PIN field; the second sends both.
     */
    private fun accessKey(key: String, pin: String) {
        field(R.id.etAccessKey).setText(key)
        press()
        field(R.id.etPin).setText(pin)
        press()
    }

    private fun email(email: String, password: String) {
        screen.findViewById<RadioButton>(R.id.rbEmail).isChecked = true
        AppHost.waitFor { true }
        field(R.id.etEmail).setText(email)
        press()
        field(R.id.etPassword).setText(password)
        press()
    }

    /** Waits for a dialog showing [message], then closes it. */
    private fun awaitDialog(message: Int) {
        // A dialog counts only when its message equals the resource text. All shown alert dialogs
        // are then dismissed, so the next step starts with none open.
        val text = string(message)
        AppHost.waitFor { dialogs().any { shadowOf(it).message == text } }
        dialogs().forEach { it.dismiss() }
        AppHost.waitFor { true }
    }

    private fun dialogs() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().filter { it.isShowing }

    private fun awaitToast(): String? {
        // Also waits for the login button to be enabled again, so the toast read belongs to the
        // finished attempt.
        AppHost.waitFor { ShadowToast.getTextOfLatestToast() != null && screen.findViewById<Button>(R.id.btnLogin).isEnabled }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun visitorSignsInWithAccessKeyAndPin() {
        accessKey("123456", "654321")
        // Sign-in finishes asynchronously, so the test waits for a stored actor id before checking
        // it.
        AppHost.waitFor { !spManager.actorId.isNullOrEmpty() }
        assertEquals("A-100", spManager.actorId)
        // The stored token carries the "Bearer " prefix.
        assertTrue(spManager.token!!.startsWith("Bearer "))
        assertTrue(server.requests.any { it.startsWith("POST /access/validate -> 200") })
    }

    @Test
    fun accessKeyAndPinMustHaveSixDigits() {
        // Five digits are refused on the device: a toast appears, the PIN field stays hidden, and
        // no validate request is sent, as the last assertion checks.
        field(R.id.etAccessKey).setText("12345")
        press()
        assertEquals(string(R.string.access_key_length), ShadowToast.getTextOfLatestToast())
        assertFalse(field(R.id.etPin).isShown)

        field(R.id.etAccessKey).setText("123456")
        press()
        assertTrue(field(R.id.etPin).isShown)
        field(R.id.etPin).setText("6543")
        press()
        assertEquals(string(R.string.pin_length), ShadowToast.getTextOfLatestToast())
        assertTrue(server.requests.none { it.contains("/access/validate") })
    }

    @Test
    fun wrongPinIsInvalidCredentials() {
        accessKey("123456", "000000")
        assertEquals(string(R.string.invalid_credentials), awaitToast())
        // A refused sign-in leaves the actor id as an empty string, not null.
        assertEquals("", spManager.actorId)
    }

    @Test
    fun expiredAndCancelledBookingsShowTheirDialogs() {
        accessKey("234567", "111111")
        awaitDialog(R.string.booking_expired_message)

        // The PIN field is already shown, so one press sends the new key and PIN together.
        field(R.id.etPin).setText("222222")
        field(R.id.etAccessKey).setText("345678")
        press()
        awaitDialog(R.string.booking_cancelled_message)
        assertEquals("", spManager.actorId)
    }

    @Test
    fun staffSignsInAndTheChainFillsTheDatabase() {
        email("staff@stc.example", "Staff#2024")
        AppHost.waitFor { !spManager.userToken.isNullOrEmpty() }
        assertEquals("U-1", spManager.userId)
        assertEquals("Sara Lind", spManager.userFullName)
        assertEquals("en", spManager.language)
        // A staff sign-in goes on to fill permissions, the user, containers, areas, checkpoints
        // and waiting areas. containerMe holds only the two child containers, not the root.
        assertTrue(db.permissionDAO().getAll().map { it.permissionName }.containsAll(listOf("CONTAINER_READ", "USER_READ")))
        assertEquals("U-1", db.userDAO().getAll().single().userId)
        assertEquals(setOf("C-100", "C-110", "C-120"), db.containerDAO().all.map { it.containerId }.toSet())
        assertEquals(setOf("C-110", "C-120"), db.containerMeDAO().getAll().map { it.containerId }.toSet())
        val containers = setOf("C-100", "C-110", "C-120")
        // Collects one key from the server's objects that belong to the three containers, for
        // comparison with what the database stored.
        fun stored(name: String, key: String) = server.objects(name).filter { it.get("ContainerID").asString in containers }.map { it.get(key).asString }.toSet()
        assertEquals(stored("unloadingAreas", "UnloadingAreaID"), db.unloadingAreaDAO().all.map { it.unloadingAreaID }.toSet())
        assertEquals(stored("checkpoints", "CheckpointID").size, db.checkPointsDAO().getAll().size)
        assertEquals(setOf("A_Proposed", "B_Expected", "C_Confirmed", "D_Denied"), db.waitingAreaDAO().all.map { it.waitingAreaId }.toSet())
        val devices = server.objects("users").first { it.get("UserID").asString == "U-1" }.getAsJsonArray("devices")
        // The device's push token ends up as the user's single device on the server.
        assertEquals(AppHost.DEVICE_TOKEN, devices.single().asJsonObject.get("DeviceToken").asString)
    }

    @Test
    fun staffSignsInBeforeTheDeviceHasItsPushToken() {
        // FCM has no token for the device yet, as shortly after install: FirebaseInstanceId's store (kept since the first test) is emptied
        val prefs = FirebaseInstanceId::class.java.getDeclaredField("store").apply { isAccessible = true }.get(null)
                .let { it.javaClass.getDeclaredField("store").apply { isAccessible = true }.get(it) as SharedPreferences }
        // Reflection reaches the SharedPreferences held inside FirebaseInstanceId's static store.
        // Its entries are kept so the finally block can write them back after clearing.
        val registered = prefs.all
        prefs.edit().clear().commit()
        try {
            email("staff@stc.example", "Staff#2024")
            AppHost.waitFor { !spManager.userToken.isNullOrEmpty() }
            assertEquals("U-1", spManager.userId)
            // With no token, no /devices request is made, yet the sign-in still completes.
            assertTrue(server.requests.none { it.contains("/devices") })
        } finally {
            // Every value is written back with putString, so the cast expects each stored value to
            // be a string.
            prefs.edit().apply { registered.forEach { (key, value) -> putString(key, value as String) } }.commit() // registered again for the next tests
        }
    }

    @Test
    fun emailAndPasswordRules() {
        screen.findViewById<RadioButton>(R.id.rbEmail).isChecked = true
        AppHost.waitFor { true }
        field(R.id.etEmail).setText("not-an-email")
        press()
        // An invalid email is refused before the password field appears.
        assertEquals(string(R.string.invalid_email), ShadowToast.getTextOfLatestToast())
        assertFalse(field(R.id.etPassword).isShown)
        field(R.id.etEmail).setText("staff@stc.example")
        press()
        // The first press reveals the password field and the second sends it empty, which the
        // password toast refuses. Neither press reaches /auth/token.
        press()
        assertEquals(string(R.string.invalid_password), ShadowToast.getTextOfLatestToast())
        assertTrue(server.requests.none { it.contains("/auth/token") })
    }

    @Test
    fun wrongPasswordAndUserWhoMayNotSignInGetTheNoPermissionDialog() {
        // A wrong password ends in the no-permission dialog, with no token stored.
        email("staff@stc.example", "wrong")
        awaitDialog(R.string.no_permission)
        assertEquals("", spManager.userToken)

        // CONTAINER_READ without USER_READ: the chain completes, canLogin fails, the session is cleared
        field(R.id.etEmail).setText("reader@stc.example")
        field(R.id.etPassword).setText("Reader#2024")
        // Both fields are still shown, so one press submits the second account.
        press()
        awaitDialog(R.string.no_permission)
        assertEquals("", spManager.userToken)
        assertEquals("", spManager.userId)
        // The checkpoints request shows the chain ran to its end before the session was cleared.
        assertTrue(server.requests.contains("GET /users/me/checkpoints -> 200"))
    }

    @Test
    fun userWithoutPermissionsMeetsThe403Dialog() {
        email("noperm@stc.example", "NoPerm#2024")
        // The 403 on the route-containers request is shown as a dialog fragment that carries the
        // missing permission and the URL.
        AppHost.waitFor { screen.supportFragmentManager.findFragmentByTag("no_permission_dialog") != null }
        val dialog = screen.supportFragmentManager.findFragmentByTag("no_permission_dialog") as NoPermissionDialog
        assertEquals("CONTAINER_READ", dialog.permission)
        assertTrue(dialog.url.endsWith("/users/me/route-containers"))
        // the screen turned: the dialog is made again with its request
        screen = controller.recreate().get()
        assertEquals("CONTAINER_READ", (screen.supportFragmentManager.findFragmentByTag("no_permission_dialog") as NoPermissionDialog).permission)
        // The refused sign-in then ends with the no-permission toast and an empty token.
        AppHost.waitFor { ShadowToast.getTextOfLatestToast() == string(R.string.no_permission) }
        assertEquals("", spManager.userToken)
    }
}
