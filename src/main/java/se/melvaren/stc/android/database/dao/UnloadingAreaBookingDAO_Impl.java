/*
 * Implements UnloadingAreaBookingDAO on the given RoomDatabase, turning TableBookingUnloadingArea
 * objects into unloading_area_booking rows and back. The insert adapter and the delete and update
 * statements are built once in the constructor and reused on every call, while the select takes a
 * pooled query for each call. Each write runs in its own transaction, which commits only when the
 * statement finishes without throwing. Nullable Booleans are stored as 1, 0 or NULL and strings as
 * text or NULL. Reading reverses both mappings and passes the values to the entity's constructor.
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

import se.melvaren.stc.android.database.entites.TableBookingUnloadingArea;

@SuppressWarnings({"unchecked", "deprecation"})
public final class UnloadingAreaBookingDAO_Impl implements UnloadingAreaBookingDAO {
  private final RoomDatabase __db;

  // Binds and inserts one entity per row; insertAll hands it the whole list.
  private final EntityInsertionAdapter<TableBookingUnloadingArea> __insertionAdapterOfTableBookingUnloadingArea;

  // Compiled once for deleteAll; each use pairs acquire with release.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Compiled once for updateIsSet; each use pairs acquire with release.
  private final SharedSQLiteStatement __preparedStmtOfUpdateIsSet;

  public UnloadingAreaBookingDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTableBookingUnloadingArea = new EntityInsertionAdapter<TableBookingUnloadingArea>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, a row that clashes on a unique or primary key is deleted and the new
        // row is written in its place. nullif sends an id of 0 as NULL and any other id as given.
        return "INSERT OR REPLACE INTO `unloading_area_booking` (`id`,`UnloadingAreaID`,`ContainerID`,`Description`,`ShortDescription`,`GeoLocation`,`Color`,`IsActive`,`MaxPassages`,`isShow`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TableBookingUnloadingArea value) {
        // Bind indexes follow the column list above. Here GeoLocation is 6 and Color is 7, the
        // reverse of the order used for the unloading_area insert.
        stmt.bindLong(1, value.getId());
        if (value.getUnloadingAreaID() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUnloadingAreaID());
        }
        if (value.getContainerId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getContainerId());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDescription());
        }
        if (value.getShortDescription() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getShortDescription());
        }
        if (value.getGeoLocation() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getGeoLocation());
        }
        // The Color column is filled from the rgbColourCode property.
        if (value.getRgbColourCode() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getRgbColourCode());
        }
        final Integer _tmp;
        // A nullable Boolean becomes 1 for true and 0 for false, and null stays NULL.
        if (value.isActive() == null) {
          _tmp = null;
        } else {
          _tmp = value.isActive() ? 1 : 0;
        }
        if (_tmp == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, _tmp);
        }
        // In this entity MaxPassages is held as a string, so it is bound as text.
        if (value.getMaxPassages() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getMaxPassages());
        }
        final Integer _tmp_1;
        if (value.isShow() == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = value.isShow() ? 1 : 0;
        }
        if (_tmp_1 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, _tmp_1);
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM unloading_area_booking";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateIsSet = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE unloading_area_booking SET isShow =? WHERE UnloadingAreaID =?";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final List<TableBookingUnloadingArea> unloadingAreas) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfTableBookingUnloadingArea.insert(unloadingAreas);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction and released in finally, after endTransaction, so the
    // statement is freed even if the delete fails.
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
  public List<TableBookingUnloadingArea> getAll() {
    final String _sql = "SELECT * FROM unloading_area_booking";
    // A pooled query with no arguments, released in finally together with the cursor.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The cursor is read in place rather than copied, with no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Every index is resolved before the loop, so a table missing one of these columns throws
      // before any row is mapped.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUnloadingAreaID = CursorUtil.getColumnIndexOrThrow(_cursor, "UnloadingAreaID");
      final int _cursorIndexOfContainerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ContainerID");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "Description");
      final int _cursorIndexOfShortDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "ShortDescription");
      final int _cursorIndexOfGeoLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "GeoLocation");
      final int _cursorIndexOfRgbColourCode = CursorUtil.getColumnIndexOrThrow(_cursor, "Color");
      final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "IsActive");
      final int _cursorIndexOfMaxPassages = CursorUtil.getColumnIndexOrThrow(_cursor, "MaxPassages");
      final int _cursorIndexOfIsShow = CursorUtil.getColumnIndexOrThrow(_cursor, "isShow");
      // Sized from the row count; an empty table gives an empty list.
      final List<TableBookingUnloadingArea> _result = new ArrayList<TableBookingUnloadingArea>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TableBookingUnloadingArea _item;
        final int _tmpId;
        // id is read as a plain int, without the null check the other columns get.
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpUnloadingAreaID;
        if (_cursor.isNull(_cursorIndexOfUnloadingAreaID)) {
          _tmpUnloadingAreaID = null;
        } else {
          _tmpUnloadingAreaID = _cursor.getString(_cursorIndexOfUnloadingAreaID);
        }
        final String _tmpContainerId;
        if (_cursor.isNull(_cursorIndexOfContainerId)) {
          _tmpContainerId = null;
        } else {
          _tmpContainerId = _cursor.getString(_cursorIndexOfContainerId);
        }
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final String _tmpShortDescription;
        if (_cursor.isNull(_cursorIndexOfShortDescription)) {
          _tmpShortDescription = null;
        } else {
          _tmpShortDescription = _cursor.getString(_cursorIndexOfShortDescription);
        }
        final String _tmpGeoLocation;
        if (_cursor.isNull(_cursorIndexOfGeoLocation)) {
          _tmpGeoLocation = null;
        } else {
          _tmpGeoLocation = _cursor.getString(_cursorIndexOfGeoLocation);
        }
        final String _tmpRgbColourCode;
        if (_cursor.isNull(_cursorIndexOfRgbColourCode)) {
          _tmpRgbColourCode = null;
        } else {
          _tmpRgbColourCode = _cursor.getString(_cursorIndexOfRgbColourCode);
        }
        final Boolean _tmpIsActive;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfIsActive)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfIsActive);
        }
        // NULL stays null, 0 becomes false, and any other value becomes true, so 2 gives true.
        _tmpIsActive = _tmp == null ? null : _tmp != 0;
        final String _tmpMaxPassages;
        if (_cursor.isNull(_cursorIndexOfMaxPassages)) {
          _tmpMaxPassages = null;
        } else {
          _tmpMaxPassages = _cursor.getString(_cursorIndexOfMaxPassages);
        }
        final Boolean _tmpIsShow;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfIsShow)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfIsShow);
        }
        _tmpIsShow = _tmp_1 == null ? null : _tmp_1 != 0;
        // Values are passed by position, so this order must match the order of the entity
        // constructor's parameters.
        _item = new TableBookingUnloadingArea(_tmpId,_tmpUnloadingAreaID,_tmpContainerId,_tmpDescription,_tmpShortDescription,_tmpGeoLocation,_tmpRgbColourCode,_tmpIsActive,_tmpMaxPassages,_tmpIsShow);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void updateIsSet(final boolean isSet, final String unloadingAreaId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateIsSet.acquire();
    int _argIndex = 1;
    // The flag is stored as 1 for true and 0 for false.
    _stmt.bindLong(_argIndex, isSet ? 1 : 0);
    _argIndex = 2;
    // A bound NULL makes UnloadingAreaID = NULL unknown in SQL, so no row changes. A non-null id
    // updates every row that carries it, not just the first.
    if (unloadingAreaId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, unloadingAreaId);
    }
    __db.beginTransaction();
    try {
      // The number of changed rows is ignored, so an id with no rows passes silently.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateIsSet.release(_stmt);
    }
  }

  // Reports that no field here needs a type converter.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
