/*
 * Implements UnloadingAreaDAO over the given RoomDatabase, mapping TableUnloadingArea objects to
 * unloading_area rows and back. The insert adapter and the delete statement are built once in the
 * constructor and reused. Each read takes a pooled query, binds any argument, walks the cursor and
 * releases both in finally. Writes run in their own transactions, which commit only if the
 * statement returns. Both reads fill entities through setters using the same column-by-column
 * mapping, so a change to one column must be made in getAll and getByUnloadingAreaID alike.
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

import se.melvaren.stc.android.database.entites.TableUnloadingArea;

@SuppressWarnings({"unchecked", "deprecation"})
public final class UnloadingAreaDAO_Impl implements UnloadingAreaDAO {
  private final RoomDatabase __db;

  // Shared by every insert call. Its createQuery and bind together fix which property goes to
  // which column.
  private final EntityInsertionAdapter<TableUnloadingArea> __insertionAdapterOfTableUnloadingArea;

  // Compiled once for deleteAll and reused; each use pairs acquire with release.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public UnloadingAreaDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTableUnloadingArea = new EntityInsertionAdapter<TableUnloadingArea>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT throws on a constraint conflict, so a duplicate key fails rather than
        // overwriting the existing row. nullif sends an id of 0 as NULL and any other id
        // unchanged.
        return "INSERT OR ABORT INTO `unloading_area` (`id`,`UnloadingAreaID`,`ContainerID`,`Description`,`ShortDescription`,`Color`,`GeoLocation`,`ExtendedInfo`,`IsActive`,`MaxPassages`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TableUnloadingArea value) {
        // Bind indexes follow the column list above. Here Color is 6, GeoLocation is 7 and
        // ExtendedInfo is 8.
        stmt.bindLong(1, value.getId());
        if (value.getUnloadingAreaID() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUnloadingAreaID());
        }
        if (value.getContainerID() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getContainerID());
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
        if (value.getColor() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getColor());
        }
        if (value.getGeoLocation() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getGeoLocation());
        }
        if (value.getExtendedInfo() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getExtendedInfo());
        }
        final Integer _tmp;
        // A nullable Boolean becomes 1 for true and 0 for false, and null stays NULL.
        if (value.isActive() == null) {
          _tmp = null;
        } else {
          _tmp = value.isActive() ? 1 : 0;
        }
        if (_tmp == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, _tmp);
        }
        // In this entity MaxPassages is a nullable number bound as an integer, so 3 is stored as 3
        // and null as NULL.
        if (value.getMaxPassages() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.getMaxPassages());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM unloading_area";
        return _query;
      }
    };
  }

  @Override
  public Long insert(final TableUnloadingArea unloadingArea) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the row id of the new row. A thrown conflict skips setTransactionSuccessful, so
      // endTransaction discards the insert.
      final Long _result = __insertionAdapterOfTableUnloadingArea.insertAndReturnId(unloadingArea);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Taken before the transaction and returned in finally, so a failing delete still frees the
    // shared statement.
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
  public List<TableUnloadingArea> getAll() {
    final String _sql = "SELECT * FROM unloading_area";
    // A pooled query with no arguments; it is released in finally together with the cursor.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The cursor is used in place rather than copied, with no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // All indexes are resolved first, so a missing column throws before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUnloadingAreaID = CursorUtil.getColumnIndexOrThrow(_cursor, "UnloadingAreaID");
      final int _cursorIndexOfContainerID = CursorUtil.getColumnIndexOrThrow(_cursor, "ContainerID");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "Description");
      final int _cursorIndexOfShortDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "ShortDescription");
      final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "Color");
      final int _cursorIndexOfGeoLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "GeoLocation");
      final int _cursorIndexOfExtendedInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "ExtendedInfo");
      final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "IsActive");
      final int _cursorIndexOfMaxPassages = CursorUtil.getColumnIndexOrThrow(_cursor, "MaxPassages");
      // Sized from the row count; no rows give an empty list.
      final List<TableUnloadingArea> _result = new ArrayList<TableUnloadingArea>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TableUnloadingArea _item;
        // The entity is created empty and then filled field by field through setters.
        _item = new TableUnloadingArea();
        final int _tmpId;
        // id is read as a plain int, with no null check.
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpUnloadingAreaID;
        if (_cursor.isNull(_cursorIndexOfUnloadingAreaID)) {
          _tmpUnloadingAreaID = null;
        } else {
          _tmpUnloadingAreaID = _cursor.getString(_cursorIndexOfUnloadingAreaID);
        }
        _item.setUnloadingAreaID(_tmpUnloadingAreaID);
        final String _tmpContainerID;
        if (_cursor.isNull(_cursorIndexOfContainerID)) {
          _tmpContainerID = null;
        } else {
          _tmpContainerID = _cursor.getString(_cursorIndexOfContainerID);
        }
        _item.setContainerID(_tmpContainerID);
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        _item.setDescription(_tmpDescription);
        final String _tmpShortDescription;
        if (_cursor.isNull(_cursorIndexOfShortDescription)) {
          _tmpShortDescription = null;
        } else {
          _tmpShortDescription = _cursor.getString(_cursorIndexOfShortDescription);
        }
        _item.setShortDescription(_tmpShortDescription);
        final String _tmpColor;
        if (_cursor.isNull(_cursorIndexOfColor)) {
          _tmpColor = null;
        } else {
          _tmpColor = _cursor.getString(_cursorIndexOfColor);
        }
        _item.setColor(_tmpColor);
        final String _tmpGeoLocation;
        if (_cursor.isNull(_cursorIndexOfGeoLocation)) {
          _tmpGeoLocation = null;
        } else {
          _tmpGeoLocation = _cursor.getString(_cursorIndexOfGeoLocation);
        }
        _item.setGeoLocation(_tmpGeoLocation);
        final String _tmpExtendedInfo;
        if (_cursor.isNull(_cursorIndexOfExtendedInfo)) {
          _tmpExtendedInfo = null;
        } else {
          _tmpExtendedInfo = _cursor.getString(_cursorIndexOfExtendedInfo);
        }
        _item.setExtendedInfo(_tmpExtendedInfo);
        final Boolean _tmpIsActive;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfIsActive)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfIsActive);
        }
        // NULL stays null, 0 becomes false, and any other value becomes true.
        _tmpIsActive = _tmp == null ? null : _tmp != 0;
        _item.setActive(_tmpIsActive);
        final Integer _tmpMaxPassages;
        if (_cursor.isNull(_cursorIndexOfMaxPassages)) {
          _tmpMaxPassages = null;
        } else {
          // MaxPassages comes back as an Integer, and NULL is kept as null.
          _tmpMaxPassages = _cursor.getInt(_cursorIndexOfMaxPassages);
        }
        _item.setMaxPassages(_tmpMaxPassages);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public TableUnloadingArea getByUnloadingAreaID(final String unloadingAreaId) {
    final String _sql = "SELECT * FROM unloading_area WHERE UnloadingAreaID =?";
    // Reserves one argument slot for the UnloadingAreaID comparison.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id binds NULL, which never equals any value in SQL, so the lookup returns null.
    if (unloadingAreaId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, unloadingAreaId);
    }
    __db.assertNotSuspendingTransaction();
    // The cursor is read in place rather than copied, with no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // These are resolved before the row check, so a missing column throws even when no row
      // matches.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUnloadingAreaID = CursorUtil.getColumnIndexOrThrow(_cursor, "UnloadingAreaID");
      final int _cursorIndexOfContainerID = CursorUtil.getColumnIndexOrThrow(_cursor, "ContainerID");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "Description");
      final int _cursorIndexOfShortDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "ShortDescription");
      final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "Color");
      final int _cursorIndexOfGeoLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "GeoLocation");
      final int _cursorIndexOfExtendedInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "ExtendedInfo");
      final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "IsActive");
      final int _cursorIndexOfMaxPassages = CursorUtil.getColumnIndexOrThrow(_cursor, "MaxPassages");
      final TableUnloadingArea _result;
      // Only the first row is read. With several matches and no ORDER BY, SQLite decides which row
      // comes first.
      if(_cursor.moveToFirst()) {
        _result = new TableUnloadingArea();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpUnloadingAreaID;
        if (_cursor.isNull(_cursorIndexOfUnloadingAreaID)) {
          _tmpUnloadingAreaID = null;
        } else {
          _tmpUnloadingAreaID = _cursor.getString(_cursorIndexOfUnloadingAreaID);
        }
        _result.setUnloadingAreaID(_tmpUnloadingAreaID);
        final String _tmpContainerID;
        if (_cursor.isNull(_cursorIndexOfContainerID)) {
          _tmpContainerID = null;
        } else {
          _tmpContainerID = _cursor.getString(_cursorIndexOfContainerID);
        }
        _result.setContainerID(_tmpContainerID);
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        _result.setDescription(_tmpDescription);
        final String _tmpShortDescription;
        if (_cursor.isNull(_cursorIndexOfShortDescription)) {
          _tmpShortDescription = null;
        } else {
          _tmpShortDescription = _cursor.getString(_cursorIndexOfShortDescription);
        }
        _result.setShortDescription(_tmpShortDescription);
        final String _tmpColor;
        if (_cursor.isNull(_cursorIndexOfColor)) {
          _tmpColor = null;
        } else {
          _tmpColor = _cursor.getString(_cursorIndexOfColor);
        }
        _result.setColor(_tmpColor);
        final String _tmpGeoLocation;
        if (_cursor.isNull(_cursorIndexOfGeoLocation)) {
          _tmpGeoLocation = null;
        } else {
          _tmpGeoLocation = _cursor.getString(_cursorIndexOfGeoLocation);
        }
        _result.setGeoLocation(_tmpGeoLocation);
        final String _tmpExtendedInfo;
        if (_cursor.isNull(_cursorIndexOfExtendedInfo)) {
          _tmpExtendedInfo = null;
        } else {
          _tmpExtendedInfo = _cursor.getString(_cursorIndexOfExtendedInfo);
        }
        _result.setExtendedInfo(_tmpExtendedInfo);
        final Boolean _tmpIsActive;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfIsActive)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfIsActive);
        }
        // NULL stays null, 0 becomes false, and any other value becomes true.
        _tmpIsActive = _tmp == null ? null : _tmp != 0;
        _result.setActive(_tmpIsActive);
        final Integer _tmpMaxPassages;
        if (_cursor.isNull(_cursorIndexOfMaxPassages)) {
          _tmpMaxPassages = null;
        } else {
          _tmpMaxPassages = _cursor.getInt(_cursorIndexOfMaxPassages);
        }
        _result.setMaxPassages(_tmpMaxPassages);
      } else {
        // No matching row gives null rather than an empty entity.
        _result = null;
      }
      return _result;
    } finally {
      // The cursor and the query are released on every path, including when mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Reports that no field here needs a type converter.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
