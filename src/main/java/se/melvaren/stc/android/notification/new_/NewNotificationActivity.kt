package se.melvaren.stc.android.notification.new_

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.google.gson.Gson
import java.io.File
import se.melvaren.stc.android.R
import se.melvaren.stc.android.authentication.accesskey.AccessKeyActivity
import se.melvaren.stc.android.base.TimeBaseActivity
import se.melvaren.stc.android.config.ServiceLocator
import se.melvaren.stc.android.config.hideKeyboard
import se.melvaren.stc.android.net.model.ActorSearch
import se.melvaren.stc.android.net.model.PackageGroup
import se.melvaren.stc.android.notification.detail.NotificationDetailActivity
import se.melvaren.stc.android.notification.detail.edit.EditNotification
import se.melvaren.stc.android.notification.detail.edit.NotificationEditModel
import se.melvaren.stc.android.notification.detail.edit.PackageGroupEditFragment
import se.melvaren.stc.android.notification.detail.edit.PackageItemEditFragment
import se.melvaren.stc.android.notification.detail.edit.RequestSource

class NewNotificationActivity : TimeBaseActivity<NewNotificationPresenter>(), EditNotification {

    private var date: String? = null
    private var parentContainerId: String? = null
    private var actorSearch: ActorSearch? = null

    companion object {
        const val PARENT_CONTAINER_ID = "parent"
        const val INITIAL_CONTAINER_NAME = "container_name"
        const val INITIAL_CONTAINER_ID = "container_id"
        const val CONTAINER_LIST = "container_list"
        const val CURRENT_SELECTED_DATE = "current_selected_date"
        const val IS_BOOKING = "is_booking"
        const val IS_UPDATED = "is_updated"
        const val SELECTED_ACTOR = "selected_actor"
        const val SELECTED_BOOKING_TYPE = "selected_booking_type"
        private const val NEW_NOTIFICATION_FRAGMENT_TAG = "new_notification_fragment_tag"
        private const val PACKAGE_GROUPS = "package_groups"
        private const val PACKAGE_ITEMS = "package_items"
        var actor: ActorSearch? = null
        fun open(
            activity: Activity,
            parentContainerId: String,
            initialContainerId: String,
            initialContainerName: String,
            containerList: List<String>,
            isBooking: Boolean,
            selectedBookingType: Int,
            accountSearch: ActorSearch? = null,
            date: String = ""
        ) {
            val intent = Intent(activity, NewNotificationActivity::class.java)
            intent.putExtra(PARENT_CONTAINER_ID, parentContainerId)
            intent.putExtra(INITIAL_CONTAINER_ID, initialContainerId)
            intent.putExtra(INITIAL_CONTAINER_NAME, initialContainerName)
            intent.putExtra(IS_BOOKING, isBooking)
            intent.putExtra(SELECTED_BOOKING_TYPE, selectedBookingType)
            // The list is passed as-is, so it must be an ArrayList at runtime or this cast throws.
            intent.putStringArrayListExtra(CONTAINER_LIST, containerList as ArrayList<String>)
            // The actor travels through this static field rather than the intent, so it is read
            // back in onCreate. Each call overwrites it, and it is lost if the process dies.
            actor = accountSearch
            intent.putExtra(IS_UPDATED, accountSearch != null)
            intent.putExtra(CURRENT_SELECTED_DATE, date)
            activity.startActivity(intent)
        }
    }

    override fun getPresenter(): NewNotificationPresenter {
        val serviceLocator = ServiceLocator.getInstance(this)
        return NewNotificationPresenter.getInstance(serviceLocator.bus, parentContainerId!!, serviceLocator.api, serviceLocator.spManager, serviceLocator.database!!)
    }

    @SuppressLint("CommitTransaction")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Falls back to "" so the later `!!` on parentContainerId cannot throw once onCreate has
        // run.
        parentContainerId = if (intent.hasExtra(PARENT_CONTAINER_ID) && intent.getStringExtra(PARENT_CONTAINER_ID) != null) intent.getStringExtra(PARENT_CONTAINER_ID) else ""

        val containerName = intent.getStringExtra(INITIAL_CONTAINER_NAME) ?: ""
        val containerId = intent.getStringExtra(INITIAL_CONTAINER_ID) ?: ""
        val isBooking = intent.getBooleanExtra(IS_BOOKING, false)
        val containerList = intent.getStringArrayListExtra(CONTAINER_LIST)
        // 3 is used when the caller supplied no booking type.
        val selectedContainer = intent.getIntExtra(SELECTED_BOOKING_TYPE, 3)
        val isUpdated = intent.getBooleanExtra(IS_UPDATED, false)
        val currentSelectedDateString = intent.getStringExtra(CURRENT_SELECTED_DATE)

