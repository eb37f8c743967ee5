/*
 * Exercises SettingsFragment, hosted in a bare AppCompatActivity, for a staff user signed in
 * through AccessKeyPresenter against an in-process StcServer. setUp signs in, then clears the
 * server's recorded requests, emails and files, so each test sees only what it causes. Tests click
 * the fragment's views and then check the server's user record, its emails and files arrays, the
 * stored preferences, toasts and the next started activity.
 */
package se.melvaren.stc.android.settings

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Environment
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import se.melvaren.stc.android.App
import se.melvaren.stc.android.AppHost
import se.melvaren.stc.android.R
import se.melvaren.stc.android.authentication.accesskey.AccessKeyActivity
import se.melvaren.stc.android.authentication.accesskey.AccessKeyPresenter
import se.melvaren.stc.android.authentication.accesskey.LoginInput
import se.melvaren.stc.android.base.NoPermissionDialog
import se.melvaren.stc.stubs.StcServer

/** Settings and the 403 dialog's support ticket, on a signed-in staff user. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private lateinit var server: StcServer
    /**
     * An empty activity whose only content is the settings fragment added in setUp.
     */
    private lateinit var host: AppCompatActivity
    private lateinit var settings: SettingsFragment
    /**
     * A getter, so it reads the locator that AppHost.start set up.
     */
    private val spManager get() = AppHost.locator.spManager

    @Before
    fun setUp() {
        server = AppHost.start()
        // Forgets dialogs from earlier tests, so the logout test's last AlertDialog is its own.
        ShadowDialog.reset()
        // a device with its storage mounted and the app's storage permission granted (the log file)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        shadowOf(AppHost.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Signs in through the presenter rather than the screen. The wait below ends once a token
        // is stored.
        AppHost.locator.let { AccessKeyPresenter.getInstance(it.bus, it.api, it.spManager, it.database) }
                .login(LoginInput(false, "", "", false, "staff@stc.example", "Staff#2024", true))
        AppHost.waitFor { !spManager.userToken.isNullOrEmpty() }
        server.requests.clear()
        server.data.remove("emails")
        server.data.remove("files")
        // commitNow attaches the fragment at once, so requireView works in every test.
        host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        settings = SettingsFragment.getInstance(false, false)
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, settings).commitNow()
        AppHost.waitFor { true }
    }

    /**
     * Clicks a view in the fragment, then waits with a condition that is already true.
     */
    private fun click(id: Int) = settings.requireView().findViewById<android.view.View>(id).performClick().also { AppHost.waitFor { true } }
    /**
     * The server's record for U-1, whose devices, Culture and permissions the tests read and
     * change.
     */
    private fun user() = server.objects("users").first { it.get("UserID").asString == "U-1" }
    private fun emails() = server.array("emails").map { it.asJsonObject }

    @Test
    fun settingsShowTheUserAndPushCanBeTurnedOffAndOn() {
        assertTrue(AppHost.texts(host).containsAll(listOf("Sara Lind", "staff@stc.example")))
        assertTrue(settings.requireView().findViewById<SwitchCompat>(R.id.switchEnablePushNotification).isChecked)

        click(R.id.pushNotification)
        AppHost.waitFor { !spManager.isPushNotificationEnabled!! }
        // Turning push off removes the device from the server record.
        assertEquals(0, user().getAsJsonArray("devices").size())

        click(R.id.pushNotification)
        AppHost.waitFor { spManager.isPushNotificationEnabled!! }
        // Turning it back on registers AppHost.DEVICE_TOKEN again.
        assertEquals(AppHost.DEVICE_TOKEN, user().getAsJsonArray("devices")[0].asJsonObject.get("DeviceToken").asString)
    }

    @Test
    fun languageIsStoredOnTheServerAndApplied() {
        settings.presenter.changeLanguage("sv")
        AppHost.waitFor { spManager.language == "sv" }
        // The server stores the language as the culture sv-SE.
        assertEquals("sv-SE", user().get("Culture").asString)
        // Setting the server back to en-US first checks that the new screen still opens in the
        // stored language.
        user().addProperty("Culture", "en-US")
        // the screens open in the stored language
        val again = Robolectric.buildActivity(AccessKeyActivity::class.java).setup().get()
        assertEquals("sv", again.resources.configuration.locales[0].language)
        assertTrue(AppHost.texts(again).containsAll(listOf("Logga in på STC", "Åtkomstnyckel", "Nästa")))
    }

    @Test
    fun sendLogUploadsTheLogAndMailsSupport() {
        AppHost.locator.logManager.log("something happened")
        click(R.id.tvSendLog)
        AppHost.waitFor { emails().isNotEmpty() }
        // The log goes up as a single LOGS file, and the mail to support links its URL.
        val file = server.array("files").single().asJsonObject
        assertEquals("LOGS", file.get("Type").asString)
        assertEquals("support@mail.example", emails().single().get("To").asString)
        assertTrue(emails().single().get("Body").asString.contains(file.get("URL").asString))
        // The uploaded content is Base64 text of the log.
        assertTrue(String(java.util.Base64.getDecoder().decode(file.get("content").asString)).contains("something happened"))
        // the log sent is cleared: the next send holds only what came after
        AppHost.waitFor { ShadowToast.getTextOfLatestToast() == host.getString(R.string.log_sent_successfully) }
        // Logged only after the success toast, so this line is written after the first log was
        // cleared.
        AppHost.locator.logManager.log("after the first send")
        click(R.id.tvSendLog)
        AppHost.waitFor { emails().size == 2 }
        val second = String(java.util.Base64.getDecoder().decode(server.array("files")[1].asJsonObject.get("content").asString))
        assertTrue(second.contains("after the first send") && !second.contains("something happened"))
    }

    @Test
    fun resetDataRunsTheChainAgain() {
        // Emptying the table first proves that reset refills it from the server.
        AppHost.locator.database.containerMeDAO().deleteAll()
        click(R.id.tvReset)
        AppHost.waitFor { ShadowToast.getTextOfLatestToast() == host.getString(R.string.successfully_reset_data) }
        // Both containers are back.
        assertEquals(setOf("C-110", "C-120"), AppHost.locator.database.containerMeDAO().getAll().map { it.containerId }.toSet())
    }

    @Test
    fun supportRequestIsMailedToSupport() {
        click(R.id.tvSupport)
        // Support opens SupportRequestActivity, which is built from the started intent.
        val next = shadowOf(host).nextStartedActivity
        val screen = Robolectric.buildActivity(SupportRequestActivity::class.java, next).setup().get()
        screen.findViewById<EditText>(R.id.etSupportMessage).setText("The gate does not open")
        screen.findViewById<Button>(R.id.btnSendSupportRequest).performClick()
        AppHost.waitFor { screen.isFinishing }
        assertTrue(emails().single().get("Body").asString.contains("The gate does not open"))
    }

    @Test
    fun logOutUnregistersAndClearsTheSession() {
        click(R.id.btnLogout)
        // Logout asks for confirmation in an AlertDialog first.
        AppHost.waitFor { ShadowDialog.getShownDialogs().any { it is AlertDialog && it.isShowing } }
        (ShadowDialog.getShownDialogs().last { it is AlertDialog } as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.waitFor { spManager.userToken.isNullOrEmpty() }
        // Logout unregisters the device on the server, clears the token and starts
        // AccessKeyActivity.
        assertEquals(0, user().getAsJsonArray("devices").size())
        AppHost.waitFor { shadowOf(host).peekNextStartedActivity() != null }
        assertEquals(AccessKeyActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
    }

    @Test
    fun a403ShowsTheMissingPermissionAndRaisesATicket() {
        App.mCurrentActivity = host // as BaseActivity.onResume does for the app's screens
        user().getAsJsonArray("permissions").remove(com.google.gson.JsonPrimitive("CONTAINER_READ"))
        // onErrorReturn absorbs the refused call's error. The dialog comes from the app's own
        // handling of the 403.
        AppHost.locator.api.getContainers(spManager.userToken).onErrorReturn { emptyList() }.subscribe()
        AppHost.waitFor { host.supportFragmentManager.findFragmentByTag("no_permission_dialog") != null }
        // The permission is put back once the dialog is up, so only the getContainers call above
        // meets the 403.
        user().getAsJsonArray("permissions").add("CONTAINER_READ")
        val dialog = host.supportFragmentManager.findFragmentByTag("no_permission_dialog") as NoPermissionDialog
        val text = dialog.dialog!!.findViewById<TextView>(R.id.textView_requesting).text.toString()
        // The missing permission is shown in braces.
        assertTrue(text.contains("{CONTAINER_READ}"))

        AppHost.locator.logManager.log("before the ticket")
        // The details button raises the ticket: a mail to a different support address with the
        // LOGS file uploaded.
        dialog.dialog!!.findViewById<Button>(R.id.button_details).performClick()
        AppHost.waitFor { emails().isNotEmpty() }
        assertEquals("support@helpdesk.example", emails().single().get("To").asString)
        assertEquals("403-Permission Required", emails().single().get("Subject").asString)
        assertTrue(emails().single().get("Body").asString.contains("Permission Required :{CONTAINER_READ}"))
        assertEquals("LOGS", server.array("files").single().asJsonObject.get("Type").asString)
    }
}
