/*
 * Stores and reads rows of the waitingArea table through a Room database, implementing
 * WaitingAreaDAO. Writes go through reusable compiled statements: one inserts an entity, one sets
 * the isShow flag by waitingAreaId, and one clears the table. Each write runs inside its own
 * transaction, and each shared statement is released once that transaction ends. The three reads
 * run a SELECT and turn every cursor row into a new TableWaitingArea. Null columns stay null, and
 * the integer isShow column becomes a Boolean.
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

import se.melvaren.stc.android.database.entites.TableWaitingArea;

@SuppressWarnings({"unchecked", "deprecation"})
public final class WaitingAreaDAO_Impl implements WaitingAreaDAO {
  // Every statement and transaction runs against this database. Each public method first calls
  // assertNotSuspendingTransaction before touching it.
  private final RoomDatabase __db;

  // Binds one TableWaitingArea into the INSERT built below and returns the new row id.
  private final EntityInsertionAdapter<TableWaitingArea> __insertionAdapterOfTableWaitingArea;

  // A compiled UPDATE shared across calls. It must be acquired before binding and released after
  // use so later calls can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfUpdateIsSet;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public WaitingAreaDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Because of nullif(?, 0), an entity whose id is 0 is written with a NULL id, while any other
    // id is written as given. OR ABORT makes a constraint conflict fail the statement with an
    // exception.
    this.__insertionAdapterOfTableWaitingArea = new EntityInsertionAdapter<TableWaitingArea>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `waitingArea` (`id`,`WaitingAreaId`,`Description`,`Background`,`TextColor`,`isShow`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TableWaitingArea value) {
        // Bind positions 1 to 6 must follow the column order in the INSERT above. For example, id
        // 7 binds 7, and id 0 binds 0, which nullif then turns into NULL.
        stmt.bindLong(1, value.getId());
        // Nullable fields are bound with bindNull instead of passing a null value to bindString or
        // bindLong.
        if (value.getWaitingAreaId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getWaitingAreaId());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDescription());
        }
        if (value.getBackground() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getBackground());
        }
        if (value.getTextColor() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getTextColor());
        }
        // Maps the Boolean to the column's integer form: true becomes 1, false becomes 0 and null
        // stays NULL. The reads below turn any non-zero value back into true.
        final Integer _tmp;
        if (value.isShow() == null) {
          _tmp = null;
        } else {
          _tmp = value.isShow() ? 1 : 0;
        }
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp);
        }
      }
    };
    this.__preparedStmtOfUpdateIsSet = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Matches every row with the given waitingAreaId, so one call may change zero, one or many
        // rows. SQLite compares column names case-insensitively, so waitingAreaId names the
        // WaitingAreaId column.
        final String _query = "UPDATE waitingArea SET isShow =? WHERE waitingAreaId =?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Has no WHERE clause, so it removes every row in the table.
        final String _query = "DELETE FROM waitingArea";
        return _query;
      }
    };
  }

  @Override
  public Long insert(final TableWaitingArea waitingArea) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Long _result = __insertionAdapterOfTableWaitingArea.insertAndReturnId(waitingArea);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateIsSet(final boolean isSet, final String wId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateIsSet.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, isSet ? 1 : 0);
    _argIndex = 2;
    if (wId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, wId);
    }
    // Arguments are bound before the transaction starts. The finally block ends the transaction
    // first and only then returns the statement to the shared holder.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateIsSet.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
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
  public List<TableWaitingArea> getAll() {
    final String _sql = "SELECT * FROM waitingArea";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The false argument keeps the cursor unwrapped, and the null argument means the query cannot
    // be cancelled.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop. getColumnIndexOrThrow throws
      // if any of the six columns is missing from the result.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfWaitingAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "WaitingAreaId");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "Description");
      final int _cursorIndexOfBackground = CursorUtil.getColumnIndexOrThrow(_cursor, "Background");
      final int _cursorIndexOfTextColor = CursorUtil.getColumnIndexOrThrow(_cursor, "TextColor");
      final int _cursorIndexOfIsShow = CursorUtil.getColumnIndexOrThrow(_cursor, "isShow");
      // Sizes the list to the cursor's row count so no growth happens while filling it.
      final List<TableWaitingArea> _result = new ArrayList<TableWaitingArea>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final TableWaitingArea _item;
        _item = new TableWaitingArea();
        final int _tmpId;
        // The id is read with getInt and no null check, unlike the columns that follow.
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpWaitingAreaId;
        if (_cursor.isNull(_cursorIndexOfWaitingAreaId)) {
          _tmpWaitingAreaId = null;
        } else {
          _tmpWaitingAreaId = _cursor.getString(_cursorIndexOfWaitingAreaId);
        }
        _item.setWaitingAreaId(_tmpWaitingAreaId);
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        _item.setDescription(_tmpDescription);
        // Background and TextColor are read as Integer only when the column is not NULL, so a
        // stored NULL reaches the entity as null rather than 0.
        final Integer _tmpBackground;
        if (_cursor.isNull(_cursorIndexOfBackground)) {
          _tmpBackground = null;
        } else {
          _tmpBackground = _cursor.getInt(_cursorIndexOfBackground);
        }
        _item.setBackground(_tmpBackground);
        final Integer _tmpTextColor;
        if (_cursor.isNull(_cursorIndexOfTextColor)) {
          _tmpTextColor = null;
        } else {
          _tmpTextColor = _cursor.getInt(_cursorIndexOfTextColor);
        }
        _item.setTextColor(_tmpTextColor);
        final Boolean _tmpIsShow;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfIsShow)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfIsShow);
        }
        // Examples: 0 gives false, 1 gives true, 2 also gives true, and NULL gives null.
        _tmpIsShow = _tmp == null ? null : _tmp != 0;
        _item.setShow(_tmpIsShow);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closes the cursor first, then returns the query object to RoomSQLiteQuery's pool for
      // reuse.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<TableWaitingArea> getIsShow() {
    // Only rows storing exactly 1 match. Rows whose isShow is 0 or NULL are left out. Since insert
    // writes only 1, 0 or NULL, this selects the entities saved with isShow true.
    final String _sql = "SELECT * FROM waitingArea WHERE isShow=1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfWaitingAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "WaitingAreaId");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "Description");
      final int _cursorIndexOfBackground = CursorUtil.getColumnIndexOrThrow(_cursor, "Background");
      final int _cursorIndexOfTextColor = CursorUtil.getColumnIndexOrThrow(_cursor, "TextColor");
      final int _cursorIndexOfIsShow = CursorUtil.getColumnIndexOrThrow(_cursor, "isShow");
      // Each row is mapped exactly as in getAll, including the 0, non-zero and NULL handling of
      // isShow.
      final List<TableWaitingArea> _result = new ArrayList<TableWaitingArea>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final TableWaitingArea _item;
        _item = new TableWaitingArea();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpWaitingAreaId;
        if (_cursor.isNull(_cursorIndexOfWaitingAreaId)) {
          _tmpWaitingAreaId = null;
        } else {
          _tmpWaitingAreaId = _cursor.getString(_cursorIndexOfWaitingAreaId);
        }
        _item.setWaitingAreaId(_tmpWaitingAreaId);
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        _item.setDescription(_tmpDescription);
        final Integer _tmpBackground;
        if (_cursor.isNull(_cursorIndexOfBackground)) {
          _tmpBackground = null;
        } else {
          _tmpBackground = _cursor.getInt(_cursorIndexOfBackground);
        }
        _item.setBackground(_tmpBackground);
        final Integer _tmpTextColor;
        if (_cursor.isNull(_cursorIndexOfTextColor)) {
          _tmpTextColor = null;
        } else {
          _tmpTextColor = _cursor.getInt(_cursorIndexOfTextColor);
        }
        _item.setTextColor(_tmpTextColor);
        final Boolean _tmpIsShow;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfIsShow)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfIsShow);
        }
        _tmpIsShow = _tmp == null ? null : _tmp != 0;
        _item.setShow(_tmpIsShow);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<TableWaitingArea> getById(final String id) {
    final String _sql = "SELECT * FROM waitingArea WHERE waitingAreaId =?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    __db.assertNotSuspendingTransaction();
    // Binding happens before the query runs. The statement is released in the finally block only
    // after the cursor has been read and closed.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfWaitingAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "WaitingAreaId");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "Description");
      final int _cursorIndexOfBackground = CursorUtil.getColumnIndexOrThrow(_cursor, "Background");
      final int _cursorIndexOfTextColor = CursorUtil.getColumnIndexOrThrow(_cursor, "TextColor");
      final int _cursorIndexOfIsShow = CursorUtil.getColumnIndexOrThrow(_cursor, "isShow");
      final List<TableWaitingArea> _result = new ArrayList<TableWaitingArea>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final TableWaitingArea _item;
        _item = new TableWaitingArea();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpWaitingAreaId;
        if (_cursor.isNull(_cursorIndexOfWaitingAreaId)) {
          _tmpWaitingAreaId = null;
        } else {
          _tmpWaitingAreaId = _cursor.getString(_cursorIndexOfWaitingAreaId);
        }
        _item.setWaitingAreaId(_tmpWaitingAreaId);
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        _item.setDescription(_tmpDescription);
        final Integer _tmpBackground;
        if (_cursor.isNull(_cursorIndexOfBackground)) {
          _tmpBackground = null;
        } else {
          _tmpBackground = _cursor.getInt(_cursorIndexOfBackground);
        }
        _item.setBackground(_tmpBackground);
        final Integer _tmpTextColor;
        if (_cursor.isNull(_cursorIndexOfTextColor)) {
          _tmpTextColor = null;
        } else {
          _tmpTextColor = _cursor.getInt(_cursorIndexOfTextColor);
        }
        _item.setTextColor(_tmpTextColor);
        final Boolean _tmpIsShow;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfIsShow)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfIsShow);
        }
        _tmpIsShow = _tmp == null ? null : _tmp != 0;
        _item.setShow(_tmpIsShow);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list because this DAO needs no type converters: the Boolean-to-integer
  // mapping for isShow is done inline in bind and in each read.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
