/*
 * Robolectric tests that drive the notification screens against the StcServer returned at sign-in,
 * whose JSON arrays the tests seed beforehand and read back afterwards. Each test covers one flow:
 * searching a day's notifications, picking a BLC container from the tree, saving a PASS booking,
 * updating a SLOT booking's package groups, and uploading package-group photos. Before each test,
 * setUp signs in, gives the shared root presenter one container, and builds a bare host activity.
 * A screen is started from the host (or from another screen), and the test then builds the
 * activity from the intent that the shadow recorded. Because results arrive asynchronously, every
 * check that depends on them polls through AppHost.waitFor instead of asserting at once.
 */
package se.melvaren.stc.android.notification

import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import se.melvaren.stc.android.AppHost
import se.melvaren.stc.android.R
import se.melvaren.stc.android.database.entites.TableAvailableBookingType
import se.melvaren.stc.android.database.entites.TableBookingUnloadingArea
import se.melvaren.stc.android.database.entites.TableCheckPointsBooking
import se.melvaren.stc.android.database.entites.TableContainer
import se.melvaren.stc.android.database.entites.TablePermission
import se.melvaren.stc.android.net.model.PackageGroup
import se.melvaren.stc.android.net.model.PackageItem
import se.melvaren.stc.android.notification.detail.NotificationDetailActivity
import se.melvaren.stc.android.notification.detail.SupplierSelectionActivity
import se.melvaren.stc.android.notification.detail.edit.PackageGroupEditFragment
import se.melvaren.stc.android.notification.detail.edit.PackageGroupPhotoModel
import se.melvaren.stc.android.notification.new_.NewNotificationActivity
import se.melvaren.stc.android.notification.overview.NotificationFragment
import se.melvaren.stc.android.notification.search.NotificationSearchActivity
import se.melvaren.stc.stubs.StcServer
import se.melvaren.stc.stubs.StcServer.Companion.arr
import se.melvaren.stc.stubs.StcServer.Companion.str

