/*
 * Hosts a notification-editing screen that swaps a notification fragment, a package-group fragment
 * and a package-item fragment in one container. It routes their requests to a presenter and sends
 * the presenter's replies back to whichever fragment asked. Extras written by openForResult are
 * read in onCreate into lateinit fields, which getPresenter passes to the presenter factory, so
 * reading them before onCreate throws. Presenter messages reach handleMessage, keyed by an integer
 * type. Each type either refreshes a fragment, opens the group screen, shows an error dialog, goes
 * to login or finishes with a result. On a final destroy it clears a pictures subfolder.
 */
package se.melvaren.stc.android.notification.detail.edit

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import java.io.File
import se.melvaren.stc.android.R
import se.melvaren.stc.android.authentication.accesskey.AccessKeyActivity
import se.melvaren.stc.android.base.DialogDescriptor
import se.melvaren.stc.android.base.STCDialog
import se.melvaren.stc.android.base.TimeBaseActivity
import se.melvaren.stc.android.config.ServiceLocator
import se.melvaren.stc.android.config.hideKeyboard
import se.melvaren.stc.android.net.model.PackageGroup

class NotificationEditActivity1 : TimeBaseActivity<NotificationEditPresenter>(), STCDialog.STCDialogListener, EditNotification {

  private lateinit var date: String

  private lateinit var containerId: String

  private lateinit var notificationId: String

  private lateinit var actorId: String

  private var isBooking: Boolean = false


  /**
   * Each call asks the presenter factory with the service locator's bus, api and spManager plus
   * the ids read from the intent.
   */
  override fun getPresenter(): NotificationEditPresenter {
      return ServiceLocator.getInstance(this).run {
        NotificationEditPresenter.getInstance(bus, api, spManager, date, containerId, notificationId, actorId)
      }
  }


  override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      // Get data from intent
      intent.run {
          // The !! throws if an extra is absent; openForResult always writes these three. A
          // missing actor id becomes an empty string, which is what openForResult's default null
          // produces.
          date = getStringExtra(DATE)!!
          containerId = getStringExtra(CONTAINER_ID)!!
          notificationId = getStringExtra(NOTIFICATION_ID)!!
          actorId = getStringExtra(ACTOR_ID) ?: ""
          isBooking = getBooleanExtra(IS_BOOKING, false)
      }

      // Assign listener if dialog exists
      supportFragmentManager.findFragmentByTag(ERROR_DIALOG_TAG)?.let {
          if (it is STCDialog) {
              it.listener = this

          }
      }

      // Set the layout
      setContentView(R.layout.activity_notification_edit1)

      // Create and add the notification fragment
      if (savedInstanceState==null) {
          val updateFragment = NotificationEditFragment.newInstance(date, containerId, notificationId, isBooking = isBooking, actorId = actorId)
          supportFragmentManager.beginTransaction().run {
              replace(R.id.fragmentContainer, updateFragment, NOTIFICATION)
              commit()
          }
      }

