/*
 * Backs STCDatabase with fourteen SQLite tables. It builds the open helper, whose delegate
 * creates, drops, validates and opens those tables; sets up an invalidation tracker over the same
 * tables; and hands out lazily created DAOs. When a file is opened, RoomOpenHelper either runs
 * createAllTables and onCreate on a new file or validates an existing one through
 * onValidateSchema, and onOpen then stores the connection and starts tracking. Every DAO is built
 * with this object, so all of them share its connection, transactions and tracker. The table list
 * is repeated in five methods, which must change together.
 */
package se.melvaren.stc.android.database;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.simplemobiletools.calendar.pro.interfaces.EventTypesDao;
import com.simplemobiletools.calendar.pro.interfaces.EventTypesDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.melvaren.stc.android.database.dao.AvailableBookingTypeDAO;
import se.melvaren.stc.android.database.dao.AvailableBookingTypeDAO_Impl;
import se.melvaren.stc.android.database.dao.AvailableBookingTypeMeDAO;
import se.melvaren.stc.android.database.dao.AvailableBookingTypeMeDAO_Impl;
import se.melvaren.stc.android.database.dao.BookingDetailsDAO;
import se.melvaren.stc.android.database.dao.BookingDetailsDAO_Impl;
import se.melvaren.stc.android.database.dao.CheckPointsBookingDAO;
import se.melvaren.stc.android.database.dao.CheckPointsBookingDAO_Impl;
import se.melvaren.stc.android.database.dao.CheckpointsDAO;
import se.melvaren.stc.android.database.dao.CheckpointsDAO_Impl;
import se.melvaren.stc.android.database.dao.ContainerDAO;
import se.melvaren.stc.android.database.dao.ContainerDAO_Impl;
import se.melvaren.stc.android.database.dao.ContainerMeDAO;
import se.melvaren.stc.android.database.dao.ContainerMeDAO_Impl;
import se.melvaren.stc.android.database.dao.EventsDao;
import se.melvaren.stc.android.database.dao.EventsDao_Impl;
import se.melvaren.stc.android.database.dao.PermissionDAO;
import se.melvaren.stc.android.database.dao.PermissionDAO_Impl;
import se.melvaren.stc.android.database.dao.UnloadingAreaBookingDAO;
import se.melvaren.stc.android.database.dao.UnloadingAreaBookingDAO_Impl;
import se.melvaren.stc.android.database.dao.UnloadingAreaDAO;
import se.melvaren.stc.android.database.dao.UnloadingAreaDAO_Impl;
import se.melvaren.stc.android.database.dao.UserDAO;
import se.melvaren.stc.android.database.dao.UserDAO_Impl;
import se.melvaren.stc.android.database.dao.WaitingAreaDAO;
import se.melvaren.stc.android.database.dao.WaitingAreaDAO_Impl;

