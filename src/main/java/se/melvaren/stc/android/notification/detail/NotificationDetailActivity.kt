/*
 * Shows the details of one notification and lets the user page through its package groups, mark an
 * arrival date and open the editor. onCreate reads the identifiers from the launching intent,
 * wires the adapters and views, and asks the presenter to load the notification. The presenter
 * answers through handleMessage with numbered message types. Type 3 fills updateUI, which then
 * asks for the current package group, and the reply, type 6, fills updatePackageGroup. The fields
 * currentPackageGroup and totalPackageGroups are shared by the arrow buttons, updateUI and
 * updatePackageGroup. Edits go through NotificationEditActivity1 and come back through
 * onActivityResult.
 */
package se.melvaren.stc.android.notification.detail

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import kotlinx.android.synthetic.main.activity_notification_detail.*
import se.melvaren.stc.android.R
import se.melvaren.stc.android.actor.GridDividerDecoration
import se.melvaren.stc.android.authentication.accesskey.AccessKeyActivity
import se.melvaren.stc.android.base.DialogDescriptor
import se.melvaren.stc.android.base.STCDialog
import se.melvaren.stc.android.base.TimeBaseActivity
import se.melvaren.stc.android.config.ServiceLocator
import se.melvaren.stc.android.notification.detail.edit.NotificationEditActivity1
import se.melvaren.stc.android.notification.detail.edit.PackageGroupPhotoModel
import se.melvaren.stc.android.notification.detail.edit.PackageGroupPhotoPreviewActivity
import se.melvaren.stc.android.utils.DatePickerNew
import java.util.concurrent.TimeUnit

class NotificationDetailActivity : TimeBaseActivity<NotificationDetailPresenter>(), STCDialog.STCDialogListener {

    /**
     * Holds one header item followed by one row per package item of the package group on screen.
     * It is rebuilt from scratch in updatePackageGroup.
     */
    private val packageAdapter = GroupAdapter<ViewHolder>()

    /**
     * The goods and document photo strips use separate adapters, so each can hold its own pics
     * list and its own preview callback, set in onCreate.
     */
    private val docImageAdapter = PackageGroupReadOnlyPhotoAdapter()
    private val goodsImageAdapter = PackageGroupReadOnlyPhotoAdapter()

    /**
     * Taken from the last notification passed to updateUI and used as the upper bound for the
     * right arrow.
     */
    private var totalPackageGroups: Int = 0
    /**
     * Zero-based index of the group on screen. The arrows do not change it; it changes only when a
     * type 6 message arrives or when updateUI resets it.
     */
    private var currentPackageGroup: Int = 0
    private lateinit var date: String
    private lateinit var containerId: String
    private lateinit var notificationId: String
    private var actorId: String? = null
    /**
     * When true, the arrival button is hidden and the edit icon also needs the status to be
     * "CREATED".
     */
    private var isBooking: Boolean = false

    /**
     * Reads the lateinit fields date, containerId and notificationId, so it throws if the
     * presenter is needed before onCreate has assigned them.
     */
    override fun getPresenter(): NotificationDetailPresenter =
        with(ServiceLocator.getInstance(this)) {
            NotificationDetailPresenter.getInstance(
                bus, api, spManager, date, containerId, notificationId, database!!, actorId
            )
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The three required extras use !!, so a launch without them crashes here. The Fragment
        // overload of open never puts NEW_NOTIFICATION or IS_BOOKING, so both fall back to false.
        date = intent.getStringExtra(DATE)!!
        containerId = intent.getStringExtra(CONTAINER_ID)!!
        notificationId = intent.getStringExtra(NOTIFICATION_ID)!!
        actorId = intent.getStringExtra(ACTOR_ID)
        isBooking = intent.getBooleanExtra(IS_BOOKING, false)
        val isNewNotification = intent.getBooleanExtra(NEW_NOTIFICATION, false)

        // After the activity is recreated, a shown error dialog survives in the fragment manager,
        // so it needs its listener pointed at this new instance.
        val errorDialog = supportFragmentManager.findFragmentByTag(ERROR_DIALOG_TAG) as? STCDialog
        errorDialog?.listener = this

        docImageAdapter.previewPhoto = NotificationDetailActivityPreviewDocPhoto(this)
        goodsImageAdapter.previewPhoto = NotificationDetailActivityPreviewGoodsPhoto(this)

        setContentView(R.layout.activity_notification_detail)
        setupLayout()

        // New notifications set the same presenter flag that a confirmed error dialog and a
        // successful edit also set.
        if (isNewNotification) {
            presenter.isUpdated = true
        }

        // The first load calls without an argument, while pull-to-refresh and the post-edit reload
        // pass true.
        presenter.requestNotification()
    }

