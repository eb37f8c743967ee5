/*
 * Implements BookingDetailsDAO on a RoomDatabase and maps each TableBookingDetails to the Id,
 * text, isBold and isShow columns and back. Booleans are stored as integers, and a null stays null
 * in both directions. insertAll writes the whole list in one transaction. deleteAll reuses one
 * shared DELETE statement, and getAll builds a new object for each cursor row.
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

import se.melvaren.stc.android.database.entites.TableBookingDetails;

@SuppressWarnings({"unchecked", "deprecation"})
public final class BookingDetailsDAO_Impl implements BookingDetailsDAO {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<TableBookingDetails> __insertionAdapterOfTableBookingDetails;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public BookingDetailsDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTableBookingDetails = new EntityInsertionAdapter<TableBookingDetails>(__db) {
      @Override
      public String createQuery() {
        // There is no nullif here, so the string Id is bound as it is. OR REPLACE lets a clashing
        // row overwrite the stored one.
        return "INSERT OR REPLACE INTO `booking_details` (`Id`,`text`,`isBold`,`isShow`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TableBookingDetails value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getText() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getText());
        }
        // Boolean to column: true becomes 1, false becomes 0 and null becomes NULL. isShow below
        // follows the same rule.
        final Integer _tmp;
        if (value.isBold() == null) {
          _tmp = null;
        } else {
          _tmp = value.isBold() ? 1 : 0;
        }
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp);
        }
        final Integer _tmp_1;
        if (value.isShow() == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = value.isShow() ? 1 : 0;
        }
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp_1);
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM booking_details";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final List<TableBookingDetails> bookingDetails) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list goes into one transaction. If any row throws, setTransactionSuccessful is
      // skipped and no row of the list is kept.
      __insertionAdapterOfTableBookingDetails.insert(bookingDetails);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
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
      // The transaction ends before the statement is released, and both steps run even when the
      // delete throws.
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<TableBookingDetails> getAll() {
    final String _sql = "SELECT * FROM booking_details";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name, so the column order of SELECT * does not matter. A missing
      // column throws.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "Id");
      final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
      final int _cursorIndexOfIsBold = CursorUtil.getColumnIndexOrThrow(_cursor, "isBold");
      final int _cursorIndexOfIsShow = CursorUtil.getColumnIndexOrThrow(_cursor, "isShow");
      final List<TableBookingDetails> _result = new ArrayList<TableBookingDetails>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TableBookingDetails _item;
        _item = new TableBookingDetails();
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        final String _tmpText;
        if (_cursor.isNull(_cursorIndexOfText)) {
          _tmpText = null;
        } else {
          _tmpText = _cursor.getString(_cursorIndexOfText);
        }
        _item.setText(_tmpText);
        final Boolean _tmpIsBold;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfIsBold)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfIsBold);
        }
        // Column to Boolean: NULL becomes null, 0 becomes false and any other value, such as 2,
        // becomes true.
        _tmpIsBold = _tmp == null ? null : _tmp != 0;
        _item.setBold(_tmpIsBold);
        final Boolean _tmpIsShow;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfIsShow)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfIsShow);
        }
        _tmpIsShow = _tmp_1 == null ? null : _tmp_1 != 0;
        _item.setShow(_tmpIsShow);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released even if mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  // No type converters are needed, because Booleans are converted inline above.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
