/*
 * Lets the user drill down a container tree below a home container, then either starts a new
 * notification for the chosen container or returns it to the caller as a result. The two open
 * functions choose the mode through intent extras, onCreate reads them, and the presenter is asked
 * to load the tree. The presenter answers with ContainerTreeSelectionMessage values, which
 * handleMessage turns into loader and retry visibility, one stacked fragment per visited
 * container, login, reset, or finishing with the selection.
 */
package se.melvaren.stc.android.notification

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import se.melvaren.stc.android.R
import se.melvaren.stc.android.authentication.accesskey.AccessKeyActivity
import se.melvaren.stc.android.base.TimeBaseActivity
import se.melvaren.stc.android.config.ServiceLocator
import se.melvaren.stc.android.net.model.Container
import se.melvaren.stc.android.notification.new_.NewNotificationActivity

class ContainerTreeSelectionFullActivity : TimeBaseActivity<ContainerTreeSelectionPresenter>() {

  companion object {

    /**
     * Public extra keys. ACTOR_TYPES holds the chosen container's available booking types as a
     * string list and is only set in result mode.
     */
    const val CONTAINER_ID = "container_id"
    const val CONTAINER_NAME = "container_name"
    const val ACTOR_TYPES = "actor_types"
    const val CURRENT_SELECTED_DATE = "current_selected_date"

    /**
     * Private extras: the home container id, which onCreate requires, and the flag that selects
     * result mode.
     */
    private const val PARENT_CONTAINER_ID = "parent_container_id"
    private const val IS_REQUESTED = "is_requested"

    /**
     *  Open the container tree selection activity for create notification
     *
     *  @param fragment The presenting fragment
     *  @param parentContainerId The home container id
     *  @param date The current selected date
     */
    fun open(fragment: Fragment, parentContainerId: String, date: String) {
      val intent = Intent(fragment.activity, ContainerTreeSelectionFullActivity::class.java)
      intent.putExtra(PARENT_CONTAINER_ID, parentContainerId)
      intent.putExtra(CURRENT_SELECTED_DATE, date)
      fragment.startActivity(intent)
    }

    /**
     * Open the container tree selection activity for location selection
     * @param fragment The presenting fragment
     * @param parentContainerId The home container id
     * @param requestCode The result request code
     */
    fun open(fragment: Fragment, parentContainerId: String, requestCode: Int) {
      val intent = Intent(fragment.activity, ContainerTreeSelectionFullActivity::class.java)
      intent.putExtra(PARENT_CONTAINER_ID, parentContainerId)
      // This flag makes containerSelected return the choice through setResult instead of opening
      // NewNotificationActivity; no date is passed in this mode, so date stays empty.
      intent.putExtra(IS_REQUESTED, true)
      fragment.startActivityForResult(intent, requestCode)
    }
  }

  private lateinit var parentContainerId: String
  private var date = ""

  override fun getPresenter(): ContainerTreeSelectionPresenter {
    return ServiceLocator.getInstance(this).let {
      // getInstance returns an already cached presenter unchanged, so parentContainerId only takes
      // effect when none exists. Reading the lateinit field before onCreate assigns it throws, and
      // a null database fails the !! check.
      ContainerTreeSelectionPresenter.getInstance(it.bus, it.api, it.spManager, parentContainerId, it.database!!)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Both open functions always set this extra, so a missing value fails here with a
    // NullPointerException.
    parentContainerId = intent.getStringExtra(PARENT_CONTAINER_ID)!!
    date = intent.getStringExtra(CURRENT_SELECTED_DATE) ?: ""

    setContentView(R.layout.activity_container_tree_selection_full)
    setupLayout()
    // When a fragment is already in the container, as after recreation with restored fragments,
    // the tree is not requested again.
    if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
      presenter.initializeTree()
    }
  }

  private fun setupLayout() {
    setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)
    supportActionBar?.setDisplayShowTitleEnabled(false)

