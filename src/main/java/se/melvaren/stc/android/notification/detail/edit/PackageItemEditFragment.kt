/*
 * Edits the items of the package group whose id arrives in the arguments, and does all its work on
 * one shared list. onAttach casts the host to EditNotification. onViewCreated asks that host for
 * the notification, and updateUI takes the model in and makes the group's packageItems point at
 * this fragment's items list. From then on, every add, delete or edit changes the group itself.
 * Each change ends in refresh, which hands the list to the adapter and reports the count to the
 * host. Type, description and scan results all land on the row stored in selectedItem.
 */
package se.melvaren.stc.android.notification.detail.edit

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.integration.android.IntentIntegrator
import se.melvaren.stc.android.R
import se.melvaren.stc.android.net.model.PackageGroup
import se.melvaren.stc.android.net.model.PackageItem
import se.melvaren.stc.android.notification.detail.PackageDescriptionSelectionDialog
import se.melvaren.stc.android.notification.detail.PackageItemTypeSelectionDialog
import se.melvaren.stc.android.notification.new_.BarcodePackageItemsActivity

/** The package items of one package group: added, scanned, duplicated, changed and deleted in place in the group. */
class PackageItemEditFragment : Fragment() {

    companion object {
        private const val GROUP_ID = "group_id"
        private const val POSITION = "position"
        private const val TOTAL = "total"
        private const val IS_BOOKING = "is_booking"
        private const val IS_UPDATE = "is_update"
        /**
         * Bundle key for selectedItem, so that a dialog or scan result arriving after recreation
         * still targets the row chosen before.
         */
        private const val SELECTED_ITEM = "selected_item"
        /**
         * Dialog tags let onViewCreated find a dialog that is still shown and bind its callback to
         * the new fragment instance.
         */
        private const val TYPE_DIALOG_TAG = "type_tag"
        private const val DESCRIPTION_DIALOG_TAG = "description_tag"
        /**
         * Request codes for the three app activities handled in onActivityResult. Scanner results
         * are recognised earlier, by IntentIntegrator, and not by these codes.
         */
        private const val BARCODE_REQUEST = 441
        private const val CREATE_MULTIPLE_REQUEST = 442
        private const val DUPLICATE_MULTIPLE_REQUEST = 443

        /**
         * GROUP_ID is read by updateUI to find the group. POSITION and TOTAL build the header in
         * onViewCreated.
         */
        fun newInstance(groupId: String, currentPosition: Int, totalGroups: Int, isBooking: Boolean, isUpdate: Boolean) =
            PackageItemEditFragment().apply {
                arguments = bundleOf(GROUP_ID to groupId, POSITION to currentPosition, TOTAL to totalGroups,
                    IS_BOOKING to isBooking, IS_UPDATE to isUpdate)
            }

        /**
         * Builds an item with an empty id, four zero numbers and status "CREATED". Only type,
         * description and tracking reference vary, and each defaults to an empty string.
         */
        fun newPackageItem(type: String = "", description: String = "", trackingRef: String = "") =
            PackageItem("", 0.0, 0.0, 0.0, 0.0, description, trackingRef, type, "", "CREATED")
    }

    private lateinit var notificationController: EditNotification
    /**
     * The group found by the last updateUI, whose packageItems has been replaced by items.
     */
    private var packageGroup: PackageGroup? = null
    /**
     * The single list that the adapter shows and that, after updateUI, the group also holds as
     * packageItems. Mutating it therefore mutates the group.
     */
    private val items = ArrayList<PackageItem>()
    /**
     * The row index that the next type, description or scan result applies to. At -1 or any
     * out-of-range value, getOrNull drops that result.
     */
    private var selectedItem = -1

