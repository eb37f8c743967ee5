/*
 * Entry screen that picks the next screen from the stored session and finishes at once. A
 * non-empty user token leads to USER_HOME. Otherwise, a non-empty token together with a non-empty
 * actor id leads to ACTOR_HOME. In any other case, or when the chosen home is null,
 * AccessKeyActivity opens. The nearest-door flag and the gate extra are copied onto that next
 * intent.
 */
package se.melvaren.stc.android.splash

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import se.melvaren.stc.android.authentication.accesskey.AccessKeyActivity
import se.melvaren.stc.android.base.BaseActivity
import se.melvaren.stc.android.base.DummyPresenter
import se.melvaren.stc.android.config.ServiceLocator
import se.melvaren.stc.android.net.model.GateLite

/**
 * Launcher: opens the screen of the stored session, else the sign-in, handing on the widget's extras.
 */
class SplashActivity : BaseActivity<DummyPresenter>() {

    companion object {
        const val NEAREST_DOOR = "nearest_door"
        const val OPEN_GATE = "open_gate"

        // Home screens of a stored session; null (sign-in opens instead) until they are in the build.
        val USER_HOME: Class<out Activity>? = se.melvaren.stc.android.route.BLCUserTabActivity::class.java
        val ACTOR_HOME: Class<out Activity>? = se.melvaren.stc.android.actor.ActorActivity::class.java
    }

    override fun getPresenter() = DummyPresenter.getInstance(bus)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val spManager = ServiceLocator.getInstance(this).spManager
        val home = when {
            !spManager.userToken.isNullOrEmpty() -> USER_HOME
            !spManager.token.isNullOrEmpty() && !spManager.actorId.isNullOrEmpty() -> ACTOR_HOME
            else -> null
        }

        val next = Intent(this, home ?: AccessKeyActivity::class.java)
        // The flag is copied only when present, so the next screen can tell a missing flag from
        // false.
        if (intent.hasExtra(NEAREST_DOOR)) next.putExtra(NEAREST_DOOR, intent.getBooleanExtra(NEAREST_DOOR, false))
        intent.getParcelableExtra<GateLite>(OPEN_GATE)?.let { next.putExtra(OPEN_GATE, it) }
        startActivity(next)
        // Finishing keeps the splash out of the back stack.
        finish()
    }
}
