/*
 * Declares the Room database over fourteen entity tables and hands out one shared instance of it.
 * Callers get the instance from getAppDatabase and then reach each table through its DAO accessor.
 * Each DAO runs its own queries and transactions against that same instance.
 */
package se.melvaren.stc.android.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.simplemobiletools.calendar.pro.interfaces.EventTypesDao
import se.melvaren.stc.android.booking.calendar.weekview.model.Event
import se.melvaren.stc.android.booking.calendar.weekview.model.EventType
import se.melvaren.stc.android.database.dao.AvailableBookingTypeDAO
import se.melvaren.stc.android.database.dao.AvailableBookingTypeMeDAO
import se.melvaren.stc.android.database.dao.BookingDetailsDAO
import se.melvaren.stc.android.database.dao.CheckPointsBookingDAO
import se.melvaren.stc.android.database.dao.CheckpointsDAO
import se.melvaren.stc.android.database.dao.ContainerDAO
import se.melvaren.stc.android.database.dao.ContainerMeDAO
import se.melvaren.stc.android.database.dao.EventsDao
import se.melvaren.stc.android.database.dao.PermissionDAO
import se.melvaren.stc.android.database.dao.UnloadingAreaBookingDAO
import se.melvaren.stc.android.database.dao.UnloadingAreaDAO
import se.melvaren.stc.android.database.dao.UserDAO
import se.melvaren.stc.android.database.dao.WaitingAreaDAO
import se.melvaren.stc.android.database.entites.TableAvailableBookingType
import se.melvaren.stc.android.database.entites.TableAvailableBookingTypeMe
import se.melvaren.stc.android.database.entites.TableBookingDetails
import se.melvaren.stc.android.database.entites.TableBookingUnloadingArea
import se.melvaren.stc.android.database.entites.TableCheckPointsBooking
import se.melvaren.stc.android.database.entites.TableCheckpoint
import se.melvaren.stc.android.database.entites.TableContainer
import se.melvaren.stc.android.database.entites.TableContainerMe
import se.melvaren.stc.android.database.entites.TablePermission
import se.melvaren.stc.android.database.entites.TableUnloadingArea
import se.melvaren.stc.android.database.entites.TableUser
import se.melvaren.stc.android.database.entites.TableWaitingArea

/**
 * Room checks the stored schema against these entities, so a change to any entity's columns needs
 * a higher version number. Because exportSchema is false, no schema file is written for comparing
 * versions.
 */
@Database(
    entities = [TablePermission::class, TableUser::class, TableContainer::class, TableAvailableBookingType::class,
        TableContainerMe::class, TableUnloadingArea::class, TableAvailableBookingTypeMe::class, Event::class,
        EventType::class, TableWaitingArea::class, TableBookingUnloadingArea::class, TableCheckPointsBooking::class,
        TableBookingDetails::class, TableCheckpoint::class],
    version = 2,
    exportSchema = false
)
/**
 * Room supplies the implementing class, and each abstract accessor returns the DAO bound to this
 * database.
 */
abstract class STCDatabase : RoomDatabase() {
    abstract fun permissionDAO(): PermissionDAO
    abstract fun userDAO(): UserDAO
    abstract fun containerDAO(): ContainerDAO
    abstract fun availableBookingTypeDAO(): AvailableBookingTypeDAO
    abstract fun containerMeDAO(): ContainerMeDAO
    abstract fun availableBookingTypeMeDAO(): AvailableBookingTypeMeDAO
    abstract fun unloadingAreaDAO(): UnloadingAreaDAO
    abstract fun eventDAO(): EventsDao
    abstract fun eventTypeDAO(): EventTypesDao
    abstract fun waitingAreaDAO(): WaitingAreaDAO
    abstract fun unloadingAreaBookingDAO(): UnloadingAreaBookingDAO
    abstract fun checkpointsBookingDAO(): CheckPointsBookingDAO
    abstract fun bookingDetailsDAO(): BookingDetailsDAO
    abstract fun checkPointsDAO(): CheckpointsDAO

    companion object {
        /**
         * Volatile makes the fully built instance visible to other threads once it is assigned.
         * The unlocked first read of INSTANCE depends on this.
         */
        @Volatile
        private var INSTANCE: STCDatabase? = null

        // Adapters and presenters read the tables on the main thread. The tables are a cache
        // refilled at login, so an unknown older schema is dropped rather than migrated.
        fun getAppDatabase(context: Context): STCDatabase =
            INSTANCE ?: synchronized(this) {
                // INSTANCE is checked again inside the lock, so two threads that both pass the
                // first check still build only one database. Using applicationContext keeps the
                // singleton from holding on to an Activity.
                INSTANCE ?: Room.databaseBuilder(context.applicationContext, STCDatabase::class.java, "stc_database")
                    .allowMainThreadQueries()
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
