/*
 * Implements AvailableBookingTypeMeDAO on one RoomDatabase. The constructor builds the insert
 * adapter and the DELETE statement once, and later calls reuse them. Each write runs in its own
 * transaction. getAll reads through a pooled query and a cursor, and releases both in finally.
 */
package se.melvaren.stc.android.database.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.melvaren.stc.android.database.entites.TableAvailableBookingTypeMe;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AvailableBookingTypeMeDAO_Impl implements AvailableBookingTypeMeDAO {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<TableAvailableBookingTypeMe> __insertionAdapterOfTableAvailableBookingTypeMe;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public AvailableBookingTypeMeDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTableAvailableBookingTypeMe = new EntityInsertionAdapter<TableAvailableBookingTypeMe>(__db) {
      @Override
      public String createQuery() {
        // nullif writes an id of 0 as NULL, so an entity still at its default 0 is inserted
        // without an explicit key. An id of 5 is stored as 5.
        return "INSERT OR ABORT INTO `available_booking_type_me` (`id`,`ContainerID`,`BookingType`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TableAvailableBookingTypeMe value) {
        stmt.bindLong(1, value.getId());
        // A null string has to be bound with bindNull, because bindString does not accept null.
        if (value.getContainerId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getContainerId());
        }
        if (value.getBookingType() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getBookingType());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM available_booking_type_me";
        return _query;
      }
    };
  }

  @Override
  public Long insert(final TableAvailableBookingTypeMe bookingType) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Under OR ABORT a conflicting row throws, and endTransaction then rolls back. On success
      // the new row id is returned.
      final Long _result = __insertionAdapterOfTableAvailableBookingTypeMe.insertAndReturnId(bookingType);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is taken here and handed back in finally after the transaction ends,
    // even when the delete throws.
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
  public List<String> getAll() {
    final String _sql = "SELECT BookingType FROM available_booking_type_me";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _item;
        // A NULL BookingType becomes a null entry, so the list keeps one element per row.
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getString(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // No type converters are needed, because every column maps to a number or a string.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