      setupLayout()
  }


  private fun setupLayout() {
      setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)
      supportActionBar?.setDisplayShowTitleEnabled(false)
      // The toolbar back icon goes through onBackPressed so the notification fragment's cancel
      // handling also applies to it.
      findViewById<View>(R.id.toolbar).findViewById<ImageView>(R.id.ivBack).setOnClickListener {
          onBackPressed()
      }
  }


  override fun swedishTimeUpdate(timeString: String) {
      findViewById<View>(R.id.toolbar).findViewById<TextView>(R.id.tvCurrentTime).text = getString(R.string.swedish_time_placeholder, timeString)
  }


  // Handle messages
  override fun handleMessage(message: Any) {
      if (message is NotificationEditMessage) {
          // The base handler gets the message first; the types below are handled only when it
          // returns false.
          if (!handleBaseMessage(message)) {
              when (message.type) {

                  3 -> { // Notification received
                      val notification = message.notification
                      if (notification != null) {
                          // Flattens groups: every actor's groups in actor order, then the
                          // notification's own. Two actors with 2 and 1 groups plus 3 own groups
                          // give a list of 6.
                          val packageGroups = mutableListOf<PackageGroup>().apply {
                              notification.actors.forEach { actor ->
                                  addAll(actor.packageGroups)
                              }
                              addAll(notification.packageGroups)
                          }
                          val model = NotificationEditModel(notification.destinationContainerName, packageGroups)
                          // The request source picks the fragment to refresh; if no fragment has
                          // that tag, the safe cast yields null and the update is dropped.
                          when (message.requestSource) {
                              RequestSource.Notification -> {
                                  (supportFragmentManager.findFragmentByTag(NOTIFICATION) as? NotificationEditFragment)?.run {
                                      updateUI(notification)
                                  }
                              }
                              RequestSource.PackageGroup -> {
                                  (supportFragmentManager.findFragmentByTag(PACKAGE_GROUPS) as? PackageGroupEditFragment)?.run {
                                      updateUI(model)
                                  }
                              }
                              RequestSource.PackageItem -> {
                                  (supportFragmentManager.findFragmentByTag(PACKAGE_ITEMS) as? PackageItemEditFragment)?.run {
                                      updateUI(model)
                                  }
                              }
                          }
                      }
                  }

                  4 -> { // User not logged in
                      gotoLogin()
                  }

                  5 -> { // Error
                      message.dialogDescriptor?.let {
                          showDialog(it, ERROR_DIALOG_TAG)
                      }
                  }

                6 -> { // Notification deleted
                    onNotificationDeleted()
                }

                7 -> { // Notification saved
                    setResult(Activity.RESULT_OK)
                    finish()
                }

                8 -> { // Go to package groups
                    // The !! requires this message to carry a notification; only its own package
                    // groups are passed, not the actors' groups.
                    val notification = message.notification!!
                    gotoPackageGroups(isBooking, notification.packageGroups, actorId)
                }
              }
          }
      }
  }

  override fun requestNotification(source: RequestSource) {
      getPresenter().requestNotification(source)
  }


  /**
   * Both arguments are ignored; the presenter saves from its own state.
   */
  override fun saveNotification(isBooking: Boolean, isUpdate: Boolean) {
      getPresenter().saveNotification()
  }


  /**
   * A null destination from the presenter is returned as an empty string.
   */
  override fun getDestinationContainer(): String {
      return getPresenter().getNotificationDestinationContainer() ?: ""
  }


  override fun getContainer(): String {
      return containerId
  }


  override fun addPackageGroup(group: PackageGroup) {
      getPresenter().addPackageGroup(group)
  }


  override fun deletePackageGroup(group: PackageGroup) {
      getPresenter().deletePackageGroup(group)
  }


  override fun onPackageItemsClicked(group: PackageGroup, currentPosition:Int, totalGroups:Int, isBooking: Boolean, isUpdate: Boolean) {
      // The tag check keeps repeated taps from stacking a second item screen. It is added over the
      // current fragment rather than replacing it, and the back-stack entry lets back return to
      // the group list.
      if (supportFragmentManager.findFragmentByTag(PACKAGE_ITEMS)==null) {
          hideKeyboard(this)
          supportFragmentManager.beginTransaction().run {
              add(R.id.fragmentContainer, PackageItemEditFragment.newInstance(group.packageGroupID,
                  currentPosition,
                  totalGroups,
                  isBooking,
                  isUpdate), PACKAGE_ITEMS)
              addToBackStack("")
              commit()
          }
      }
  }


  /**
   * Linear scan returning the first group whose id matches, or null for an empty list or no match.
   */
  override fun findPackageGroup(groups: List<PackageGroup>, groupId: String): PackageGroup? {
      for (packageGroup in groups) {
          if (packageGroup.packageGroupID == groupId) {
              return packageGroup
          }
      }
      return null
  }


  override fun packageCountUpdated(newSize: Int) {
      (supportFragmentManager.findFragmentByTag(PACKAGE_GROUPS) as? PackageGroupEditFragment)?.run {
          updatePackageItemCount(newSize)
      }
  }


  override fun onNegativeClicked(tag: String?) {
  }

  /**
   * Only the error dialog finishes the screen; other tags are ignored.
   */
  override fun onPositiveClicked(tag: String?) {
      when (tag) {
          ERROR_DIALOG_TAG -> finish()
      }
  }



  private fun showDialog(dialogDescriptor: DialogDescriptor, tag: String? = null) {
      STCDialog.newInstance(dialogDescriptor).apply {
        listener = this@NotificationEditActivity1
        // Not cancelable, so the dialog can only be left through its buttons.
        isCancelable = false
        show(supportFragmentManager,tag)
      }
  }


  private fun gotoPackageGroups(isBooking: Boolean, packageGroups: List<PackageGroup>?, actorId: String) {
      // The tag check stops a second group screen being opened. Replace swaps out the notification
      // fragment, and the back-stack entry brings it back on back.
      if (supportFragmentManager.findFragmentByTag(PACKAGE_GROUPS)==null) {
          hideKeyboard(this)
          // Create modifiable list
          val updatedPackageGroups: MutableList<PackageGroup> = mutableListOf<PackageGroup>().apply {
              packageGroups?.let {
                  addAll(it)
              }
          }

          supportFragmentManager.beginTransaction().run {
              replace(R.id.fragmentContainer,
                  PackageGroupEditFragment.newInstance(
                      isBooking = isBooking,
                      packageGroups = updatedPackageGroups,
                      actorId = actorId
                  ), PACKAGE_GROUPS)
              addToBackStack("")
              commit()
          }
      }
  }


  private fun onNotificationDeleted() {
      // The IS_DELETED extra lets the caller tell a deletion from a save, which also returns
      // RESULT_OK but with no data.
      setResult(Activity.RESULT_OK, Intent().apply { putExtra(IS_DELETED, true) })
      finish()
  }


  private fun gotoLogin() {
      // Clears every activity in the task before opening the access-key screen, so back cannot
      // return to this screen without a login.
      finishAffinity()
      startActivity(Intent(this, AccessKeyActivity::class.java))
  }


  override fun onBackPressed() {
      // When the notification fragment is on top, back is handed to its clickCancel through the
      // static INSTANCE instead of popping; otherwise the default pops the back stack or finishes.
      if (currentVisibleFragment() is NotificationEditFragment) {
          NotificationEditFragment.INSTANCE?.clickCancel()
      } else {
          super.onBackPressed()
      }
  }

  private fun currentVisibleFragment(): Fragment {
      // Treats the last fragment in the manager's list as the visible one; last() throws
      // NoSuchElementException when the list is empty.
      return supportFragmentManager.fragments.last()
  }

  override fun onDestroy() {
      super.onDestroy()
      // Skipped on configuration changes so the files survive recreation. When write permission is
      // granted, the pg folder under the app's external pictures directory is deleted with its
      // contents.
      if (!isChangingConfigurations) {
          if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED) {
              val directory = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "${File.separator}pg")
              if (directory.exists()) {
                  directory.deleteRecursively()
              }
          }
      }
  }


  companion object {
      /**
       * The public keys are for callers reading the intent or the result; the private ones are
       * used only inside this class.
       */
      const val DATE = "date"
      const val IS_DELETED = "is_deleted"
      const val IS_BOOKING = "is_booking"
      private const val CONTAINER_ID = "container_id"
      private const val ACTOR_ID = "actor_id"
      private const val NOTIFICATION_ID = "notification_id"
      /**
       * Fragment tags used to find each screen in the container.
       */
      private const val NOTIFICATION = "notification"
      private const val PACKAGE_GROUPS = "package_groups"
      private const val PACKAGE_ITEMS = "package_items"
      private const val ERROR_DIALOG_TAG = "error_tag"

      /**
       * Starts the screen for a result, which is RESULT_OK after a save or a deletion. The
       * optional actor id is written even when null and read back as an empty string.
       */
      fun openForResult(
          activity: Activity,
          requestCode: Int,
          date: String,
          containerId: String,
          notificationId: String,
          isBooking: Boolean = false,
          actorId: String? = null
      ) {
          activity.startActivityForResult(Intent(activity, NotificationEditActivity1::class.java).apply {
              putExtra(DATE, date)
              putExtra(CONTAINER_ID, containerId)
              putExtra(NOTIFICATION_ID, notificationId)
              putExtra(ACTOR_ID, actorId)
              putExtra(IS_BOOKING, isBooking)
          }, requestCode)
      }

  }
}
