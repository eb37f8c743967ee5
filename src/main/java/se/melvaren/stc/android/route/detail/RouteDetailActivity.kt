/*
 * Shows one actor's stop on a route and lets the user deliver to it or record a non-delivery. The
 * ids in the launching intent build a presenter, and the presenter answers through typed messages
 * to handleMessage, which render the detail grid, open child screens and show dialogs. A bottom
 * sheet holds the delivery choice, recipient, comment, signature button and a strip of photos.
 * Photos from the camera or gallery are downscaled, turned to match their EXIF orientation and
 * saved under Pictures/STC/<presenter.directoryForPhotos>. On delivery, that folder and an
 * optional STC/signature.png are read back and Base64-encoded inside an Observable before
 * presenter.deliver is called.
 */
package se.melvaren.stc.android.route.detail

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.Section
import com.xwray.groupie.ViewHolder

import io.reactivex.Observable

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID

import kotlin.Pair

import se.melvaren.stc.android.R
import se.melvaren.stc.android.authentication.accesskey.AccessKeyActivity
import se.melvaren.stc.android.base.DialogDescriptor
import se.melvaren.stc.android.base.STCDialog
import se.melvaren.stc.android.base.TimeBaseActivity
import se.melvaren.stc.android.config.ServiceLocator
import se.melvaren.stc.android.config.applySchedulers
import se.melvaren.stc.android.recipient.RecipientSelectorActivity
import se.melvaren.stc.android.route.detail.pagination.RouteDetailPaginatedActivity
import se.melvaren.stc.android.route.detail.photos.ImagePickerDialog
import se.melvaren.stc.android.route.detail.photos.PhotoPreviewActivity
import se.melvaren.stc.android.route.detail.photos.PhotoSelectAdapter

/**
 * Silences deprecation warnings for the older framework calls used below, such as
 * startActivityForResult, onActivityResult, the no-argument Handler constructor and
 * setBottomSheetCallback.
 */
@Suppress("DEPRECATION")
class RouteDetailActivity : TimeBaseActivity<RouteDetailPresenter>(), STCDialog.STCDialogListener {

