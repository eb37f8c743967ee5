/*
 * Implements the container_me access interface on a RoomDatabase, using an insertion adapter for
 * single-row inserts, a shared prepared statement to clear the table, and a pooled query to read
 * every row. Each write runs in its own transaction, which commits only if the statement finishes
 * without throwing; otherwise the finally block rolls it back. Reads map each cursor row onto a
 * fresh TableContainerMe through setters, turning SQL NULL into null for every text column. The
 * adapter and the delete statement are built once in the constructor and reused by every call.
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

import se.melvaren.stc.android.database.entites.TableContainerMe;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ContainerMeDAO_Impl implements ContainerMeDAO {
  // Database that every statement here runs against; it also supplies the transaction calls around
  // each write.
  private final RoomDatabase __db;

  // Binds one TableContainerMe onto the cached INSERT statement; only insert uses it.
  private final EntityInsertionAdapter<TableContainerMe> __insertionAdapterOfTableContainerMe;

  // Compiled DELETE statement reused across deleteAll calls; each acquire must be paired with a
  // release.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public ContainerMeDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTableContainerMe = new EntityInsertionAdapter<TableContainerMe>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes bind indexes 1 to 6 below. nullif(?, 0) sends an id of 0 as
        // NULL, so the database supplies the value, while any other id, say 7, is stored as given.
        // Under OR ABORT, a constraint violation such as a duplicate key makes the statement throw
        // instead of overwriting the existing row.
        return "INSERT OR ABORT INTO `container_me` (`id`,`ContainerID`,`ContainerType`,`ParentContainerID`,`Description`,`AvailableBookingTypes`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TableContainerMe value) {
        // id is a primitive and is always bound as a number. Each of the five text fields binds
        // NULL when its getter returns null, because bindString does not accept null.
        stmt.bindLong(1, value.getId());
        if (value.getContainerId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getContainerId());
        }
        if (value.getContainerType() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getContainerType());
        }
        if (value.getParentContainerID() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getParentContainerID());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getDescription());
        }
        if (value.getAvailableBookingTypes() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getAvailableBookingTypes());
        }
      }
    };
    // Built once here; the shared statement compiles the SQL from createQuery the first time it is
    // acquired.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM container_me";
        return _query;
      }
    };
  }

  @Override
  public Long insert(final TableContainerMe container) {
    // Checks that this blocking call is not made from inside a suspending Room transaction before
    // any work starts.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the row id that SQLite reports for the new row. If this throws,
      // setTransactionSuccessful is skipped, endTransaction rolls the insert back, and the
      // exception reaches the caller.
      final Long _result = __insertionAdapterOfTableContainerMe.insertAndReturnId(container);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released in finally after it ends, so
    // it is handed back even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Removes every row; on an empty table nothing changes and the transaction still commits.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<TableContainerMe> getAll() {
    final String _sql = "SELECT * FROM container_me";
    // Pooled query object with zero bind arguments; release in the finally block returns it to the
    // pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are found by name, not position, so the table's column order does not matter. A
      // missing column throws here, before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfContainerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ContainerID");
      final int _cursorIndexOfContainerType = CursorUtil.getColumnIndexOrThrow(_cursor, "ContainerType");
      final int _cursorIndexOfParentContainerID = CursorUtil.getColumnIndexOrThrow(_cursor, "ParentContainerID");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "Description");
      final int _cursorIndexOfAvailableBookingTypes = CursorUtil.getColumnIndexOrThrow(_cursor, "AvailableBookingTypes");
      // The list is sized to the row count, so an empty table gives an empty list, never null.
      final List<TableContainerMe> _result = new ArrayList<TableContainerMe>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TableContainerMe _item;
        _item = new TableContainerMe();
        final int _tmpId;
        // id is read with getInt. Each text column below checks isNull first and stores null for
        // an SQL NULL.
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpContainerId;
        if (_cursor.isNull(_cursorIndexOfContainerId)) {
          _tmpContainerId = null;
        } else {
          _tmpContainerId = _cursor.getString(_cursorIndexOfContainerId);
        }
        _item.setContainerId(_tmpContainerId);
        final String _tmpContainerType;
        if (_cursor.isNull(_cursorIndexOfContainerType)) {
          _tmpContainerType = null;
        } else {
          _tmpContainerType = _cursor.getString(_cursorIndexOfContainerType);
        }
        _item.setContainerType(_tmpContainerType);
        final String _tmpParentContainerID;
        if (_cursor.isNull(_cursorIndexOfParentContainerID)) {
          _tmpParentContainerID = null;
        } else {
          _tmpParentContainerID = _cursor.getString(_cursorIndexOfParentContainerID);
        }
        _item.setParentContainerID(_tmpParentContainerID);
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        _item.setDescription(_tmpDescription);
        final String _tmpAvailableBookingTypes;
        if (_cursor.isNull(_cursorIndexOfAvailableBookingTypes)) {
          _tmpAvailableBookingTypes = null;
        } else {
          _tmpAvailableBookingTypes = _cursor.getString(_cursorIndexOfAvailableBookingTypes);
        }
        _item.setAvailableBookingTypes(_tmpAvailableBookingTypes);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query released even if mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Empty because none of these queries needs a type converter.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