    private fun setupLayout() {
        setSupportActionBar(toolbar as Toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        toolbar.findViewById<ImageView>(R.id.ivBack).setOnClickListener { onBackPressed() }

        rvStatuses.addItemDecoration(
            GridDividerDecoration(
                getDrawable(R.drawable.divider)
            )
        )
        rvStatuses.layoutManager = LinearLayoutManager(this)

        notificationOverview.setOnClickListener {
            toggleView(
                ivOverviewArrow,
                notificationOverviewContainer
            )
        }
        status.setOnClickListener {
            toggleView(
                ivStatusArrow,
                rvStatuses
            )
        }
        resourcesTitle.setOnClickListener {
            toggleView(
                ivResourceArrow,
                resourcesContainer
            )
        }

        // Example: with 3 groups and the current index at 2, 2 + 1 is not below 3, so nothing is
        // requested.
        ivPkgGrpRight.setOnClickListener {
            if (currentPackageGroup + 1 < totalPackageGroups) {
                presenter.requestPackageGroupForPosition(currentPackageGroup + 1)
            }
        }

        ivPkgGrpLeft.setOnClickListener {
            // At index 0 the check fails, so the left arrow does nothing on the first group.
            if ((currentPackageGroup - 1) >= 0) {
                presenter.requestPackageGroupForPosition(currentPackageGroup - 1)
            }
        }

        rvPackageGroup.adapter = packageAdapter
        rvPackageGroup.layoutManager = LinearLayoutManager(this)

        toolbar.findViewById<ImageView>(R.id.ivEdit).setOnClickListener {
            NotificationEditActivity1.openForResult(
                this,
                EDIT_REQUEST_CODE,
                date,
                containerId,
                notificationId,
                false,
                actorId
            )
        }

        refresher.setOnRefreshListener { presenter.requestNotification(true) }

        btnArrived.setOnClickListener {
            // The bounds are computed on each click, so the picker offers the 30 days up to the
            // moment of the tap.
            val arrivalDatePicker = DatePickerNew(
                context = this,
                minDate = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30),
                maxDate = System.currentTimeMillis()
            )
            // The chosen date goes straight to the presenter, and the screen updates only when the
            // presenter sends a new message.
            arrivalDatePicker.onDateSelected = presenter::updateArrival
            arrivalDatePicker.show()
        }

        rvGoods.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvGoods.adapter = goodsImageAdapter

        rvDocuments.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvDocuments.adapter = docImageAdapter

        if (isBooking) {
            btnArrived.visibility = GONE
        } else {
            btnArrived.visibility = VISIBLE
        }
    }

    /**
     * Collapsing rotates the arrow to 180 degrees and expanding rotates it back to 0. Both targets
     * are absolute, so repeated taps never add up. Visibility switches at once and only the arrow
     * animates, over 300 ms.
     */
    private fun toggleView(arrowView: View, contentView: View) {
        val anim = if (contentView.visibility == VISIBLE) {
            val animation = ObjectAnimator.ofFloat(arrowView, "rotation", 180f)
            contentView.visibility = GONE
            animation
        } else {
            val animation = ObjectAnimator.ofFloat(arrowView, "rotation", 0f)
            contentView.visibility = VISIBLE
            animation
        }
        anim.duration = 300
        anim.start()
    }

    /**
     * The list is copied into a new ArrayList before it is passed to the preview screen, with the
     * tapped index as the start position.
     */
    internal fun openImagePreview(pics: List<PackageGroupPhotoModel>, position: Int) {
        PackageGroupPhotoPreviewActivity.open(this, position, ArrayList(pics))
    }

    /**
     * Called with a ready-made time string and shown in the toolbar through a string resource
     * placeholder.
     */
    override fun swedishTimeUpdate(timeString: String) {
        toolbar.findViewById<TextView>(R.id.tvCurrentTime).text =
            getString(R.string.swedish_time_placeholder, timeString)
    }

    /**
     * Only the error dialog is handled: confirming it sets the presenter flag and closes the
     * screen. Other tags are ignored.
     */
    override fun onPositiveClicked(tag: String?) {
        when (tag) {
            ERROR_DIALOG_TAG -> {
                presenter.isUpdated = true
                finish()
            }
        }
    }

