/*
 * Drives the reset-password screen as an e-mail link opens it, and the PIN screen. Checks are made
 * on toasts, dialogs, activity results and the server's request log. setUp starts a fresh app and
 * clears both the request log and the shown dialogs, so assertions see only this test's requests
 * and dialogs. reset enters the password and submits, then enters the confirmation and submits
 * again, because the screen asks for the two one after the other.
 */
package se.melvaren.stc.android.authentication

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import se.melvaren.stc.android.AppHost
import se.melvaren.stc.android.R
import se.melvaren.stc.android.authentication.accesskey.AccessKeyActivity
import se.melvaren.stc.android.authentication.pin.PinActivity
import se.melvaren.stc.android.authentication.resetpassword.ResetPasswordActivity
import se.melvaren.stc.stubs.StcServer

/** Reset password from the e-mail link, and the PIN screen. */
@RunWith(RobolectricTestRunner::class)
class ResetPasswordAndPinTest {

    private lateinit var server: StcServer

    @Before
    fun setUp() {
        server = AppHost.start()
        server.requests.clear()
        ShadowDialog.reset()
    }

    /**
     * The token is the last path segment; reset-staff is a token the server resolves to a user,
     * and no-such-token is one it does not.
     */
    private fun link(token: String) = Intent(Intent.ACTION_VIEW, Uri.parse("https://stc.example/reset-password/$token"))

    private fun reset(token: String, password: String, confirm: String): ResetPasswordActivity {
        val screen = Robolectric.buildActivity(ResetPasswordActivity::class.java, link(token)).setup().get()
        screen.findViewById<EditText>(R.id.etPassword).setText(password)
        screen.findViewById<Button>(R.id.btnSubmit).performClick()
        AppHost.waitFor { true }
        screen.findViewById<EditText>(R.id.etConfirmPassword).setText(confirm)
        screen.findViewById<Button>(R.id.btnSubmit).performClick()
        AppHost.waitFor { true }
        return screen
    }

    @Test
    fun theLinkOpensTheResetScreen() {
        // Resolves the link through the package manager, so the manifest's intent filter is what
        // gets tested, not a direct launch.
        val resolved = AppHost.app.packageManager.resolveActivity(link("reset-staff"), 0)
        assertEquals(ResetPasswordActivity::class.java.name, resolved!!.activityInfo.name)
    }

    @Test
    fun userResetsThePasswordAndSignsInWithIt() {
        val screen = reset("reset-staff", "Newpass#1", "Newpass#1")
        AppHost.waitFor { screen.isFinishing }
        assertEquals(screen.getString(R.string.password_rest_successfully), ShadowToast.getTextOfLatestToast())
        assertEquals(AccessKeyActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        // Signs in through the API with the new password and reads the user id from the me call,
        // which proves the server stored the new password.
        assertEquals("U-1", AppHost.locator.api.authenticateUser("staff@stc.example", "Newpass#1")
                .flatMap { AppHost.locator.api.me("Bearer " + it.accessToken) }.blockingFirst().userId)
    }

    @Test
    fun anUnknownResetTokenIsUnableToFindTheUser() {
        val screen = reset("no-such-token", "Newpass#1", "Newpass#1")
        val text = screen.getString(R.string.unable_to_find_the_user)
        AppHost.waitFor { ShadowDialog.getShownDialogs().any { it is AlertDialog && shadowOf(it).message == text } }
        // The request log keeps each call as method, path and status; the unknown token was
        // answered with status 447.
        assertTrue(server.requests.contains("POST /auth/reset-password -> 447"))
        assertFalse(screen.isFinishing)
    }

    @Test
    fun passwordRules() {
        // This password fails the check at the first submit, so a toast shows and the confirmation
        // field stays hidden.
        var screen = reset("reset-staff", "weakpass", "weakpass")
        assertEquals(screen.getString(R.string.password_validation), ShadowToast.getTextOfLatestToast())
        assertFalse(screen.findViewById<EditText>(R.id.etConfirmPassword).isShown)

        screen = reset("reset-staff", "Newpass#1", "Newpass#2")
        assertEquals(screen.getString(R.string.confirm_password_error), ShadowToast.getTextOfLatestToast())
        // Neither failing case sends a reset request to the server.
        assertTrue(server.requests.none { it.contains("reset-password") })
    }

    @Test
    fun pinScreenReturnsTheSixDigitPin() {
        val screen = Robolectric.buildActivity(PinActivity::class.java).setup().get()
        val pin = screen.findViewById<EditText>(R.id.etPin)
        // Three digits get the pin-length toast, and the screen stays open.
        pin.setText("123")
        screen.findViewById<Button>(R.id.btnLogin).performClick()
        AppHost.waitFor { true }
        assertEquals(screen.getString(R.string.pin_length), ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)

        pin.setText("123456")
        screen.findViewById<Button>(R.id.btnLogin).performClick()
        AppHost.waitFor { screen.isFinishing }
        // Six digits finish the screen with RESULT_OK and put the PIN in the PIN extra.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals("123456", shadowOf(screen).resultIntent.getStringExtra(PinActivity.PIN))
    }
}
