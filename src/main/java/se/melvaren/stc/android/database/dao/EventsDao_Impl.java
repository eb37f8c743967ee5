/*
 * Implements the events access interface on a RoomDatabase, mapping Event objects to and from 47
 * columns of the events table. Writes go through one insertion adapter and three shared prepared
 * statements, all created once in the constructor. Each write acquires its statement, binds
 * arguments, runs in its own transaction and releases the statement in finally, so a failure rolls
 * back and the statement is still returned. The single read binds the notification id into a
 * pooled query and rebuilds each row through Event's 47-argument constructor. Booleans are stored
 * as 1 and 0, and nullable text and numbers as SQL NULL.
 */
package se.melvaren.stc.android.database.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.melvaren.stc.android.booking.calendar.weekview.model.Event;

@SuppressWarnings({"unchecked", "deprecation"})
public final class EventsDao_Impl implements EventsDao {
  // Database that every statement runs against; its transaction calls wrap each write.
  private final RoomDatabase __db;

  // Binds one Event at a time onto the INSERT OR REPLACE statement; insertAll passes it the whole
  // list.
  private final EntityInsertionAdapter<Event> __insertionAdapterOfEvent;

  // Each shared statement below is compiled once and reused. Every acquire is paired with a
  // release in the calling method's finally block.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfUpdateChannelId;

  private final SharedSQLiteStatement __preparedStmtOfUpdateUnReadCount;

