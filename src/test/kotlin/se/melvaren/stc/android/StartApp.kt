package se.melvaren.stc.android

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import se.melvaren.stc.android.splash.SplashActivity

/**
 * The start (README): the app as Robolectric hosts it, on the STC server stand-in. Launches
 * SplashActivity, follows the screens it opens and prints the one it lands on. Asserts nothing;
 * surefire leaves it out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        println("STC server stand-in: " + AppHost.start().let { AppHost.url })
        var screen: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        while (true) {
            val next = shadowOf(screen).nextStartedActivity ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(next.component!!.className) as Class<Activity>
            screen = Robolectric.buildActivity(type, next).setup().get()
        }
        println("Screen: " + screen.javaClass.simpleName)
        AppHost.texts(screen).forEach { println("  " + it) }
    }
}