    /**
     * The callback objects route row actions back into this fragment. The delete, scan, type and
     * description callbacks pass the row position.
     */
    private val packageAdapter = PackageItemEditableAdapter(
        PackageItemEditFragmentPackageAdapterDuplicate(this),
        PackageItemEditFragmentPackageAdapterDelete(this),
        PackageItemEditFragmentPackageAdapterDuplicateMultiple(this),
        PackageItemEditFragmentPackageAdapterScanTrackingRef(this),
        PackageItemEditFragmentPackageAdapterTypeClick(this),
        PackageItemEditFragmentPackageAdapterDescriptionClick(this)
    )

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails at once when the host does not implement EditNotification, because onViewCreated,
        // updateUI and refresh all call it.
        notificationController = context as? EditNotification
            ?: throw IllegalStateException("Parent must implement EditNotification interface")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_package_item_edit, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Restores the row that an open dialog or scan was started for, or -1 on a fresh start.
        // Dialogs still shown from before are then given callbacks bound to this instance, so
        // their selections reach it.
        selectedItem = savedInstanceState?.getInt(SELECTED_ITEM) ?: -1
        (parentFragmentManager.findFragmentByTag(TYPE_DIALOG_TAG) as? PackageItemTypeSelectionDialog)?.onTypeSelected =
            PackageItemEditFragmentOnViewCreatedClosure(this)
        (parentFragmentManager.findFragmentByTag(DESCRIPTION_DIALOG_TAG) as? PackageDescriptionSelectionDialog)?.onDescriptionSelected =
            PackageItemEditFragmentOnViewCreatedClosure2(this)