        actorSearch = actor
        setContentView(R.layout.activity_new_notification)
        setupLayout()

        // After recreation the fragment manager restores the fragment with its arguments, so
        // adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            val fragmentManager: FragmentManager = supportFragmentManager
            val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()
            val newNotificationFragment: NewNotificationFragment =
                NewNotificationFragment.getInstance()
            val args = Bundle()
            args.putString(PARENT_CONTAINER_ID, parentContainerId)
            args.putString(INITIAL_CONTAINER_NAME, containerName)
            args.putString(INITIAL_CONTAINER_ID, containerId)
            args.putString(CURRENT_SELECTED_DATE, currentSelectedDateString)
            args.putStringArrayList(CONTAINER_LIST, containerList)
            args.putInt(SELECTED_BOOKING_TYPE, selectedContainer)
            args.putBoolean(IS_BOOKING, isBooking)
            args.putBoolean(IS_UPDATED, isUpdated)
            args.putParcelable(SELECTED_ACTOR, actorSearch)
            newNotificationFragment.arguments = args

            fragmentTransaction.replace(R.id.fragmentContainer, newNotificationFragment, NEW_NOTIFICATION_FRAGMENT_TAG)
            fragmentTransaction.commit()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleanup runs only when the activity is really finishing, so images survive a rotation.
        // It also runs only if storage permission was granted.
        if (!isChangingConfigurations) {
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                //Delete images stored in the external pictures dir.
                val picturesDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                val file = File(picturesDir, File.separator + "pg")
                if (file.exists())
                    file.deleteRecursively()
            }
        }
    }

    private fun setupLayout() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        findViewById<Toolbar>(R.id.toolbar).findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            onBackPressed()
        }
    }

    private fun gotoPackageGroups(
        isBooking: Boolean?,
        isUpdated: Boolean,
        packageGroups: List<PackageGroup>
    ) {
        // The tag check keeps a repeated trigger from stacking a second group editor.
        if (supportFragmentManager.findFragmentByTag(PACKAGE_GROUPS) == null) {
            // The empty check loads the booking's groups only once per presenter, so reopening the
            // group editor does not add them again.
            if (actorSearch != null && getPresenter().currentPackageGroups.isEmpty()) { // loaded once
                actorSearch?.let {
                    it.packageGroups?.forEach { pg ->
                        getPresenter().assignImagesToPackageGroup(pg, pg.images)
                    }
                }
                getPresenter().packageGroups.addAll(actorSearch!!.packageGroups)
                // the booking's groups as loaded: what the update diffs against
                getPresenter().currentPackageGroups.addAll(Gson().run { fromJson(toJson(actorSearch!!.packageGroups), Array<PackageGroup>::class.java) })
                getPresenter().currentPackageGroupsItems.addAll(getPresenter().currentPackageGroups.flatMap { it.packageItems })
            }
            hideKeyboard(this)
            val fragmentManager: FragmentManager = supportFragmentManager
            val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()
            // add rather than replace keeps the form fragment alive underneath, and the back stack
            // entry lets back remove only the editor.
            fragmentTransaction.add(
                R.id.fragmentContainer, PackageGroupEditFragment.newInstance(
                        getPresenter().selectedContainerType,
                        isBooking!!,
                        isUpdated,
                        packageGroups
                ), PACKAGE_GROUPS
            )
            fragmentTransaction.addToBackStack("")
            fragmentTransaction.commit()
        }
    }

    private fun gotoLogin() {
        // Clears every activity in the task so back from the login screen cannot return here.
        finishAffinity()
        startActivity(Intent(this, AccessKeyActivity::class.java))
    }

    private fun onNotificationCreated(notificationId: String, bookingDateTime: String) {
        NotificationDetailActivity.open(
                this,
                bookingDateTime,
                parentContainerId!!,
                notificationId,
                true,
                actorID = actor?.actorID
        )
        // Finishing means back from the detail screen does not reopen the filled-in form.
        finish()
    }

    override fun swedishTimeUpdate(timeString: String) {
        findViewById<Toolbar>(R.id.toolbar).findViewById<TextView>(R.id.tvCurrentTime).text = getString(R.string.swedish_time_placeholder, timeString)
    }

    override fun handleMessage(message: Any) {
        if (message is NewNotificationMessage) {
            // Base messages are handled first and stop further dispatch.
            if (handleBaseMessage(message)) return

            when (message.type) {
                NewNotificationMessage.CANCEL -> finish()
                NewNotificationMessage.GO_BACK -> onBackPressed()
                NewNotificationMessage.GO_TO_LOGIN -> gotoLogin()
                // The `!!` holds only for messages built with the four-argument constructor. The
                // other constructors leave these fields null.
                NewNotificationMessage.GO_TO_PACKAGE_GROUPS -> gotoPackageGroups(
                    message.isBooking,
                    message.isUpdate!!,
                    message.packageGroup!!
                )
                NewNotificationMessage.BOOKING_CREATED -> finish()
                NewNotificationMessage.NOTIFICATION_CREATED -> {
                    val notificationId = message.notificationId
                    val bookingDateTime = message.date

                    // A NOTIFICATION_CREATED message built without an id or date is ignored.
                    if (notificationId != null && bookingDateTime != null) {
                        onNotificationCreated(notificationId, bookingDateTime)
                    }
                }
            }
        }
    }

    override fun requestNotification(source: RequestSource) {
        // The model is rebuilt from current presenter state on each request. When the target
        // fragment is absent, nothing happens.
        val notificationEditModel = NotificationEditModel(getPresenter().containerNamme, getPresenter().packageGroups)
        if (source == RequestSource.PackageGroup) {
            if (supportFragmentManager.findFragmentByTag(PACKAGE_GROUPS) is PackageGroupEditFragment) {
                val editNotification: PackageGroupEditFragment? =
                    supportFragmentManager.findFragmentByTag(PACKAGE_GROUPS) as PackageGroupEditFragment?
                editNotification?.updateUI(notificationEditModel)
            }
        } else if (source == RequestSource.PackageItem) {
            if (supportFragmentManager.findFragmentByTag(PACKAGE_ITEMS) is PackageItemEditFragment) {
                val editNotification: PackageItemEditFragment? =
                    supportFragmentManager.findFragmentByTag(PACKAGE_ITEMS) as PackageItemEditFragment?
                editNotification?.updateUI(notificationEditModel)
            }
        }
    }

    override fun saveNotification(
        isBooking: Boolean,
        isUpdate: Boolean
    ) {
        getPresenter().processSave(isBooking = isBooking, isUpdate = isUpdate, actorSearch = actorSearch)
    }

    override fun getDestinationContainer(): String {
        // Returns "" when the presenter has no destination yet.
        return getPresenter().containerId ?: ""
    }

    override fun getContainer(): String {
        return parentContainerId ?: ""
    }

    override fun addPackageGroup(group: PackageGroup) {
        getPresenter().packageGroups.add(group)
    }

    override fun deletePackageGroup(group: PackageGroup) {
        // Removal uses PackageGroup equality and drops only the first match.
        getPresenter().packageGroups.remove(group)
    }

    override fun onPackageItemsClicked(
        group: PackageGroup,
        currentPosition: Int,
        totalGroups: Int,
        isBooking: Boolean,
        isUpdate: Boolean
    ) {
        // A second tap while the item editor is open does nothing.
        if (supportFragmentManager.findFragmentByTag(PACKAGE_ITEMS) == null) {
            hideKeyboard(this)
            val fragmentManager: FragmentManager = supportFragmentManager
            val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()
            fragmentTransaction.add(
                R.id.fragmentContainer, PackageItemEditFragment.newInstance(
                        group.internalId!!, currentPosition, totalGroups, isBooking, isUpdate
                ), PACKAGE_ITEMS
            )
            fragmentTransaction.addToBackStack("")
            fragmentTransaction.commit()
        }
    }

    override fun findPackageGroup(
        groups: List<PackageGroup>,
        groupId: String
    ): PackageGroup? {
        // Returns the first group whose internalId matches, or null if none does.
        return groups.firstOrNull { packageGroup ->
            packageGroup.internalId == groupId
        }
    }

    override fun packageCountUpdated(newSize: Int) {
        val pgFragment: PackageGroupEditFragment? =
            supportFragmentManager.findFragmentByTag(PACKAGE_GROUPS) as? PackageGroupEditFragment
        // `as?` yields null when the fragment is absent, making the update a no-op.
        pgFragment?.updatePackageItemCount(newSize)
    }


    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentByTag(
            NEW_NOTIFICATION_FRAGMENT_TAG
        )
        // Back on the root form goes through its cancel handling instead of popping. Any editor on
        // top is popped normally.
        if (currentVisibleFragment() is NewNotificationFragment) {
            if (NewNotificationFragment.INSTANCE != null)
                NewNotificationFragment.INSTANCE!!.clickCancel()
        } else {
            super.onBackPressed()
        }
    }

    private fun currentVisibleFragment(): Fragment {
        // The most recently added fragment is taken as the visible one. This matches the add-based
        // navigation used here.
        return this.supportFragmentManager.fragments[this.supportFragmentManager.fragments.size - 1]
    }

}
