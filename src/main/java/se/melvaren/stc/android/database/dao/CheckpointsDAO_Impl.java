/*
 * Stores and reads checkpoint records in the SQLite table `checkpoints` through Room, mapping
 * thirteen columns to and from TableCheckpoint objects. The constructor builds two insert
 * statements and one delete statement once. The two inserts differ only in conflict handling:
 * insert() aborts on a conflict, while insertAll() replaces the existing row. Each write runs
 * inside its own transaction, which is committed only if the statement finishes without throwing.
 * The two reads run a SELECT, look up every column position by name once, and then turn each
 * cursor row into a new TableCheckpoint, mapping stored integers to booleans and SQL NULL to Java
 * null.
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

import se.melvaren.stc.android.database.entites.TableCheckpoint;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CheckpointsDAO_Impl implements CheckpointsDAO {
  // Database handle that every statement, query and transaction in this class runs against. It is
  // set once in the constructor.
  private final RoomDatabase __db;

  // Insert helper used only by insert(). Its SQL uses OR ABORT, so a row that clashes with an
  // existing key or constraint makes the insert throw instead of overwriting data.
  private final EntityInsertionAdapter<TableCheckpoint> __insertionAdapterOfTableCheckpoint;

  // Insert helper used only by insertAll(). Its SQL uses OR REPLACE, so a clashing existing row is
  // removed and the new one is stored in its place.
  private final EntityInsertionAdapter<TableCheckpoint> __insertionAdapterOfTableCheckpoint_1;

  // Reusable holder for the DELETE statement. Every acquire() must be matched by a release(), as
  // deleteAll() does in its finally block.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Only builds the three statement holders from the given database; nothing is written or read
  // here.
  public CheckpointsDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTableCheckpoint = new EntityInsertionAdapter<TableCheckpoint>(__db) {
      @Override
      public String createQuery() {
        // The thirteen placeholders match the column list by position, and bind() below must fill
        // them in that same order. nullif(?, 0) turns an id of 0 into NULL, so the key is left for
        // the database to fill. For example, id 0 is stored as NULL, while id 7 stays 7.
        return "INSERT OR ABORT INTO `checkpoints` (`id`,`CheckpointID`,`ContainerID`,`ParentCheckpointID`,`Name`,`CommonName`,`GeoLocation`,`DirectionInEnabled`,`DirectionOutEnabled`,`Shortname`,`ReferenceCode`,`IsSubscribedToWarning`,`IsSubscribedToCritical`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TableCheckpoint value) {
        // Parameter positions 1 to 13 follow the column order of the INSERT above. The id is
        // always bound as a number, never as NULL, and the nullif in the SQL handles the 0 case.
        stmt.bindLong(1, value.getId());
        // Each nullable String is written explicitly as SQL NULL when it is absent, and as text
        // otherwise.
        if (value.getCheckPointID() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getCheckPointID());
        }
        if (value.getContainerID() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getContainerID());
        }
        if (value.getParentCheckpointID() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getParentCheckpointID());
        }
        if (value.getName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getName());
        }
        if (value.getCommonName() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getCommonName());
        }
        if (value.getGeoLocation() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getGeoLocation());
        }
        final int _tmp;
        // A primitive boolean is stored as 1 for true and 0 for false, so these two columns never
        // receive NULL from this code.
        _tmp = value.isDirectionInEnabled() ? 1 : 0;
        stmt.bindLong(8, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isDirectionOutEnabled() ? 1 : 0;
        stmt.bindLong(9, _tmp_1);
        if (value.getShortname() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getShortname());
        }
        if (value.getReferenceCode() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getReferenceCode());
        }
        // A nullable Boolean has three states: null becomes SQL NULL, true becomes 1 and false
        // becomes 0. This keeps "not set" distinct from false when the value is read back.
        final Integer _tmp_2;
        if (value.getIsSubscribedToWarning() == null) {
          _tmp_2 = null;
        } else {
          _tmp_2 = value.getIsSubscribedToWarning() ? 1 : 0;
        }
        if (_tmp_2 == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, _tmp_2);
        }
        final Integer _tmp_3;
        if (value.getIsSubscribedToCritical() == null) {
          _tmp_3 = null;
        } else {
          _tmp_3 = value.getIsSubscribedToCritical() ? 1 : 0;
        }
        if (_tmp_3 == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, _tmp_3);
        }
      }
    };
    // Binds exactly like the first adapter. Only the conflict clause in the SQL differs, so any
    // column change has to be made in both bind methods and in both readers.
    this.__insertionAdapterOfTableCheckpoint_1 = new EntityInsertionAdapter<TableCheckpoint>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE deletes any existing row that conflicts with the new row before inserting it,
        // so the last value written for a given key wins.
        return "INSERT OR REPLACE INTO `checkpoints` (`id`,`CheckpointID`,`ContainerID`,`ParentCheckpointID`,`Name`,`CommonName`,`GeoLocation`,`DirectionInEnabled`,`DirectionOutEnabled`,`Shortname`,`ReferenceCode`,`IsSubscribedToWarning`,`IsSubscribedToCritical`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TableCheckpoint value) {
        stmt.bindLong(1, value.getId());
        if (value.getCheckPointID() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getCheckPointID());
        }
        if (value.getContainerID() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getContainerID());
        }
        if (value.getParentCheckpointID() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getParentCheckpointID());
        }
        if (value.getName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getName());
        }
        if (value.getCommonName() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getCommonName());
        }
        if (value.getGeoLocation() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getGeoLocation());
        }
        final int _tmp;
        _tmp = value.isDirectionInEnabled() ? 1 : 0;
        stmt.bindLong(8, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isDirectionOutEnabled() ? 1 : 0;
        stmt.bindLong(9, _tmp_1);
        if (value.getShortname() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getShortname());
        }
        if (value.getReferenceCode() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getReferenceCode());
        }
        final Integer _tmp_2;
        if (value.getIsSubscribedToWarning() == null) {
          _tmp_2 = null;
        } else {
          _tmp_2 = value.getIsSubscribedToWarning() ? 1 : 0;
        }
        if (_tmp_2 == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, _tmp_2);
        }
        final Integer _tmp_3;
        if (value.getIsSubscribedToCritical() == null) {
          _tmp_3 = null;
        } else {
          _tmp_3 = value.getIsSubscribedToCritical() ? 1 : 0;
        }
        if (_tmp_3 == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, _tmp_3);
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every row in the table, with no WHERE clause.
        final String _query = "DELETE FROM checkpoints";
        return _query;
      }
    };
  }

  // Inserts one row with abort-on-conflict and returns the new rowid reported by the insert. If
  // the insert throws, setTransactionSuccessful is skipped, endTransaction then rolls back, and
  // the exception reaches the caller.
  @Override
  public Long insert(final TableCheckpoint checkpoints_booking) {
    // Room check that rejects this blocking call when it is made inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Long _result = __insertionAdapterOfTableCheckpoint.insertAndReturnId(checkpoints_booking);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // Runs on both success and failure. Without the earlier success mark, ending the transaction
      // undoes the insert.
      __db.endTransaction();
    }
  }

  // Writes the whole list inside one transaction, so a failure on any element rolls back every row
  // of this call. An empty list commits a transaction that changes nothing.
  @Override
  public void insertAll(final List<TableCheckpoint> order) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Rows are written in list order with replace-on-conflict. For example, two entries that
      // both carry id 5 leave one row holding the second entry's values, while two entries with id
      // 0 both go in as new rows because nullif turns 0 into NULL.
      __insertionAdapterOfTableCheckpoint_1.insert(order);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Empties the table inside a transaction.
  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction begins and released only after it
    // ends, so it is handed back even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // The returned count of deleted rows is not used, and the method returns nothing.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<TableCheckpoint> getAll() {
    // Reads every row in no specified order. SELECT * means the columns are found by name below,
    // not by position.
    final String _sql = "SELECT * FROM checkpoints";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Runs the query without copying the cursor and without a cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each column position is looked up once, before the loop, and the lookup throws if the
      // table has no column of that name. The loop then reads fields by these positions.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCheckPointID = CursorUtil.getColumnIndexOrThrow(_cursor, "CheckpointID");
      final int _cursorIndexOfContainerID = CursorUtil.getColumnIndexOrThrow(_cursor, "ContainerID");
      final int _cursorIndexOfParentCheckpointID = CursorUtil.getColumnIndexOrThrow(_cursor, "ParentCheckpointID");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "Name");
      final int _cursorIndexOfCommonName = CursorUtil.getColumnIndexOrThrow(_cursor, "CommonName");
      final int _cursorIndexOfGeoLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "GeoLocation");
      final int _cursorIndexOfDirectionInEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "DirectionInEnabled");
      final int _cursorIndexOfDirectionOutEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "DirectionOutEnabled");
      final int _cursorIndexOfShortname = CursorUtil.getColumnIndexOrThrow(_cursor, "Shortname");
      final int _cursorIndexOfReferenceCode = CursorUtil.getColumnIndexOrThrow(_cursor, "ReferenceCode");
      final int _cursorIndexOfIsSubscribedToWarning = CursorUtil.getColumnIndexOrThrow(_cursor, "IsSubscribedToWarning");
      final int _cursorIndexOfIsSubscribedToCritical = CursorUtil.getColumnIndexOrThrow(_cursor, "IsSubscribedToCritical");
      // Sized from the row count. An empty table gives an empty list, not null.
      final List<TableCheckpoint> _result = new ArrayList<TableCheckpoint>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TableCheckpoint _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpCheckPointID;
        // A SQL NULL in a text column becomes a Java null rather than being read as text.
        if (_cursor.isNull(_cursorIndexOfCheckPointID)) {
          _tmpCheckPointID = null;
        } else {
          _tmpCheckPointID = _cursor.getString(_cursorIndexOfCheckPointID);
        }
        final String _tmpContainerID;
        if (_cursor.isNull(_cursorIndexOfContainerID)) {
          _tmpContainerID = null;
        } else {
          _tmpContainerID = _cursor.getString(_cursorIndexOfContainerID);
        }
        final String _tmpParentCheckpointID;
        if (_cursor.isNull(_cursorIndexOfParentCheckpointID)) {
          _tmpParentCheckpointID = null;
        } else {
          _tmpParentCheckpointID = _cursor.getString(_cursorIndexOfParentCheckpointID);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpCommonName;
        if (_cursor.isNull(_cursorIndexOfCommonName)) {
          _tmpCommonName = null;
        } else {
          _tmpCommonName = _cursor.getString(_cursorIndexOfCommonName);
        }
        final String _tmpGeoLocation;
        if (_cursor.isNull(_cursorIndexOfGeoLocation)) {
          _tmpGeoLocation = null;
        } else {
          _tmpGeoLocation = _cursor.getString(_cursorIndexOfGeoLocation);
        }
        final boolean _tmpDirectionInEnabled;
        final int _tmp;
        // Any nonzero value reads as true, so stored values 1 and 2 both give true and only 0
        // gives false.
        _tmp = _cursor.getInt(_cursorIndexOfDirectionInEnabled);
        _tmpDirectionInEnabled = _tmp != 0;
        final boolean _tmpDirectionOutEnabled;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfDirectionOutEnabled);
        _tmpDirectionOutEnabled = _tmp_1 != 0;
        final String _tmpShortname;
        if (_cursor.isNull(_cursorIndexOfShortname)) {
          _tmpShortname = null;
        } else {
          _tmpShortname = _cursor.getString(_cursorIndexOfShortname);
        }
        final String _tmpReferenceCode;
        if (_cursor.isNull(_cursorIndexOfReferenceCode)) {
          _tmpReferenceCode = null;
        } else {
          _tmpReferenceCode = _cursor.getString(_cursorIndexOfReferenceCode);
        }
        final Boolean _tmpIsSubscribedToWarning;
        final Integer _tmp_2;
        // NULL gives null, 0 gives false and any other number gives true, the reverse of the
        // three-state binding used when writing.
        if (_cursor.isNull(_cursorIndexOfIsSubscribedToWarning)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfIsSubscribedToWarning);
        }
        if (_tmp_2 == null) {
          _tmpIsSubscribedToWarning = null;
        } else {
          _tmpIsSubscribedToWarning = _tmp_2 != 0;
        }
        final Boolean _tmpIsSubscribedToCritical;
        final Integer _tmp_3;
        if (_cursor.isNull(_cursorIndexOfIsSubscribedToCritical)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getInt(_cursorIndexOfIsSubscribedToCritical);
        }
        if (_tmp_3 == null) {
          _tmpIsSubscribedToCritical = null;
        } else {
          _tmpIsSubscribedToCritical = _tmp_3 != 0;
        }
        // One new object per row, built from values collected in table column order. The list
        // keeps the cursor's row order.
        _item = new TableCheckpoint(_tmpId,_tmpCheckPointID,_tmpContainerID,_tmpParentCheckpointID,_tmpName,_tmpCommonName,_tmpGeoLocation,_tmpDirectionInEnabled,_tmpDirectionOutEnabled,_tmpShortname,_tmpReferenceCode,_tmpIsSubscribedToWarning,_tmpIsSubscribedToCritical);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query object released even when a column lookup or a
      // conversion throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Matches on the CheckpointID text column, not the numeric id, and returns every row that
  // matches. The result is empty when nothing matches.
  @Override
  public List<TableCheckpoint> getById(final String id) {
    final String _sql = "SELECT * FROM checkpoints WHERE CheckpointID =?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // SQL parameters are numbered from 1, and this query has exactly one.
    int _argIndex = 1;
    // A null argument binds SQL NULL. Since "CheckpointID = NULL" is never true in SQL, a null id
    // always returns an empty list, even for rows whose CheckpointID is NULL.
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    __db.assertNotSuspendingTransaction();
    // From here on, the reading is the same as in getAll(): column positions are looked up once,
    // rows are converted the same way, and cleanup happens in finally.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCheckPointID = CursorUtil.getColumnIndexOrThrow(_cursor, "CheckpointID");
      final int _cursorIndexOfContainerID = CursorUtil.getColumnIndexOrThrow(_cursor, "ContainerID");
      final int _cursorIndexOfParentCheckpointID = CursorUtil.getColumnIndexOrThrow(_cursor, "ParentCheckpointID");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "Name");
      final int _cursorIndexOfCommonName = CursorUtil.getColumnIndexOrThrow(_cursor, "CommonName");
      final int _cursorIndexOfGeoLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "GeoLocation");
      final int _cursorIndexOfDirectionInEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "DirectionInEnabled");
      final int _cursorIndexOfDirectionOutEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "DirectionOutEnabled");
      final int _cursorIndexOfShortname = CursorUtil.getColumnIndexOrThrow(_cursor, "Shortname");
      final int _cursorIndexOfReferenceCode = CursorUtil.getColumnIndexOrThrow(_cursor, "ReferenceCode");
      final int _cursorIndexOfIsSubscribedToWarning = CursorUtil.getColumnIndexOrThrow(_cursor, "IsSubscribedToWarning");
      final int _cursorIndexOfIsSubscribedToCritical = CursorUtil.getColumnIndexOrThrow(_cursor, "IsSubscribedToCritical");
      // As in getAll(), zero matches gives an empty list.
      final List<TableCheckpoint> _result = new ArrayList<TableCheckpoint>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TableCheckpoint _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpCheckPointID;
        if (_cursor.isNull(_cursorIndexOfCheckPointID)) {
          _tmpCheckPointID = null;
        } else {
          _tmpCheckPointID = _cursor.getString(_cursorIndexOfCheckPointID);
        }
        final String _tmpContainerID;
        if (_cursor.isNull(_cursorIndexOfContainerID)) {
          _tmpContainerID = null;
        } else {
          _tmpContainerID = _cursor.getString(_cursorIndexOfContainerID);
        }
        final String _tmpParentCheckpointID;
        if (_cursor.isNull(_cursorIndexOfParentCheckpointID)) {
          _tmpParentCheckpointID = null;
        } else {
          _tmpParentCheckpointID = _cursor.getString(_cursorIndexOfParentCheckpointID);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpCommonName;
        if (_cursor.isNull(_cursorIndexOfCommonName)) {
          _tmpCommonName = null;
        } else {
          _tmpCommonName = _cursor.getString(_cursorIndexOfCommonName);
        }
        final String _tmpGeoLocation;
        if (_cursor.isNull(_cursorIndexOfGeoLocation)) {
          _tmpGeoLocation = null;
        } else {
          _tmpGeoLocation = _cursor.getString(_cursorIndexOfGeoLocation);
        }
        final boolean _tmpDirectionInEnabled;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDirectionInEnabled);
        _tmpDirectionInEnabled = _tmp != 0;
        final boolean _tmpDirectionOutEnabled;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfDirectionOutEnabled);
        _tmpDirectionOutEnabled = _tmp_1 != 0;
        final String _tmpShortname;
        if (_cursor.isNull(_cursorIndexOfShortname)) {
          _tmpShortname = null;
        } else {
          _tmpShortname = _cursor.getString(_cursorIndexOfShortname);
        }
        final String _tmpReferenceCode;
        if (_cursor.isNull(_cursorIndexOfReferenceCode)) {
          _tmpReferenceCode = null;
        } else {
          _tmpReferenceCode = _cursor.getString(_cursorIndexOfReferenceCode);
        }
        final Boolean _tmpIsSubscribedToWarning;
        final Integer _tmp_2;
        // NULL stays null here, so an unset flag does not turn into false.
        if (_cursor.isNull(_cursorIndexOfIsSubscribedToWarning)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfIsSubscribedToWarning);
        }
        if (_tmp_2 == null) {
          _tmpIsSubscribedToWarning = null;
        } else {
          _tmpIsSubscribedToWarning = _tmp_2 != 0;
        }
        final Boolean _tmpIsSubscribedToCritical;
        final Integer _tmp_3;
        if (_cursor.isNull(_cursorIndexOfIsSubscribedToCritical)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getInt(_cursorIndexOfIsSubscribedToCritical);
        }
        if (_tmp_3 == null) {
          _tmpIsSubscribedToCritical = null;
        } else {
          _tmpIsSubscribedToCritical = _tmp_3 != 0;
        }
        // Arguments follow the same order as in getAll(), so a change to the entity constructor
        // has to be made in both places.
        _item = new TableCheckpoint(_tmpId,_tmpCheckPointID,_tmpContainerID,_tmpParentCheckpointID,_tmpName,_tmpCommonName,_tmpGeoLocation,_tmpDirectionInEnabled,_tmpDirectionOutEnabled,_tmpShortname,_tmpReferenceCode,_tmpIsSubscribedToWarning,_tmpIsSubscribedToCritical);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closes the cursor and releases the query object even when reading fails.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list: every field here is stored as text, an integer or a 0/1 flag, so this
  // DAO needs no type converters.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
