/*
 * Stores and loads event types in the event_types table through Room. Each read acquires a pooled
 * RoomSQLiteQuery, binds its arguments from index 1 and runs it on the shared RoomDatabase. It
 * maps each cursor row into an EventType, then closes the cursor and releases the query in a
 * finally block. Writes go through two adapters built once in the constructor: one upserts a whole
 * row and one deletes by id. Each write runs in its own transaction, which is marked successful
 * only after the statement returns. Every query and write method first calls
 * assertNotSuspendingTransaction, which guards against running these blocking calls inside a
 * suspending Room transaction.
 */
package com.simplemobiletools.calendar.pro.interfaces;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.melvaren.stc.android.booking.calendar.weekview.model.EventType;

@SuppressWarnings({"unchecked", "deprecation"})
public final class EventTypesDao_Impl implements EventTypesDao {
  // The database every query and transaction here runs against; both adapters are bound to it as
  // well.
  private final RoomDatabase __db;

  // Upserts a whole EventType: INSERT OR REPLACE means a row whose id already exists is replaced
  // instead of the insert failing.
  private final EntityInsertionAdapter<EventType> __insertionAdapterOfEventType;

  // Deletes rows by primary key only, so every other field of the passed EventType is ignored.
  private final EntityDeletionOrUpdateAdapter<EventType> __deletionAdapterOfEventType;