/**
 * Each DAO getter below returns the same cached instance for the life of this object. All fourteen
 * getters synchronize on this object while building their DAO for the first time.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class STCDatabase_Impl extends STCDatabase {
  // Null until permissionDAO() first runs. It is volatile so that the unlocked first read in the
  // getter sees either null or a fully constructed instance, never a partly built one.
  private volatile PermissionDAO _permissionDAO;

  // Cached by userDAO() under the same double-checked scheme as every other DAO field here.
  private volatile UserDAO _userDAO;

  // Set once by containerDAO(); after that the getter returns it without taking the lock.
  private volatile ContainerDAO _containerDAO;

  // Filled lazily by availableBookingTypeDAO().
  private volatile AvailableBookingTypeDAO _availableBookingTypeDAO;

  // Filled lazily by containerMeDAO(). It is separate from the container DAO field, although the
  // two tables share one column layout.
  private volatile ContainerMeDAO _containerMeDAO;

  // Filled lazily by availableBookingTypeMeDAO().
  private volatile AvailableBookingTypeMeDAO _availableBookingTypeMeDAO;

  // Filled lazily by unloadingAreaDAO().
  private volatile UnloadingAreaDAO _unloadingAreaDAO;

  // Filled lazily by eventDAO(), a getter whose name differs from this field's name.
  private volatile EventsDao _eventsDao;

  // Filled lazily by eventTypeDAO().
  private volatile EventTypesDao _eventTypesDao;

  // Filled lazily by waitingAreaDAO().
  private volatile WaitingAreaDAO _waitingAreaDAO;

  // Filled lazily by unloadingAreaBookingDAO().
  private volatile UnloadingAreaBookingDAO _unloadingAreaBookingDAO;

  // Filled lazily by checkpointsBookingDAO().
  private volatile CheckPointsBookingDAO _checkPointsBookingDAO;

  // Filled lazily by bookingDetailsDAO().
  private volatile BookingDetailsDAO _bookingDetailsDAO;

  // Filled lazily by checkPointsDAO(), which is spelled differently from checkpointsBookingDAO().
  private volatile CheckpointsDAO _checkpointsDAO;

  // The RoomDatabase base class calls this while initializing to obtain the helper that opens the
  // file. That helper is what getOpenHelper() later returns, and clearAllTables relies on it.
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate carries schema version 2. The two strings after the delegate are the hashes
    // RoomOpenHelper compares with the row in room_master_table. A new file gets createAllTables
    // then onCreate. An older version gets onPreMigrate, the migrations, onValidateSchema and
    // onPostMigrate, or dropAllTables and createAllTables when the migration is destructive. Every
    // open ends in onOpen.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      // Runs on an empty file, and again after dropAllTables in a destructive migration. Each
      // CREATE must match the column map that onValidateSchema builds for the same table, or a
      // later validation fails.
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // AUTOINCREMENT on an INTEGER PRIMARY KEY makes SQLite assign ids above the largest ever
        // used, tracked in sqlite_sequence, so ids of deleted rows are not reused. The same holds
        // for every table below that declares it.
        db.execSQL("CREATE TABLE IF NOT EXISTS `permission` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `permission_name` TEXT)");
        // Apart from the id key, all eight user columns are nullable TEXT, so a row may be stored
        // with any of them missing.
        db.execSQL("CREATE TABLE IF NOT EXISTS `user` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `UserID` TEXT, `FirstName` TEXT, `LastName` TEXT, `UserName` TEXT, `RelatedActorID` TEXT, `Company` TEXT, `Phone` TEXT, `Culture` TEXT)");
        // container and container_me below share exactly these six columns but remain separate
        // tables, each validated, tracked and cleared on its own.
        db.execSQL("CREATE TABLE IF NOT EXISTS `container` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ContainerID` TEXT, `ContainerType` TEXT, `ParentContainerID` TEXT, `Description` TEXT, `AvailableBookingTypes` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `available_booking_type` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ContainerID` TEXT, `BookingType` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `container_me` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ContainerID` TEXT, `ContainerType` TEXT, `ParentContainerID` TEXT, `Description` TEXT, `AvailableBookingTypes` TEXT)");
        // IsActive and MaxPassages are nullable INTEGER columns here. onValidateSchema checks them
        // with the same type and nullability.
        db.execSQL("CREATE TABLE IF NOT EXISTS `unloading_area` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `UnloadingAreaID` TEXT, `ContainerID` TEXT, `Description` TEXT, `ShortDescription` TEXT, `Color` TEXT, `GeoLocation` TEXT, `ExtendedInfo` TEXT, `IsActive` INTEGER, `MaxPassages` INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `available_booking_type_me` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ContainerID` TEXT, `BookingType` TEXT)");
        // eventId is the only primary key column and is a nullable INTEGER, so it acts as an alias
        // for the SQLite rowid. Inserting a row with a null eventId gets the next rowid, for
        // example 8 when the largest existing eventId is 7. Most other columns are NOT NULL, so an
        // insert lacking any of them fails with a constraint error.
        db.execSQL("CREATE TABLE IF NOT EXISTS `events` (`start_ts` INTEGER NOT NULL, `end_ts` INTEGER NOT NULL, `title` TEXT NOT NULL, `location` TEXT NOT NULL, `description` TEXT NOT NULL, `repeat_interval` INTEGER NOT NULL, `repeat_rule` INTEGER NOT NULL, `repeat_limit` INTEGER NOT NULL, `attendees` TEXT NOT NULL, `import_id` TEXT NOT NULL, `time_zone` TEXT NOT NULL, `flags` INTEGER NOT NULL, `event_type` INTEGER NOT NULL, `parent_id` INTEGER NOT NULL, `last_updated` INTEGER NOT NULL, `source` TEXT NOT NULL, `eventId` INTEGER, `name` TEXT NOT NULL, `pin` TEXT, `supplier` TEXT NOT NULL, `reference` TEXT NOT NULL, `bookedBy` TEXT NOT NULL, `mAdditionalInfo` TEXT NOT NULL, `alldayValueOne` TEXT NOT NULL, `allDayValueTwo` TEXT NOT NULL, `ActorType` TEXT NOT NULL, `Time` TEXT NOT NULL, `mColor` TEXT NOT NULL, `mAllDay` INTEGER NOT NULL, `isImaageAvailable` INTEGER NOT NULL, `mIsNotification` INTEGER NOT NULL, `resources` TEXT, `unloadingAreaId` TEXT, `objectList` TEXT NOT NULL, `supplierName` TEXT, `waitingAreaName` TEXT, `unReadCount` INTEGER, `status` TEXT, `relatedActor` TEXT, `isWANotification` INTEGER NOT NULL, `actorId` TEXT, `waNotificationId` TEXT, `referenceCode` TEXT, `ChannelId` TEXT, `GroupId` TEXT, `tentativeActor` TEXT, `color` INTEGER NOT NULL, PRIMARY KEY(`eventId`))");
        // This index has to exist because onValidateSchema lists it among the expected indices for
        // events. Without this statement, validation of the events table would report a mismatch.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_events_eventId` ON `events` (`eventId`)");
        // id is declared without NOT NULL, which matches the false not-null flag the validator
        // expects. As a rowid alias with AUTOINCREMENT, it still receives a number when a row is
        // inserted with a null id.
        db.execSQL("CREATE TABLE IF NOT EXISTS `event_types` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `title` TEXT NOT NULL, `color` INTEGER NOT NULL, `caldav_calendar_id` INTEGER NOT NULL, `caldav_display_name` TEXT NOT NULL, `caldav_email` TEXT NOT NULL)");
        // Required by the index set that onValidateSchema builds for event_types.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_event_types_id` ON `event_types` (`id`)");
        // The exact name waitingArea is repeated in dropAllTables, the validator, the tracker list
        // and clearAllTables, so renaming the table means changing all of them.
        db.execSQL("CREATE TABLE IF NOT EXISTS `waitingArea` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `WaitingAreaId` TEXT, `Description` TEXT, `Background` INTEGER, `TextColor` INTEGER, `isShow` INTEGER)");
        // Differs from unloading_area: MaxPassages is TEXT here, and isShow takes the place of
        // ExtendedInfo. The validator expects exactly these types.
        db.execSQL("CREATE TABLE IF NOT EXISTS `unloading_area_booking` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `UnloadingAreaID` TEXT, `ContainerID` TEXT, `Description` TEXT, `ShortDescription` TEXT, `GeoLocation` TEXT, `Color` TEXT, `IsActive` INTEGER, `MaxPassages` TEXT, `isShow` INTEGER)");
        // CheckpointID and ContainerID are NOT NULL, as are both direction flags, so inserting a
        // checkpoint booking without any of them fails.
        db.execSQL("CREATE TABLE IF NOT EXISTS `checkpoints_booking` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `CheckpointID` TEXT NOT NULL, `ContainerID` TEXT NOT NULL, `ParentCheckpointID` TEXT, `Name` TEXT, `CommonName` TEXT, `GeoLocation` TEXT, `DirectionInEnabled` INTEGER NOT NULL, `DirectionOutEnabled` INTEGER NOT NULL)");
        // The key is the TEXT column Id, which is not a rowid alias, so every row needs a
        // caller-supplied non-null Id. A second insert with the same Id conflicts with the first.
        db.execSQL("CREATE TABLE IF NOT EXISTS `booking_details` (`Id` TEXT NOT NULL, `text` TEXT, `isBold` INTEGER, `isShow` INTEGER, PRIMARY KEY(`Id`))");
        // Holds the same first nine columns as checkpoints_booking plus four nullable extras. The
        // two tables are otherwise independent.
        db.execSQL("CREATE TABLE IF NOT EXISTS `checkpoints` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `CheckpointID` TEXT NOT NULL, `ContainerID` TEXT NOT NULL, `ParentCheckpointID` TEXT, `Name` TEXT, `CommonName` TEXT, `GeoLocation` TEXT, `DirectionInEnabled` INTEGER NOT NULL, `DirectionOutEnabled` INTEGER NOT NULL, `Shortname` TEXT, `ReferenceCode` TEXT, `IsSubscribedToWarning` INTEGER, `IsSubscribedToCritical` INTEGER)");
        // room_master_table holds one row, id 42, whose identity_hash RoomOpenHelper reads on each
        // open and compares with the hash given to its constructor. dropAllTables does not list
        // this table, so a destructive rebuild leaves it in place.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE overwrites any row already stored under id 42. After a fresh create or
        // a destructive rebuild, the stored hash therefore equals the current one, and the next
        // open passes the identity check.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '613156b630925c4df3747414d5d945b9')");
      }

      // Called for destructive migrations. Every data table is dropped and RoomOpenHelper then
      // recreates them through createAllTables, so all rows are lost. No table declares a foreign
      // key, so the drop order does not matter.
      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `permission`");
        db.execSQL("DROP TABLE IF EXISTS `user`");
        db.execSQL("DROP TABLE IF EXISTS `container`");
        db.execSQL("DROP TABLE IF EXISTS `available_booking_type`");
        db.execSQL("DROP TABLE IF EXISTS `container_me`");
        db.execSQL("DROP TABLE IF EXISTS `unloading_area`");
        db.execSQL("DROP TABLE IF EXISTS `available_booking_type_me`");
        db.execSQL("DROP TABLE IF EXISTS `events`");
        db.execSQL("DROP TABLE IF EXISTS `event_types`");
        db.execSQL("DROP TABLE IF EXISTS `waitingArea`");
        db.execSQL("DROP TABLE IF EXISTS `unloading_area_booking`");
        db.execSQL("DROP TABLE IF EXISTS `checkpoints_booking`");
        db.execSQL("DROP TABLE IF EXISTS `booking_details`");
        db.execSQL("DROP TABLE IF EXISTS `checkpoints`");
        // mCallbacks holds the callbacks registered on the database and is null when none were
        // added. Each callback learns of the data loss only after all the tables are gone.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      // Runs only for a newly created file, after createAllTables, so registered callbacks can
      // seed or inspect the empty tables.
      @Override
      public void onCreate(SupportSQLiteDatabase db) {
        if (mCallbacks != null) {
          // Callbacks are invoked in registration order, by index, over the list as it stood when
          // the loop began.
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // The connection is stored and the invalidation tracker initialized before any user
        // callback runs. By the time an onOpen callback fires, the database is set up for change
        // tracking.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            // Runs after the tracker setup above, on every open, including opens of files that
            // needed no migration.
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      // Runs before any migration step and removes Room's FTS content-sync triggers. None of the
      // tables created here is an FTS table.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      // There is nothing to restore after migration, because createAllTables defines no triggers
      // or views.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
      }

      // Runs after migrations. RoomOpenHelper also calls it when opening a file that has tables
      // but no room_master_table row. For each table it builds the expected TableInfo, reads the
      // real one with TableInfo.read and compares the two. The first mismatch returns false with
      // an Expected/Found message naming the table and its entity class, and RoomOpenHelper then
      // fails the open. Tables are checked in createAllTables order, which decides only which
      // mismatch gets reported.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        // The Column arguments are: name, declared type, not-null flag, position within the
        // primary key (0 when not part of it), default value and origin. Here id is INTEGER, not
        // null, and the first and only key column. The map's initial capacity equals the column
        // count and only sizes the map.
        final HashMap<String, TableInfo.Column> _columnsPermission = new HashMap<String, TableInfo.Column>(2);
        _columnsPermission.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPermission.put("permission_name", new TableInfo.Column("permission_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // permission declares no foreign keys or indices, so both expected sets are empty.
        final HashSet<TableInfo.ForeignKey> _foreignKeysPermission = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPermission = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPermission = new TableInfo("permission", _columnsPermission, _foreignKeysPermission, _indicesPermission);
        final TableInfo _existingPermission = TableInfo.read(db, "permission");
        // TableInfo.equals compares columns by name, type affinity, nullability and primary key
        // position, together with foreign keys and indices. A mismatch ends validation at once,
        // and later tables are not checked in this pass.
        if (!_infoPermission.equals(_existingPermission)) {
          // The message carries both table descriptions, so the failure text shows which column or
          // index differs.
          return new RoomOpenHelper.ValidationResult(false, "permission(se.melvaren.stc.android.database.entites.TablePermission).\n"
                  + " Expected:\n" + _infoPermission + "\n"
                  + " Found:\n" + _existingPermission);
        }
        // user has nine columns, all nullable TEXT except the id key, which is why the capacity
        // hint is 9.
        final HashMap<String, TableInfo.Column> _columnsUser = new HashMap<String, TableInfo.Column>(9);
        _columnsUser.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("UserID", new TableInfo.Column("UserID", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("FirstName", new TableInfo.Column("FirstName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("LastName", new TableInfo.Column("LastName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("UserName", new TableInfo.Column("UserName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("RelatedActorID", new TableInfo.Column("RelatedActorID", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("Company", new TableInfo.Column("Company", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("Phone", new TableInfo.Column("Phone", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("Culture", new TableInfo.Column("Culture", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUser = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUser = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUser = new TableInfo("user", _columnsUser, _foreignKeysUser, _indicesUser);
        final TableInfo _existingUser = TableInfo.read(db, "user");
        if (!_infoUser.equals(_existingUser)) {
          return new RoomOpenHelper.ValidationResult(false, "user(se.melvaren.stc.android.database.entites.TableUser).\n"
                  + " Expected:\n" + _infoUser + "\n"
                  + " Found:\n" + _existingUser);
        }
        // container is checked against the same six-column layout that container_me is checked
        // against below.
        final HashMap<String, TableInfo.Column> _columnsContainer = new HashMap<String, TableInfo.Column>(6);
        _columnsContainer.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContainer.put("ContainerID", new TableInfo.Column("ContainerID", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContainer.put("ContainerType", new TableInfo.Column("ContainerType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContainer.put("ParentContainerID", new TableInfo.Column("ParentContainerID", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContainer.put("Description", new TableInfo.Column("Description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContainer.put("AvailableBookingTypes", new TableInfo.Column("AvailableBookingTypes", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysContainer = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesContainer = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoContainer = new TableInfo("container", _columnsContainer, _foreignKeysContainer, _indicesContainer);
        final TableInfo _existingContainer = TableInfo.read(db, "container");
        if (!_infoContainer.equals(_existingContainer)) {
          return new RoomOpenHelper.ValidationResult(false, "container(se.melvaren.stc.android.database.entites.TableContainer).\n"
                  + " Expected:\n" + _infoContainer + "\n"
                  + " Found:\n" + _existingContainer);
        }
        // available_booking_type has three columns, and only id is not null.
        final HashMap<String, TableInfo.Column> _columnsAvailableBookingType = new HashMap<String, TableInfo.Column>(3);
        _columnsAvailableBookingType.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAvailableBookingType.put("ContainerID", new TableInfo.Column("ContainerID", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAvailableBookingType.put("BookingType", new TableInfo.Column("BookingType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAvailableBookingType = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAvailableBookingType = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAvailableBookingType = new TableInfo("available_booking_type", _columnsAvailableBookingType, _foreignKeysAvailableBookingType, _indicesAvailableBookingType);
        final TableInfo _existingAvailableBookingType = TableInfo.read(db, "available_booking_type");
        if (!_infoAvailableBookingType.equals(_existingAvailableBookingType)) {
          return new RoomOpenHelper.ValidationResult(false, "available_booking_type(se.melvaren.stc.android.database.entites.TableAvailableBookingType).\n"
                  + " Expected:\n" + _infoAvailableBookingType + "\n"
                  + " Found:\n" + _existingAvailableBookingType);
        }
        // container_me repeats the container layout exactly under its own table name, so a change
        // to one does not alter the other.
        final HashMap<String, TableInfo.Column> _columnsContainerMe = new HashMap<String, TableInfo.Column>(6);
        _columnsContainerMe.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContainerMe.put("ContainerID", new TableInfo.Column("ContainerID", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContainerMe.put("ContainerType", new TableInfo.Column("ContainerType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContainerMe.put("ParentContainerID", new TableInfo.Column("ParentContainerID", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContainerMe.put("Description", new TableInfo.Column("Description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContainerMe.put("AvailableBookingTypes", new TableInfo.Column("AvailableBookingTypes", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysContainerMe = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesContainerMe = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoContainerMe = new TableInfo("container_me", _columnsContainerMe, _foreignKeysContainerMe, _indicesContainerMe);
        final TableInfo _existingContainerMe = TableInfo.read(db, "container_me");
        if (!_infoContainerMe.equals(_existingContainerMe)) {
          return new RoomOpenHelper.ValidationResult(false, "container_me(se.melvaren.stc.android.database.entites.TableContainerMe).\n"
                  + " Expected:\n" + _infoContainerMe + "\n"
                  + " Found:\n" + _existingContainerMe);
        }
        // unloading_area has ten columns, with IsActive and MaxPassages expected to have INTEGER
        // affinity.
        final HashMap<String, TableInfo.Column> _columnsUnloadingArea = new HashMap<String, TableInfo.Column>(10);
        _columnsUnloadingArea.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUnloadingArea.put("UnloadingAreaID", new TableInfo.Column("UnloadingAreaID", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUnloadingArea.put("ContainerID", new TableInfo.Column("ContainerID", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUnloadingArea.put("Description", new TableInfo.Column("Description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUnloadingArea.put("ShortDescription", new TableInfo.Column("ShortDescription", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUnloadingArea.put("Color", new TableInfo.Column("Color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUnloadingArea.put("GeoLocation", new TableInfo.Column("GeoLocation", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUnloadingArea.put("ExtendedInfo", new TableInfo.Column("ExtendedInfo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUnloadingArea.put("IsActive", new TableInfo.Column("IsActive", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUnloadingArea.put("MaxPassages", new TableInfo.Column("MaxPassages", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUnloadingArea = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUnloadingArea = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUnloadingArea = new TableInfo("unloading_area", _columnsUnloadingArea, _foreignKeysUnloadingArea, _indicesUnloadingArea);
        final TableInfo _existingUnloadingArea = TableInfo.read(db, "unloading_area");
        if (!_infoUnloadingArea.equals(_existingUnloadingArea)) {
          return new RoomOpenHelper.ValidationResult(false, "unloading_area(se.melvaren.stc.android.database.entites.TableUnloadingArea).\n"
                  + " Expected:\n" + _infoUnloadingArea + "\n"
                  + " Found:\n" + _existingUnloadingArea);
        }
        // available_booking_type_me mirrors available_booking_type column for column.
        final HashMap<String, TableInfo.Column> _columnsAvailableBookingTypeMe = new HashMap<String, TableInfo.Column>(3);
        _columnsAvailableBookingTypeMe.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAvailableBookingTypeMe.put("ContainerID", new TableInfo.Column("ContainerID", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAvailableBookingTypeMe.put("BookingType", new TableInfo.Column("BookingType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAvailableBookingTypeMe = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAvailableBookingTypeMe = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAvailableBookingTypeMe = new TableInfo("available_booking_type_me", _columnsAvailableBookingTypeMe, _foreignKeysAvailableBookingTypeMe, _indicesAvailableBookingTypeMe);
        final TableInfo _existingAvailableBookingTypeMe = TableInfo.read(db, "available_booking_type_me");
        if (!_infoAvailableBookingTypeMe.equals(_existingAvailableBookingTypeMe)) {
          return new RoomOpenHelper.ValidationResult(false, "available_booking_type_me(se.melvaren.stc.android.database.entites.TableAvailableBookingTypeMe).\n"
                  + " Expected:\n" + _infoAvailableBookingTypeMe + "\n"
                  + " Found:\n" + _existingAvailableBookingTypeMe);
        }
        // events is the widest table, with 47 columns. Its key eventId is nullable, while most
        // other columns carry true for not-null, matching the NOT NULL clauses in its CREATE
        // statement.
        final HashMap<String, TableInfo.Column> _columnsEvents = new HashMap<String, TableInfo.Column>(47);
        _columnsEvents.put("start_ts", new TableInfo.Column("start_ts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("end_ts", new TableInfo.Column("end_ts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("location", new TableInfo.Column("location", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("description", new TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("repeat_interval", new TableInfo.Column("repeat_interval", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("repeat_rule", new TableInfo.Column("repeat_rule", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("repeat_limit", new TableInfo.Column("repeat_limit", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("attendees", new TableInfo.Column("attendees", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("import_id", new TableInfo.Column("import_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("time_zone", new TableInfo.Column("time_zone", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("flags", new TableInfo.Column("flags", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("event_type", new TableInfo.Column("event_type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("parent_id", new TableInfo.Column("parent_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("last_updated", new TableInfo.Column("last_updated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("source", new TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The key position is 1 and the not-null flag is false, because the CREATE statement gives
        // eventId no NOT NULL clause. Flipping this flag without changing the table would fail
        // validation.
        _columnsEvents.put("eventId", new TableInfo.Column("eventId", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("pin", new TableInfo.Column("pin", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("supplier", new TableInfo.Column("supplier", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("reference", new TableInfo.Column("reference", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("bookedBy", new TableInfo.Column("bookedBy", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("mAdditionalInfo", new TableInfo.Column("mAdditionalInfo", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("alldayValueOne", new TableInfo.Column("alldayValueOne", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("allDayValueTwo", new TableInfo.Column("allDayValueTwo", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("ActorType", new TableInfo.Column("ActorType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("Time", new TableInfo.Column("Time", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("mColor", new TableInfo.Column("mColor", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("mAllDay", new TableInfo.Column("mAllDay", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("isImaageAvailable", new TableInfo.Column("isImaageAvailable", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("mIsNotification", new TableInfo.Column("mIsNotification", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("resources", new TableInfo.Column("resources", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("unloadingAreaId", new TableInfo.Column("unloadingAreaId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // objectList is one of the few not-null columns among the later events fields. The TEXT
        // columns on either side of it may be null.
        _columnsEvents.put("objectList", new TableInfo.Column("objectList", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("supplierName", new TableInfo.Column("supplierName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("waitingAreaName", new TableInfo.Column("waitingAreaName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("unReadCount", new TableInfo.Column("unReadCount", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("status", new TableInfo.Column("status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("relatedActor", new TableInfo.Column("relatedActor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("isWANotification", new TableInfo.Column("isWANotification", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("actorId", new TableInfo.Column("actorId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("waNotificationId", new TableInfo.Column("waNotificationId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("referenceCode", new TableInfo.Column("referenceCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("ChannelId", new TableInfo.Column("ChannelId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("GroupId", new TableInfo.Column("GroupId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("tentativeActor", new TableInfo.Column("tentativeActor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // color is an INTEGER column, separate from the TEXT column mColor above. Each is
        // validated with its own type.
        _columnsEvents.put("color", new TableInfo.Column("color", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEvents = new HashSet<TableInfo.ForeignKey>(0);
        // Unlike the earlier tables, events expects one index: the unique index on eventId created
        // in createAllTables.
        final HashSet<TableInfo.Index> _indicesEvents = new HashSet<TableInfo.Index>(1);
        // The Index arguments are: name, unique flag, column list and sort orders. Here that is
        // one column, eventId, in ascending order.
        _indicesEvents.add(new TableInfo.Index("index_events_eventId", true, Arrays.asList("eventId"), Arrays.asList("ASC")));
        final TableInfo _infoEvents = new TableInfo("events", _columnsEvents, _foreignKeysEvents, _indicesEvents);
        final TableInfo _existingEvents = TableInfo.read(db, "events");
        if (!_infoEvents.equals(_existingEvents)) {
          return new RoomOpenHelper.ValidationResult(false, "events(se.melvaren.stc.android.booking.calendar.weekview.model.Event).\n"
                  + " Expected:\n" + _infoEvents + "\n"
                  + " Found:\n" + _existingEvents);
        }
        // In event_types, id is the key with the not-null flag false, matching its CREATE
        // statement, and it carries its own unique index.
        final HashMap<String, TableInfo.Column> _columnsEventTypes = new HashMap<String, TableInfo.Column>(6);
        _columnsEventTypes.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventTypes.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventTypes.put("color", new TableInfo.Column("color", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventTypes.put("caldav_calendar_id", new TableInfo.Column("caldav_calendar_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventTypes.put("caldav_display_name", new TableInfo.Column("caldav_display_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventTypes.put("caldav_email", new TableInfo.Column("caldav_email", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEventTypes = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEventTypes = new HashSet<TableInfo.Index>(1);
        _indicesEventTypes.add(new TableInfo.Index("index_event_types_id", true, Arrays.asList("id"), Arrays.asList("ASC")));
        final TableInfo _infoEventTypes = new TableInfo("event_types", _columnsEventTypes, _foreignKeysEventTypes, _indicesEventTypes);
        final TableInfo _existingEventTypes = TableInfo.read(db, "event_types");
        if (!_infoEventTypes.equals(_existingEventTypes)) {
          return new RoomOpenHelper.ValidationResult(false, "event_types(se.melvaren.stc.android.booking.calendar.weekview.model.EventType).\n"
                  + " Expected:\n" + _infoEventTypes + "\n"
                  + " Found:\n" + _existingEventTypes);
        }
        // In waitingArea, Background, TextColor and isShow are all checked as nullable INTEGER
        // columns.
        final HashMap<String, TableInfo.Column> _columnsWaitingArea = new HashMap<String, TableInfo.Column>(6);
        _columnsWaitingArea.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWaitingArea.put("WaitingAreaId", new TableInfo.Column("WaitingAreaId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWaitingArea.put("Description", new TableInfo.Column("Description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWaitingArea.put("Background", new TableInfo.Column("Background", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWaitingArea.put("TextColor", new TableInfo.Column("TextColor", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWaitingArea.put("isShow", new TableInfo.Column("isShow", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWaitingArea = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWaitingArea = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWaitingArea = new TableInfo("waitingArea", _columnsWaitingArea, _foreignKeysWaitingArea, _indicesWaitingArea);
        final TableInfo _existingWaitingArea = TableInfo.read(db, "waitingArea");
        if (!_infoWaitingArea.equals(_existingWaitingArea)) {
          return new RoomOpenHelper.ValidationResult(false, "waitingArea(se.melvaren.stc.android.database.entites.TableWaitingArea).\n"
                  + " Expected:\n" + _infoWaitingArea + "\n"
                  + " Found:\n" + _existingWaitingArea);
        }
        // unloading_area_booking has the same column names as unloading_area, minus ExtendedInfo
        // plus isShow.
        final HashMap<String, TableInfo.Column> _columnsUnloadingAreaBooking = new HashMap<String, TableInfo.Column>(10);
        _columnsUnloadingAreaBooking.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUnloadingAreaBooking.put("UnloadingAreaID", new TableInfo.Column("UnloadingAreaID", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUnloadingAreaBooking.put("ContainerID", new TableInfo.Column("ContainerID", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUnloadingAreaBooking.put("Description", new TableInfo.Column("Description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUnloadingAreaBooking.put("ShortDescription", new TableInfo.Column("ShortDescription", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUnloadingAreaBooking.put("GeoLocation", new TableInfo.Column("GeoLocation", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUnloadingAreaBooking.put("Color", new TableInfo.Column("Color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUnloadingAreaBooking.put("IsActive", new TableInfo.Column("IsActive", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // This column is expected as TEXT here, while the column of the same name in
        // unloading_area is expected as INTEGER. Each table is validated against its own
        // expectation.
        _columnsUnloadingAreaBooking.put("MaxPassages", new TableInfo.Column("MaxPassages", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUnloadingAreaBooking.put("isShow", new TableInfo.Column("isShow", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUnloadingAreaBooking = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUnloadingAreaBooking = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUnloadingAreaBooking = new TableInfo("unloading_area_booking", _columnsUnloadingAreaBooking, _foreignKeysUnloadingAreaBooking, _indicesUnloadingAreaBooking);
        final TableInfo _existingUnloadingAreaBooking = TableInfo.read(db, "unloading_area_booking");
        if (!_infoUnloadingAreaBooking.equals(_existingUnloadingAreaBooking)) {
          return new RoomOpenHelper.ValidationResult(false, "unloading_area_booking(se.melvaren.stc.android.database.entites.TableBookingUnloadingArea).\n"
                  + " Expected:\n" + _infoUnloadingAreaBooking + "\n"
                  + " Found:\n" + _existingUnloadingAreaBooking);
        }
        // In checkpoints_booking, CheckpointID, ContainerID and both direction flags must be NOT
        // NULL in the live table.
        final HashMap<String, TableInfo.Column> _columnsCheckpointsBooking = new HashMap<String, TableInfo.Column>(9);
        _columnsCheckpointsBooking.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCheckpointsBooking.put("CheckpointID", new TableInfo.Column("CheckpointID", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCheckpointsBooking.put("ContainerID", new TableInfo.Column("ContainerID", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCheckpointsBooking.put("ParentCheckpointID", new TableInfo.Column("ParentCheckpointID", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCheckpointsBooking.put("Name", new TableInfo.Column("Name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCheckpointsBooking.put("CommonName", new TableInfo.Column("CommonName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCheckpointsBooking.put("GeoLocation", new TableInfo.Column("GeoLocation", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCheckpointsBooking.put("DirectionInEnabled", new TableInfo.Column("DirectionInEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCheckpointsBooking.put("DirectionOutEnabled", new TableInfo.Column("DirectionOutEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCheckpointsBooking = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCheckpointsBooking = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCheckpointsBooking = new TableInfo("checkpoints_booking", _columnsCheckpointsBooking, _foreignKeysCheckpointsBooking, _indicesCheckpointsBooking);
        final TableInfo _existingCheckpointsBooking = TableInfo.read(db, "checkpoints_booking");
        if (!_infoCheckpointsBooking.equals(_existingCheckpointsBooking)) {
          return new RoomOpenHelper.ValidationResult(false, "checkpoints_booking(se.melvaren.stc.android.database.entites.TableCheckPointsBooking).\n"
                  + " Expected:\n" + _infoCheckpointsBooking + "\n"
                  + " Found:\n" + _existingCheckpointsBooking);
        }
        // booking_details is the only table here keyed by a TEXT column, named Id with a capital
        // I, rather than by an integer id.
        final HashMap<String, TableInfo.Column> _columnsBookingDetails = new HashMap<String, TableInfo.Column>(4);
        // TEXT key at position 1 with the not-null flag true, matching the NOT NULL clause on Id
        // in createAllTables.
        _columnsBookingDetails.put("Id", new TableInfo.Column("Id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBookingDetails.put("text", new TableInfo.Column("text", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBookingDetails.put("isBold", new TableInfo.Column("isBold", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBookingDetails.put("isShow", new TableInfo.Column("isShow", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBookingDetails = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBookingDetails = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBookingDetails = new TableInfo("booking_details", _columnsBookingDetails, _foreignKeysBookingDetails, _indicesBookingDetails);
        final TableInfo _existingBookingDetails = TableInfo.read(db, "booking_details");
        if (!_infoBookingDetails.equals(_existingBookingDetails)) {
          return new RoomOpenHelper.ValidationResult(false, "booking_details(se.melvaren.stc.android.database.entites.TableBookingDetails).\n"
                  + " Expected:\n" + _infoBookingDetails + "\n"
                  + " Found:\n" + _existingBookingDetails);
        }
        // checkpoints has thirteen columns: the checkpoints_booking set plus Shortname,
        // ReferenceCode and the two subscription flags.
        final HashMap<String, TableInfo.Column> _columnsCheckpoints = new HashMap<String, TableInfo.Column>(13);
        _columnsCheckpoints.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCheckpoints.put("CheckpointID", new TableInfo.Column("CheckpointID", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCheckpoints.put("ContainerID", new TableInfo.Column("ContainerID", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCheckpoints.put("ParentCheckpointID", new TableInfo.Column("ParentCheckpointID", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCheckpoints.put("Name", new TableInfo.Column("Name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCheckpoints.put("CommonName", new TableInfo.Column("CommonName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCheckpoints.put("GeoLocation", new TableInfo.Column("GeoLocation", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCheckpoints.put("DirectionInEnabled", new TableInfo.Column("DirectionInEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCheckpoints.put("DirectionOutEnabled", new TableInfo.Column("DirectionOutEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCheckpoints.put("Shortname", new TableInfo.Column("Shortname", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCheckpoints.put("ReferenceCode", new TableInfo.Column("ReferenceCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCheckpoints.put("IsSubscribedToWarning", new TableInfo.Column("IsSubscribedToWarning", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCheckpoints.put("IsSubscribedToCritical", new TableInfo.Column("IsSubscribedToCritical", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCheckpoints = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCheckpoints = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCheckpoints = new TableInfo("checkpoints", _columnsCheckpoints, _foreignKeysCheckpoints, _indicesCheckpoints);
        final TableInfo _existingCheckpoints = TableInfo.read(db, "checkpoints");
        if (!_infoCheckpoints.equals(_existingCheckpoints)) {
          return new RoomOpenHelper.ValidationResult(false, "checkpoints(se.melvaren.stc.android.database.entites.TableCheckpoint).\n"
                  + " Expected:\n" + _infoCheckpoints + "\n"
                  + " Found:\n" + _existingCheckpoints);
        }
        // Reached only when all fourteen tables have matched. The message is null because there is
        // nothing to report.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "613156b630925c4df3747414d5d945b9", "58d530deee9342d4be26c4d2fc6f82d5");
    // The file name comes from the database configuration. The callback built above receives the
    // create, upgrade and open events for that file.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The configured factory chooses the SupportSQLiteOpenHelper implementation, so changing the
    // factory alters how the file is opened without touching the schema code above.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Observers can watch only the tables named in this list, and the tracker rejects unknown names.
  // A new table must be added here as well as to createAllTables.
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because there are no FTS shadow tables and no views whose underlying
    // tables would need tracking.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The names must match the CREATE statements exactly, including the camel-case waitingArea.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "permission","user","container","available_booking_type","container_me","unloading_area","available_booking_type_me","events","event_types","waitingArea","unloading_area_booking","checkpoints_booking","booking_details","checkpoints");
  }

  // Deletes every row of every data table but keeps the tables, their indices and
  // room_master_table, so the schema and the identity check stay valid.
  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless the database allows main-thread queries, since
    // the work below blocks on disk I/O.
    super.assertNotMainThread();
    // Obtains the writable connection first, which opens the file and runs the create or
    // validation path if it is not open yet.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The transaction is begun through the database rather than the raw connection, so the
      // deletes go through Room's transaction handling and the invalidation tracker learns of the
      // changes when it ends.
      super.beginTransaction();
      // No table has foreign keys, so the delete order is free. DELETE without WHERE leaves the
      // AUTOINCREMENT counters in sqlite_sequence, so if permission held ids 1 to 5, the first row
      // inserted after clearing gets id 6, not 1.
      _db.execSQL("DELETE FROM `permission`");
      _db.execSQL("DELETE FROM `user`");
      _db.execSQL("DELETE FROM `container`");
      _db.execSQL("DELETE FROM `available_booking_type`");
      _db.execSQL("DELETE FROM `container_me`");
      _db.execSQL("DELETE FROM `unloading_area`");
      _db.execSQL("DELETE FROM `available_booking_type_me`");
      // Clears events together with its unique index entries. Later inserts with a null eventId
      // get the next rowid from SQLite's normal rowid rule.
      _db.execSQL("DELETE FROM `events`");
      _db.execSQL("DELETE FROM `event_types`");
      _db.execSQL("DELETE FROM `waitingArea`");
      _db.execSQL("DELETE FROM `unloading_area_booking`");
      _db.execSQL("DELETE FROM `checkpoints_booking`");
      _db.execSQL("DELETE FROM `booking_details`");
      _db.execSQL("DELETE FROM `checkpoints`");
      // Marks the transaction for commit. If any delete throws, this line is skipped and
      // endTransaction rolls back every table.
      super.setTransactionSuccessful();
    } finally {
      // Commits or rolls back, and runs even when a delete threw, so the connection is not left
      // inside this transaction.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when the caller still has an
      // outer transaction open. In that case the file keeps its freed pages until a later vacuum.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Maps each DAO interface to the type converter classes its implementation reports needing. The
  // base class checks this map against the converters supplied to the database.
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Each entry asks the DAO implementation class itself for its list, so a DAO that later needs
    // a converter only has to report it there.
    _typeConvertersMap.put(PermissionDAO.class, PermissionDAO_Impl.getRequiredConverters());
    _typeConvertersMap.put(UserDAO.class, UserDAO_Impl.getRequiredConverters());
    _typeConvertersMap.put(ContainerDAO.class, ContainerDAO_Impl.getRequiredConverters());
    _typeConvertersMap.put(AvailableBookingTypeDAO.class, AvailableBookingTypeDAO_Impl.getRequiredConverters());
    _typeConvertersMap.put(ContainerMeDAO.class, ContainerMeDAO_Impl.getRequiredConverters());
    _typeConvertersMap.put(AvailableBookingTypeMeDAO.class, AvailableBookingTypeMeDAO_Impl.getRequiredConverters());
    _typeConvertersMap.put(UnloadingAreaDAO.class, UnloadingAreaDAO_Impl.getRequiredConverters());
    // The events and event types DAOs come from two different packages, yet both are registered in
    // the same map.
    _typeConvertersMap.put(EventsDao.class, EventsDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(EventTypesDao.class, EventTypesDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(WaitingAreaDAO.class, WaitingAreaDAO_Impl.getRequiredConverters());
    _typeConvertersMap.put(UnloadingAreaBookingDAO.class, UnloadingAreaBookingDAO_Impl.getRequiredConverters());
    _typeConvertersMap.put(CheckPointsBookingDAO.class, CheckPointsBookingDAO_Impl.getRequiredConverters());
    _typeConvertersMap.put(BookingDetailsDAO.class, BookingDetailsDAO_Impl.getRequiredConverters());
    _typeConvertersMap.put(CheckpointsDAO.class, CheckpointsDAO_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // No auto-migration specs are needed, so this set is always empty.
  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // Returns an empty list. No automatic migrations exist, so moving an older file to version 2
  // depends on the migrations or destructive fallback in the database configuration.
  @Override
  public List<Migration> getAutoMigrations(
      @NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return Arrays.asList();
  }

  // Double-checked lazy creation. The unlocked read returns the cached DAO once it is set.
  // Otherwise the lock on this object is taken and the field checked again, so two threads racing
  // on first use still end up sharing one instance.
  @Override
  public PermissionDAO permissionDAO() {
    if (_permissionDAO != null) {
      return _permissionDAO;
    } else {
      // All getters lock the same monitor, so the first-time creation of different DAOs is
      // serialized. After creation, no lock is taken.
      synchronized(this) {
        if(_permissionDAO == null) {
          // Constructed inside the lock, after the second null check, so a thread that lost the
          // race returns the instance the winning thread built.
          _permissionDAO = new PermissionDAO_Impl(this);
        }
        // The return stays inside the synchronized block, so the value read here is the one just
        // published under the lock.
        return _permissionDAO;
      }
    }
  }

  // Same lazy pattern as permissionDAO: one user DAO per database object.
  @Override
  public UserDAO userDAO() {
    if (_userDAO != null) {
      return _userDAO;
    } else {
      synchronized(this) {
        if(_userDAO == null) {
          _userDAO = new UserDAO_Impl(this);
        }
        return _userDAO;
      }
    }
  }

  // Returns the single container DAO, created under the lock on the first call.
  @Override
  public ContainerDAO containerDAO() {
    if (_containerDAO != null) {
      return _containerDAO;
    } else {
      synchronized(this) {
        if(_containerDAO == null) {
          _containerDAO = new ContainerDAO_Impl(this);
        }
        return _containerDAO;
      }
    }
  }

  // Lazy getter for AvailableBookingTypeDAO. After the first call, later calls skip the lock.
  @Override
  public AvailableBookingTypeDAO availableBookingTypeDAO() {
    if (_availableBookingTypeDAO != null) {
      return _availableBookingTypeDAO;
    } else {
      synchronized(this) {
        if(_availableBookingTypeDAO == null) {
          _availableBookingTypeDAO = new AvailableBookingTypeDAO_Impl(this);
        }
        return _availableBookingTypeDAO;
      }
    }
  }

  // Lazy getter for ContainerMeDAO, cached in its volatile field.
  @Override
  public ContainerMeDAO containerMeDAO() {
    if (_containerMeDAO != null) {
      return _containerMeDAO;
    } else {
      synchronized(this) {
        if(_containerMeDAO == null) {
          _containerMeDAO = new ContainerMeDAO_Impl(this);
        }
        return _containerMeDAO;
      }
    }
  }

  // Lazy getter for AvailableBookingTypeMeDAO. Its instance is distinct from the one returned by
  // availableBookingTypeDAO().
  @Override
  public AvailableBookingTypeMeDAO availableBookingTypeMeDAO() {
    if (_availableBookingTypeMeDAO != null) {
      return _availableBookingTypeMeDAO;
    } else {
      synchronized(this) {
        if(_availableBookingTypeMeDAO == null) {
          _availableBookingTypeMeDAO = new AvailableBookingTypeMeDAO_Impl(this);
        }
        return _availableBookingTypeMeDAO;
      }
    }
  }

  // Lazy getter for UnloadingAreaDAO, created once and shared by every caller.
  @Override
  public UnloadingAreaDAO unloadingAreaDAO() {
    if (_unloadingAreaDAO != null) {
      return _unloadingAreaDAO;
    } else {
      synchronized(this) {
        if(_unloadingAreaDAO == null) {
          _unloadingAreaDAO = new UnloadingAreaDAO_Impl(this);
        }
        return _unloadingAreaDAO;
      }
    }
  }

  // Named eventDAO, although the field and interface are called EventsDao. The creation pattern is
  // unchanged.
  @Override
  public EventsDao eventDAO() {
    if (_eventsDao != null) {
      return _eventsDao;
    } else {
      synchronized(this) {
        if(_eventsDao == null) {
          _eventsDao = new EventsDao_Impl(this);
        }
        return _eventsDao;
      }
    }
  }

  // Lazy getter for EventTypesDao, cached in its volatile field like the rest.
  @Override
  public EventTypesDao eventTypeDAO() {
    if (_eventTypesDao != null) {
      return _eventTypesDao;
    } else {
      synchronized(this) {
        if(_eventTypesDao == null) {
          _eventTypesDao = new EventTypesDao_Impl(this);
        }
        return _eventTypesDao;
      }
    }
  }

  // Lazy getter for WaitingAreaDAO. Concurrent first calls still yield one instance.
  @Override
  public WaitingAreaDAO waitingAreaDAO() {
    if (_waitingAreaDAO != null) {
      return _waitingAreaDAO;
    } else {
      synchronized(this) {
        if(_waitingAreaDAO == null) {
          _waitingAreaDAO = new WaitingAreaDAO_Impl(this);
        }
        return _waitingAreaDAO;
      }
    }
  }

  // Lazy getter for UnloadingAreaBookingDAO, independent of unloadingAreaDAO().
  @Override
  public UnloadingAreaBookingDAO unloadingAreaBookingDAO() {
    if (_unloadingAreaBookingDAO != null) {
      return _unloadingAreaBookingDAO;
    } else {
      synchronized(this) {
        if(_unloadingAreaBookingDAO == null) {
          _unloadingAreaBookingDAO = new UnloadingAreaBookingDAO_Impl(this);
        }
        return _unloadingAreaBookingDAO;
      }
    }
  }

  // Returns the CheckPointsBookingDAO instance. Mind the mixed capitalization between this getter,
  // the interface and checkPointsDAO() below.
  @Override
  public CheckPointsBookingDAO checkpointsBookingDAO() {
    if (_checkPointsBookingDAO != null) {
      return _checkPointsBookingDAO;
    } else {
      synchronized(this) {
        if(_checkPointsBookingDAO == null) {
          _checkPointsBookingDAO = new CheckPointsBookingDAO_Impl(this);
        }
        return _checkPointsBookingDAO;
      }
    }
  }

  // Lazy getter for BookingDetailsDAO, created once under the shared lock.
  @Override
  public BookingDetailsDAO bookingDetailsDAO() {
    if (_bookingDetailsDAO != null) {
      return _bookingDetailsDAO;
    } else {
      synchronized(this) {
        if(_bookingDetailsDAO == null) {
          _bookingDetailsDAO = new BookingDetailsDAO_Impl(this);
        }
        return _bookingDetailsDAO;
      }
    }
  }

  // The last lazy getter, returning the CheckpointsDAO instance. It follows the same
  // double-checked pattern and shares the same monitor.
  @Override
  public CheckpointsDAO checkPointsDAO() {
    if (_checkpointsDAO != null) {
      return _checkpointsDAO;
    } else {
      synchronized(this) {
        if(_checkpointsDAO == null) {
          _checkpointsDAO = new CheckpointsDAO_Impl(this);
        }
        return _checkpointsDAO;
      }
    }
  }
}
