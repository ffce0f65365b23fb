/*
 * Stores and reads log lines in the systemLog table through Room. Inserting replaces an existing
 * row; one call deletes every row, another deletes rows up to an id, and two reads return rows in
 * ascending id order, either all of them or a capped number. Each write runs in its own
 * transaction on the shared database. Reusable delete statements are acquired before use and
 * released in a finally block. Reads copy each cursor row into a new SystemLogTable and close the
 * cursor before returning.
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
public final class SystemLogDao_Impl implements SystemLogDao {
  // The database that every method runs against; the write methods begin and end their
  // transactions on it.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<SystemLogTable> __insertionAdapterOfSystemLogTable;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDeleteOldLogs;

  public SystemLogDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSystemLogTable = new EntityInsertionAdapter<SystemLogTable>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `systemLog` (`id`,`log`) VALUES (nullif(?, 0),?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SystemLogTable value) {
        // The id is bound even when it is 0; the nullif in the query decides whether a new id is
        // generated.
        stmt.bindLong(1, value.id);
        // A null log is stored as SQL NULL, which the read methods turn back into a null string.
        if (value.log == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.log);
        }
      }
    };
    // A SharedSQLiteStatement compiles its SQL once and hands it out through acquire and release,
    // so deleteAll reuses one compiled statement.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM systemLog";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteOldLogs = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every row whose id is at or below the bound value. For example, 50 deletes ids 1
        // to 50 and keeps 51 and later.
        final String _query = "DELETE FROM systemLog where id <= ?";
        return _query;
      }
    };
  }

  @Override
  public void insertSystemLog(SystemLogTable table) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSystemLogTable.insert(table);
      // Without this call, endTransaction rolls the insert back.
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
      // The statement is released only after the transaction has ended, so it is not handed out
      // again while still in use.
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public int deleteOldLogs(int lastId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOldLogs.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, lastId);
    __db.beginTransaction();
    try {
      // This is the number of rows deleted, which is 0 when no id is at or below lastId.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteOldLogs.release(_stmt);
    }
  }

  @Override
  public List<SystemLogTable> getAllSystemLog(int lastId) {
    // The argument is bound to LIMIT, so it is a row count and not an id. For example, 20 returns
    // the 20 lowest ids. In SQLite a negative LIMIT means no limit.
    final String _sql = "select * from systemLog order by id limit ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, lastId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfLog = CursorUtil.getColumnIndexOrThrow(_cursor, "log");
      // The cursor's row count sizes the list, so it does not grow while filling.
      final List<SystemLogTable> _result = new ArrayList<SystemLogTable>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _tmpLog;
        if (_cursor.isNull(_cursorIndexOfLog)) {
          _tmpLog = null;
        } else {
          _tmpLog = _cursor.getString(_cursorIndexOfLog);
        }
        // The constructor takes only the log text, so the id is assigned afterwards.
        final SystemLogTable _item = new SystemLogTable(_tmpLog);
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Returns the query object to Room's shared pool; it must not be used after this.
      _statement.release();
    }
  }

  @Override
  public List<SystemLogTable> getAllSystemLog() {
    final String _sql = "select * from systemLog order by id";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfLog = CursorUtil.getColumnIndexOrThrow(_cursor, "log");
      final List<SystemLogTable> _result = new ArrayList<SystemLogTable>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _tmpLog;
        if (_cursor.isNull(_cursorIndexOfLog)) {
          _tmpLog = null;
        } else {
          _tmpLog = _cursor.getString(_cursorIndexOfLog);
        }
        final SystemLogTable _item = new SystemLogTable(_tmpLog);
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // The entity has no fields that need type converters.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
