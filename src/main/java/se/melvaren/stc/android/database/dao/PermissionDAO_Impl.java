/*
 * Implements PermissionDAO by running its three statements against the RoomDatabase given to the
 * constructor. The insert adapter and the delete statement are built once per instance and reused
 * on every call. The select takes a query from Room's pool on each call and gives it back when
 * done. Each write runs in its own transaction, which commits only if the statement returns
 * without throwing. Reads turn each cursor row into a TablePermission through its setters.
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

import se.melvaren.stc.android.database.entites.TablePermission;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PermissionDAO_Impl implements PermissionDAO {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<TablePermission> __insertionAdapterOfTablePermission;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public PermissionDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTablePermission = new EntityInsertionAdapter<TablePermission>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, while any other id, such as 7, is written as 7. OR
        // ABORT makes a constraint conflict throw instead of inserting a row.
        return "INSERT OR ABORT INTO `permission` (`id`,`permission_name`) VALUES (nullif(?, 0),?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TablePermission value) {
        // Bind indexes follow the column list in createQuery: 1 is id and 2 is permission_name. A
        // null name is bound as SQL NULL.
        stmt.bindLong(1, value.getId());
        if (value.getPermissionName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPermissionName());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM permission";
        return _query;
      }
    };
  }

  @Override
  public Long insert(final TablePermission permission) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the row id of the new row. If the insert throws, setTransactionSuccessful is
      // skipped, so endTransaction in finally does not commit.
      final Long _result = __insertionAdapterOfTablePermission.insertAndReturnId(permission);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is taken before the transaction starts and handed back in finally, so
    // it is returned even when the delete throws.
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
  public List<TablePermission> getAll() {
    final String _sql = "SELECT * FROM permission";
    // This is a pooled query with zero arguments; it is released in the finally block below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false and null mean the cursor is read in place rather than copied, with no cancellation
    // signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indexes are looked up once before the loop, so a result that lacks a column throws at once
      // rather than on the first row.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPermissionName = CursorUtil.getColumnIndexOrThrow(_cursor, "permission_name");
      // An empty table yields an empty list, never null.
      final List<TablePermission> _result = new ArrayList<TablePermission>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TablePermission _item;
        _item = new TablePermission();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpPermissionName;
        if (_cursor.isNull(_cursorIndexOfPermissionName)) {
          _tmpPermissionName = null;
        } else {
          _tmpPermissionName = _cursor.getString(_cursorIndexOfPermissionName);
        }
        _item.setPermissionName(_tmpPermissionName);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor and the pooled query are both released whether or not the loop throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Reports that no column here needs a type converter.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
