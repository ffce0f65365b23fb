/*
 * Runs the SQL behind DeviceEventDao on the deviceEvent table through Room. Writes use one
 * insertion adapter and two shared statements that are compiled once and reused, each inside its
 * own transaction. Reads map cursor rows column by column into DeviceEventTable objects. Events
 * are pruned and read by createdAt: deleteOldEvents keeps only the newest rows, and the two
 * readers return either every row oldest first or a capped number newest first. Every method first
 * asserts it is not running inside a suspending transaction.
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
public final class DeviceEventDao_Impl implements DeviceEventDao {
  // The database every statement and query runs against; its transactions wrap each write.
  private final RoomDatabase __db;

  // Builds one INSERT OR REPLACE statement and binds an entity's fields in column order.
  private final EntityInsertionAdapter<DeviceEventTable> __insertionAdapterOfDeviceEventTable;

  // A shared statement hands out one compiled statement per acquire; each acquire below is matched
  // by a release in a finally block so the next caller can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteOldEvents;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public DeviceEventDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDeviceEventTable = new EntityInsertionAdapter<DeviceEventTable>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) lets SQLite assign the id of a new event, whose id is still 0.
        return "INSERT OR REPLACE INTO `deviceEvent` (`id`,`currentProfileType`,`createdAt`,`messageId`,`name`,`eventType`,`message`,`param`,`ip`,`policy_id`,`policy_version`,`latitude`,`longitude`,`provider`,`locationTime`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DeviceEventTable value) {
        // An id of 0 becomes NULL through nullif, so SQLite picks the next row id; a nonzero id
        // replaces the row already holding that id.
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.currentProfileType);
        stmt.bindLong(3, value.createdAt);
        // Reference fields bind NULL when null, while primitive fields such as eventType and
        // policy_id always bind, so an unset one is stored as 0.
        if (value.messageId == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.messageId);
        }
        if (value.name == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.name);
        }
        stmt.bindLong(6, value.eventType);
        if (value.message == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.message);
        }
        if (value.param == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.param);
        }
        if (value.ip == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.ip);
        }
        stmt.bindLong(10, value.policy_id);
        stmt.bindLong(11, value.policy_version);
        // Latitude and longitude are boxed, so an event without a position stores NULL rather than
        // 0.0.
        if (value.latitude == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindDouble(12, value.latitude);
        }
        if (value.longitude == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindDouble(13, value.longitude);
        }
        if (value.provider == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.provider);
        }
        stmt.bindLong(15, value.locationTime);
      }
    };
    this.__preparedStmtOfDeleteOldEvents = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Keeps the newest count rows by createdAt and deletes the rest; with five rows at
        // createdAt 10, 20, 30, 40 and 50 and count 3, the rows at 10 and 20 go. A count of 0
        // deletes every row, and a negative count means no limit in SQLite, so nothing is deleted.
        // Among rows sharing a createdAt at the cut, SQLite decides which are kept.
        final String _query = "delete from DeviceEvent where id not in (select id from DeviceEvent order by createdAt desc limit ?)";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM DeviceEvent";
        return _query;
      }
    };
  }

  @Override
  public void insertDeviceEvent(DeviceEventTable event) {
    // Throws when called inside a coroutine-based Room transaction, because this blocking call
    // cannot take part in it.
    __db.assertNotSuspendingTransaction();
    // Without setTransactionSuccessful, endTransaction rolls back, so an exception from insert
    // leaves the table unchanged.
    __db.beginTransaction();
    try {
      __insertionAdapterOfDeviceEventTable.insert(event);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteOldEvents(int count) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOldEvents.acquire();
    int _argIndex = 1;
    // The count fills the LIMIT placeholder of the subquery.
    _stmt.bindLong(_argIndex, count);
    __db.beginTransaction();
    try {
      // executeUpdateDelete gives the number of rows removed, which the caller receives; in the
      // example above that is 2.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // Released after the transaction ends, on success or failure, so the shared statement is not
      // left acquired.
      __preparedStmtOfDeleteOldEvents.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // The row count is dropped because deleteAll returns nothing.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<DeviceEventTable> getAllDeviceEvent() {
    // Oldest first and with no limit, so the whole table is loaded into memory at once.
    final String _sql = "select * from DeviceEvent order by createdAt asc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false takes the cursor as is rather than a copied one, and null means the query gets no
    // cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once before the loop; a column missing from the result
      // throws IllegalArgumentException before any row is mapped.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCurrentProfileType = CursorUtil.getColumnIndexOrThrow(_cursor, "currentProfileType");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "eventType");
      final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
      final int _cursorIndexOfParam = CursorUtil.getColumnIndexOrThrow(_cursor, "param");
      final int _cursorIndexOfIp = CursorUtil.getColumnIndexOrThrow(_cursor, "ip");
      final int _cursorIndexOfPolicyId = CursorUtil.getColumnIndexOrThrow(_cursor, "policy_id");
      final int _cursorIndexOfPolicyVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "policy_version");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfProvider = CursorUtil.getColumnIndexOrThrow(_cursor, "provider");
      final int _cursorIndexOfLocationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "locationTime");
      // The list is presized to the row count so adding rows never regrows it.
      final List<DeviceEventTable> _result = new ArrayList<DeviceEventTable>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final int _tmpCurrentProfileType;
        _tmpCurrentProfileType = _cursor.getInt(_cursorIndexOfCurrentProfileType);
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final String _tmpMessageId;
        // Nullable columns go through isNull so SQL NULL stays null in Java; int and long columns
        // are read directly, and a NULL there comes back as 0.
        if (_cursor.isNull(_cursorIndexOfMessageId)) {
          _tmpMessageId = null;
        } else {
          _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final int _tmpEventType;
        _tmpEventType = _cursor.getInt(_cursorIndexOfEventType);
        final String _tmpMessage;
        if (_cursor.isNull(_cursorIndexOfMessage)) {
          _tmpMessage = null;
        } else {
          _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
        }
        final String _tmpParam;
        if (_cursor.isNull(_cursorIndexOfParam)) {
          _tmpParam = null;
        } else {
          _tmpParam = _cursor.getString(_cursorIndexOfParam);
        }
        final String _tmpIp;
        if (_cursor.isNull(_cursorIndexOfIp)) {
          _tmpIp = null;
        } else {
          _tmpIp = _cursor.getString(_cursorIndexOfIp);
        }
        final int _tmpPolicy_id;
        _tmpPolicy_id = _cursor.getInt(_cursorIndexOfPolicyId);
        final int _tmpPolicy_version;
        _tmpPolicy_version = _cursor.getInt(_cursorIndexOfPolicyVersion);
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
        final String _tmpProvider;
        if (_cursor.isNull(_cursorIndexOfProvider)) {
          _tmpProvider = null;
        } else {
          _tmpProvider = _cursor.getString(_cursorIndexOfProvider);
        }
        final long _tmpLocationTime;
        _tmpLocationTime = _cursor.getLong(_cursorIndexOfLocationTime);
        // Longitude is passed before latitude to match the constructor's parameter order; swapping
        // them here would exchange the two values in every loaded event.
        final DeviceEventTable _item = new DeviceEventTable(_tmpCurrentProfileType, _tmpCreatedAt, _tmpMessageId, _tmpName, _tmpEventType, _tmpMessage, _tmpParam, _tmpIp, _tmpPolicy_id, _tmpPolicy_version, _tmpLongitude, _tmpLatitude, _tmpProvider, _tmpLocationTime);
        // The id is not a constructor parameter, so it is set after construction.
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query in finally holds even when mapping a row
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DeviceEventTable> getAllDeviceEvent(int events) {
    // Newest first and capped: with events 2 and rows at createdAt 10, 20 and 30, the result is
    // the row at 30 then the row at 20. This order is the reverse of the no-argument overload.
    final String _sql = "select * from DeviceEvent order by createdAt desc limit ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, events);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCurrentProfileType = CursorUtil.getColumnIndexOrThrow(_cursor, "currentProfileType");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "eventType");
      final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
      final int _cursorIndexOfParam = CursorUtil.getColumnIndexOrThrow(_cursor, "param");
      final int _cursorIndexOfIp = CursorUtil.getColumnIndexOrThrow(_cursor, "ip");
      final int _cursorIndexOfPolicyId = CursorUtil.getColumnIndexOrThrow(_cursor, "policy_id");
      final int _cursorIndexOfPolicyVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "policy_version");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfProvider = CursorUtil.getColumnIndexOrThrow(_cursor, "provider");
      final int _cursorIndexOfLocationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "locationTime");
      final List<DeviceEventTable> _result = new ArrayList<DeviceEventTable>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final int _tmpCurrentProfileType;
        _tmpCurrentProfileType = _cursor.getInt(_cursorIndexOfCurrentProfileType);
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final String _tmpMessageId;
        if (_cursor.isNull(_cursorIndexOfMessageId)) {
          _tmpMessageId = null;
        } else {
          _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final int _tmpEventType;
        _tmpEventType = _cursor.getInt(_cursorIndexOfEventType);
        final String _tmpMessage;
        if (_cursor.isNull(_cursorIndexOfMessage)) {
          _tmpMessage = null;
        } else {
          _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
        }
        final String _tmpParam;
        if (_cursor.isNull(_cursorIndexOfParam)) {
          _tmpParam = null;
        } else {
          _tmpParam = _cursor.getString(_cursorIndexOfParam);
        }
        final String _tmpIp;
        if (_cursor.isNull(_cursorIndexOfIp)) {
          _tmpIp = null;
        } else {
          _tmpIp = _cursor.getString(_cursorIndexOfIp);
        }
        final int _tmpPolicy_id;
        _tmpPolicy_id = _cursor.getInt(_cursorIndexOfPolicyId);
        final int _tmpPolicy_version;
        _tmpPolicy_version = _cursor.getInt(_cursorIndexOfPolicyVersion);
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
        final String _tmpProvider;
        if (_cursor.isNull(_cursorIndexOfProvider)) {
          _tmpProvider = null;
        } else {
          _tmpProvider = _cursor.getString(_cursorIndexOfProvider);
        }
        final long _tmpLocationTime;
        _tmpLocationTime = _cursor.getLong(_cursorIndexOfLocationTime);
        // Same mapping as the unbounded overload, including longitude ahead of latitude.
        final DeviceEventTable _item = new DeviceEventTable(_tmpCurrentProfileType, _tmpCreatedAt, _tmpMessageId, _tmpName, _tmpEventType, _tmpMessage, _tmpParam, _tmpIp, _tmpPolicy_id, _tmpPolicy_version, _tmpLongitude, _tmpLatitude, _tmpProvider, _tmpLocationTime);
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Empty because every column maps to a primitive, a boxed number or a string without a type
  // converter.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
