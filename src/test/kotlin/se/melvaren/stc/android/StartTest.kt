/*
 * Checks the first start without a stored session: the splash screen starts the sign-in screen and
 * finishes itself, and the sign-in screen shows the access-key option.
 */
package se.melvaren.stc.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import se.melvaren.stc.android.authentication.accesskey.AccessKeyActivity
import se.melvaren.stc.android.splash.SplashActivity

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Before
    fun setUp() {
        AppHost.start()
    }

    @Test
    fun withoutStoredSessionTheSplashOpensTheSignIn() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // This is the intent the splash started; the sign-in screen is then built from that same
        // intent, as the platform would build it.
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(AccessKeyActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)

        val signIn = Robolectric.buildActivity(AccessKeyActivity::class.java, next).setup().get()
        assertTrue(AppHost.texts(signIn).contains(signIn.getString(R.string.login_option_access_key)))
    }
}
