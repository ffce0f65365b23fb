/*
 * Implements PolicyDao for the `policy` table on a Room database, where to_work_profile splits
 * rows into ordinary policies (0) and work-profile policies (1). The constructor builds one
 * insertion adapter and four reusable statements. Each write acquires its statement, binds
 * arguments, runs inside a transaction and releases the statement in finally. Value and list reads
 * run a RoomSQLiteQuery through DBUtil.query and close the cursor before returning, but selectAll
 * and getMostRecentPoliciesCursor return an open Cursor that the caller must close. Ordering by
 * autoId desc puts the highest autoId first, and the single-value reads take that row.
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
public final class PolicyDao_Impl implements PolicyDao {
  private final RoomDatabase __db;

  // Writes a PolicyTable with INSERT OR IGNORE, so a row that breaks a constraint such as the
  // autoId key is skipped instead of raising an exception.
  private final EntityInsertionAdapter<PolicyTable> __insertionAdapterOfPolicyTable;

  // Shared statements are compiled once and handed out by acquire; every user must pass the same
  // statement back to release, which the finally blocks below do.
  private final SharedSQLiteStatement __preparedStmtOfUpdateCreatedTime;

  private final SharedSQLiteStatement __preparedStmtOfDeleteUnusedPolicies;

  private final SharedSQLiteStatement __preparedStmtOfDeleteToWorkPolicy;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public PolicyDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPolicyTable = new EntityInsertionAdapter<PolicyTable>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an autoId of 0 into NULL so SQLite assigns a new key; a nonzero
        // autoId is used as given, and if that key already exists the OR IGNORE drops the row.
        return "INSERT OR IGNORE INTO `policy` (`autoId`,`id`,`version`,`tplVersion`,`applied`,`to_work_profile`,`params`,`created_time`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PolicyTable value) {
        // Bind positions 1 to 8 follow the column list in the query above, so reordering one means
        // reordering the other.
        stmt.bindLong(1, value.autoId);
        stmt.bindLong(2, value.id);
        stmt.bindLong(3, value.version);
        stmt.bindLong(4, value.templateVersion);
        final int _tmp;
        // SQLite has no boolean type, so applied is stored as 1 or 0; the list reads map any
        // nonzero value back to true.
        _tmp = value.applied ? 1 : 0;
        stmt.bindLong(5, _tmp);
        stmt.bindLong(6, value.to_work_profile);
        // params is nullable and is bound as SQL NULL when absent.
        if (value.params == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.params);
        }
        stmt.bindLong(8, value.createdTime);
      }
    };
    this.__preparedStmtOfUpdateCreatedTime = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Overwrites created_time and params on every row whose id and version both match, so if
        // several rows share the pair, all of them change.
        final String _query = "update policy set created_time=? ,params=? where id =? and version =?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteUnusedPolicies = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes ordinary policies with autoId below the bound and never touches work-profile
        // rows; with autoIds 3, 7 and 9 and a bound of 7, only the row with autoId 3 goes.
        final String _query = "DELETE FROM policy where autoId < ? and to_work_profile = 0";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteToWorkPolicy = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // autoId is the primary key, so at most one row is deleted, and only if it is a
        // work-profile row.
        final String _query = "DELETE FROM policy where autoId = ? and to_work_profile = 1";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Clears ordinary and work-profile rows alike.
        final String _query = "DELETE FROM policy";
        return _query;
      }
    };
  }

  @Override
  public long insertPolicy(final PolicyTable policy) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // insertAndReturnId gives the new row id, or -1 when OR IGNORE skipped the row, so callers
      // can tell whether anything was stored.
      long _result = __insertionAdapterOfPolicyTable.insertAndReturnId(policy);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateCreatedTime(final Long createdTime, final String payload, final int id,
      final int version) {
    __db.assertNotSuspendingTransaction();
    // The statement is taken before binding and given back in the finally below, even when the
    // update throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateCreatedTime.acquire();
    int _argIndex = 1;
    // A null createdTime or payload is written as SQL NULL instead of being skipped.
    if (createdTime == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, createdTime);
    }
    _argIndex = 2;
    if (payload == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, payload);
    }
    _argIndex = 3;
    _stmt.bindLong(_argIndex, id);
    _argIndex = 4;
    _stmt.bindLong(_argIndex, version);
        // Changes commit only if setTransactionSuccessful runs; an exception skips it, and
        // endTransaction then rolls the update back.
        __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateCreatedTime.release(_stmt);
    }
  }

  @Override
  public int deleteUnusedPolicies(final int limit) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteUnusedPolicies.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, limit);
        __db.beginTransaction();
    try {
      // Returns how many rows were removed, which is 0 when no ordinary row has an autoId below
      // the bound.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteUnusedPolicies.release(_stmt);
    }
  }

  @Override
  public int deleteToWorkPolicy(final int autoId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteToWorkPolicy.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, autoId);
    __db.beginTransaction();
    try {
      // Returns 1 when the work-profile row was removed and 0 when no such row exists or the row
      // is an ordinary policy.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteToWorkPolicy.release(_stmt);
    }
  }

  @Override
  public int deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Returns the number of rows removed from the whole table.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public Integer getPolicyId() {
    // Takes the id of the ordinary row with the highest autoId and returns null when there are no
    // ordinary rows.
    final String _sql = "select id from policy where to_work_profile = 0 order by autoId desc limit 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Integer _result;
      if(_cursor.moveToFirst()) {
        final Integer _tmp;
        // A NULL id value maps to a null Integer instead of 0.
        if (_cursor.isNull(0)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(0);
        }
        _result = _tmp;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Integer getPolicyIdVersion(final int id) {
    // The query has no limit, but only the first row is read, so the result is the version of the
    // newest row with this id; rows (autoId 4, version 2) and (autoId 8, version 3) give 3, and an
    // unknown id gives null.
    final String _sql = "select version from policy where to_work_profile = 0 and id = ? order by autoId desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Integer _result;
      if(_cursor.moveToFirst()) {
        final Integer _tmp;
        if (_cursor.isNull(0)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(0);
        }
        _result = _tmp;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Cursor selectAll() {
    // The Cursor stays open and its RoomSQLiteQuery is not released here; the caller owns it and
    // must close it.
    final String _sql = "select * from policy where to_work_profile = 0 order by autoId desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _result = __db.query(_statement);
    return _result;
  }

  @Override
  public Cursor getMostRecentPoliciesCursor(final int limit) {
    // In SQLite a negative LIMIT means no upper bound and 0 returns no rows; as with selectAll,
    // the caller must close the returned Cursor.
    final String _sql = "select * from policy where to_work_profile = 0 order by autoId desc limit ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    final Cursor _result = __db.query(_statement);
    return _result;
  }

  @Override
  public List<PolicyTable> getToWorkProfilePolicies() {
    final String _sql = "select * from policy where to_work_profile = 1 order by autoId desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once before the loop, and the lookup throws if a
      // column is missing from the result.
      final int _cursorIndexOfAutoId = CursorUtil.getColumnIndexOrThrow(_cursor, "autoId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfTemplateVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "tplVersion");
      final int _cursorIndexOfApplied = CursorUtil.getColumnIndexOrThrow(_cursor, "applied");
      final int _cursorIndexOfToWorkProfile = CursorUtil.getColumnIndexOrThrow(_cursor, "to_work_profile");
      final int _cursorIndexOfParams = CursorUtil.getColumnIndexOrThrow(_cursor, "params");
      final int _cursorIndexOfCreatedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "created_time");
      // getCount sizes the list to the number of matched rows, so it does not grow during the
      // loop.
      final List<PolicyTable> _result = new ArrayList<PolicyTable>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PolicyTable _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final int _tmpVersion;
        _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        final int _tmpTemplateVersion;
        _tmpTemplateVersion = _cursor.getInt(_cursorIndexOfTemplateVersion);
        final boolean _tmpApplied;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfApplied);
        _tmpApplied = _tmp != 0;
        final int _tmpTo_work_profile;
        _tmpTo_work_profile = _cursor.getInt(_cursorIndexOfToWorkProfile);
        final String _tmpParams;
        if (_cursor.isNull(_cursorIndexOfParams)) {
          _tmpParams = null;
        } else {
          _tmpParams = _cursor.getString(_cursorIndexOfParams);
        }
        final long _tmpCreatedTime;
        _tmpCreatedTime = _cursor.getLong(_cursorIndexOfCreatedTime);
        // Neither constructor takes autoId, so it is read separately and set on the object after
        // construction.
        _item = new PolicyTable(_tmpId,_tmpVersion,_tmpTemplateVersion,_tmpApplied,_tmpParams,_tmpCreatedTime,_tmpTo_work_profile);
        final int _tmpAutoId;
        _tmpAutoId = _cursor.getInt(_cursorIndexOfAutoId);
        _item.autoId = _tmpAutoId;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<PolicyTable> getMostRecentPolicies(final int limit) {
    // Reads ordinary rows instead of work-profile rows and caps the count, then maps each row into
    // a PolicyTable the same way as getToWorkProfilePolicies.
    final String _sql = "select * from policy where to_work_profile = 0 order by autoId desc limit ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfAutoId = CursorUtil.getColumnIndexOrThrow(_cursor, "autoId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfTemplateVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "tplVersion");
      final int _cursorIndexOfApplied = CursorUtil.getColumnIndexOrThrow(_cursor, "applied");
      final int _cursorIndexOfToWorkProfile = CursorUtil.getColumnIndexOrThrow(_cursor, "to_work_profile");
      final int _cursorIndexOfParams = CursorUtil.getColumnIndexOrThrow(_cursor, "params");
      final int _cursorIndexOfCreatedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "created_time");
      final List<PolicyTable> _result = new ArrayList<PolicyTable>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PolicyTable _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final int _tmpVersion;
        _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        final int _tmpTemplateVersion;
        _tmpTemplateVersion = _cursor.getInt(_cursorIndexOfTemplateVersion);
        final boolean _tmpApplied;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfApplied);
        _tmpApplied = _tmp != 0;
        final int _tmpTo_work_profile;
        _tmpTo_work_profile = _cursor.getInt(_cursorIndexOfToWorkProfile);
        final String _tmpParams;
        if (_cursor.isNull(_cursorIndexOfParams)) {
          _tmpParams = null;
        } else {
          _tmpParams = _cursor.getString(_cursorIndexOfParams);
        }
        final long _tmpCreatedTime;
        _tmpCreatedTime = _cursor.getLong(_cursorIndexOfCreatedTime);
        // autoId is filled in after the constructor, exactly as in the work-profile read.
        _item = new PolicyTable(_tmpId,_tmpVersion,_tmpTemplateVersion,_tmpApplied,_tmpParams,_tmpCreatedTime,_tmpTo_work_profile);
        final int _tmpAutoId;
        _tmpAutoId = _cursor.getInt(_cursorIndexOfAutoId);
        _item.autoId = _tmpAutoId;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Empty because every column maps to an int, long, boolean or String, so no TypeConverter
  // classes are needed.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
