/*
 * Checks the app's database DAOs on the app that AppHost.start gives each test. setUp starts the
 * app first and only then takes the database from that app's service locator. Each test writes
 * rows through one DAO and reads them back through that DAO's queries. The queries look rows up by
 * name list, by container id, by visibility flag, or by waiting-area notification id.
 */
package se.melvaren.stc.android

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.melvaren.stc.android.booking.calendar.weekview.model.Event
import se.melvaren.stc.android.database.STCDatabase
import se.melvaren.stc.android.database.entites.TableAvailableBookingType
import se.melvaren.stc.android.database.entites.TablePermission
import se.melvaren.stc.android.database.entites.TableWaitingArea

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {

    private lateinit var database: STCDatabase

    @Before
    fun setUp() {
        // Must run before the database is read: start drops the app's singletons, so the locator
        // read next is the one this test's app builds.
        AppHost.start()
        database = AppHost.locator.database
    }

    @Test
    fun storedRowsComeBackUntilDeleted() {
        val dao = database.permissionDAO()
        // Two permission rows are inserted in this order, and the assertion below expects getAll
        // to return them in the same order.
        listOf("CONTAINER_READ", "USER_READ").forEach { dao.insert(TablePermission().apply { permissionName = it }) }
        assertEquals(listOf("CONTAINER_READ", "USER_READ"), dao.getAll().map { it.permissionName })
        dao.deleteAll()
        assertEquals(0, dao.getAll().size)
    }

    @Test
    fun bookingTypesAreReadPerContainer() {
        val dao = database.availableBookingTypeDAO()
        dao.insert(TableAvailableBookingType().apply { containerId = "C-1"; bookingType = "SLOT" })
        dao.insert(TableAvailableBookingType().apply { containerId = "C-1"; bookingType = "PASS" })
        // C-2 is a row of another container, which the lookup for C-1 must leave out; the expected
        // SLOT, PASS follows the order of insertion.
        dao.insert(TableAvailableBookingType().apply { containerId = "C-2"; bookingType = "BLC" })
        assertEquals(listOf("SLOT", "PASS"), dao.getBookingTypesByContainerId("C-1"))
    }

    @Test
    fun waitingAreaVisibilityIsUpdatedById() {
        val dao = database.waitingAreaDAO()
        listOf("A_Proposed", "B_Expected").forEach { id -> dao.insert(TableWaitingArea().apply { waitingAreaId = id; isShow = true }) }
        // Only B_Expected's flag is turned off, so getIsShow, which returns rows whose flag is
        // set, keeps only A_Proposed.
        dao.updateIsSet(false, "B_Expected")
        assertEquals(listOf("A_Proposed"), dao.getIsShow().map { it.waitingAreaId })
    }

    @Test
    fun eventsKeepTheirChatChannelAndUnreadCount() {
        val dao = database.eventDAO()
        dao.insertAll(listOf(Event(id = 7L, waNotificationId = "WA-1"), Event(id = 8L, waNotificationId = "WA-2")))
        // The channel id is set by event id 7, then the unread count is set by that channel id, so
        // both updates land on the event that WA-1 refers to.
        dao.updateChannelId("CH-1", 7L)
        dao.updateUnReadCount("CH-1", 3)
        val event = dao.getEventByWAId("WA-1").single()
        assertEquals("CH-1", event.channelId)
        assertEquals(3, event.unReadCount)
    }
}
