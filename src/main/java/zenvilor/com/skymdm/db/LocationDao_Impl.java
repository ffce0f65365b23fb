/*
 * Runs the SQL behind LocationDao on the location table through Room. Each write runs inside its
 * own transaction, using an insertion adapter or a shared statement that is compiled once and
 * reused. The reads map cursor rows into LocationTable objects in id order. Since
 * deleteOldLocations removes by id and loadAllLocation(count) returns the lowest ids first, the id
 * of the last row loaded bounds a batch that has already been read.
 */
package zenvilor.com.skymdm.db;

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

@SuppressWarnings({"unchecked", "deprecation"})
public final class LocationDao_Impl implements LocationDao {
  private final RoomDatabase __db;

  // Binds a location's fields in column order into one INSERT OR REPLACE statement.
  private final EntityInsertionAdapter<LocationTable> __insertionAdapterOfLocationTable;

  // Each shared statement is acquired per call and released in finally so its compiled statement
  // can be reused.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDeleteOldLocations;

  public LocationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLocationTable = new EntityInsertionAdapter<LocationTable>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) lets SQLite assign the id of a new fix, whose id is still 0.
        return "INSERT OR REPLACE INTO `location` (`id`,`provider`,`latitude`,`longitude`,`time`,`altitude`,`speed`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LocationTable value) {
        // An id of 0 becomes NULL through nullif, so SQLite assigns one; any other id replaces the
        // row with that id.
        stmt.bindLong(1, value.id);
        if (value.provider == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.provider);
        }
        // Latitude, longitude and altitude are boxed and bind NULL when absent.
        if (value.latitude == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindDouble(3, value.latitude);
        }
        if (value.longitude == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindDouble(4, value.longitude);
        }
        stmt.bindLong(5, value.time);
        if (value.altitude == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindDouble(6, value.altitude);
        }
        // Speed and time are primitives and always bind, so a missing value is stored as 0.
        stmt.bindDouble(7, value.speed);
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM location";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteOldLocations = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes up to and including lastId: with ids 3 to 8 and lastId 5, rows 3, 4 and 5 go and
        // the method returns 3. A lastId below every id deletes nothing and returns 0.
        final String _query = "DELETE FROM location where id <= ?";
        return _query;
      }
    };
  }

  @Override
  public void insertLocation(LocationTable location) {
    __db.assertNotSuspendingTransaction();
    // The transaction commits only after setTransactionSuccessful; if insert throws,
    // endTransaction rolls back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfLocationTable.insert(location);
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
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public int deleteOldLocations(int lastId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOldLocations.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, lastId);
    __db.beginTransaction();
    try {
      // executeUpdateDelete reports how many rows were deleted, which becomes the return value.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteOldLocations.release(_stmt);
    }
  }

  @Override
  public List<LocationTable> loadAllLocation(int count) {
    // Lowest ids first, at most count rows: with ids 3 to 8 and count 2, the result is rows 3 and
    // 4. A negative count means no limit in SQLite and returns every row.
    final String _sql = "select * from location order by id limit ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, count);
    __db.assertNotSuspendingTransaction();
    // false takes the cursor without copying it, and null gives no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are resolved once; a column missing from the result throws
      // IllegalArgumentException before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfProvider = CursorUtil.getColumnIndexOrThrow(_cursor, "provider");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfAltitude = CursorUtil.getColumnIndexOrThrow(_cursor, "altitude");
      final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
      final List<LocationTable> _result = new ArrayList<LocationTable>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        // Nullable columns are checked with isNull so SQL NULL stays null in the entity.
        final String _tmpProvider;
        if (_cursor.isNull(_cursorIndexOfProvider)) {
          _tmpProvider = null;
        } else {
          _tmpProvider = _cursor.getString(_cursorIndexOfProvider);
        }
        final Double _tmpLatitude;
        if (_cursor.isNull(_cursorIndexOfLatitude)) {
          _tmpLatitude = null;
        } else {
          _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        }
        final Double _tmpLongitude;
        if (_cursor.isNull(_cursorIndexOfLongitude)) {
          _tmpLongitude = null;
        } else {
          _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        }
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        final Double _tmpAltitude;
        if (_cursor.isNull(_cursorIndexOfAltitude)) {
          _tmpAltitude = null;
        } else {
          _tmpAltitude = _cursor.getDouble(_cursorIndexOfAltitude);
        }
        final float _tmpSpeed;
        // Speed is read directly as a float, so a NULL there comes back as 0.
        _tmpSpeed = _cursor.getFloat(_cursorIndexOfSpeed);
        final LocationTable _item = new LocationTable(_tmpProvider, _tmpLatitude, _tmpLongitude, _tmpTime, _tmpAltitude, _tmpSpeed);
        // The id is not a constructor argument and is assigned afterwards.
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor and query are released in finally even when mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<LocationTable> loadAllLocation() {
    // Same mapping as the capped overload but with no limit, so the whole table is loaded.
    final String _sql = "select * from location order by id";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfProvider = CursorUtil.getColumnIndexOrThrow(_cursor, "provider");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfAltitude = CursorUtil.getColumnIndexOrThrow(_cursor, "altitude");
      final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
      final List<LocationTable> _result = new ArrayList<LocationTable>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _tmpProvider;
        if (_cursor.isNull(_cursorIndexOfProvider)) {
          _tmpProvider = null;
        } else {
          _tmpProvider = _cursor.getString(_cursorIndexOfProvider);
        }
        final Double _tmpLatitude;
        if (_cursor.isNull(_cursorIndexOfLatitude)) {
          _tmpLatitude = null;
        } else {
          _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        }
        final Double _tmpLongitude;
        if (_cursor.isNull(_cursorIndexOfLongitude)) {
          _tmpLongitude = null;
        } else {
          _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        }
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        final Double _tmpAltitude;
        if (_cursor.isNull(_cursorIndexOfAltitude)) {
          _tmpAltitude = null;
        } else {
          _tmpAltitude = _cursor.getDouble(_cursorIndexOfAltitude);
        }
        final float _tmpSpeed;
        _tmpSpeed = _cursor.getFloat(_cursorIndexOfSpeed);
        final LocationTable _item = new LocationTable(_tmpProvider, _tmpLatitude, _tmpLongitude, _tmpTime, _tmpAltitude, _tmpSpeed);
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Empty because no column needs a type converter.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