    override fun onNegativeClicked(tag: String?) {
    }

    /**
     * Messages of other classes are ignored, and the base class gets the first chance to consume a
     * message. Type codes: 1 and 2 start and stop the refresh spinner, 3 sends the full detail, 4
     * sends the user to login, 5 shows an error and 6 sends one package group. A null payload or
     * an unknown code does nothing.
     */
    override fun handleMessage(message: Any) {
        if (message !is NotificationDetailMessage) return
        if (handleBaseMessage(message)) return

        when (message.type) {
            1 -> refresher.isRefreshing = true
            2 -> refresher.isRefreshing = false
            3 -> message.notificationDetail?.let { updateUI(it) }
            4 -> gotoLogin()
            5 -> message.dialogDescriptor?.let { showDialog(it, ERROR_DIALOG_TAG) }
            6 -> message.packageDetail?.let { updatePackageGroup(it) }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A "is_deleted" extra of true closes this screen. Any other successful edit forces a
        // reload.
        if (requestCode == EDIT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            presenter.isUpdated = true
            if (data?.getBooleanExtra("is_deleted", false) == true) {
                finish()
            } else {
                presenter.requestNotification(true)
            }
        }
    }

    /**
     * The dialog is not cancelable, so it can only be left through its buttons, and those reach
     * this activity through the listener.
     */
    private fun showDialog(descriptor: DialogDescriptor, tag: String? = null) {
        val dialog = STCDialog.newInstance(descriptor)
        dialog.listener = this
        dialog.isCancelable = false
        dialog.show(supportFragmentManager, tag)
    }

    private fun gotoLogin() {
        // finishAffinity closes this activity and the ones below it in the task before the access
        // key screen starts.
        finishAffinity()
        startActivity(Intent(this, AccessKeyActivity::class.java))
    }

    private fun updateUI(notificationDetail: NotificationDetailUIModel) {
        express.visibility = if (notificationDetail.isExpress) VISIBLE else GONE
        tvEstArrivalBLC.text = notificationDetail.estimatedArrivalBLC
        tvArrivedToBLC.text = notificationDetail.arrivalTimeBLC

        tvPlateNo.text = notificationDetail.plateNo
        tvDestination.text = notificationDetail.destination

        cbCrane.isChecked = notificationDetail.useCrane
        cbForkLift.isChecked = notificationDetail.useForkLift
        cbLabourers.isChecked = notificationDetail.useLabourers
        cbTools.isChecked = notificationDetail.useTools
        cbTruck.isChecked = notificationDetail.useTruck

        // With no statuses, the header is gone but the list is only INVISIBLE, so the list keeps
        // its space in the layout.
        if (notificationDetail.actorStatuses.isNotEmpty()) {
            status.visibility = VISIBLE
            rvStatuses.visibility = VISIBLE
            rvStatuses.adapter = NotificationActorStatusAdapter(notificationDetail.actorStatuses)
        } else {
            status.visibility = GONE
            rvStatuses.adapter = null
            rvStatuses.visibility = View.INVISIBLE
        }

        totalPackageGroups = notificationDetail.packageGroups.size
        // No groups clears the list. Otherwise a stale index is reset: for example, index 4 with a
        // new total of 3 goes back to 0 before the group is requested.
        if (totalPackageGroups == 0) {
            packageAdapter.clear()
        } else {
            if (currentPackageGroup >= totalPackageGroups) {
                currentPackageGroup = 0
            }
            presenter.requestPackageGroupForPosition(currentPackageGroup)
        }

        // An empty arrival time shows the "arrived" button. A set time shows the arrival details
        // instead.
        if (TextUtils.isEmpty(notificationDetail.arrivalTimeBLC)) {
            arrivedContainer.visibility = GONE
            arriveButtonContainer.visibility = VISIBLE
        } else {
            arriveButtonContainer.visibility = GONE
            arrivedContainer.visibility = VISIBLE
        }

        // For a booking, the edit icon needs both status "CREATED" and the edit permission.
        // Otherwise, the permission alone decides.
        if (isBooking) {
            if (notificationDetail.statusDescription == "CREATED") {
                if (presenter.getPermissions().canEditNotification) {
                    toolbar.findViewById<ImageView>(R.id.ivEdit).visibility = VISIBLE
                } else {
                    toolbar.findViewById<ImageView>(R.id.ivEdit).visibility = GONE
                }
            } else {
                toolbar.findViewById<ImageView>(R.id.ivEdit).visibility = GONE
            }
        } else {
            if (presenter.getPermissions().canEditNotification) {
                toolbar.findViewById<ImageView>(R.id.ivEdit).visibility = VISIBLE
            } else {
                toolbar.findViewById<ImageView>(R.id.ivEdit).visibility = GONE
            }
        }

        // Posted so the scroll runs after the new content has been laid out.
        scrollView.post { scrollView.fullScroll(ScrollView.FOCUS_UP) }
    }

    private fun updatePackageGroup(packageGroupDetails: NotificationPackageUIModel) {
        // The index comes from the reply, so the label and the arrows follow the group the
        // presenter actually sent. Example: position 1 of 3 shows " - 2 / 3".
        currentPackageGroup = packageGroupDetails.position
        tvPackageGroupPosition.text = " - ${currentPackageGroup + 1} / $totalPackageGroups"

        val count = packageGroupDetails.packageGroup.packageItems.size
        tvPackageCount.text = resources.getQuantityString(
            R.plurals.number_of_items,
            count,
            count
        )
        tvPackageCount.visibility = VISIBLE

        packageAdapter.clear()
        packageAdapter.add(PackageGroupHeaderItem(packageGroupDetails.packageGroup))
        packageGroupDetails.packageGroup.packageItems.forEach {
            packageAdapter.add(PackageListItem(it))
        }

        // When a list is null or empty, its title, separator and strip are hidden, but the adapter
        // keeps its previous pics.
        if (packageGroupDetails.packageGroup.goodsImages.isNullOrEmpty()) {
            tvGoods.visibility = GONE
            goodsSeparator.visibility = GONE
            rvGoods.visibility = GONE
        } else {
            tvGoods.visibility = VISIBLE
            goodsSeparator.visibility = VISIBLE
            rvGoods.visibility = VISIBLE
            goodsImageAdapter.pics = (packageGroupDetails.packageGroup.goodsImages!!)
        }

        if (packageGroupDetails.packageGroup.docImages.isNullOrEmpty()) {
            tvDocuments.visibility = GONE
            documentsSeparator.visibility = GONE
            rvDocuments.visibility = GONE
        } else {
            tvDocuments.visibility = VISIBLE
            documentsSeparator.visibility = VISIBLE
            rvDocuments.visibility = VISIBLE
            docImageAdapter.pics = (packageGroupDetails.packageGroup.docImages!!)
        }
    }

    /**
     * Intent extra keys and the request code shared by both open overloads and onActivityResult.
     */
    companion object {
        private const val NEW_NOTIFICATION = "new_notification"
        private const val IS_BOOKING = "is_booking"
        const val DATE = "date"
        private const val CONTAINER_ID = "container_id"
        private const val NOTIFICATION_ID = "notification_id"
        private const val ACTOR_ID = "actor_id"
        private const val DATE_TIME_DIALOG_TAG = "date_time_tag"
        private const val ERROR_DIALOG_TAG = "error_tag"
        private const val EDIT_REQUEST_CODE = 333

        /**
         * Starts the screen without asking for a result, and as a non-booking, non-new
         * notification.
         */
        fun open(
            fragment: Fragment,
            date: String,
            containerId: String,
            notificationId: String,
            actorID: String? = null
        ) {
            val intent = Intent(fragment.activity, NotificationDetailActivity::class.java)
            intent.putExtra(DATE, date)
            intent.putExtra(CONTAINER_ID, containerId)
            intent.putExtra(NOTIFICATION_ID, notificationId)
            intent.putExtra(ACTOR_ID, actorID)
            fragment.startActivity(intent)
        }

        /**
         * Started for a result with the same request code, 333, that this screen uses for its own
         * editor.
         */
        fun open(
            activity: Activity,
            date: String,
            containerId: String,
            notificationId: String,
            isNewNotification: Boolean,
            isBooking: Boolean = false,
            actorID: String? = null
        ) {
            val intent = Intent(activity, NotificationDetailActivity::class.java)
            intent.putExtra(DATE, date)
            intent.putExtra(CONTAINER_ID, containerId)
            intent.putExtra(NOTIFICATION_ID, notificationId)
            intent.putExtra(NEW_NOTIFICATION, isNewNotification)
            intent.putExtra(IS_BOOKING, isBooking)
            intent.putExtra(ACTOR_ID, actorID)
            activity.startActivityForResult(intent, EDIT_REQUEST_CODE)
        }
    }
}
