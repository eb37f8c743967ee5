/*
 * Implements ContainerDAO on a RoomDatabase and maps TableContainer to the six container columns.
 * insert and deleteAll each run in their own transaction. They use an insert adapter and a DELETE
 * statement that the constructor builds once. The three readers follow one pattern: take a pooled
 * query, bind any argument, find column indexes by name, copy each row into a new TableContainer,
 * then close the cursor and release the query in finally. getContainerByContainerId and
 * getContainerById run the same SQL but keep different numbers of rows.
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

import se.melvaren.stc.android.database.entites.TableContainer;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ContainerDAO_Impl implements ContainerDAO {
  private final RoomDatabase __db;

  // Holds the INSERT text and the way a TableContainer is bound to it. Every insert call reuses
  // it.
  private final EntityInsertionAdapter<TableContainer> __insertionAdapterOfTableContainer;

  // One DELETE statement that every deleteAll call reuses. Each use takes it with acquire and
  // gives it back with release.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public ContainerDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTableContainer = new EntityInsertionAdapter<TableContainer>(__db) {
      @Override
      public String createQuery() {
        // nullif turns a bound id of 0 into NULL, so an entity still at its default 0 is inserted
        // without an explicit key, while an id of 12 is stored as 12. The other five values are
        // bound as given. OR ABORT makes a conflicting row throw.
        return "INSERT OR ABORT INTO `container` (`id`,`ContainerID`,`ContainerType`,`ParentContainerID`,`Description`,`AvailableBookingTypes`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TableContainer value) {
        // The id is bound with no null check, matching the int it is read back as. The five string
        // columns after it each need a null branch.
        stmt.bindLong(1, value.getId());
        // A null string has to be bound with bindNull, because bindString does not accept null.
        // Each branch below follows the same rule.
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
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM container";
        return _query;
      }
    };
  }

  @Override
  public Long insert(final TableContainer container) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // On success this returns the new row id. If it throws, setTransactionSuccessful is skipped,
      // and endTransaction rolls the insert back.
      final Long _result = __insertionAdapterOfTableContainer.insertAndReturnId(container);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is taken before the transaction starts. It is released in finally after
    // endTransaction, so it goes back for reuse even when the delete fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<TableContainer> getAll() {
    final String _sql = "SELECT * FROM container";
    // The second argument is the number of placeholders to bind, which is 0 here.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indexes are found by column name, so the order of columns in SELECT * does not matter. A
      // missing column throws here, before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfContainerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ContainerID");
      final int _cursorIndexOfContainerType = CursorUtil.getColumnIndexOrThrow(_cursor, "ContainerType");
      final int _cursorIndexOfParentContainerID = CursorUtil.getColumnIndexOrThrow(_cursor, "ParentContainerID");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "Description");
      final int _cursorIndexOfAvailableBookingTypes = CursorUtil.getColumnIndexOrThrow(_cursor, "AvailableBookingTypes");
      // Sized to the row count, so the list does not grow while rows are added.
      final List<TableContainer> _result = new ArrayList<TableContainer>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TableContainer _item;
        _item = new TableContainer();
        final int _tmpId;
        // The id is read as an int without a null check. Only the string columns keep NULL as
        // null.
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpContainerId;
        // A NULL ContainerID becomes null. The fields that follow use the same pattern.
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
      _cursor.close();
      // The pooled query is released only after the cursor is closed, on both success and failure.
      _statement.release();
    }
  }

  @Override
  public TableContainer getContainerByContainerId(final String containerId) {
    // A null containerId would be bound as NULL. In SQL, ContainerID = NULL matches no row, so the
    // result would be null.
    final String _sql = "SELECT * FROM container WHERE ContainerID =?";
    // One placeholder, filled below at index 1.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (containerId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, containerId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfContainerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ContainerID");
      final int _cursorIndexOfContainerType = CursorUtil.getColumnIndexOrThrow(_cursor, "ContainerType");
      final int _cursorIndexOfParentContainerID = CursorUtil.getColumnIndexOrThrow(_cursor, "ParentContainerID");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "Description");
      final int _cursorIndexOfAvailableBookingTypes = CursorUtil.getColumnIndexOrThrow(_cursor, "AvailableBookingTypes");
      final TableContainer _result;
      // Only the first row is read. If two rows share ContainerID "A", the one the cursor gives
      // first is returned and the other is ignored. No matching row gives null.
      if(_cursor.moveToFirst()) {
        _result = new TableContainer();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpContainerId;
        if (_cursor.isNull(_cursorIndexOfContainerId)) {
          _tmpContainerId = null;
        } else {
          _tmpContainerId = _cursor.getString(_cursorIndexOfContainerId);
        }
        _result.setContainerId(_tmpContainerId);
        final String _tmpContainerType;
        if (_cursor.isNull(_cursorIndexOfContainerType)) {
          _tmpContainerType = null;
        } else {
          _tmpContainerType = _cursor.getString(_cursorIndexOfContainerType);
        }
        _result.setContainerType(_tmpContainerType);
        final String _tmpParentContainerID;
        if (_cursor.isNull(_cursorIndexOfParentContainerID)) {
          _tmpParentContainerID = null;
        } else {
          _tmpParentContainerID = _cursor.getString(_cursorIndexOfParentContainerID);
        }
        _result.setParentContainerID(_tmpParentContainerID);
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        _result.setDescription(_tmpDescription);
        final String _tmpAvailableBookingTypes;
        if (_cursor.isNull(_cursorIndexOfAvailableBookingTypes)) {
          _tmpAvailableBookingTypes = null;
        } else {
          _tmpAvailableBookingTypes = _cursor.getString(_cursorIndexOfAvailableBookingTypes);
        }
        _result.setAvailableBookingTypes(_tmpAvailableBookingTypes);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns every row with the given ContainerID. No match gives an empty list, not null.
  @Override
  public List<TableContainer> getContainerById(final String containerId) {
    final String _sql = "SELECT * FROM container WHERE ContainerID =?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (containerId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, containerId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfContainerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ContainerID");
      final int _cursorIndexOfContainerType = CursorUtil.getColumnIndexOrThrow(_cursor, "ContainerType");
      final int _cursorIndexOfParentContainerID = CursorUtil.getColumnIndexOrThrow(_cursor, "ParentContainerID");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "Description");
      final int _cursorIndexOfAvailableBookingTypes = CursorUtil.getColumnIndexOrThrow(_cursor, "AvailableBookingTypes");
      // One TableContainer is made per matching row, in cursor order.
      final List<TableContainer> _result = new ArrayList<TableContainer>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TableContainer _item;
        _item = new TableContainer();
        final int _tmpId;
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
      _cursor.close();
      // The cursor and the pooled query are freed here whether or not mapping succeeded.
      _statement.release();
    }
  }

  // No type converters are needed, because each column is read as an int or a string.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