  // Both adapters are created once here and reused by every insertOrUpdate and deleteEventTypes
  // call on this instance.
  public EventTypesDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEventType = new EntityInsertionAdapter<EventType>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `event_types` (`id`,`title`,`color`,`caldav_calendar_id`,`caldav_display_name`,`caldav_email`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EventType value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTitle());
        }
        // color and caldav_calendar_id are non-null Ints, so they are bound directly and widened
        // to long with no null branch.
        stmt.bindLong(3, value.getColor());
        stmt.bindLong(4, value.getCaldavCalendarId());
        if (value.getCaldavDisplayName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getCaldavDisplayName());
        }
        if (value.getCaldavEmail() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getCaldavEmail());
        }
      }
    };
    this.__deletionAdapterOfEventType = new EntityDeletionOrUpdateAdapter<EventType>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `event_types` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EventType value) {
        // With a null id the condition becomes id = NULL, which matches no row, so such an entity
        // is not deleted.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
  }

  @Override
  public List<EventType> getEventTypes() {
    final String _sql = "SELECT * FROM event_types";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once before the loop, so the column order of SELECT
      // * does not matter. A missing column throws instead of reading the wrong one.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
      final int _cursorIndexOfCaldavCalendarId = CursorUtil.getColumnIndexOrThrow(_cursor, "caldav_calendar_id");
      final int _cursorIndexOfCaldavDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "caldav_display_name");
      final int _cursorIndexOfCaldavEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "caldav_email");
      final List<EventType> _result = new ArrayList<EventType>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final EventType _item;
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final String _tmpTitle;
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        final int _tmpColor;
        // color and caldav_calendar_id are read without a null check, matching the non-null Int
        // fields of EventType.
        _tmpColor = _cursor.getInt(_cursorIndexOfColor);
        final int _tmpCaldavCalendarId;
        _tmpCaldavCalendarId = _cursor.getInt(_cursorIndexOfCaldavCalendarId);
        final String _tmpCaldavDisplayName;
        if (_cursor.isNull(_cursorIndexOfCaldavDisplayName)) {
          _tmpCaldavDisplayName = null;
        } else {
          _tmpCaldavDisplayName = _cursor.getString(_cursorIndexOfCaldavDisplayName);
        }
        final String _tmpCaldavEmail;
        if (_cursor.isNull(_cursorIndexOfCaldavEmail)) {
          _tmpCaldavEmail = null;
        } else {
          _tmpCaldavEmail = _cursor.getString(_cursorIndexOfCaldavEmail);
        }
        _item = new EventType(_tmpId,_tmpTitle,_tmpColor,_tmpCaldavCalendarId,_tmpCaldavDisplayName,_tmpCaldavEmail);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Long getEventTypeIdWithTitle(final String title) {
    final String _sql = "SELECT id FROM event_types WHERE title = ? COLLATE NOCASE";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (title == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, title);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Long _result;
      // moveToFirst is false when no row matched, and that case becomes a null result.
      if(_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getLong(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public EventType getEventTypeWithId(final long id) {
    final String _sql = "SELECT * FROM event_types WHERE id = (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
      final int _cursorIndexOfCaldavCalendarId = CursorUtil.getColumnIndexOrThrow(_cursor, "caldav_calendar_id");
      final int _cursorIndexOfCaldavDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "caldav_display_name");
      final int _cursorIndexOfCaldavEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "caldav_email");
      final EventType _result;
      if(_cursor.moveToFirst()) {
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final String _tmpTitle;
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        final int _tmpColor;
        _tmpColor = _cursor.getInt(_cursorIndexOfColor);
        final int _tmpCaldavCalendarId;
        _tmpCaldavCalendarId = _cursor.getInt(_cursorIndexOfCaldavCalendarId);
        final String _tmpCaldavDisplayName;
        if (_cursor.isNull(_cursorIndexOfCaldavDisplayName)) {
          _tmpCaldavDisplayName = null;
        } else {
          _tmpCaldavDisplayName = _cursor.getString(_cursorIndexOfCaldavDisplayName);
        }
        final String _tmpCaldavEmail;
        if (_cursor.isNull(_cursorIndexOfCaldavEmail)) {
          _tmpCaldavEmail = null;
        } else {
          _tmpCaldavEmail = _cursor.getString(_cursorIndexOfCaldavEmail);
        }
        _result = new EventType(_tmpId,_tmpTitle,_tmpColor,_tmpCaldavCalendarId,_tmpCaldavDisplayName,_tmpCaldavEmail);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public EventType getEventTypeWithCalDAVCalendarId(final int calendarId) {
    final String _sql = "SELECT * FROM event_types WHERE caldav_calendar_id = (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, calendarId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
      final int _cursorIndexOfCaldavCalendarId = CursorUtil.getColumnIndexOrThrow(_cursor, "caldav_calendar_id");
      final int _cursorIndexOfCaldavDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "caldav_display_name");
      final int _cursorIndexOfCaldavEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "caldav_email");
      final EventType _result;
      if(_cursor.moveToFirst()) {
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final String _tmpTitle;
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        final int _tmpColor;
        _tmpColor = _cursor.getInt(_cursorIndexOfColor);
        final int _tmpCaldavCalendarId;
        _tmpCaldavCalendarId = _cursor.getInt(_cursorIndexOfCaldavCalendarId);
        final String _tmpCaldavDisplayName;
        if (_cursor.isNull(_cursorIndexOfCaldavDisplayName)) {
          _tmpCaldavDisplayName = null;
        } else {
          _tmpCaldavDisplayName = _cursor.getString(_cursorIndexOfCaldavDisplayName);
        }
        final String _tmpCaldavEmail;
        if (_cursor.isNull(_cursorIndexOfCaldavEmail)) {
          _tmpCaldavEmail = null;
        } else {
          _tmpCaldavEmail = _cursor.getString(_cursorIndexOfCaldavEmail);
        }
        _result = new EventType(_tmpId,_tmpTitle,_tmpColor,_tmpCaldavCalendarId,_tmpCaldavDisplayName,_tmpCaldavEmail);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long insertOrUpdate(final EventType eventType) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If insertAndReturnId throws, setTransactionSuccessful is skipped and endTransaction in the
      // finally block rolls the insert back.
      final long _result = __insertionAdapterOfEventType.insertAndReturnId(eventType);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteEventTypes(final List<EventType> eventTypes) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the id-based DELETE once per element within this single transaction, so either all
      // deletions commit or none do. An empty list deletes nothing.
      __deletionAdapterOfEventType.handleMultiple(eventTypes);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteEventTypesWithCalendarId(final List<Integer> ids) {
    __db.assertNotSuspendingTransaction();
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Builds one placeholder per element. For ids [3, 7] the SQL ends in IN (?,?), with 3 bound at
    // index 1 and 7 at index 2.
    _stringBuilder.append("DELETE FROM event_types WHERE caldav_calendar_id IN (");
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Compiled fresh on each call because its placeholder count depends on the list size.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (Integer _item : ids) {
      if (_item == null) {
        // A null element binds NULL, which IN never matches, so it removes no row.
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    // Only the execution runs inside the transaction; compiling and binding happen before it
    // begins.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // No type converters are needed, because every column maps to a Long, an Int or a String.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
