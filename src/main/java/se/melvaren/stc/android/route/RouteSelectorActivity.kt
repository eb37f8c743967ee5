/*
 * Screen that hosts route selection. It takes the container ids and date from its launch intent,
 * with a saved selected date taking precedence, and places the root selection fragment on first
 * creation. The toolbar back button and current-time label are wired here, and open builds the
 * intent that starts the screen.
 */
package se.melvaren.stc.android.route

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import java.io.Serializable
import se.melvaren.stc.android.R
import se.melvaren.stc.android.base.TimeBaseActivity
import se.melvaren.stc.android.config.ServiceLocator
import se.melvaren.stc.android.route.root.SelectionActivityRootFragment

class RouteSelectorActivity : TimeBaseActivity<RoutSelectionActivityPresenter>() {
    private var blcContainerIds: ArrayList<String>? = null
    private var date = ""
    override fun getPresenter(): RoutSelectionActivityPresenter {
        val serviceLocator = ServiceLocator.getInstance(this)
        return RoutSelectionActivityPresenter.getInstance(
            serviceLocator.bus,
            serviceLocator.api,
            serviceLocator.spManager
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        blcContainerIds = intent.getStringArrayListExtra(CONTAINER_IDS)
        // The date extra is required; launching without it throws here.
        date = intent.getStringExtra(DATE)!!
        setContentView(R.layout.activity_selection)
        // The fragment is added only on first creation, so fragments the system restores are not
        // replaced.
        if (savedInstanceState == null) {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            // A previously selected date takes precedence over the one passed in
            if (getPresenter().getSelectedCurrentDate().isNotEmpty()) {
                date = getPresenter().getSelectedCurrentDate()

            }
            fragmentTransaction.replace(
                R.id.routeFragmentContainer,
                SelectionActivityRootFragment.getInstance(blcContainerIds, true, date)
            )
            fragmentTransaction.commit()
        }
        findViewById<View>(R.id.toolbar).findViewById<ImageView>(R.id.ivBack)
            .setOnClickListener { onBackPressed() }
    }

    /**
     * Fills the toolbar clock with the time string passed in, using the Swedish time placeholder.
     */
    override fun swedishTimeUpdate(timeString: String) {
        findViewById<View>(R.id.toolbar).findViewById<TextView>(R.id.tvCurrentTime).text =
            getString(R.string.swedish_time_placeholder, timeString)
    }

    companion object {
        private const val CONTAINER_IDS = "container_ids"
        private const val DATE = "date"
        fun open(fragment: Fragment, blcContainerIds: ArrayList<String>?, date: String) {
            val intent = Intent(fragment.activity, RouteSelectorActivity::class.java)
            // The list is stored as a Serializable extra, and onCreate reads it back with
            // getStringArrayListExtra.
            intent.putExtra(CONTAINER_IDS, blcContainerIds as Serializable?)
            intent.putExtra(DATE, date)
            fragment.startActivity(intent)
        }
    }
}
