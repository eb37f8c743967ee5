package se.melvaren.stc.android

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import se.melvaren.stc.android.authentication.accesskey.AccessKeyActivity
import se.melvaren.stc.android.splash.SplashActivity

/**
 * The start (README): the app as Robolectric hosts it, on the STC server stand-in. Launches
 * SplashActivity, follows the screens it opens, signs in on the sign-in screen (staff@stc.example,
 * e-mail and password) and prints the screen it lands on. Asserts nothing; surefire leaves it out
 * of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        // start() starts the server, so url is set when it is read here.
        println("STC server stand-in: " + AppHost.start().let { AppHost.url })
        var screen: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var signedIn = false
        while (true) {
            // The flag allows one sign-in only, so a return to the sign-in screen doesn't start it
            // again.
            if (screen is AccessKeyActivity && !signedIn) {
                signedIn = true
                signIn(screen)
            }
            // nextStartedActivity takes the intent off the queue; with none left, this screen is
            // the last.
            val next = shadowOf(screen).nextStartedActivity ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(next.component!!.className) as Class<Activity>
            // The intent is passed on, so its extras reach the next screen.
            screen = Robolectric.buildActivity(type, next).setup().get()
        }
        println("Screen: " + screen.javaClass.simpleName)
        AppHost.texts(screen).forEach { println("  " + it) }
    }

    private fun signIn(screen: AccessKeyActivity) {
        println("Signing in: staff@stc.example")
        screen.findViewById<RadioButton>(R.id.rbEmail).isChecked = true
        AppHost.waitFor { true }
        screen.findViewById<EditText>(R.id.etEmail).setText("staff@stc.example")
        // The first press only moves to the password field.
        screen.findViewById<Button>(R.id.btnLogin).performClick()
        AppHost.waitFor { true }
        screen.findViewById<EditText>(R.id.etPassword).setText("Staff#2024")
        screen.findViewById<Button>(R.id.btnLogin).performClick()
        val spManager = AppHost.locator.spManager
        // Ends on success (a user token) or failure (the button enabled again).
        AppHost.waitFor(30_000) { !spManager.userToken.isNullOrEmpty() || screen.findViewById<Button>(R.id.btnLogin).isEnabled }
        AppHost.waitFor { true }
    }
}