    findViewById<View>(R.id.toolbar).findViewById<ImageView>(R.id.ivBack).setOnClickListener {
      onBackPressed()
    }

    // Retry hides itself; initializeTree then shows the loader again and, on another failure,
    // LOAD_FAILED makes the button visible once more.
    findViewById<Button>(R.id.btnRetry).setOnClickListener {
      findViewById<Button>(R.id.btnRetry).visibility = View.GONE
      presenter.initializeTree()
    }
  }

  private fun gotoLogin() {
    // Finishing every activity in the task first means Back from the login screen cannot return
    // here.
    finishAffinity()
    startActivity(Intent(this, AccessKeyActivity::class.java))
  }

  private fun reset() {
    // Pops every back-stack entry. The first fragment was added without one, so it remains, and
    // initializeTree then re-navigates from the root, using the presenter's cached tree when it
    // has one.
    supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    presenter.initializeTree()
  }

  private fun navigate(containerId: String) {
    val transaction = supportFragmentManager.beginTransaction()
    val fragment = ContainerTreeSelectionFragment.newInstance(containerId, parentContainerId, intent.getBooleanExtra(IS_REQUESTED, false))

    // Only the first fragment skips the back stack, so Back from a nested level pops one level,
    // while Back at the top level leaves the activity.
    val shouldBack = supportFragmentManager.findFragmentById(R.id.fragmentContainer) != null

    transaction.add(R.id.fragmentContainer, fragment)

    if (shouldBack) {
      transaction.addToBackStack(null)
    }

    transaction.commit()
  }

  private fun containerSelected(container: Container) {
    // Result mode sends back the id, description and booking types. availableBookingTypes must be
    // non-null here or !! throws.
    if (intent.getBooleanExtra(IS_REQUESTED, false)) {
      Intent().apply {
        putExtra(CONTAINER_ID, container.containerId)
        putExtra(CONTAINER_NAME, container.description)
        putStringArrayListExtra(ACTOR_TYPES, ArrayList(container.availableBookingTypes!!))
      }.also { setResult(Activity.RESULT_OK, it) }

      finish()
    } else {
      // Otherwise the selection opens a new notification for this container with the date given at
      // launch, and this picker closes.
      NewNotificationActivity.open(
        this,
        parentContainerId,
        container.containerId,
        container.description,
        ArrayList(),
        false,
        3,
        date = date)
      finish()
    }
  }

  override fun swedishTimeUpdate(timeString: String) {
    // Formats the received time into the toolbar's current-time field.
    findViewById<View>(R.id.toolbar).findViewById<TextView>(R.id.tvCurrentTime).text = getString(R.string.swedish_time_placeholder, timeString)
  }

  override fun handleMessage(message: Any) {
    // Messages of other types, and ones for which handleBaseMessage returns true, are not handled
    // here.
    if (message is ContainerTreeSelectionMessage && !handleBaseMessage(message)) {
      when (message.type) {
        ContainerTreeSelectionMessage.SHOW_LOADER -> {
          findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
        }
        ContainerTreeSelectionMessage.LOAD_FAILED -> {
          findViewById<Button>(R.id.btnRetry).visibility = View.VISIBLE
        }
        ContainerTreeSelectionMessage.NAVIGATE_TO_CONTAINER -> {
          // A navigate or selection message without its payload is dropped silently.
          message.containerId?.let { navigate(it) }
        }
        ContainerTreeSelectionMessage.HIDE_LOADER -> {
          findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
        }
        ContainerTreeSelectionMessage.GO_TO_LOGIN -> {
          gotoLogin()
        }
        ContainerTreeSelectionMessage.RESET -> {
          reset()
        }
        ContainerTreeSelectionMessage.CONTAINER_SELECTED -> {
          message.container?.let { containerSelected(it) }
        }
        ContainerTreeSelectionMessage.CANCELLED -> {
          finish()
        }
      }
    }
  }

}
