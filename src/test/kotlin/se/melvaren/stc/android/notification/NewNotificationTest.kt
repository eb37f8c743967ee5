/*
 * Builds notifications and bookings through NewNotificationActivity under Robolectric on a tall
 * 400 by 2000 dp screen, against the server set up by startAsStaffAtBuildingA from
 * NotificationTest.kt. open() has a plain host activity start the screen, then builds the activity
 * from the intent the host queued, so the screen gets the extras a caller would send. Tests fill
 * fields, drive selection dialogs through choose(), put package groups straight into the
 * presenter, and then read what the server stored. The scanner test feeds barcodes through the
 * BarcodeView's private callback, and it hands each screen's result intent to
 * PackageItemEditFragment.onActivityResult itself.
 */
package se.melvaren.stc.android.notification

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import se.melvaren.stc.android.AppHost
import se.melvaren.stc.android.R
import se.melvaren.stc.android.database.entites.TableBookingUnloadingArea
import se.melvaren.stc.android.net.model.PackageGroup
import se.melvaren.stc.android.net.model.PackageItem
import se.melvaren.stc.android.notification.detail.NotificationDetailActivity
import se.melvaren.stc.android.notification.detail.edit.CreateMultiplePackageActivity
import se.melvaren.stc.android.notification.detail.edit.DuplicateMultiplePackageActivity
import se.melvaren.stc.android.notification.detail.edit.PackageItemEditFragment
import se.melvaren.stc.android.notification.new_.BarcodePackageItemsActivity
import se.melvaren.stc.android.notification.new_.NewNotificationActivity
import se.melvaren.stc.stubs.StcServer
import se.melvaren.stc.stubs.StcServer.Companion.arr
import se.melvaren.stc.stubs.StcServer.Companion.str