  public EventsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Created once per DAO, so the same compiled insert is reused for every event written.
    this.__insertionAdapterOfEvent = new EntityInsertionAdapter<Event>(__db) {
      @Override
      public String createQuery() {
        // The column list fixes the bind indexes used in bind: start_ts is 1 and color is 47, so
        // adding or reordering a column shifts every later index. With OR REPLACE, a row that
        // would break a uniqueness constraint is deleted and the new row is written in its place,
        // instead of the insert failing.
        return "INSERT OR REPLACE INTO `events` (`start_ts`,`end_ts`,`title`,`location`,`description`,`repeat_interval`,`repeat_rule`,`repeat_limit`,`attendees`,`import_id`,`time_zone`,`flags`,`event_type`,`parent_id`,`last_updated`,`source`,`eventId`,`name`,`pin`,`supplier`,`reference`,`bookedBy`,`mAdditionalInfo`,`alldayValueOne`,`allDayValueTwo`,`ActorType`,`Time`,`mColor`,`mAllDay`,`isImaageAvailable`,`mIsNotification`,`resources`,`unloadingAreaId`,`objectList`,`supplierName`,`waitingAreaName`,`unReadCount`,`status`,`relatedActor`,`isWANotification`,`actorId`,`waNotificationId`,`referenceCode`,`ChannelId`,`GroupId`,`tentativeActor`,`color`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Event value) {
        // Timestamps, repeat fields, flags, event type, parent id and last_updated are primitives
        // and bind directly. Nullable text fields bind NULL when their getter returns null.
        stmt.bindLong(1, value.getStartTS());
        stmt.bindLong(2, value.getEndTS());
        if (value.getTitle() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getTitle());
        }
        if (value.getLocation() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getLocation());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getDescription());
        }
        stmt.bindLong(6, value.getRepeatInterval());
        stmt.bindLong(7, value.getRepeatRule());
        stmt.bindLong(8, value.getRepeatLimit());
        if (value.getAttendees() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getAttendees());
        }
        if (value.getImportId() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getImportId());
        }
        if (value.getTimeZone() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getTimeZone());
        }
        // These four bind as plain numbers. On the way back, flags is read with getInt, while
        // event type, parent id and last_updated are read with getLong.
        stmt.bindLong(12, value.getFlags());
        stmt.bindLong(13, value.getEventType());
        stmt.bindLong(14, value.getParentId());
        stmt.bindLong(15, value.getLastUpdated());
        if (value.getSource() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getSource());
        }
        // The event id is a nullable Long, so a missing id is written as NULL rather than 0.
        if (value.getId() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindLong(17, value.getId());
        }
        if (value.getName() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getName());
        }
        // Several property and column names differ: getMPin writes pin, getMSupplier writes
        // supplier, getMReference writes reference and getMBookedBy writes bookedBy.
        // getEventByWAId reads them back from the same columns.
        if (value.getMPin() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getMPin());
        }
        if (value.getMSupplier() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getMSupplier());
        }
        if (value.getMReference() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.getMReference());
        }
        if (value.getMBookedBy() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.getMBookedBy());
        }
        if (value.getMAdditionalInfo() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, value.getMAdditionalInfo());
        }
        if (value.getAllDayValueOne() == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindString(24, value.getAllDayValueOne());
        }
        if (value.getAllDayValueTwo() == null) {
          stmt.bindNull(25);
        } else {
          stmt.bindString(25, value.getAllDayValueTwo());
        }
        if (value.getActorType() == null) {
          stmt.bindNull(26);
        } else {
          stmt.bindString(26, value.getActorType());
        }
        if (value.getTime() == null) {
          stmt.bindNull(27);
        } else {
          stmt.bindString(27, value.getTime());
        }
        if (value.getMColor() == null) {
          stmt.bindNull(28);
        } else {
          stmt.bindString(28, value.getMColor());
        }
        // Booleans are stored as 1 for true and 0 for false; getEventByWAId turns them back with
        // != 0.
        final int _tmp;
        _tmp = value.getMAllDay() ? 1 : 0;
        stmt.bindLong(29, _tmp);
        final int _tmp_1;
        _tmp_1 = value.getImaageAvailable() ? 1 : 0;
        stmt.bindLong(30, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.getMIsNotification() ? 1 : 0;
        stmt.bindLong(31, _tmp_2);
        if (value.getResources() == null) {
          stmt.bindNull(32);
        } else {
          stmt.bindString(32, value.getResources());
        }
        if (value.getUnloadingAreaId() == null) {
          stmt.bindNull(33);
        } else {
          stmt.bindString(33, value.getUnloadingAreaId());
        }
        if (value.getObjectList() == null) {
          stmt.bindNull(34);
        } else {
          stmt.bindString(34, value.getObjectList());
        }
        if (value.getSupplierName() == null) {
          stmt.bindNull(35);
        } else {
          stmt.bindString(35, value.getSupplierName());
        }
        if (value.getWaitingAreaName() == null) {
          stmt.bindNull(36);
        } else {
          stmt.bindString(36, value.getWaitingAreaName());
        }
        // unReadCount is a nullable Integer, so null stays NULL in the table, distinct from a
        // count of 0.
        if (value.getUnReadCount() == null) {
          stmt.bindNull(37);
        } else {
          stmt.bindLong(37, value.getUnReadCount());
        }
        if (value.getStatus() == null) {
          stmt.bindNull(38);
        } else {
          stmt.bindString(38, value.getStatus());
        }
        if (value.getRelatedActor() == null) {
          stmt.bindNull(39);
        } else {
          stmt.bindString(39, value.getRelatedActor());
        }
        // isWANotification uses the same 1 and 0 encoding as the three flags above.
        final int _tmp_3;
        _tmp_3 = value.isWANotification() ? 1 : 0;
        stmt.bindLong(40, _tmp_3);
        if (value.getActorId() == null) {
          stmt.bindNull(41);
        } else {
          stmt.bindString(41, value.getActorId());
        }
        if (value.getWaNotificationId() == null) {
          stmt.bindNull(42);
        } else {
          stmt.bindString(42, value.getWaNotificationId());
        }
        if (value.getReferenceCode() == null) {
          stmt.bindNull(43);
        } else {
          stmt.bindString(43, value.getReferenceCode());
        }
        if (value.getChannelId() == null) {
          stmt.bindNull(44);
        } else {
          stmt.bindString(44, value.getChannelId());
        }
        if (value.getGroupId() == null) {
          stmt.bindNull(45);
        } else {
          stmt.bindString(45, value.getGroupId());
        }
        if (value.getTentativeActor() == null) {
          stmt.bindNull(46);
        } else {
          stmt.bindString(46, value.getTentativeActor());
        }
        // color is a primitive int, so it is always written as a number and never as NULL.
        stmt.bindLong(47, value.getColor());
      }
    };
    // The SQL is fixed; createQuery supplies it the first time the shared statement is acquired.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM events";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateChannelId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Parameter 1 is the new ChannelId and parameter 2 is the eventId to match.
        final String _query = "UPDATE events SET ChannelId =? WHERE eventId =?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateUnReadCount = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Parameter 1 is the count and parameter 2 the channel, following the order in which the
        // placeholders appear in the SQL.
        final String _query = "UPDATE events SET unReadCount =? WHERE ChannelId =?";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final List<Event> events) {
    // Checks that this blocking call is not made from inside a suspending Room transaction.
    __db.assertNotSuspendingTransaction();
    // All events share one transaction. If any insert throws, setTransactionSuccessful is skipped
    // and endTransaction rolls back every row written by this call. An empty list inserts nothing
    // and commits.
    __db.beginTransaction();
    try {
      // Binds and executes the shared insert once per event, in list order. Under REPLACE, if two
      // events in the same list collide on a uniqueness constraint, the later one is the one left
      // in the table.
      __insertionAdapterOfEvent.insert(events);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction begins and released only after it ends, so the statement is
    // returned even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Deletes every row; an already empty table commits with no change.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<Event> getEventByWAId(final String waNotificationId) {
    final String _sql = "SELECT * FROM events WHERE waNotificationId =?";
    // Pooled query object sized for one bind argument; release in finally returns it to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id binds SQL NULL. Because waNotificationId = NULL is never true in SQL, such a call
    // returns an empty list, not the rows whose id is NULL.
    if (waNotificationId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, waNotificationId);
    }
    __db.assertNotSuspendingTransaction();
    // Runs the query with no cancellation signal; the cursor is closed in finally whether mapping
    // succeeds or throws.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each index is found by column name, so the query's column order does not matter. A column
      // missing from the table throws here, before any row is read.
      final int _cursorIndexOfStartTS = CursorUtil.getColumnIndexOrThrow(_cursor, "start_ts");
      final int _cursorIndexOfEndTS = CursorUtil.getColumnIndexOrThrow(_cursor, "end_ts");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfRepeatInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "repeat_interval");
      final int _cursorIndexOfRepeatRule = CursorUtil.getColumnIndexOrThrow(_cursor, "repeat_rule");
      final int _cursorIndexOfRepeatLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "repeat_limit");
      final int _cursorIndexOfAttendees = CursorUtil.getColumnIndexOrThrow(_cursor, "attendees");
      final int _cursorIndexOfImportId = CursorUtil.getColumnIndexOrThrow(_cursor, "import_id");
      final int _cursorIndexOfTimeZone = CursorUtil.getColumnIndexOrThrow(_cursor, "time_zone");
      final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
      final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "event_type");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_id");
      final int _cursorIndexOfLastUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "last_updated");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      // The eventId column feeds the id property, and the m-prefixed properties read from
      // unprefixed columns such as pin and supplier, the same names bind writes to.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfMPin = CursorUtil.getColumnIndexOrThrow(_cursor, "pin");
      final int _cursorIndexOfMSupplier = CursorUtil.getColumnIndexOrThrow(_cursor, "supplier");
      final int _cursorIndexOfMReference = CursorUtil.getColumnIndexOrThrow(_cursor, "reference");
      final int _cursorIndexOfMBookedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "bookedBy");
      final int _cursorIndexOfMAdditionalInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "mAdditionalInfo");
      final int _cursorIndexOfAllDayValueOne = CursorUtil.getColumnIndexOrThrow(_cursor, "alldayValueOne");
      final int _cursorIndexOfAllDayValueTwo = CursorUtil.getColumnIndexOrThrow(_cursor, "allDayValueTwo");
      final int _cursorIndexOfActorType = CursorUtil.getColumnIndexOrThrow(_cursor, "ActorType");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "Time");
      final int _cursorIndexOfMColor = CursorUtil.getColumnIndexOrThrow(_cursor, "mColor");
      final int _cursorIndexOfMAllDay = CursorUtil.getColumnIndexOrThrow(_cursor, "mAllDay");
      final int _cursorIndexOfImaageAvailable = CursorUtil.getColumnIndexOrThrow(_cursor, "isImaageAvailable");
      final int _cursorIndexOfMIsNotification = CursorUtil.getColumnIndexOrThrow(_cursor, "mIsNotification");
      final int _cursorIndexOfResources = CursorUtil.getColumnIndexOrThrow(_cursor, "resources");
      final int _cursorIndexOfUnloadingAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "unloadingAreaId");
      final int _cursorIndexOfObjectList = CursorUtil.getColumnIndexOrThrow(_cursor, "objectList");
      final int _cursorIndexOfSupplierName = CursorUtil.getColumnIndexOrThrow(_cursor, "supplierName");
      final int _cursorIndexOfWaitingAreaName = CursorUtil.getColumnIndexOrThrow(_cursor, "waitingAreaName");
      final int _cursorIndexOfUnReadCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unReadCount");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfRelatedActor = CursorUtil.getColumnIndexOrThrow(_cursor, "relatedActor");
      final int _cursorIndexOfIsWANotification = CursorUtil.getColumnIndexOrThrow(_cursor, "isWANotification");
      final int _cursorIndexOfActorId = CursorUtil.getColumnIndexOrThrow(_cursor, "actorId");
      final int _cursorIndexOfWaNotificationId = CursorUtil.getColumnIndexOrThrow(_cursor, "waNotificationId");
      final int _cursorIndexOfReferenceCode = CursorUtil.getColumnIndexOrThrow(_cursor, "referenceCode");
      final int _cursorIndexOfChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "ChannelId");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "GroupId");
      final int _cursorIndexOfTentativeActor = CursorUtil.getColumnIndexOrThrow(_cursor, "tentativeActor");
      final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
      // Sized to the cursor's row count; with no match the result is an empty list.
      final List<Event> _result = new ArrayList<Event>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        // Every column is read into a local first, because the Event is built in one constructor
        // call at the end rather than through setters.
        final Event _item;
        final long _tmpStartTS;
        // Primitive columns are read directly without a null check. The nullable text and number
        // columns below check isNull first, so an SQL NULL becomes null.
        _tmpStartTS = _cursor.getLong(_cursorIndexOfStartTS);
        final long _tmpEndTS;
        _tmpEndTS = _cursor.getLong(_cursorIndexOfEndTS);
        final String _tmpTitle;
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        final String _tmpLocation;
        if (_cursor.isNull(_cursorIndexOfLocation)) {
          _tmpLocation = null;
        } else {
          _tmpLocation = _cursor.getString(_cursorIndexOfLocation);
        }
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final int _tmpRepeatInterval;
        _tmpRepeatInterval = _cursor.getInt(_cursorIndexOfRepeatInterval);
        final int _tmpRepeatRule;
        _tmpRepeatRule = _cursor.getInt(_cursorIndexOfRepeatRule);
        final long _tmpRepeatLimit;
        _tmpRepeatLimit = _cursor.getLong(_cursorIndexOfRepeatLimit);
        final String _tmpAttendees;
        if (_cursor.isNull(_cursorIndexOfAttendees)) {
          _tmpAttendees = null;
        } else {
          _tmpAttendees = _cursor.getString(_cursorIndexOfAttendees);
        }
        final String _tmpImportId;
        if (_cursor.isNull(_cursorIndexOfImportId)) {
          _tmpImportId = null;
        } else {
          _tmpImportId = _cursor.getString(_cursorIndexOfImportId);
        }
        final String _tmpTimeZone;
        if (_cursor.isNull(_cursorIndexOfTimeZone)) {
          _tmpTimeZone = null;
        } else {
          _tmpTimeZone = _cursor.getString(_cursorIndexOfTimeZone);
        }
        final int _tmpFlags;
        _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
        final long _tmpEventType;
        _tmpEventType = _cursor.getLong(_cursorIndexOfEventType);
        final long _tmpParentId;
        _tmpParentId = _cursor.getLong(_cursorIndexOfParentId);
        final long _tmpLastUpdated;
        _tmpLastUpdated = _cursor.getLong(_cursorIndexOfLastUpdated);
        final String _tmpSource;
        if (_cursor.isNull(_cursorIndexOfSource)) {
          _tmpSource = null;
        } else {
          _tmpSource = _cursor.getString(_cursorIndexOfSource);
        }
        // id is read as a nullable Long, the reverse of the NULL binding used when writing.
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpMPin;
        if (_cursor.isNull(_cursorIndexOfMPin)) {
          _tmpMPin = null;
        } else {
          _tmpMPin = _cursor.getString(_cursorIndexOfMPin);
        }
        final String _tmpMSupplier;
        if (_cursor.isNull(_cursorIndexOfMSupplier)) {
          _tmpMSupplier = null;
        } else {
          _tmpMSupplier = _cursor.getString(_cursorIndexOfMSupplier);
        }
        final String _tmpMReference;
        if (_cursor.isNull(_cursorIndexOfMReference)) {
          _tmpMReference = null;
        } else {
          _tmpMReference = _cursor.getString(_cursorIndexOfMReference);
        }
        final String _tmpMBookedBy;
        if (_cursor.isNull(_cursorIndexOfMBookedBy)) {
          _tmpMBookedBy = null;
        } else {
          _tmpMBookedBy = _cursor.getString(_cursorIndexOfMBookedBy);
        }
        final String _tmpMAdditionalInfo;
        if (_cursor.isNull(_cursorIndexOfMAdditionalInfo)) {
          _tmpMAdditionalInfo = null;
        } else {
          _tmpMAdditionalInfo = _cursor.getString(_cursorIndexOfMAdditionalInfo);
        }
        final String _tmpAllDayValueOne;
        if (_cursor.isNull(_cursorIndexOfAllDayValueOne)) {
          _tmpAllDayValueOne = null;
        } else {
          _tmpAllDayValueOne = _cursor.getString(_cursorIndexOfAllDayValueOne);
        }
        final String _tmpAllDayValueTwo;
        if (_cursor.isNull(_cursorIndexOfAllDayValueTwo)) {
          _tmpAllDayValueTwo = null;
        } else {
          _tmpAllDayValueTwo = _cursor.getString(_cursorIndexOfAllDayValueTwo);
        }
        final String _tmpActorType;
        if (_cursor.isNull(_cursorIndexOfActorType)) {
          _tmpActorType = null;
        } else {
          _tmpActorType = _cursor.getString(_cursorIndexOfActorType);
        }
        final String _tmpTime;
        if (_cursor.isNull(_cursorIndexOfTime)) {
          _tmpTime = null;
        } else {
          _tmpTime = _cursor.getString(_cursorIndexOfTime);
        }
        final String _tmpMColor;
        if (_cursor.isNull(_cursorIndexOfMColor)) {
          _tmpMColor = null;
        } else {
          _tmpMColor = _cursor.getString(_cursorIndexOfMColor);
        }
        // A stored 1 becomes true and 0 becomes false; any other non-zero value, such as 2, also
        // reads as true.
        final boolean _tmpMAllDay;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfMAllDay);
        _tmpMAllDay = _tmp != 0;
        final boolean _tmpImaageAvailable;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfImaageAvailable);
        _tmpImaageAvailable = _tmp_1 != 0;
        final boolean _tmpMIsNotification;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfMIsNotification);
        _tmpMIsNotification = _tmp_2 != 0;
        final String _tmpResources;
        if (_cursor.isNull(_cursorIndexOfResources)) {
          _tmpResources = null;
        } else {
          _tmpResources = _cursor.getString(_cursorIndexOfResources);
        }
        final String _tmpUnloadingAreaId;
        if (_cursor.isNull(_cursorIndexOfUnloadingAreaId)) {
          _tmpUnloadingAreaId = null;
        } else {
          _tmpUnloadingAreaId = _cursor.getString(_cursorIndexOfUnloadingAreaId);
        }
        final String _tmpObjectList;
        if (_cursor.isNull(_cursorIndexOfObjectList)) {
          _tmpObjectList = null;
        } else {
          _tmpObjectList = _cursor.getString(_cursorIndexOfObjectList);
        }
        final String _tmpSupplierName;
        if (_cursor.isNull(_cursorIndexOfSupplierName)) {
          _tmpSupplierName = null;
        } else {
          _tmpSupplierName = _cursor.getString(_cursorIndexOfSupplierName);
        }
        final String _tmpWaitingAreaName;
        if (_cursor.isNull(_cursorIndexOfWaitingAreaName)) {
          _tmpWaitingAreaName = null;
        } else {
          _tmpWaitingAreaName = _cursor.getString(_cursorIndexOfWaitingAreaName);
        }
        // A NULL count stays null instead of becoming 0, so callers can tell an unset count from
        // zero.
        final Integer _tmpUnReadCount;
        if (_cursor.isNull(_cursorIndexOfUnReadCount)) {
          _tmpUnReadCount = null;
        } else {
          _tmpUnReadCount = _cursor.getInt(_cursorIndexOfUnReadCount);
        }
        final String _tmpStatus;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmpStatus = null;
        } else {
          _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        }
        final String _tmpRelatedActor;
        if (_cursor.isNull(_cursorIndexOfRelatedActor)) {
          _tmpRelatedActor = null;
        } else {
          _tmpRelatedActor = _cursor.getString(_cursorIndexOfRelatedActor);
        }
        // Uses the same != 0 decoding as the three flags above.
        final boolean _tmpIsWANotification;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsWANotification);
        _tmpIsWANotification = _tmp_3 != 0;
        final String _tmpActorId;
        if (_cursor.isNull(_cursorIndexOfActorId)) {
          _tmpActorId = null;
        } else {
          _tmpActorId = _cursor.getString(_cursorIndexOfActorId);
        }
        final String _tmpWaNotificationId;
        if (_cursor.isNull(_cursorIndexOfWaNotificationId)) {
          _tmpWaNotificationId = null;
        } else {
          _tmpWaNotificationId = _cursor.getString(_cursorIndexOfWaNotificationId);
        }
        final String _tmpReferenceCode;
        if (_cursor.isNull(_cursorIndexOfReferenceCode)) {
          _tmpReferenceCode = null;
        } else {
          _tmpReferenceCode = _cursor.getString(_cursorIndexOfReferenceCode);
        }
        final String _tmpChannelId;
        if (_cursor.isNull(_cursorIndexOfChannelId)) {
          _tmpChannelId = null;
        } else {
          _tmpChannelId = _cursor.getString(_cursorIndexOfChannelId);
        }
        final String _tmpGroupId;
        if (_cursor.isNull(_cursorIndexOfGroupId)) {
          _tmpGroupId = null;
        } else {
          _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
        }
        final String _tmpTentativeActor;
        if (_cursor.isNull(_cursorIndexOfTentativeActor)) {
          _tmpTentativeActor = null;
        } else {
          _tmpTentativeActor = _cursor.getString(_cursorIndexOfTentativeActor);
        }
        final int _tmpColor;
        _tmpColor = _cursor.getInt(_cursorIndexOfColor);
        // Arguments must follow the constructor's parameter order, which here matches the column
        // order of the INSERT, from start_ts first to color last.
        _item = new Event(_tmpStartTS,_tmpEndTS,_tmpTitle,_tmpLocation,_tmpDescription,_tmpRepeatInterval,_tmpRepeatRule,_tmpRepeatLimit,_tmpAttendees,_tmpImportId,_tmpTimeZone,_tmpFlags,_tmpEventType,_tmpParentId,_tmpLastUpdated,_tmpSource,_tmpId,_tmpName,_tmpMPin,_tmpMSupplier,_tmpMReference,_tmpMBookedBy,_tmpMAdditionalInfo,_tmpAllDayValueOne,_tmpAllDayValueTwo,_tmpActorType,_tmpTime,_tmpMColor,_tmpMAllDay,_tmpImaageAvailable,_tmpMIsNotification,_tmpResources,_tmpUnloadingAreaId,_tmpObjectList,_tmpSupplierName,_tmpWaitingAreaName,_tmpUnReadCount,_tmpStatus,_tmpRelatedActor,_tmpIsWANotification,_tmpActorId,_tmpWaNotificationId,_tmpReferenceCode,_tmpChannelId,_tmpGroupId,_tmpTentativeActor,_tmpColor);
        _result.add(_item);
      }
      // Rows come back in whatever order SQLite returns them, since the query has no ORDER BY.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void updateChannelId(final String channelId, final long eventId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateChannelId.acquire();
    // Placeholders are numbered from 1 in the order they appear, so channelId, in SET, is 1 and
    // eventId, in WHERE, is 2.
    int _argIndex = 1;
    // A null channelId sets the column to NULL for the matched event.
    if (channelId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, channelId);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, eventId);
    __db.beginTransaction();
    try {
      // Updates the row whose eventId matches. An unknown eventId changes zero rows and still
      // commits without error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateChannelId.release(_stmt);
    }
  }

  @Override
  public void updateUnReadCount(final String channelId, final int unReadCount) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateUnReadCount.acquire();
    int _argIndex = 1;
    // The count comes first because SET comes before WHERE in the SQL; binding the channel at 1
    // would swap the values. Example: updateUnReadCount("c1", 3) binds 3, then "c1", and sets
    // unReadCount to 3 on every row whose ChannelId is c1.
    _stmt.bindLong(_argIndex, unReadCount);
    _argIndex = 2;
    // A null channelId binds NULL, and ChannelId = NULL matches no row, so nothing changes.
    if (channelId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, channelId);
    }
    __db.beginTransaction();
    try {
      // May change many rows at once, all under one transaction.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      // Ends the transaction first and then returns the statement, on failure as well.
      __db.endTransaction();
      __preparedStmtOfUpdateUnReadCount.release(_stmt);
    }
  }

  // Empty because no column here needs a type converter.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