        val args = requireArguments()
        // The header shows a 1-based position. For example, POSITION 0 and TOTAL 3 give 1 and 3 as
        // format arguments.
        view.findViewById<TextView>(R.id.tvPackageGroupPosition).text =
            getString(R.string.package_group_position, args.getInt(POSITION) + 1, args.getInt(TOTAL))
        view.findViewById<RecyclerView>(R.id.rvItems).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = packageAdapter
        }
        // A blank item goes through addItems. Its empty tracking reference always passes the
        // duplicate check.
        view.findViewById<Button>(R.id.btnAddPackage).setOnClickListener { addItems(listOf(newPackageItem())) }
        view.findViewById<Button>(R.id.btnScan).setOnClickListener { BarcodePackageItemsActivity.openForResult(this, BARCODE_REQUEST) }
        view.findViewById<Button>(R.id.btnCreateMultiple).setOnClickListener { CreateMultiplePackageActivity.openForResult(this, CREATE_MULTIPLE_REQUEST) }
        // Done only pops the back stack. The items were already changed in the group in place, so
        // nothing is handed back.
        view.findViewById<Button>(R.id.btnDone).setOnClickListener { parentFragmentManager.popBackStack() }

        // Asks the host for the current notification. The list itself is filled by updateUI.
        notificationController.requestNotification(RequestSource.PackageItem)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(SELECTED_ITEM, selectedItem)
    }

    /**
     * Finds the group by the GROUP_ID argument and returns unchanged if there is none. The group's
     * items are copied before items is cleared. This order matters: on a later call the group
     * already holds this same list, and clearing first would empty the source before it was
     * copied.
     */
    fun updateUI(model: NotificationEditModel) {
        val group = notificationController.findPackageGroup(model.packageGroups, requireArguments().getString(GROUP_ID)!!) ?: return
        packageGroup = group
        val groupItems = ArrayList(group.packageItems)
        items.clear()
        items.addAll(groupItems)
        group.packageItems = items
        refresh()
    }

    /**
     * Runs after every change. It reassigns items to the adapter and reports the new count to the
     * host.
     */
    private fun refresh() {
        packageAdapter.items = items
        notificationController.packageCountUpdated(items.size)
    }

    /** Adds items; items whose tracking reference is already in the group are left out. */
    private fun addItems(newItems: List<PackageItem>) {
        // Each item is checked against items as that list grows, so duplicates within newItems are
        // dropped too. References A, A, B on an empty group add only A and B. Items with a null or
        // empty reference are always added.
        newItems.forEach { item ->
            val ref = item.trackingReference
            if (ref.isNullOrEmpty() || items.none { it.trackingReference == ref }) items.add(item)
        }
        refresh()
    }

    internal fun duplicatePackage(packageItem: PackageItem) {
        // The copy clears the id and the tracking reference but keeps type, description and every
        // other field.
        items.add(packageItem.copy(packageItemID = "", trackingReference = ""))
        refresh()
    }

    internal fun deletePackage(position: Int) {
        // Positions at or past the end change nothing, but the count is still refreshed.
        if (position < items.size) items.removeAt(position)
        refresh()
    }

    internal fun duplicateMultiple(packageItem: PackageItem) {
        // The copies come back in onActivityResult under DUPLICATE_MULTIPLE_REQUEST.
        DuplicateMultiplePackageActivity.openForResult(this, packageItem, DUPLICATE_MULTIPLE_REQUEST)
    }

    internal fun onTrackingRefScanClicked(position: Int) {
        // Stored before the scanner starts, so that onActivityResult knows which row receives the
        // scanned code.
        selectedItem = position
        IntentIntegrator.forSupportFragment(this).setBeepEnabled(true).setOrientationLocked(false).initiateScan()
    }

    internal fun onTypeClicked(position: Int) {
        // Remembers the row. The tagged dialog can be rebound by onViewCreated after recreation.
        selectedItem = position
        PackageItemTypeSelectionDialog().also {
            it.onTypeSelected = PackageItemEditFragmentOnTypeClickedClosure(this)
        }.show(parentFragmentManager, TYPE_DIALOG_TAG)
    }

    internal fun onDescriptionClicked(position: Int) {
        // Remembers the row. The tagged dialog can be rebound by onViewCreated after recreation.
        selectedItem = position
        PackageDescriptionSelectionDialog().also {
            it.onDescriptionSelected = PackageItemEditFragmentOnDescriptionClickedClosure(this)
        }.show(parentFragmentManager, DESCRIPTION_DIALOG_TAG)
    }

    internal fun onTypeSelected(type: String) {
        // Nothing is set when selectedItem is -1 or out of range, but the list is refreshed
        // anyway.
        items.getOrNull(selectedItem)?.type = type
        refresh()
    }

    internal fun onDescriptionSelected(description: String) {
        items.getOrNull(selectedItem)?.description = description
        refresh()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Scanner results are handled first. Non-null contents are written to the selected row,
        // and the method returns without looking at the request codes below.
        IntentIntegrator.parseActivityResult(requestCode, resultCode, data)?.contents?.let { code ->
            items.getOrNull(selectedItem)?.trackingReference = code
            refresh()
            return
        }
        // Cancelled or empty results from the three app activities are dropped.
        if (resultCode != Activity.RESULT_OK || data == null) return
        when (requestCode) {
            // Scanned packages go through addItems, so references already in the group are
            // skipped.
            BARCODE_REQUEST -> data.getParcelableArrayListExtra<PackageItem>(BarcodePackageItemsActivity.PACKAGES)?.let { addItems(it) }
            // Creates COUNT blank items that share one type and description. A missing COUNT gives
            // 0 and adds nothing.
            CREATE_MULTIPLE_REQUEST -> addItems(List(data.getIntExtra(CreateMultiplePackageActivity.COUNT, 0)) {
                newPackageItem(data.getStringExtra(CreateMultiplePackageActivity.TYPE) ?: "",
                    data.getStringExtra(CreateMultiplePackageActivity.DESCRIPTION) ?: "")
            })
            // Adds straight to items rather than through addItems, so every copy keeps the
            // returned tracking reference even when it repeats. COUNT 3 with reference X adds
            // three items that all carry X.
            DUPLICATE_MULTIPLE_REQUEST -> items.addAll(List(data.getIntExtra(DuplicateMultiplePackageActivity.COUNT, 0)) {
                newPackageItem(data.getStringExtra(DuplicateMultiplePackageActivity.TYPE) ?: "",
                    data.getStringExtra(DuplicateMultiplePackageActivity.DESCRIPTION) ?: "",
                    data.getStringExtra(DuplicateMultiplePackageActivity.TRACKING_REF) ?: "")
            }).also { refresh() }
        }
    }
}