/** A BLC notification or a SLOT booking made on the new-notification screen; barcodes into package items. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class NewNotificationTest {

    /**
     * Set in each setUp from startAsStaffAtBuildingA; tests read its stored notifications and
     * actors.
     */
    private lateinit var server: StcServer
    /**
     * A plain FragmentActivity used only to start NewNotificationActivity, so the intent can be
     * captured.
     */
    private lateinit var host: FragmentActivity
    /**
     * Kept so the booking test can recreate the screen while a dialog is open.
     */
    private lateinit var controller: ActivityController<NewNotificationActivity>

    @Before
    fun setUp() {
        server = startAsStaffAtBuildingA()
        host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    }

    /**
     * The first test calls this with 3 and false, and the second with 1 and true; the container
     * ids, name and date never change.
     */
    private fun open(type: Int, isBooking: Boolean): NewNotificationActivity {
        NewNotificationActivity.open(host, "C-100", "C-110", "Building A", arrayListOf(), isBooking, type, date = "2030-05-14")
        // nextStartedActivity takes the intent the host queued; building from it runs the screen
        // through create, start and resume.
        controller = Robolectric.buildActivity(NewNotificationActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        return controller.get()
    }

    /**
     * Makes one PackageItem per reference, each with type Kartong, description Gips and status
     * CREATED. The items list is mutable, and the scanner test expects rows to be added to it.
     */
    private fun group(vararg refs: String) = PackageGroup("", null, "R1", "O1", "Acme", "CREATED",
            refs.map { PackageItem("", 1.0, 1.0, 1.0, 2.0, "Gips", it, "Kartong", "", "CREATED") }.toMutableList(),
            arrayListOf(), emptyList(), "g1", arrayListOf(), linkedSetOf(), arrayListOf(), linkedSetOf())

    @Test
    fun aBlcNotificationIsCreatedWithServerPinAndPackagesAndMarkedArrived() {
        val screen = open(3, false)
        // The picker's positive button accepts whatever day it shows; the test picks no day of its
        // own.
        screen.findViewById<TextView>(R.id.tvDate).performClick()
        AppHost.waitFor { screen.supportFragmentManager.findFragmentByTag("date_picker") != null }
        (screen.supportFragmentManager.findFragmentByTag("date_picker") as DialogFragment).requireView()
                .findViewById<Button>(R.id.buttonPositive).performClick()
        screen.findViewById<EditText>(R.id.etPlateNo).setText("ABC123")
        screen.findViewById<CheckBox>(R.id.cbMarkArrived).isChecked = true
        // The group goes straight into the presenter's list instead of through the package-group
        // screens.
        screen.getPresenter().packageGroups.add(group("T-1"))
        screen.findViewById<Button>(R.id.btnSave).performClick()
        // Saving is expected to open the new notification's detail, and the wait looks for that
        // intent.
        AppHost.waitFor { shadowOf(screen).peekNextStartedActivity() != null }
        // the new notification's detail opens (it has no actor)
        val detail = Robolectric.buildActivity(NotificationDetailActivity::class.java, shadowOf(screen).nextStartedActivity).setup()
        // Waits until the detail shows the plate, which means it loaded the notification just
        // stored.
        AppHost.waitFor { AppHost.texts(detail.get()).contains("ABC123") }
        detail.pause().stop().destroy() // its refresh still on its way can't re-create the kept detail presenter in the next test
        // single() requires exactly one stored notification; this holds because
        // startAsStaffAtBuildingA removed the seeded ones.
        val stored = server.objects("notifications").single()
        assertEquals("ABC123", stored.str("PlateNo"))
        // The test never sets a pin, so the six-digit code must come from the save.
        assertTrue(stored.str("PinCode")!!.matches(Regex("\\d{6}")))
        // ARRIVED follows from cbMarkArrived being checked above.
        assertEquals("ARRIVED", stored.str("StatusDescription"))
        // T-1 comes from group("T-1"), which was added to the presenter.
        assertEquals("T-1", stored.arr("PackageGroups")[0].asJsonObject.arr("PackageItems")[0].asJsonObject.str("TrackingReference"))
    }

    @Test
    fun aSlotBookingNeedsAreaAndRecipientAndIsStoredAsAnActor() {
        var screen = open(1, true)
        // The first save has nothing filled in, and the unloading area is the first thing it asks
        // for.
        screen.findViewById<Button>(R.id.btnSave).performClick()
        AppHost.waitFor { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.unloading_area_required) }
        // the area picked in its dialog, the screen turned in between; the pass entry, listed first, has no button
        AppHost.locator.database!!.unloadingAreaBookingDAO().insertAll(listOf("pass" to "Pass", "UA-1" to "D1", "UA-2" to "D2")
            .map { (id, name) -> TableBookingUnloadingArea(UnloadingAreaID = id, containerId = "C-110", shortDescription = name, rgbColourCode = "#FEA47F") })
        // The dialog is opened on the old activity; after recreate, choose with no ids only waits
        // until the new activity shows it again.
        AppHost.tap(screen.findViewById(R.id.tvUnloadingArea))
        screen = controller.recreate().get()
        choose(screen, "unloading_area")
        val areas = (screen.supportFragmentManager.findFragmentByTag("unloading_area") as DialogFragment).requireDialog().findViewById<RadioGroup>(R.id.rgUnloadingAreas)
        // The areas stored above are pass, UA-1 and UA-2. Since pass gets no button, child 0 is
        // UA-1, which the stored actor's AccessSets must name.
        areas.check(areas.getChildAt(0).id)
        choose(screen, "unloading_area", R.id.btnOK)
        // Read from the recreated screen, because the dates below are set on it directly.
        val presenter = screen.getPresenter()
        screen.findViewById<EditText>(R.id.etRecipientName).setText("Erik Berg")
        screen.findViewById<Button>(R.id.btnSave).performClick()
        // With only a name given, the save now asks for the company.
        AppHost.waitFor { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.recipient_company_is_required) }
        screen.findViewById<EditText>(R.id.etRecipientCompany).setText("Carrier AB")
        screen.findViewById<EditText>(R.id.etRecipientPhone).setText("+46 70 000")
        val day = org.joda.time.DateTime.parse("2030-05-14T08:00:00")
        // One hour on the same day, set on the presenter instead of through the date and time
        // pickers.
        presenter.fromDate = day; presenter.fromTime = day; presenter.toDate = day; presenter.toTime = day.plusHours(1)
        val before = server.objects("actors").size
        screen.findViewById<Button>(R.id.btnSave).performClick()
        // The count, not an id, shows that the save reached the server; last() then takes the
        // actor appended at the end.
        AppHost.waitFor { server.objects("actors").size == before + 1 }
        val actor = server.objects("actors").last()
        assertEquals("SLOT", actor.str("ActorType"))
        assertEquals("UA-1", actor.arr("AccessSets")[0].asJsonObject.str("UnloadingAreaID"))
        // The screen is expected to close once the booking is stored.
        AppHost.waitFor { screen.isFinishing }
    }

    @Test
    fun scannedBarcodesAndDuplicatedItemsGetTheirTrackingReferences() {
        // the beep played on each scan: the media player gets a plain sound to play
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider { org.robolectric.shadows.ShadowMediaPlayer.MediaInfo() }
        val scanner = Robolectric.buildActivity(BarcodePackageItemsActivity::class.java).setup().get()
        val view = scanner.findViewById<DecoratedBarcodeView>(R.id.barcodeView).barcodeView
        // Reads BarcodeView's private callback field by reflection; calling it hands the screen a
        // decoded result without a camera.
        val callback = BarcodeView::class.java.getDeclaredField("callback").apply { isAccessible = true }.get(view) as BarcodeCallback
        callback.barcodeResult(BarcodeResult(Result("T-2", null, null, BarcodeFormat.CODE_128), null))
        // Next ends the T-2 item, so the type chosen after the second scan applies only to T-1.
        // The result has an empty type for T-2 and Kartong for T-1.
        AppHost.tap(scanner.findViewById(R.id.btnNext))
        callback.barcodeResult(BarcodeResult(Result("T-1", null, null, BarcodeFormat.CODE_128), null))
        AppHost.tap(scanner.findViewById(R.id.packageTypeContainer))
        choose(scanner, "type_tag", R.id.rdKartong, R.id.btnOK)
        AppHost.tap(scanner.findViewById(R.id.btnSave))
        // The !! fails the test if the result has no PACKAGES list.
        val scanned = shadowOf(scanner).resultIntent.getParcelableArrayListExtra<PackageItem>(BarcodePackageItemsActivity.PACKAGES)!!
        assertEquals(listOf("T-2", "T-1"), scanned.map { it.trackingReference })
        assertEquals(listOf("", "Kartong"), scanned.map { it.type })

        val screen = open(3, false)
        val group = group("T-1")
        // The presenter's container is set by hand, even though open() passed C-110.
        screen.getPresenter().containerId = "C-110"
        screen.getPresenter().packageGroups.add(group)
        screen.onPackageItemsClicked(group, 0, 1)
        AppHost.waitFor { screen.supportFragmentManager.findFragmentByTag("package_items") is PackageItemEditFragment }
        val items = screen.supportFragmentManager.findFragmentByTag("package_items") as PackageItemEditFragment
        // The scanner's two items come back as an activity result with code 441. T-1 is already in
        // the group, so only T-2 is added, giving T-1 then T-2.
        items.onActivityResult(441, Activity.RESULT_OK, Intent().putExtra(BarcodePackageItemsActivity.PACKAGES, scanned))
        assertEquals(listOf("T-1", "T-2"), group.packageItems.map { it.trackingReference })

        // Duplicate multiple on the first item: two copies with its tracking reference and type
        val list = items.requireView().findViewById<RecyclerView>(R.id.rvItems).apply { measure(0, 0); layout(0, 0, 1000, 2000) }
        // The popup entry at index 1 in the row's menu opens the duplicate screen.
        AppHost.tap(list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.ivMore))
        (shadowOf(AppHost.app).latestPopupWindow.contentView as ListView).let { it.performItemClick(it, 1, 1) }
        val copies = Robolectric.buildActivity(DuplicateMultiplePackageActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        AppHost.tap(copies.findViewById<EditText>(R.id.etCount))
        copies.findViewById<EditText>(R.id.etCount).setText("2")
        // Ticking both boxes copies the tracking reference and the type into each copy.
        AppHost.tap(copies.findViewById<CheckBox>(R.id.cbTrackingRef))
        AppHost.tap(copies.findViewById<CheckBox>(R.id.cbType))
        AppHost.tap(copies.findViewById(R.id.btnConfirm))
        // Two copies of row 0 are appended: [T-1/Kartong, T-2/empty] becomes four rows, the last
        // two being T-1/Kartong.
        items.onActivityResult(443, Activity.RESULT_OK, shadowOf(copies).resultIntent)
        assertEquals(listOf("T-1" to "Kartong", "T-2" to "", "T-1" to "Kartong", "T-1" to "Kartong"), group.packageItems.map { it.trackingReference to it.type })

        // a new item's type chosen in its row, whose type is still empty
        val form = items.requireView()
        // Adds a fifth row, at adapter position 4, with an empty type.
        AppHost.tap(form.findViewById(R.id.btnAddPackage))
        // Each lookup measures and lays the list out again, so the holder for position 4 exists
        // after rows were added.
        val row = { id: Int -> list.measure(0, 0); list.layout(0, 0, 1000, 2000); list.findViewHolderForAdapterPosition(4)!!.itemView.findViewById<View>(id) }
        AppHost.tap(row(R.id.packageTypeContainer))
        choose(screen, "type_tag", R.id.rdRing, R.id.btnOK)
        // OK in the type dialog writes Ring into the new item.
        assertEquals("Ring", group.packageItems[4].type)
        AppHost.tap(row(R.id.descriptionContainer))
        choose(screen, "description_tag", R.id.rdKok, R.id.tvCancel)
        // Cancel in the description dialog leaves the description empty.
        assertEquals("", group.packageItems[4].description)
        // Create multiple: the count, type and description go back to the list
        AppHost.tap(form.findViewById(R.id.btnCreateMultiple))
        val many = Robolectric.buildActivity(CreateMultiplePackageActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        AppHost.tap(many.findViewById(R.id.etCount))
        many.findViewById<EditText>(R.id.etCount).setText("3")
        AppHost.tap(many.findViewById(R.id.packageTypeContainer))
        choose(many, "type_tag", R.id.rdHelpall, R.id.btnOK)
        AppHost.tap(many.findViewById(R.id.descriptionContainer))
        choose(many, "description_tag", R.id.rdGips, R.id.btnOK)
        AppHost.tap(many.findViewById(R.id.btnConfirm))
        // Only the result extras are checked, and this result is not passed back to the fragment.
        // A missing count would read as getIntExtra's default of 0.
        shadowOf(many).resultIntent.let { assertEquals(listOf(3, "Helpall", "Gips"), listOf(it.getIntExtra(CreateMultiplePackageActivity.COUNT, 0),
                it.getStringExtra(CreateMultiplePackageActivity.TYPE), it.getStringExtra(CreateMultiplePackageActivity.DESCRIPTION))) }
        AppHost.tap(form.findViewById(R.id.btnScan))
        // If nothing was started, nextStartedActivity is null and reading component fails the
        // test.
        assertEquals(BarcodePackageItemsActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        // Done is tapped last, and nothing is checked after it.
        AppHost.tap(form.findViewById(R.id.btnDone))
    }

    /** Taps [ids] in turn in the selection dialog tagged [tag] that [activity] shows. */
    private fun choose(activity: FragmentActivity, tag: String, vararg ids: Int) {
        // Waits for the dialog fragment to be added; with no ids, that is all choose does.
        AppHost.waitFor { activity.supportFragmentManager.findFragmentByTag(tag) != null }
        // requireDialog throws if the fragment was added without a dialog.
        val dialog = (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).requireDialog()
        // The ids are tapped in the order given, for example a radio choice and then OK.
        ids.forEach { AppHost.tap(dialog.findViewById(it)) }
    }
}
