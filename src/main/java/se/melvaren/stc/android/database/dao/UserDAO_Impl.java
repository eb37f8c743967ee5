/*
 * Implements UserDAO on a RoomDatabase, turning TableUser objects into rows of the user table and
 * back. The constructor builds two reusable statements, an insert adapter and a delete-all
 * statement, and insert and deleteAll borrow them for one call at a time. getAll instead takes a
 * pooled query object and reads the cursor by column name. Each write runs in its own transaction,
 * which commits only if the statement finishes without throwing. Every path closes or releases the
 * cursor, statement or transaction in a finally block.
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

import se.melvaren.stc.android.database.entites.TableUser;

@SuppressWarnings({"unchecked", "deprecation"})
public final class UserDAO_Impl implements UserDAO {
  private final RoomDatabase __db;

  // Binds one TableUser to the compiled INSERT, so createQuery's column list and bind's positions
  // must stay in the same order.
  private final EntityInsertionAdapter<TableUser> __insertionAdapterOfTableUser;

  // One compiled DELETE shared across calls; deleteAll must release what it acquires so the next
  // call can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public UserDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTableUser = new EntityInsertionAdapter<TableUser>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns the key. Id 0 gets a new key,
        // and id 7 is stored as 7. If a row with id 7 already exists, OR ABORT throws a constraint
        // error.
        return "INSERT OR ABORT INTO `user` (`id`,`UserID`,`FirstName`,`LastName`,`UserName`,`RelatedActorID`,`Company`,`Phone`,`Culture`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TableUser value) {
        // Positions 1 to 9 follow the column list in createQuery, and the Int id is bound as a
        // long.
        stmt.bindLong(1, value.getId());
        // Each nullable text field goes through bindNull when it is null, because bindString takes
        // only a non-null value.
        if (value.getUserId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUserId());
        }
        if (value.getFirstName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getFirstName());
        }
        if (value.getLastName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getLastName());
        }
        if (value.getUserName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getUserName());
        }
        if (value.getRelatedActorId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getRelatedActorId());
        }
        if (value.getCompany() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getCompany());
        }
        if (value.getPhone() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getPhone());
        }
        if (value.getCulture() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getCulture());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM user";
        return _query;
      }
    };
  }

  @Override
  public Long insert(final TableUser user) {
    // Throws before any work if a suspending (coroutine) transaction is open, so this blocking
    // call does not run inside one.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The new row id comes back as a Long. If this throws, setTransactionSuccessful is skipped
      // and endTransaction rolls the insert back.
      final Long _result = __insertionAdapterOfTableUser.insertAndReturnId(user);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Borrowed before the transaction opens and handed back in finally, after endTransaction, even
    // when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // The count of deleted rows is dropped, and on an empty table the delete still commits.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<TableUser> getAll() {
    final String _sql = "SELECT * FROM user";
    // Pooled query object with 0 bind arguments, released in finally together with the cursor.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false means the cursor is not copied and null means no cancellation signal. Unlike the
    // writes, this read opens no transaction of its own.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are found by name, so the column order of SELECT * does not matter. A missing
      // column throws IllegalArgumentException before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "UserID");
      final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "FirstName");
      final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "LastName");
      final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "UserName");
      final int _cursorIndexOfRelatedActorId = CursorUtil.getColumnIndexOrThrow(_cursor, "RelatedActorID");
      final int _cursorIndexOfCompany = CursorUtil.getColumnIndexOrThrow(_cursor, "Company");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "Phone");
      final int _cursorIndexOfCulture = CursorUtil.getColumnIndexOrThrow(_cursor, "Culture");
      // Sized to the row count up front, so an empty table gives an empty list, not null.
      final List<TableUser> _result = new ArrayList<TableUser>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TableUser _item;
        _item = new TableUser();
        final int _tmpId;
        // id is a non-null Int in the entity, so it is read directly. Each text column below is
        // checked with isNull first so that a NULL stays null.
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpUserId;
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null;
        } else {
          _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
        }
        _item.setUserId(_tmpUserId);
        final String _tmpFirstName;
        if (_cursor.isNull(_cursorIndexOfFirstName)) {
          _tmpFirstName = null;
        } else {
          _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
        }
        _item.setFirstName(_tmpFirstName);
        final String _tmpLastName;
        if (_cursor.isNull(_cursorIndexOfLastName)) {
          _tmpLastName = null;
        } else {
          _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
        }
        _item.setLastName(_tmpLastName);
        final String _tmpUserName;
        if (_cursor.isNull(_cursorIndexOfUserName)) {
          _tmpUserName = null;
        } else {
          _tmpUserName = _cursor.getString(_cursorIndexOfUserName);
        }
        _item.setUserName(_tmpUserName);
        final String _tmpRelatedActorId;
        if (_cursor.isNull(_cursorIndexOfRelatedActorId)) {
          _tmpRelatedActorId = null;
        } else {
          _tmpRelatedActorId = _cursor.getString(_cursorIndexOfRelatedActorId);
        }
        _item.setRelatedActorId(_tmpRelatedActorId);
        final String _tmpCompany;
        if (_cursor.isNull(_cursorIndexOfCompany)) {
          _tmpCompany = null;
        } else {
          _tmpCompany = _cursor.getString(_cursorIndexOfCompany);
        }
        _item.setCompany(_tmpCompany);
        final String _tmpPhone;
        if (_cursor.isNull(_cursorIndexOfPhone)) {
          _tmpPhone = null;
        } else {
          _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
        }
        _item.setPhone(_tmpPhone);
        final String _tmpCulture;
        if (_cursor.isNull(_cursorIndexOfCulture)) {
          _tmpCulture = null;
        } else {
          _tmpCulture = _cursor.getString(_cursorIndexOfCulture);
        }
        _item.setCulture(_tmpCulture);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs even if mapping a row throws, so the cursor and pooled query are never left open.
      _cursor.close();
      _statement.release();
    }
  }

  // Empty because every TableUser field is an Int or a String, which Room maps without a
  // TypeConverter.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