/** Notification search, the container tree of "New notification", PASS bookings,
 *  a SLOT booking's update with its package groups, package-group photo upload. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class NotificationFlowsTest {

    /**
     * Replaced in every setUp, so data seeded or written by one test never reaches the next.
     */
    private lateinit var server: StcServer
    /**
     * Only launches screens; its shadow records the intents they start, and tests build the next
     * activity from those intents.
     */
    private lateinit var host: FragmentActivity
    /**
     * All seeded arrival times and search ranges are set relative to this day.
     */
    private val day = "2030-05-14"
    /**
     * A getter, so it reads the token stored by setUp's sign-in each time it is used rather than a
     * value captured before sign-in.
     */
    private val token get() = AppHost.locator.spManager.userToken

    @Before
    fun setUp() {
        // Must run first: the presenter below is fetched through AppHost.locator, which the
        // sign-in has just used, and the token getter depends on it.
        server = startAsStaffAtBuildingA()
        // The shared root presenter is given one selected container, C-110 under C-100, whose
        // booking-type list holds BLC; screens opened later read it from here.
        NotificationRootPresenter.getInstance(AppHost.locator.bus, AppHost.locator.api, AppHost.locator.spManager).apply {
            selectedContainerId = "C-110"
            containers = arrayListOf(se.melvaren.stc.android.net.model.Container("C-110", "PROJECT", "C-100", "Building A", listOf("BLC")))
        }
        host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    }

    /**
     * Builds one notification and appends it to the server's notifications array through also,
     * which still returns the object. The id is carried into the plate, actor, group and item ids;
     * for example, N-2 gets plate P-N-2, which the search test later looks for on the detail
     * screen.
     */
    private fun notification(id: String, arrival: String, actual: String?, supplier: String) = JsonObject().apply {
        addProperty("containerId", "C-110"); addProperty("BLCNotificationID", id); addProperty("DestinationContainerID", "C-110")
        addProperty("DestinationContainer", "Building A"); addProperty("PlateNo", "P-$id"); addProperty("EstimatedArrival", arrival)
        // A null actual arrival is stored as a JSON null, so the key is still present in the
        // object.
        addProperty("ActualArrival", actual); addProperty("RelatedActorID", "A-$id"); addProperty("IsExpress", false); addProperty("PinCode", "654321")
        // The supplier name is interpolated into the single package group, and it is the text the
        // search screen filters on.
        add("PackageGroups", JsonParser.parseString("""[{"PackageGroupID":"PG-$id","Reference":"R","OrderNo":"O","SupplierName":"$supplier","StatusDescription":"CREATED",
            "PackageItems":[{"PackageItemID":"PI-$id","Height":1,"Width":1,"Length":1,"Weight":2,"Description":"Gips","TrackingReference":"T","PackageType":"Box","StatusDescription":"CREATED"}],"Images":[]}]"""))
        add("RequestedResources", com.google.gson.JsonArray()); add("Actors", com.google.gson.JsonArray())
        // Status follows the arrival: CREATED while actual is null, ARRIVED once it is set.
        addProperty("StatusDescription", if (actual == null) "CREATED" else "ARRIVED"); addProperty("IsStockOrder", false); addProperty("DeletedStatus", 0)
    }.also { server.array("notifications").add(it) }

    /**
     * Measures and lays out the list at 1000×2000 px on every poll until the holder for the
     * position is bound. Without this manual layout the holder can stay null, and the non-null
     * assertion on return would throw.
     */
    private fun holder(list: RecyclerView, position: Int): View {
        val exactly = { px: Int -> View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY) }
        AppHost.waitFor { list.measure(exactly(1000), exactly(2000)); list.layout(0, 0, 1000, 2000); list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * The ref argument becomes the tracking reference checked in the asserts. The default empty id
     * is what the tests use for items that are added rather than loaded.
     */
    private fun item(ref: String, id: String = "") = PackageItem(id, 1.0, 1.0, 1.0, 2.0, "Gips", ref, "Box", "", "CREATED")

    @Test
    fun searchListsTheDayFromTheDayBeforeFiltersBySupplierAndOpensTheDetail() {
        // Of the three, only N-1 and N-2 belong to the day: N-2 was expected the evening before
        // but arrived on the day, and N-3 was expected the day before and never arrived.
        notification("N-1", "${day}T10:00:00", null, "Acme")
        notification("N-2", "2030-05-13T22:00:00", "${day}T01:00:00", "Beta Bygg") // expected the day before, arrived on the day
        notification("N-3", "2030-05-13T10:00:00", null, "Gamma") // still expected the day before: not the day's
        // A headless fragment is attached because the search screen is opened from a fragment; the
        // intent it starts is then recorded on the host.
        val fragment = Fragment()
        host.supportFragmentManager.beginTransaction().add(fragment, "f").commitNow()
        NotificationSearchActivity.open(fragment, day, "C-110")
        val search = Robolectric.buildActivity(NotificationSearchActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val list = search.findViewById<RecyclerView>(R.id.rvItems)
        // Two rows, N-1 and N-2: a notification is counted by its actual arrival when it has one.
        AppHost.waitFor { list.adapter!!.itemCount == 2 }
        // The filter is lowercase, while the supplier it must match starts with a capital letter,
        // so a single remaining row shows the match ignores case.
        search.findViewById<EditText>(R.id.etSearch).setText("beta")
        AppHost.waitFor { list.adapter!!.itemCount == 1 }
        // Row 0 of the filtered list is the only match, N-2.
        holder(list, 0).performClick()
        AppHost.waitFor { shadowOf(search).peekNextStartedActivity() != null }
        val next = shadowOf(search).nextStartedActivity
        assertEquals(NotificationDetailActivity::class.java.name, next.component!!.className)
        val detail = Robolectric.buildActivity(NotificationDetailActivity::class.java, next).setup().get()
        // The detail shows plate P-N-2, proving it opened the notification that was clicked.
        AppHost.waitFor { AppHost.texts(detail).contains("P-N-2") }
    }

    @Test
    fun newNotificationOpensTheContainerTreeWhoseBlcContainerGoesToTheForm() {
        val db = AppHost.locator.database!!
        // Each row is id, parent, type, description, then booking types; drop(4) leaves only the
        // types. The tree is Site over Building A over two floors, and only Floor 1 (C-111) can
        // take BLC.
        listOf(listOf("C-100", null, "AREA", "Site"), listOf("C-110", "C-100", "PROJECT", "Building A"),
                listOf("C-111", "C-110", "FLOOR", "Floor 1", "BLC"), listOf("C-112", "C-110", "FLOOR", "Floor 2")).forEach { c ->
            db.containerDAO()!!.insert(TableContainer().apply { containerId = c[0]; parentContainerID = c[1]; containerType = c[2]; description = c[3] })
            c.drop(4).forEach { t -> db.availableBookingTypeDAO()!!.insert(TableAvailableBookingType().apply { containerId = c[0]; bookingType = t }) }
        }
        AppHost.locator.api.getPermissions(token).blockingFirst().forEach { db.permissionDAO()!!.insert(TablePermission().apply { permissionName = it }) } // stored as at sign-in
        val overview = NotificationFragment.getInstance("2030-05-20") // its own day: overview presenters are kept per day
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, overview).commitNow()
        val button = overview.requireView().findViewById<Button>(R.id.btnNewNotification)
        // Idling the main looper for 20 ms on each poll lets posted UI work run while the test
        // waits for the button.
        AppHost.waitFor { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20)); button.isEnabled && button.height > 0 } // enabled and laid out
        AppHost.tap(button)
        AppHost.waitFor { shadowOf(host).peekNextStartedActivity() != null }
        val tree = Robolectric.buildActivity(ContainerTreeSelectionFullActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        // The two rows are the floors under C-110, as the checks that follow on rows 0 and 1 show.
        AppHost.waitFor { tree.findViewById<RecyclerView>(R.id.rvItems)?.adapter?.itemCount == 2 } // the tree's fragment comes with the presenter's message
        val list = tree.findViewById<RecyclerView>(R.id.rvItems)
        // Floor 2 has no BLC booking type, so its row offers no check box.
        assertEquals(View.GONE, holder(list, 1).findViewById<CheckBox>(R.id.check).visibility)
        // Checks Floor 1 (C-111), the only selectable row, before confirming.
        holder(list, 0).findViewById<CheckBox>(R.id.check).performClick()
        AppHost.tap(tree.findViewById(R.id.btnConfirm))
        AppHost.waitFor { shadowOf(tree).peekNextStartedActivity() != null }
        val next = shadowOf(tree).nextStartedActivity
        // The form receives the checked container's id through this intent extra.
        assertEquals("C-111", next.getStringExtra(NewNotificationActivity.INITIAL_CONTAINER_ID))
        val form = Robolectric.buildActivity(NewNotificationActivity::class.java, next).setup().get()
        assertEquals("Floor 1", form.findViewById<TextView>(R.id.tvContainer).text.toString())
        // The container type given to the form's presenter is the booking type stored for C-111.
        assertEquals("BLC", form.getPresenter().selectedContainerType)
    }

    /**
     * The type argument picks the booking kind: the PASS test passes 2 and the SLOT tests pass 1.
     * A null actor opens a new booking, and a fetched actor opens an update of that actor. The
     * recipient fields are filled in, so saves fail only on what each test leaves out.
     */
    private fun booking(type: Int, actor: se.melvaren.stc.android.net.model.ActorSearch? = null): NewNotificationActivity {
        NewNotificationActivity.open(host, "C-100", "C-110", "Building A", arrayListOf(), true, type, actor, day)
        val screen = Robolectric.buildActivity(NewNotificationActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        screen.findViewById<EditText>(R.id.etRecipientName).setText("Erik Berg")
        screen.findViewById<EditText>(R.id.etRecipientCompany).setText("Carrier AB")
        screen.findViewById<EditText>(R.id.etRecipientPhone).setText("+46 70 000")
        val at = DateTime.parse("${day}T08:00:00")
        // Sets the presenter's date fields directly instead of through pickers, giving a window
        // from 08:00 to 09:00 on the day.
        screen.getPresenter().apply { date = at; fromDate = at; fromTime = at; toDate = at; toTime = at.plusHours(1) }
        return screen
    }

    @Test
    fun aPassBookingNeedsCheckpointsAndIsStoredWithThem() {
        val screen = booking(2)
        // Counting first lets the later wait detect exactly one new actor.
        val before = server.objects("actors").size
        screen.findViewById<Button>(R.id.btnSave).performClick()
        // The first save has no checkpoints, and the later wait for exactly one new actor shows it
        // stored nothing.
        AppHost.waitFor { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.select_checkpoints) }
        // A single checkpoint, CP-1 on C-110, is enough for the second save to go through.
        screen.getPresenter().selectedCheckpoinst = arrayListOf(TableCheckPointsBooking(0, "CP-1", "C-110", null, "Gate 1", "North gate", null, true, true))
        screen.findViewById<Button>(R.id.btnSave).performClick()
        AppHost.waitFor { server.objects("actors").size == before + 1 }
        val actor = server.objects("actors").last()
        assertEquals("PASS", actor.str("ActorType"))
        assertEquals("CP-1", actor.arr("AccessSets")[0].asJsonObject.str("CheckPointID"))
        // The stored PIN must be exactly six digits.
        assertTrue(actor.str("PinCode")!!.matches(Regex("\\d{6}")))
        AppHost.waitFor { screen.isFinishing }
    }

    @Test
    fun updatingASlotBookingSyncsItsPackageGroupsAndItems() {
        // A-400 exists in the server data before the test starts. It gets two groups: PG-1 with
        // items T-1 and T-2, and PG-2 with no items.
        val stored = server.objects("actors").first { it.str("ActorID") == "A-400" }
        stored.add("PackageGroups", JsonParser.parseString("""[
            {"PackageGroupID":"PG-1","Reference":"REF-1","OrderNo":"O1","SupplierName":"Acme","StatusDescription":"CREATED","Images":[],"PackageItems":[
              {"PackageItemID":"PI-1","Height":1,"Width":1,"Length":1,"Weight":2,"Description":"Gips","TrackingReference":"T-1","PackageType":"Box","StatusDescription":"CREATED"},
              {"PackageItemID":"PI-2","Height":1,"Width":1,"Length":1,"Weight":2,"Description":"Gips","TrackingReference":"T-2","PackageType":"Box","StatusDescription":"CREATED"}]},
            {"PackageGroupID":"PG-2","Reference":"REF-2","OrderNo":"O2","SupplierName":"Beta","StatusDescription":"CREATED","Images":[],"PackageItems":[]}]"""))
        // Fetched through the API, so the booking screen starts from the groups just stored.
        val actor = AppHost.locator.api.getActorSearch(token, "A-400").blockingFirst()
        val screen = booking(1, actor)
        // The saved actor's first access set must carry this unloading area.
        screen.getPresenter().selectedUnloadinArea = TableBookingUnloadingArea(UnloadingAreaID = "UA-3", containerId = "C-110", shortDescription = "D3")
        repeat(2) { // in, back, and in again: the booking's groups are there once
            if (it == 1) screen.onBackPressed()
            AppHost.waitFor { screen.supportFragmentManager.findFragmentByTag("package_groups") == null }
            screen.findViewById<Button>(R.id.btnPackageGroups).performClick()
            AppHost.waitFor { screen.supportFragmentManager.findFragmentByTag("package_groups") is PackageGroupEditFragment }
        }
        // The edits are: rename group 0, drop T-2, change T-1's weight to 7, add T-3, delete PG-2
        // and add a group REF-3 holding T-4. The expected outcome is groups REF-1b and REF-3, with
        // items T-1 (weight 7) and T-3, then T-4.
        val groups = screen.getPresenter().packageGroups
        groups[0].reference = "REF-1b"
        (groups[0].packageItems as MutableList).apply { removeAt(1); this[0].weight = 7.0; add(item("T-3")) }
        screen.deletePackageGroup(groups[1])
        screen.addPackageGroup(PackageGroup("", null, "REF-3", "O3", "Gamma", "CREATED", mutableListOf(item("T-4")),
                arrayListOf(), emptyList(), "g3", arrayListOf(), linkedSetOf(), arrayListOf(), linkedSetOf()))
        val form = (screen.supportFragmentManager.findFragmentByTag("package_groups") as PackageGroupEditFragment).requireView()
        // each of the group's buttons asks first
        listOf(R.id.create to "create_package_group", R.id.duplicate to "duplicate_package_group", R.id.delete to "delete_package_group").forEach { (id, tag) ->
            AppHost.tap(form.findViewById(id))
            // Each dialog is left unanswered, and the saved groups checked below show that none of
            // these actions took effect.
            AppHost.waitFor { screen.supportFragmentManager.findFragmentByTag(tag) != null }
        }
        AppHost.tap(form.findViewById(R.id.tvSupplier))
        // The supplier picker is only checked as started; it is never built.
        assertEquals(SupplierSelectionActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        AppHost.tap(form.findViewById(R.id.btnSave))
        AppHost.waitFor { screen.isFinishing }
        // Read from the stored actor object itself, which the save rewrote in place.
        val saved = stored.arr("PackageGroups").map { it.asJsonObject }
        assertEquals(listOf("REF-1b", "REF-3"), saved.map { it.str("Reference") })
        val items = saved[0].arr("PackageItems").map { it.asJsonObject }
        assertEquals(listOf("T-1", "T-3"), items.map { it.str("TrackingReference") })
        assertEquals(7.0, items[0].get("Weight").asDouble, 0.0)
        assertEquals(listOf("T-4"), saved[1].arr("PackageItems").map { it.asJsonObject.str("TrackingReference") })
        assertEquals("UA-3", stored.arr("AccessSets")[0].asJsonObject.str("UnloadingAreaID"))
    }

    @Test
    fun photosOfABookingsPackageGroupsAreUploadedOnceAndJoinedToTheirGroups() {
        val stored = server.objects("actors").first { it.str("ActorID") == "A-400" } // one group, PG-A-400
        // A four-byte file under the app's external pictures folder stands for a taken photo; both
        // photos below point to it.
        val photo = java.io.File(AppHost.app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "pg/photo-1.jpg")
        photo.parentFile!!.mkdirs(); photo.writeBytes(byteArrayOf(1, 2, 3, 4))
        val screen = booking(1, AppHost.locator.api.getActorSearch(token, "A-400").blockingFirst())
        screen.getPresenter().selectedUnloadinArea = TableBookingUnloadingArea(UnloadingAreaID = "UA-1", containerId = "C-110", shortDescription = "D1")
        screen.findViewById<Button>(R.id.btnPackageGroups).performClick()
        AppHost.waitFor { screen.supportFragmentManager.findFragmentByTag("package_groups") is PackageGroupEditFragment }
        AppHost.tap(screen.supportFragmentManager.findFragmentByTag("package_groups")!!.requireView().findViewById(R.id.btnPackages))
        AppHost.waitFor { screen.supportFragmentManager.findFragmentByTag("package_items") != null } // the group's items open
        // A goods photo goes on the existing group, PG-A-400, while the items fragment is open.
        screen.getPresenter().packageGroups[0].goodsImages = arrayListOf(PackageGroupPhotoModel("goods-1.jpg", photo.path, true))
        // The new group carries a document photo in a different slot of its constructor from the
        // goods photo above.
        screen.addPackageGroup(PackageGroup("", null, "REF-3", "O3", "Gamma", "CREATED", mutableListOf(item("T-4")), arrayListOf(), emptyList(), "g3",
                arrayListOf(), linkedSetOf(), arrayListOf(PackageGroupPhotoModel("doc-1.jpg", photo.path, true)), linkedSetOf()))
        // Saves directly as a booking update, without a tap on the save button.
        screen.saveNotification(isBooking = true, isUpdate = true)
        val groups = { stored.arr("PackageGroups").map { it.asJsonObject } }
        // Waits until both groups are stored and each holds exactly one image.
        AppHost.waitFor { groups().size == 2 && groups().all { it.arr("Images").size() == 1 } }
        val images = groups().map { it.arr("Images")[0].asJsonObject }
        // Goods photos are stored with type "1" and document photos with type "2", in group order.
        assertEquals(listOf("goods-1.jpg" to "1", "doc-1.jpg" to "2"), images.map { it.str("FileName") to it.str("Type") })
        val files = server.objects("files")
        // Each photo produced exactly one file record, tagged with its group image kind. The list
        // is sorted because the upload order is not fixed.
        assertEquals(listOf("PACKAGEGROUP_GOODS", "PACKAGEGROUP_DOCUMENT"), files.mapNotNull { it.str("Type") }.sortedDescending())
        // A stored image's path is "files/", then the upload's folder path, then the file name.
        assertEquals("files/" + files.first { it.str("ImageName") == "doc-1.jpg" }.str("FolderPath") + "/doc-1.jpg", images[1].str("Path"))
        assertEquals("AQIDBA==", files[0].str("content"))
    }
}