    /**
     * Request codes must stay distinct from each other, because onActivityResult and
     * onRequestPermissionsResult route purely on these values.
     */
    companion object {
        /**
         * onActivityResult also compares against the literal 321, so changing this value means
         * changing that comparison too.
         */
        private const val REQUEST_PAGINATED = 321
        private const val PHONE_REQUEST_PERMISSION = 1121
        private const val STORAGE_PERMISSION = 1221
        private const val REQUEST_RECEIVER = 123
        private const val REQUEST_SIGNATURE = 222
        private const val PICK_FROM_GALLERY = 121
        private const val USE_CAMERA = 122
        private const val REQUEST_COMMENT = 212

        /**
         * Each dialog is shown under one of these tags. onCreate uses the tag to find a restored
         * dialog again, and onPositiveClicked/onNegativeClicked use it to decide what a button
         * press means.
         */
        private const val ERROR_DIALOG_TAG = "error_dialog"
        private const val DELIVERED_DIALOG_TAG = "delivered_dialog"
        private const val PHONE_DIALOG_TAG = "phone_tag"
        private const val ADD_IMAGE_DIALOG_TAG = "add_image_tag"
        private const val STORAGE_DIALOG_TAG = "storage_tag"
        private const val NO_DELIVERY_TAG = "no_delivery_tag"

        /**
         * Sentinel that copyImageToAppDir returns when the picked content is not jpg, jpeg or png,
         * so it can be told apart from a null failure.
         */
        private const val INVALID_IMAGE = "invalid_image"

        /**
         * Intent extra keys written by openForResult and read back in onCreate.
         */
        private const val ROUTE_ID = "route_id"
        private const val ACTOR_ID = "actor_id"
        private const val CONTAINER_ID = "container_id"
        private const val ENABLE_BOTTOM_SHEET = "enable_bottom_sheet"

        /**
         * All three ids must be non-null, because onCreate reads them with !!. The result goes
         * back to the fragment under the given requestCode.
         */
        fun openForResult(fragment: Fragment, requestCode: Int, routeId: String, actorId: String, containerId: String, enableBottomSheet: Boolean) {
            val intent = Intent(fragment.activity, RouteDetailActivity::class.java)
            intent.putExtra(ROUTE_ID, routeId)
            intent.putExtra(ACTOR_ID, actorId)
            intent.putExtra(CONTAINER_ID, containerId)
            intent.putExtra(ENABLE_BOTTOM_SHEET, enableBottomSheet)
            fragment.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * Cleared and rebuilt from scratch on every updateDetailsUI call.
     */
    private val groupAdapter = GroupAdapter<ViewHolder>()
    /**
     * Holds the file Uris found by loadImagesFromDir. Its itemCount drives the photo count label.
     */
    private val imageAdapter = PhotoSelectAdapter()
    /**
     * Set when the user is sent to app settings to grant CALL_PHONE. onResume clears it and
     * retries the call to phoneToCall.
     */
    private var isGoneToSettingsForPhone = false
    /**
     * Keeps onResume from firing a second storage permission request while one is pending. It is
     * reset only on the settings path of the storage dialog.
     */
    private var isStoragePermissionRequestInProgress = false
    /**
     * The number most recently requested through onPhoneClicked. It is stored before any
     * permission prompt so that callPhone can dial it later.
     */
    private var phoneToCall: String? = null


    /**
     * Assigned in setupLayout, so toggleBottomContainer and updateDetailsUI rely on setupLayout
     * having run.
     */
    private lateinit var bottomSheetBehaviour: BottomSheetBehavior<LinearLayout>

    /**
     * getPresenter reads these three. onCreate assigns them right after super.onCreate and before
     * it first touches presenter.
     */
    private lateinit var actorId: String
    private lateinit var routeId: String
    private lateinit var containerId: String
    /**
     * Defaults to true when the launching intent carries no value. When false, the bottom sheet
     * stays hidden and the grid items are told so.
     */
    private var enableBottomSheet = true

    /**
     * Passes the service locator's shared dependencies and this screen's ids to the presenter. The
     * database is force-unwrapped, so a null database throws here.
     */
    override fun getPresenter(): RouteDetailPresenter {
            val serviceLocator = ServiceLocator.getInstance(this)
            return RouteDetailPresenter.getInstance(serviceLocator.bus, serviceLocator.api, serviceLocator.spManager, containerId, routeId, actorId, serviceLocator.logManager, serviceLocator.appGson, serviceLocator.database!!)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing extras throw at once, because of the !!.
        actorId = intent.getStringExtra(ACTOR_ID)!!
        routeId = intent.getStringExtra(ROUTE_ID)!!
        containerId = intent.getStringExtra(CONTAINER_ID)!!
        enableBottomSheet = intent.getBooleanExtra(ENABLE_BOTTOM_SHEET, true)

        // Image cleanup is requested only on a fresh start, not when the activity is recreated, so
        // photos already taken survive a rotation.
        if (savedInstanceState == null) {
            presenter.notifyImageCleanupRequired()
        }

        (supportFragmentManager.findFragmentByTag(ERROR_DIALOG_TAG) as? STCDialog)?.listener = this
        (supportFragmentManager.findFragmentByTag(DELIVERED_DIALOG_TAG) as? STCDialog)?.listener = this
        (supportFragmentManager.findFragmentByTag(PHONE_DIALOG_TAG) as? STCDialog)?.listener = this
        (supportFragmentManager.findFragmentByTag(STORAGE_DIALOG_TAG) as? STCDialog)?.listener = this
        (supportFragmentManager.findFragmentByTag(NO_DELIVERY_TAG) as? STCDialog)?.listener = this
        (supportFragmentManager.findFragmentByTag(ADD_IMAGE_DIALOG_TAG) as? ImagePickerDialog)?.apply {
            // Dialogs the fragment manager restored are found by their tag and pointed back at
            // this instance. Without this, their button callbacks and picker lambdas would not
            // reach the new activity.
            openCamera = { this@RouteDetailActivity.openCamera() }
            openGallery = { this@RouteDetailActivity.openGallery() }
        }

        // The layout must be inflated before setupLayout, since every findViewById there depends
        // on it.
        setContentView(R.layout.activity_route_detail)
        setupLayout()

        // Starts the first load. Progress, data and errors come back as messages to handleMessage.
        presenter.requestDetail()
    }

    /**
     * Runs on every return to the screen, including after the settings app or a permission prompt
     * closes.
     */
    override fun onResume() {
        super.onResume()
        // if phone permission was declined but we set it using settings, and went back to app
        // call the number
        if (isGoneToSettingsForPhone) {
            // The flag is cleared before dialing, so a later resume does not try the call again.
            isGoneToSettingsForPhone = false
            phoneToCall?.let {
                onPhoneClicked(it)
            }
        }
        // if storage permission was declined but we set it using settings, and went back to app
        // load images
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Without this guard, each resume while permission is missing would stack another
            // request.
            if (!isStoragePermissionRequestInProgress) {
                isStoragePermissionRequestInProgress = true
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), STORAGE_PERMISSION)
            }
        } else {
            // Rebuilds the photo strip from disk on every resume once storage permission is held.
            loadImagesFromDir()
        }
    }

    override fun onBackPressed() {
        // Asks the presenter for image cleanup before leaving. The folder itself is deleted when
        // the presenter replies with message type 15.
        presenter.notifyImageCleanupRequired()
        super.onBackPressed()
    }

    private fun setupLayout() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // The sheet's starting visibility follows the intent flag. updateDetailsUI may show it
        // again later.
        if (enableBottomSheet) {
            findViewById<LinearLayout>(R.id.bottom).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.bottom).visibility = View.GONE
        }

        // this hack is done because we don't have build in centerInside for textview
        // so when the title is too long it goes behind the switch
        // so we add view_details_width to left,right padding of tvTitle
        findViewById<TextView>(R.id.tvTitle).post {
            // Posted so that the switch container has been measured. For example, a 120 px switch
            // plus a 16 px details_switch_padding gives 136 px of padding on both sides, which
            // keeps the title centred and clear of the switch.
            val verticalPadding = resources.getDimensionPixelSize(R.dimen.route_details_title_top_bottom_padding)
            // Falls back to 0 if the container is missing or not yet laid out.
            val viewDetailsSwitchWidth = findViewById<LinearLayout>(R.id.viewDetailsContainer)?.width ?: 0
            val totalPadding = viewDetailsSwitchWidth + resources.getDimensionPixelSize(R.dimen.details_switch_padding)
            findViewById<TextView>(R.id.tvTitle)?.setPadding(totalPadding, verticalPadding, totalPadding, verticalPadding)
        }

        // toggle package details
        findViewById<Switch>(R.id.swViewDetails).setOnCheckedChangeListener { _, b ->
            presenter.updateRouteDetailsViewPreference(b)
        }

        // onBack click
        toolbar.findViewById<ImageView>(R.id.ivBack).setOnClickListener { onBackPressed() }

        // Deleting removes the file and reloads the strip. Preview opens only when the presenter
        // has a photo folder to show.
        imageAdapter.apply {
            deletePhoto = { this@RouteDetailActivity.deletePhoto(it) }
            previewPhoto = {
                presenter.directoryForPhotos?.let { dir -> PhotoPreviewActivity.open(this@RouteDetailActivity, it, dir) }
            }
        }

        // Opening the recipient picker goes through the presenter, which replies with message type
        // 6, and the chosen name comes back as type 7.
        findViewById<EditText>(R.id.etRecipient).setOnClickListener {
            presenter.onRecipientClicked()
        }

        // The presenter replies with type 10 to open the comment screen and with type 11 to fill
        // in the text.
        findViewById<EditText>(R.id.etComment).setOnClickListener {
            presenter.onCommentClicked()
        }

        // Pull-to-refresh repeats the same request as onCreate.
        findViewById<SwipeRefreshLayout>(R.id.refresher).setOnRefreshListener { presenter.requestDetail() }

        // A two-column grid. groupAdapter's spanSizeLookup lets each Groupie item decide how many
        // of the two columns it takes.
        GridLayoutManager(this, 2).apply manager@{
            spanSizeLookup = groupAdapter.spanSizeLookup
            findViewById<RecyclerView>(R.id.rvItems).apply {
                layoutManager = this@manager
                addItemDecoration(DetailItemDecoration())
                adapter = groupAdapter
            }
        }

        // No delivery goes straight to the presenter's no-delivery flow. A delivery with "no
        // signature" checked skips the signature screen. Any other delivery first asks for a
        // signature.
        findViewById<Button>(R.id.btnSign).setOnClickListener {
            if (findViewById<RadioButton>(R.id.rdDelivery).isChecked) {
                if (findViewById<CheckBox>(R.id.cbNoSignature).isChecked) {
                    presenter.startDeliveryRequest()
                } else {
                    presenter.signClicked()
                }
            } else {
                presenter.noDeliveryClicked()
            }
        }

        // Both radio buttons share one handler, which unchecks the other button itself and
        // switches the sheet between its two layouts.
        findViewById<RadioButton>(R.id.rdDelivery).setOnCheckedChangeListener { i, b -> onDeliveryCheckChanged(i, b) }

        findViewById<RadioButton>(R.id.rdNoDelivery).setOnCheckedChangeListener { i, b -> onDeliveryCheckChanged(i, b) }

        // The text labels forward taps to their radio buttons, so tapping a label behaves like
        // tapping the button.
        findViewById<TextView>(R.id.tvDelivery).setOnClickListener { findViewById<RadioButton>(R.id.rdDelivery).performClick() }

        findViewById<TextView>(R.id.tvNoDelivery).setOnClickListener { findViewById<RadioButton>(R.id.rdNoDelivery).performClick() }

        // The button label tracks the checkbox, so it reads "deliver" when no signature will be
        // asked for.
        findViewById<CheckBox>(R.id.cbNoSignature).setOnCheckedChangeListener { _, isChecked ->
            findViewById<Button>(R.id.btnSign).text = if (isChecked) getString(R.string.deliver) else getString(R.string.sign_to_deliver)
        }

        // bottom sheet callbacks
        bottomSheetBehaviour = BottomSheetBehavior.from(findViewById(R.id.bottom))
        // When the sheet settles open or closed, the arrow flips, the hint text changes and the
        // main content is resized to end at the sheet's new top.
        bottomSheetBehaviour.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            // Intermediate drag positions are ignored. Only settled states adjust the layout.
            override fun onSlide(p0: View, p1: Float) {}
            override fun onStateChanged(p0: View, p1: Int) {
                when (p1) {
                    BottomSheetBehavior.STATE_COLLAPSED -> {
                        findViewById<ImageView>(R.id.ivBottomArrow).rotation = 180f
                        findViewById<TextView>(R.id.tvSlideText).setText(R.string.slide_up)
                        adjustMainContentSize()
                    }
                    BottomSheetBehavior.STATE_EXPANDED -> {
                        findViewById<ImageView>(R.id.ivBottomArrow).rotation = 0f
                        findViewById<TextView>(R.id.tvSlideText).setText(R.string.slide_down)
                        adjustMainContentSize()
                    }
                }
            }
        })

        // Both the arrow and the hint text open or close the sheet.
        findViewById<ImageView>(R.id.ivBottomArrow).setOnClickListener {
            toggleBottomContainer()
        }

        findViewById<TextView>(R.id.tvSlideText).setOnClickListener {
            toggleBottomContainer()
        }

        // The presenter decides whether photos may be added. It replies with type 13 to show the
        // picker, or with a storage dialog.
        findViewById<ImageView>(R.id.ivPhotos).setOnClickListener {
            presenter.onAddPhotosClicked()
        }

        // Photos scroll horizontally in a single row.
        findViewById<RecyclerView>(R.id.rvImages).apply {
            layoutManager = LinearLayoutManager(this@RouteDetailActivity, RecyclerView.HORIZONTAL, false)
            adapter = imageAdapter
        }
    }

    /**
     * Called by TimeBaseActivity with the current time text, which is formatted into the toolbar's
     * time placeholder.
     */
    override fun swedishTimeUpdate(timeString: String) {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.findViewById<TextView>(R.id.tvCurrentTime).text = getString(R.string.swedish_time_placeholder, timeString)
    }

    /**
     * Only RouteDetailMessage is handled. Anything handleBaseMessage already consumed stops here.
     */
    override fun handleMessage(message: Any) {
        if (message !is RouteDetailMessage) return
        if (handleBaseMessage(message)) return

        when (message.type) {
            // Loading hides the bottom sheet. Because updateDetailsUI only sets up the sheet when
            // it is not visible, the sheet is shown and reset again once the new data arrives.
            1 -> {
                findViewById<SwipeRefreshLayout>(R.id.refresher).isRefreshing = true
                findViewById<LinearLayout>(R.id.bottom).visibility = View.GONE
            }
            2 -> findViewById<SwipeRefreshLayout>(R.id.refresher).isRefreshing = false
            3 -> gotoLogin()
            // Types 4 to 12 carry detail data, dialogs, recipient and comment values, or open the
            // signature screen. Each branch does nothing when its payload is null.
            4 -> message.actorDetail?.let { updateDetailsUI(it) }
            5 -> message.dialogDescriptor?.let { showDialog(it, ERROR_DIALOG_TAG) }
            // data2 is passed through to the recipient selector alongside data.
            6 -> message.data?.let { RecipientSelectorActivity.openForResult(this, REQUEST_RECEIVER, it, message.data2) }
            7 -> message.data?.let { findViewById<EditText>(R.id.etRecipient).setText(it) }
            8 -> SignatureActivity.openForResult(this, REQUEST_SIGNATURE)
            9 -> message.dialogDescriptor?.let { showDialog(it, DELIVERED_DIALOG_TAG) }
            10 -> message.comments?.let { openComment(it) }
            11 -> findViewById<EditText>(R.id.etComment).setText(message.data)
            12 -> message.dialogDescriptor?.let { showDialog(it, PHONE_DIALOG_TAG) }
            // The picker is offered a camera option only when the device reports a camera.
            13 -> {
                val hasSystemFeature = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)
                supportFragmentManager.let {
                    ImagePickerDialog.newInstance(hasSystemFeature).apply {
                        openGallery = { this@RouteDetailActivity.openGallery() }
                        openCamera = { this@RouteDetailActivity.openCamera() }
                    }.show(it, ADD_IMAGE_DIALOG_TAG)
                }
            }

            // Deletes the whole Pictures/STC folder.
            15 -> cleanupImageDirectory()
            // data carries the photo folder name whose files are encoded for delivery.
            16 -> message.data?.let { startDelivery(it) }
            17 -> message.dialogDescriptor?.let { showDialog(it, STORAGE_DIALOG_TAG) }
            18 -> message.dialogDescriptor?.let { showDialog(it, NO_DELIVERY_TAG) }
        }
    }

    /**
     * The comment screen opens only while "delivery" is selected. A request made in no-delivery
     * mode is dropped.
     */
    private fun openComment(comments: HashMap<String, String>) {
        if (findViewById<RadioButton>(R.id.rdDelivery).isChecked) {
            CommentActivity.openForResult(this, REQUEST_COMMENT, comments)
        }
    }

    /**
     * Only the newly checked button acts. Unchecking the other button fires this handler again
     * with false, which is ignored, so the two calls do not loop.
     */
    private fun onDeliveryCheckChanged(view: View, isChecked: Boolean) {
        if (isChecked) {
            // Comments are reset on every switch, so a comment entered in one mode is not sent in
            // the other.
            presenter.comments = hashMapOf()
            // No-delivery mode disables photos and hides the signature checkbox, recipient, photo
            // strip and comment field, and turns the button red.
            if (view == findViewById<RadioButton>(R.id.rdNoDelivery)) {
                findViewById<RadioButton>(R.id.rdDelivery).isChecked = false
                findViewById<TextView>(R.id.tvNoDeliveryText).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.ivPhotos).isEnabled = false
                findViewById<ImageView>(R.id.ivPhotos).setColorFilter(ContextCompat.getColor(this, R.color.grey))
                findViewById<CheckBox>(R.id.cbNoSignature).visibility = View.GONE
                findViewById<FrameLayout>(R.id.recipientView).visibility = View.GONE
                findViewById<Button>(R.id.btnSign).setBackgroundResource(R.drawable.bg_red_button)
                findViewById<View>(R.id.thirdDivider).visibility = View.GONE
                findViewById<RecyclerView>(R.id.rvImages).visibility = View.GONE
                findViewById<Button>(R.id.btnSign).text = getString(R.string.no_delivery)
                findViewById<TextView>(R.id.tvImageCount).visibility = View.GONE
                findViewById<FrameLayout>(R.id.commentView).visibility = View.GONE
            } else {
                // Delivery mode restores those fields. The photo strip comes back only if there
                // are photos, and the button text again follows the checkbox.
                findViewById<RadioButton>(R.id.rdNoDelivery).isChecked = false
                findViewById<TextView>(R.id.tvNoDeliveryText).visibility = View.GONE
                findViewById<ImageView>(R.id.ivPhotos).isEnabled = true
                findViewById<ImageView>(R.id.ivPhotos).setColorFilter(ContextCompat.getColor(this, R.color.green))
                findViewById<CheckBox>(R.id.cbNoSignature).visibility = View.VISIBLE
                findViewById<FrameLayout>(R.id.recipientView).visibility = View.VISIBLE
                toggleImageListVisibility()
                findViewById<FrameLayout>(R.id.commentView).visibility = View.VISIBLE
                findViewById<Button>(R.id.btnSign).setBackgroundResource(R.drawable.bg_green_button)
                findViewById<Button>(R.id.btnSign).text = if (findViewById<CheckBox>(R.id.cbNoSignature).isChecked) getString(R.string.deliver) else getString(R.string.sign_to_deliver)
            }
            // Waits 100 ms so that the sheet has laid out its changed content before the main area
            // is sized to the sheet's top.
            Handler().postDelayed({ adjustMainContentSize() }, 100)
        }
    }

    /**
     * Wraps encoding in started/ended notifications to the presenter, and sends the ended
     * notification on both success and failure. On success the presenter gets the signature,
     * photos, no-signature flag and no-delivery flag.
     */
    private fun startDelivery(photosDir: String) {
        presenter.notifyImageProcessingStarted()
        getEncodedImagesForDelivery(photosDir)
            .applySchedulers()
            .subscribe(
                {
                    presenter.notifyImageProcessingEnded()
                    presenter.deliver(it.first, it.second, findViewById<CheckBox>(R.id.cbNoSignature).isChecked, findViewById<RadioButton>(R.id.rdNoDelivery).isChecked)
                },
                { throwable ->
                    presenter.notifyImageProcessingEnded()
                    // A failure is logged and shown as a toast. Delivery is not attempted.
                    FirebaseCrashlytics.getInstance().log(throwable.printStackTrace().toString())
                    Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show()
                }
            )
    }

    private fun gotoLogin() {
        // Clears every activity in this task before opening the access key screen, so back does
        // not return to the route.
        finishAffinity()
        startActivity(Intent(this, AccessKeyActivity::class.java))
    }

    /**
     * Sets the main content's height to the bottom sheet's top edge. For example, a sheet top at
     * 1400 px makes the content 1400 px tall, so the grid ends where the sheet starts. Assigning
     * the params back triggers a relayout.
     */
    private fun adjustMainContentSize() {
        val mainContent = findViewById<ConstraintLayout>(R.id.mainContent)
        mainContent?.layoutParams?.apply {
            height = findViewById<LinearLayout>(R.id.bottom).top
        }.also { mainContent?.layoutParams = it }
    }

    private fun toggleBottomContainer() {
        // Any state other than expanded, including dragging or settling, leads to expanded.
        bottomSheetBehaviour.state = if (bottomSheetBehaviour.state == BottomSheetBehavior.STATE_EXPANDED)
            BottomSheetBehavior.STATE_COLLAPSED
        else BottomSheetBehavior.STATE_EXPANDED
    }

    /**
     * Rebuilds the whole grid from the model. It shows the title and details switch, a header
     * section with the phone callback, then one section per package group.
     */
    private fun updateDetailsUI(actorDetail: ActorDetailUIModel) {
        findViewById<TextView>(R.id.tvTitle).text = getString(R.string.blc_route_placeholder, actorDetail.routeTitle)

        findViewById<LinearLayout>(R.id.viewDetailsContainer).visibility = View.VISIBLE
        findViewById<Switch>(R.id.swViewDetails).isChecked = actorDetail.shouldShowDetails
        groupAdapter.clear()

        // The route header's phone callback goes through onPhoneClicked, so the number is dialed
        // only after the permission and telephony checks.
        Section(RouteHeaderItem(actorDetail, { onPhoneClicked(it) })).also {
            groupAdapter.add(it)
        }

        // The group's index i becomes the pager index handed to the paginated screen when its
        // header is tapped.
        actorDetail.packageGroups.forEachIndexed { i, group ->
            Section().apply {
                setHeader(OrderHeaderItem(group, i, { onPackageGroupClicked(it) }))

                group.items.forEach {
                    // The details switch picks between full and simple item cells for every item
                    // in every group.
                    if (actorDetail.shouldShowDetails) {
                        add(DeliveryItem(it, enableBottomSheet))
                    } else {
                        add(DeliveryItemSimple(it, enableBottomSheet))
                    }
                }

                /**
                 * Add empty item to fill the empty space
                 */
                if (group.items.size % 2 != 0) {
                    // Pads odd-sized groups to fill the second column of the last row. Three items
                    // get one filler cell, four get none.
                    add(EmptyDeliveryItem())
                }
            }.also { groupAdapter.add(it) }
        }

        // This runs only when the sheet is enabled and currently hidden, which means the first
        // load or a reload after message type 1.
        if (enableBottomSheet) {
            if (findViewById<LinearLayout>(R.id.bottom).visibility != View.VISIBLE) {
                findViewById<LinearLayout>(R.id.bottom).apply {
                    visibility = View.VISIBLE
                    // A reopened stop starts in no-delivery mode with the sheet expanded.
                    // performClick runs the same handler a user tap would.
                    if (actorDetail.isReopened) {
                        this@RouteDetailActivity.findViewById<RadioButton>(R.id.rdNoDelivery).performClick()
                        this@RouteDetailActivity.findViewById<ImageView>(R.id.ivBottomArrow).rotation = 0f
                        this@RouteDetailActivity.findViewById<TextView>(R.id.tvSlideText).setText(R.string.slide_down)
                        bottomSheetBehaviour.state = BottomSheetBehavior.STATE_EXPANDED
                    }
                    // Posted so the sheet is laid out before its top edge is read.
                    post {
                        adjustMainContentSize()
                    }
                }
            }
        }
    }

    internal fun onPackageGroupClicked(pagerIndex: Int) {
        // The result comes back to onActivityResult under REQUEST_PAGINATED.
        RouteDetailPaginatedActivity.openForResult(this, REQUEST_PAGINATED, routeId, actorId, containerId, pagerIndex, enableBottomSheet)
    }

    /**
     * Dialogs cannot be dismissed without a button, so every close passes through
     * onPositiveClicked or onNegativeClicked with the tag.
     */
    private fun showDialog(descriptor: DialogDescriptor, tag: String? = null) {
        STCDialog.newInstance(descriptor).apply {
            listener = this@RouteDetailActivity
            setCancelable(false)
        }.show(supportFragmentManager, tag)
    }

    internal fun onPhoneClicked(phoneNumber: String?) {
        // Does nothing for a null number or on a device without telephony.
        if (phoneNumber != null && packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            phoneToCall = phoneNumber
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CALL_PHONE), PHONE_REQUEST_PERMISSION)
            } else {
                callPhone()
            }
        }
    }

    private fun callPhone() {
        // ACTION_DIAL only opens the dialer with the number filled in, and starts only if some app
        // can handle it.
        phoneToCall?.let {
            Intent(Intent.ACTION_DIAL).apply {
                data = Uri.parse("tel:$it")
                if (resolveActivity(packageManager) != null) {
                    startActivity(this)
                }
            }
        }
    }

    private fun cleanupImageDirectory() {
        // Removes every photo folder and the signature file together.
        File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), File.separator + "STC").apply {
            if (exists()) {
                deleteRecursively()
            }
        }
    }

    /**
     * Emits exactly one (signature, photos) pair and then completes. Any exception, such as a file
     * that fails to decode and hits a !!, goes to onError instead.
     */
    private fun getEncodedImagesForDelivery(photosDir: String): Observable<Pair<String?, List<String>>> {
        return Observable.create { e ->
            try {
                // Stays null when STC/signature.png does not exist, so delivery goes ahead without
                // a signature.
                var signature: String? = null
                // the signature is encoded separately from the photos
                File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), File.separator + "STC" + File.separator + "signature.png").apply {
                    if (exists()) {
                        BitmapFactory.Options().apply {
                            inPreferredConfig = Bitmap.Config.ARGB_8888
                        }.also { options ->
                            val bitmap = BitmapFactory.decodeStream(FileInputStream(this), null, options)
                            val stream = ByteArrayOutputStream()
                            // Re-encoded as lossless PNG before Base64.
                            bitmap!!.compress(Bitmap.CompressFormat.PNG, 100, stream)
                            signature = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT)
                            stream.close()
                            bitmap.recycle()
                        }
                    }
                }

                // Photo order follows listFiles, which does not promise any order.
                val photos = mutableListOf<String>()

                // other images could be jpg, jpeg, png
                File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), File.separator + "STC" + File.separator + photosDir).apply {
                    if (exists()) {
                        listFiles().forEach { imageFile ->
                            if (imageFile.name.endsWith(".jpg") || imageFile.name.endsWith(".JPG") || imageFile.name.endsWith(".JPEG") || imageFile.name.endsWith(".jpeg") || imageFile.name.endsWith(".png") || imageFile.name.endsWith(".PNG")) {
                                BitmapFactory.Options().apply {
                                    inPreferredConfig = Bitmap.Config.ARGB_8888
                                }.also { options ->
                                    val bitmap = BitmapFactory.decodeStream(FileInputStream(imageFile), null, options)
                                    val stream = ByteArrayOutputStream()
                                    // PNG files stay PNG. Every other accepted extension,
                                    // including .jpeg and .JPEG, is written as JPEG at quality
                                    // 100.
                                    if (imageFile.extension == "png" || imageFile.extension == "PNG") {
                                        bitmap!!.compress(Bitmap.CompressFormat.PNG, 100, stream)
                                    } else {
                                        bitmap!!.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                                    }
                                    photos.add(Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT)).also {
                                        stream.close()
                                        bitmap.recycle()
                                    }
                                }
                            }
                        }
                    }
                }
                // The whole pair is sent only after all files have been processed.
                e.onNext(Pair(signature, photos))
                e.onComplete()
            } catch (ex: Exception) {
                e.onError(ex)
            }
        }
    }

    override fun onPositiveClicked(tag: String?) {
        when (tag) {
            // Both the error and the delivered dialog end the screen with RESULT_OK.
            ERROR_DIALOG_TAG, DELIVERED_DIALOG_TAG -> {
                setResult(Activity.RESULT_OK)
                finish()
            }
            PHONE_DIALOG_TAG -> {
                // When a rationale should be shown, the permission can still be asked for
                // directly. Otherwise the request is sent to the app's settings page, and the flag
                // lets onResume retry the call on return.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CALL_PHONE), PHONE_REQUEST_PERMISSION)
                } else {
                    try {
                        isGoneToSettingsForPhone = true
                        Intent().apply {
                            action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            data = Uri.fromParts("package", packageName, null)
                        }.also { startActivity(it) }
                    } catch (ex: ActivityNotFoundException) {
                        // If settings cannot be opened, the flag is cleared so onResume does not
                        // dial, and the user is told to grant the permission manually.
                        isGoneToSettingsForPhone = false
                        Toast.makeText(this, R.string.enable_phone_permission_and_try_again, Toast.LENGTH_LONG).show()
                    }
                }
            }
            STORAGE_DIALOG_TAG -> {
                // Uses the same choice as the phone case, but a settings page that cannot be
                // opened closes the screen.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), STORAGE_PERMISSION)
                } else {
                    try {
                        Intent().apply {
                            action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            data = Uri.fromParts("package", packageName, null)
                        }.also {
                            startActivity(it)
                        }
                        // Cleared so that, if permission is still missing after returning,
                        // onResume asks again.
                        isStoragePermissionRequestInProgress = false
                    } catch (ex: ActivityNotFoundException) {
                        Toast.makeText(this, R.string.enable_storage_and_try_again, Toast.LENGTH_LONG).show()
                        finish()
                    }
                }
            }
            // Confirming no delivery sends no signature, no photos, noSignature false and
            // noDelivery true.
            NO_DELIVERY_TAG -> presenter.deliver(null, emptyList(), false, true)
        }
    }

    override fun onNegativeClicked(tag: String?) {
        // Declining the storage dialog closes the screen. Other negative presses only close the
        // dialog.
        if (STORAGE_DIALOG_TAG == tag) {
            finish()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            PHONE_REQUEST_PERMISSION -> {
                // An empty grantResults array, as when the request is interrupted, is treated like
                // a denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callPhone()
                } else {
                    presenter.notifyPhonePermissionDeclined()
                }
            }
            STORAGE_PERMISSION -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The storage path leaves isStoragePermissionRequestInProgress set here, so
                    // onResume will not request again until the settings path resets it.
                    loadImagesFromDir()
                } else {
                    presenter.notifyStoragePermissionDeclined()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_RECEIVER -> {
                    data?.let {
                        // receiver_full_name is required by the !!, while the id and company may
                        // be null.
                        presenter.updateRecipient(it.getStringExtra("receiver_id"), it.getStringExtra("receiver_full_name")!!, it.getStringExtra("receiver_company"))
                    }
                }
                REQUEST_SIGNATURE -> {
                    // A finished signature leads to the same delivery request as a delivery with
                    // "no signature" checked.
                    presenter.startDeliveryRequest()
                }

                // Multiple selections arrive in clipData. Each file is copied, failures are passed
                // over without a message, and the strip is reloaded once. A single selection
                // arrives in data and gets a toast for an unsupported type or a failed copy.
                PICK_FROM_GALLERY -> {
                    data?.let {
                        val clipData = it.clipData
                        if (clipData != null) {
                            for (i in 0 until clipData.itemCount) {
                                copyImageToAppDir(clipData.getItemAt(i).uri)
                            }
                            loadImagesFromDir()
                        } else {
                            it.data?.let { uri ->
                                copyImageToAppDir(uri).apply {
                                    if (INVALID_IMAGE == this) {
                                        Toast.makeText(this@RouteDetailActivity, R.string.please_select_valid_image, Toast.LENGTH_SHORT).show()
                                    } else if (this == null) {
                                        Toast.makeText(this@RouteDetailActivity, R.string.unable_to_add_image, Toast.LENGTH_SHORT).show()
                                    } else {
                                        loadImagesFromDir()
                                    }
                                }
                            }
                        }
                    }
                }

                // openCamera empties Temp before each capture, so the first file there is the one
                // just taken. It is copied through its FileProvider Uri, then Temp is deleted.
                USE_CAMERA -> {
                    File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), File.separator + "Temp").apply {
                        if (exists()) {
                            listFiles().apply {
                                if (isNotEmpty()) {
                                    this[0].also { imageFile ->
                                        copyImageToAppDir(FileProvider.getUriForFile(this@RouteDetailActivity, "se.melvaren.stc.android.fileprovider", imageFile))
                                        loadImagesFromDir()
                                        deleteTempCameraImage()
                                    }
                                }
                            }
                        }
                    }
                }

                REQUEST_COMMENT -> {
                    data?.let {
                        // The comment screen returns its map under "comments", and the map
                        // replaces the presenter's comments whole.
                        presenter.comments = it.getSerializableExtra("comments") as HashMap<String, String>
                    }
                }
            }
        } else if (requestCode == 321) {
            // This branch runs for results that are not RESULT_OK. 321 equals REQUEST_PAGINATED,
            // so leaving the paginated screen that way reloads the details.
            presenter.requestDetail()
        }
    }

    internal fun openCamera() {
        // Nothing happens if no camera app can handle the capture intent.
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            if (resolveActivity(packageManager) != null) {
                try {
                    // Clearing Temp first keeps exactly one pending capture file, which the
                    // USE_CAMERA result relies on.
                    deleteTempCameraImage()
                    var photoFile: File? = null
                    val storageDir = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), File.separator + "Temp")

                    if (!storageDir.exists()) {
                        storageDir.mkdir()
                    }

                    // The camera app writes the full-size photo to this file through the
                    // FileProvider Uri passed as EXTRA_OUTPUT.
                    photoFile = File.createTempFile("temp", ".jpg", storageDir)
                    photoFile?.let { imageFile ->
                        val photoURI = FileProvider.getUriForFile(this@RouteDetailActivity, "se.melvaren.stc.android.fileprovider", imageFile)
                        putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                        startActivityForResult(this, USE_CAMERA)
                    }
                } catch (e: IOException) {
                    // Failing to create the temp file is logged and reported with a toast.
                    FirebaseCrashlytics.getInstance().log(e.printStackTrace().toString())
                    Toast.makeText(this@RouteDetailActivity, R.string.unable_to_open_camera, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun deleteTempCameraImage() {
        File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), File.separator + "Temp").apply {
            if (exists()) {
                deleteRecursively()
            }
        }
    }

    internal fun openGallery() {
        val mimeTypes = arrayOf("image/jpeg", "image/jpg", "image/png")
        Intent().apply {
            type = "image/*"
            action = Intent.ACTION_GET_CONTENT
            putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
            this.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }.also { startActivityForResult(Intent.createChooser(it, getString(R.string.choose_images)), PICK_FROM_GALLERY) }
    }

    /**
     * Returns the saved file's absolute path on success, INVALID_IMAGE for an unsupported type,
     * and null when the Uri is null, decoding fails, the presenter has no photo folder or writing
     * fails.
     */
    private fun copyImageToAppDir(uri: Uri?): String? {
        uri?.let {
            // The content type is turned into an extension such as png. That extension also
            // decides the output format and the file suffix.
            val mimeType = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentResolver.getType(uri))
            if ("jpg" == mimeType || "jpeg" == mimeType || "png" == mimeType) {
                // Decoded so that the image stays at least 1024 by 768, with its EXIF rotation
                // already applied.
                decodeBitmapFromUri(it, 1024, 768)?.let { bitmap ->
                    (presenter.directoryForPhotos ?: return null).let { photosDir ->
                        File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), File.separator + "STC" + File.separator + photosDir).apply {
                            if (!exists()) {
                                mkdirs()
                            }
                        }.also { mediaStorageDir ->
                            val fileName = UUID.randomUUID().toString() + "." + mimeType
                            File(mediaStorageDir.absolutePath, fileName).also { mediaFile ->
                                var fos: FileOutputStream? = null
                                try {
                                    fos = FileOutputStream(mediaFile)
                                    // PNG input is saved as PNG and everything else as JPEG, both
                                    // at quality 75.
                                    if ("png" == mimeType) {
                                        bitmap.compress(Bitmap.CompressFormat.PNG, 75, fos)
                                    } else {
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos)
                                    }
                                    return mediaFile.absolutePath
                                } catch (fnfe: FileNotFoundException) {
                                    fnfe.printStackTrace()
                                    FirebaseCrashlytics.getInstance().log(fnfe.printStackTrace().toString())
                                } catch (ex: Exception) {
                                    ex.printStackTrace()
                                    FirebaseCrashlytics.getInstance().log(ex.printStackTrace().toString())
                                } finally {
                                    try {
                                        fos?.flush()
                                        fos?.close()
                                    } catch (ioe: IOException) {
                                        ioe.printStackTrace()
                                        FirebaseCrashlytics.getInstance().log(ioe.printStackTrace().toString())
                                    }
                                }
                            }
                        }
                    }
                    bitmap.recycle()
                }
            } else {
                return INVALID_IMAGE
            }
        }
        return null
    }

    /**
     * Returns the bitmap turned by its EXIF rotation of 90, 180 or 270 degrees. Other orientation
     * values come back unchanged. If EXIF cannot be read, the bitmap comes back as given, and if
     * rotating runs out of memory the result is null.
     */
    private fun imageOrientationValidator(myBitmap: Bitmap?, uri: Uri): Bitmap? {
        var bitmap = myBitmap
        try {
            // EXIF is read from a fresh stream, because the decode that produced the bitmap has
            // already used its own stream.
            contentResolver.openInputStream(uri)!!.let {
                val exif = ExifInterface(it)
                when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> {
                        bitmap?.let { orientedBitmap ->
                            bitmap = rotateImage(orientedBitmap, 90f)
                        }
                    }
                    ExifInterface.ORIENTATION_ROTATE_180 -> {
                        bitmap?.let { orientedBitmap ->
                            bitmap = rotateImage(orientedBitmap, 180f)
                        }
                    }
                    ExifInterface.ORIENTATION_ROTATE_270 -> {
                        bitmap?.let { orientedBitmap ->
                            bitmap = rotateImage(orientedBitmap, 270f)
                        }
                    }
                    ExifInterface.ORIENTATION_NORMAL -> {
                    }
                }
                it.close()
            }
        } catch (e: IOException) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().log(e.printStackTrace().toString())
        }
        return bitmap
    }

    /**
     * Finds the largest power of two that still keeps both halved dimensions above the request.
     * For 4000x3000 with 1024x768 requested, the halves are 2000x1500: 1500/1 > 768 and 2000/1 >
     * 1024 give 2, and 1500/2 = 750 stops the loop, so the decode is 2000x1500. An image already
     * within bounds gets 1.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        // Raw height and width of image
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1

        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    /**
     * Decodes in two passes. The first reads only the dimensions to choose inSampleSize. The
     * second reopens the Uri and decodes the real pixels, then the result is corrected for EXIF
     * orientation. Any exception returns null.
     */
    private fun decodeBitmapFromUri(uri: Uri, reqWidth: Int, reqHeight: Int): Bitmap? {
        var input: BufferedInputStream? = null
        try {
            input = BufferedInputStream(contentResolver.openInputStream(uri))
            input.mark(input.available())

            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            BitmapFactory.decodeStream(input, null, options)
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)
            options.inJustDecodeBounds = false
            options.inScaled = false
            // RGB_565 uses half the memory of ARGB_8888 and holds no alpha channel.
            options.inPreferredConfig = Bitmap.Config.RGB_565
            options.inDither = true
            // The bounds pass has consumed the stream, so a new one is opened for the real decode.
            input.close()
            input = BufferedInputStream(contentResolver.openInputStream(uri))
            return imageOrientationValidator(BitmapFactory.decodeStream(input, null, options), uri)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().log(e.printStackTrace().toString())
        } finally {
            try {
                input?.close()
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().log(e.printStackTrace().toString())
            }
        }
        return null
    }

    private fun rotateImage(source: Bitmap, angle: Float): Bitmap? {
        val matrix = Matrix()
        matrix.postRotate(angle)
        return try {
            // filter=true smooths the rotated pixels. An out-of-memory error returns null instead
            // of crashing.
            Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
            null
        }
    }

    internal fun deletePhoto(uri: Uri) {
        // The Uri is a file Uri made by loadImagesFromDir, so its path points straight at the
        // stored photo.
        File(uri.path).delete()
        loadImagesFromDir()
    }

    /**
     * Lists the jpg, jpeg and png files in the presenter's photo folder into the adapter, and
     * gives an empty list if the folder does not exist. When there is no folder name, the adapter
     * is left as it is, but visibility is still refreshed.
     */
    private fun loadImagesFromDir() {
        presenter.directoryForPhotos?.let { folderName ->
            val dataList = mutableListOf<Uri>()
            File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), File.separator + "STC" + File.separator + folderName).apply {
                if (exists()) {
                    listFiles().forEach { imageFile ->
                        if (imageFile.name.endsWith(".jpg") || imageFile.name.endsWith(".JPG") || imageFile.name.endsWith(".JPEG") || imageFile.name.endsWith(".jpeg") || imageFile.name.endsWith(
                                ".png"
                            ) || imageFile.name.endsWith(
                                ".PNG"
                            )
                        ) {
                            dataList.add(Uri.fromFile(imageFile))
                        }
                    }
                }
            }
            imageAdapter.pics = dataList
        }
        toggleImageListVisibility()
    }

    private fun toggleImageListVisibility() {
        // The strip, its divider and its count show only in delivery mode with at least one photo.
        if (!findViewById<RadioButton>(R.id.rdNoDelivery).isChecked && imageAdapter.pics.isNotEmpty()) {
            findViewById<RecyclerView>(R.id.rvImages).visibility = View.VISIBLE
            findViewById<View>(R.id.thirdDivider).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvImageCount).text = imageAdapter.itemCount.toString()
            findViewById<TextView>(R.id.tvImageCount).visibility = View.VISIBLE

        } else {
            findViewById<RecyclerView>(R.id.rvImages).visibility = View.GONE
            findViewById<View>(R.id.thirdDivider).visibility = View.GONE
            findViewById<TextView>(R.id.tvImageCount).visibility = View.GONE
        }
    }
}
