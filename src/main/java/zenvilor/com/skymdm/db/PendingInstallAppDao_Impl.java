/*
 * Stores, changes and reads rows of the pending_install_app table through a Room database, turning
 * each row into a PendingInstallAppTable and back. The constructor builds every write helper once:
 * an insert adapter, an update adapter keyed by id, and four shared statements for fixed deletes
 * and the downloaded flag. Each blocking write first checks that no suspending transaction is
 * open, runs inside its own transaction, and returns pooled statements afterwards. Each read binds
 * its arguments to a pooled RoomSQLiteQuery, maps cursor columns by name (0/1 integers become
 * booleans, id is set after construction) and releases the query; getAllAppsFlow runs the same
 * mapping again whenever the table changes.
 */
package zenvilor.com.skymdm.db;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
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
import java.util.concurrent.Callable;

import kotlinx.coroutines.flow.Flow;

public final class PendingInstallAppDao_Impl implements PendingInstallAppDao {
  /**
   * Every adapter and statement below is tied to this database, which also supplies the
   * transactions and the table-change tracking the Flow query depends on.
   */
  private final RoomDatabase __db;

  /**
   * Writes whole rows with INSERT OR REPLACE, so a row that clashes with an existing key replaces
   * the old row instead of raising a constraint error.
   */
  private final EntityInsertionAdapter<PendingInstallAppTable> __insertionAdapterOfPendingInstallAppTable;

  /**
   * Rewrites every column of the row whose id matches the entity's id; it does not insert when no
   * row matches.
   */
  private final EntityDeletionOrUpdateAdapter<PendingInstallAppTable> __updateAdapterOfPendingInstallAppTable;

  /**
   * Each shared statement is compiled once and reused; every acquire() must be paired with
   * release() or later calls cannot reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeletePolicyApps;

  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  private final SharedSQLiteStatement __preparedStmtOfUpdateDownloaded;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public PendingInstallAppDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The insertion SQL lists 12 columns in a fixed order, and bind() below must fill the
    // placeholders in exactly that order.
    this.__insertionAdapterOfPendingInstallAppTable = new EntityInsertionAdapter<PendingInstallAppTable>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `pending_install_app` (`pkgName`,`name`,`is_policy_app`,`is_dpc`,`version_code`,`download_url`,`download_url_cached`,`downloaded`,`installed`,`app_info_received`,`cmd_message_id`,`id`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PendingInstallAppTable value) {
        // Nullable text fields are bound as SQL NULL rather than as an empty string, and the
        // readers map NULL back to a Java null.
        if (value.getPkgName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPkgName());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        // SQLite has no boolean type, so flags are stored as 1 for true and 0 for false. The
        // readers treat any nonzero value as true.
        final int _tmp;
        _tmp = value.isPolicyApp() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isDpc() ? 1 : 0;
        stmt.bindLong(4, _tmp_1);
        // The version code is bound without a null check, so the getter yields a primitive value
        // here.
        stmt.bindLong(5, value.getVersionCode());
        if (value.getDownload_url() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDownload_url());
        }
        if (value.getDownload_url_cached() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getDownload_url_cached());
        }
        final int _tmp_2;
        _tmp_2 = value.getDownloaded() ? 1 : 0;
        stmt.bindLong(8, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.getInstalled() ? 1 : 0;
        stmt.bindLong(9, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.getAppInfoReceived() ? 1 : 0;
        stmt.bindLong(10, _tmp_4);
        if (value.getCmdMessageId() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getCmdMessageId());
        }
        // A null id is bound as NULL, so the row's id comes from whatever the table rules supply
        // for NULL in that column.
        if (value.getId() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, value.getId());
        }
      }
    };
    // Same column binding as the insert adapter, plus a 13th placeholder for the WHERE clause.
    this.__updateAdapterOfPendingInstallAppTable = new EntityDeletionOrUpdateAdapter<PendingInstallAppTable>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation cancel just this statement and throw. The
        // surrounding transaction is then rolled back because it is never marked successful.
        return "UPDATE OR ABORT `pending_install_app` SET `pkgName` = ?,`name` = ?,`is_policy_app` = ?,`is_dpc` = ?,`version_code` = ?,`download_url` = ?,`download_url_cached` = ?,`downloaded` = ?,`installed` = ?,`app_info_received` = ?,`cmd_message_id` = ?,`id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PendingInstallAppTable value) {
        if (value.getPkgName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPkgName());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        final int _tmp;
        _tmp = value.isPolicyApp() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isDpc() ? 1 : 0;
        stmt.bindLong(4, _tmp_1);
        stmt.bindLong(5, value.getVersionCode());
        if (value.getDownload_url() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDownload_url());
        }
        if (value.getDownload_url_cached() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getDownload_url_cached());
        }
        final int _tmp_2;
        _tmp_2 = value.getDownloaded() ? 1 : 0;
        stmt.bindLong(8, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.getInstalled() ? 1 : 0;
        stmt.bindLong(9, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.getAppInfoReceived() ? 1 : 0;
        stmt.bindLong(10, _tmp_4);
        if (value.getCmdMessageId() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getCmdMessageId());
        }
        // The id is bound twice: at 12 to SET id and at 13 to match WHERE id. Both come from the
        // same getter, so the id never changes; for id 5 the statement ends "id = 5 WHERE id = 5".
        if (value.getId() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, value.getId());
        }
        // With a null id, WHERE id = NULL is never true in SQL, so no row is updated.
        if (value.getId() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, value.getId());
        }
      }
    };
    // Removes every row whose is_policy_app flag is stored as 1. Rows with 0 stay.
    this.__preparedStmtOfDeletePolicyApps = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM pending_install_app where is_policy_app = 1";
        return _query;
      }
    };
    // Takes a single id argument at placeholder 1.
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM pending_install_app WHERE id=?";
        return _query;
      }
    };
    // Placeholder 1 is the downloaded flag and placeholder 2 is the id; updateDownloaded binds
    // them in that order.
    this.__preparedStmtOfUpdateDownloaded = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE pending_install_app SET downloaded=? WHERE id=?";
        return _query;
      }
    };
    // Has no WHERE clause, so it empties the whole table.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM pending_install_app";
        return _query;
      }
    };
  }

  /**
   * Inserts or replaces one row in a transaction. If insert throws, setTransactionSuccessful is
   * skipped and endTransaction rolls the change back.
   */
  @Override
  public void insertApp(final PendingInstallAppTable app) {
    // Rejects a call made from inside a suspending transaction, where this blocking transaction
    // could not run on the same connection.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPendingInstallAppTable.insert(app);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * The whole list is written in one transaction, so a failure on any element rolls back every row
   * of the call. An empty list commits nothing.
   */
  @Override
  public void insertApps(final List<PendingInstallAppTable> apps) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPendingInstallAppTable.insert(apps);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * The count returned by handle() is dropped, so a caller cannot tell whether any row matched the
   * id.
   */
  @Override
  public void updateApp(final PendingInstallAppTable app) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfPendingInstallAppTable.handle(app);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns the number of rows deleted, which is 0 when no policy rows exist.
   */
  @Override
  public int deletePolicyApps() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction starts. The finally block releases it after
    // endTransaction, so it goes back to the pool even when execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeletePolicyApps.acquire();
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeletePolicyApps.release(_stmt);
    }
  }

  /**
   * Returns 1 when a row with that id existed and was deleted, and 0 otherwise.
   */
  @Override
  public int deleteById(final int id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    int _argIndex = 1;
    // This statement is shared, so the argument is bound again on every call and no id is left
    // over from a previous call.
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  /**
   * Sets only the downloaded column of one row. For updateDownloaded(7, true), 1 is bound at
   * position 1 and 7 at position 2, which runs SET downloaded=1 WHERE id=7 and returns 1 if row 7
   * exists, else 0.
   */
  @Override
  public int updateDownloaded(final int id, final boolean downloaded) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateDownloaded.acquire();
    int _argIndex = 1;
    final int _tmp;
    // The boolean is converted to the same 1/0 form the insert and update adapters use, so queries
    // such as installed = 0 compare like values.
    _tmp = downloaded ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateDownloaded.release(_stmt);
    }
  }

  /**
   * Returns how many rows were removed, which is 0 on an already empty table.
   */
  @Override
  public int deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  /**
   * Returns a cold Flow. Each collection runs the query, and every later committed write touching
   * pending_install_app makes it run the query again and emit a fresh list.
   */
  @Override
  public Flow<List<PendingInstallAppTable>> getAllAppsFlow() {
    final String _sql = "SELECT * FROM pending_install_app";
    // The query is acquired once, outside the callable, and reused for every emission. It is
    // released only when the callable is finalized.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The false argument runs each query outside a transaction, and the table-name array is what
    // the invalidation tracker watches to trigger re-runs.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"pending_install_app"}, new Callable<List<PendingInstallAppTable>>() {
      @Override
      public List<PendingInstallAppTable> call() throws Exception {
        // Each emission opens its own cursor and closes it in finally, so a failure while mapping
        // rows does not leak the cursor.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are located by name, so the SELECT * column order does not matter. A missing
          // column throws instead of reading the wrong index.
          final int _cursorIndexOfPkgName = CursorUtil.getColumnIndexOrThrow(_cursor, "pkgName");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfIsPolicyApp = CursorUtil.getColumnIndexOrThrow(_cursor, "is_policy_app");
          final int _cursorIndexOfIsDpc = CursorUtil.getColumnIndexOrThrow(_cursor, "is_dpc");
          final int _cursorIndexOfVersionCode = CursorUtil.getColumnIndexOrThrow(_cursor, "version_code");
          final int _cursorIndexOfDownloadUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "download_url");
          final int _cursorIndexOfDownloadUrlCached = CursorUtil.getColumnIndexOrThrow(_cursor, "download_url_cached");
          final int _cursorIndexOfDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "downloaded");
          final int _cursorIndexOfInstalled = CursorUtil.getColumnIndexOrThrow(_cursor, "installed");
          final int _cursorIndexOfAppInfoReceived = CursorUtil.getColumnIndexOrThrow(_cursor, "app_info_received");
          final int _cursorIndexOfCmdMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "cmd_message_id");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          // The list is pre-sized from the row count to avoid regrowing while rows are added.
          final List<PendingInstallAppTable> _result = new ArrayList<PendingInstallAppTable>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PendingInstallAppTable _item;
            final String _tmpPkgName;
            // Text columns are null-checked before getString, so a stored NULL stays null rather
            // than being read as text.
            if (_cursor.isNull(_cursorIndexOfPkgName)) {
              _tmpPkgName = null;
            } else {
              _tmpPkgName = _cursor.getString(_cursorIndexOfPkgName);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final boolean _tmpIsPolicyApp;
            final int _tmp;
            // The integer read here becomes true for any nonzero value, the inverse of the 1/0
            // binding on write.
            _tmp = _cursor.getInt(_cursorIndexOfIsPolicyApp);
            _tmpIsPolicyApp = _tmp != 0;
            final boolean _tmpIsDpc;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsDpc);
            _tmpIsDpc = _tmp_1 != 0;
            final int _tmpVersionCode;
            _tmpVersionCode = _cursor.getInt(_cursorIndexOfVersionCode);
            final String _tmpDownload_url;
            if (_cursor.isNull(_cursorIndexOfDownloadUrl)) {
              _tmpDownload_url = null;
            } else {
              _tmpDownload_url = _cursor.getString(_cursorIndexOfDownloadUrl);
            }
            final String _tmpDownload_url_cached;
            if (_cursor.isNull(_cursorIndexOfDownloadUrlCached)) {
              _tmpDownload_url_cached = null;
            } else {
              _tmpDownload_url_cached = _cursor.getString(_cursorIndexOfDownloadUrlCached);
            }
            final boolean _tmpDownloaded;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfDownloaded);
            _tmpDownloaded = _tmp_2 != 0;
            final boolean _tmpInstalled;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfInstalled);
            _tmpInstalled = _tmp_3 != 0;
            final boolean _tmpAppInfoReceived;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfAppInfoReceived);
            _tmpAppInfoReceived = _tmp_4 != 0;
            final String _tmpCmdMessageId;
            if (_cursor.isNull(_cursorIndexOfCmdMessageId)) {
              _tmpCmdMessageId = null;
            } else {
              _tmpCmdMessageId = _cursor.getString(_cursorIndexOfCmdMessageId);
            }
            // The constructor takes the 11 data fields without the id, so the id is applied
            // afterwards through setId.
            _item = new PendingInstallAppTable(_tmpPkgName,_tmpName,_tmpIsPolicyApp,_tmpIsDpc,_tmpVersionCode,_tmpDownload_url,_tmpDownload_url_cached,_tmpDownloaded,_tmpInstalled,_tmpAppInfoReceived,_tmpCmdMessageId);
            final Integer _tmpId;
            // A NULL id becomes a null Integer. Without this check getInt would return 0 and the
            // object would appear to have id 0.
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getInt(_cursorIndexOfId);
            }
            _item.setId(_tmpId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The pooled query goes back to the pool only when this callable is garbage-collected,
      // because the Flow may run it any number of times.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Finds one row by package name and policy flag. Matching uses LIKE, so in SQLite it ignores
   * ASCII case, and any % or _ in packageName acts as a wildcard: "com.a_b" would also match
   * "com.aXb". If several rows match, only the first one the cursor returns is used.
   */
  @Override
  public PendingInstallAppTable getByPackageName(final String packageName, final boolean fromPolicy) {
    final String _sql = "SELECT * FROM pending_install_app where pkgName like ? and is_policy_app=?";
    // Two arguments are reserved: the name pattern at 1 and the policy flag at 2.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null name binds NULL, and LIKE NULL is never true, so the method then returns null.
    if (packageName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, packageName);
    }
    _argIndex = 2;
    final int _tmp;
    // fromPolicy picks between policy rows (1) and other rows (0); the flag must match exactly.
    _tmp = fromPolicy ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    // The check runs after binding but before the query touches the database.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfPkgName = CursorUtil.getColumnIndexOrThrow(_cursor, "pkgName");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfIsPolicyApp = CursorUtil.getColumnIndexOrThrow(_cursor, "is_policy_app");
      final int _cursorIndexOfIsDpc = CursorUtil.getColumnIndexOrThrow(_cursor, "is_dpc");
      final int _cursorIndexOfVersionCode = CursorUtil.getColumnIndexOrThrow(_cursor, "version_code");
      final int _cursorIndexOfDownloadUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "download_url");
      final int _cursorIndexOfDownloadUrlCached = CursorUtil.getColumnIndexOrThrow(_cursor, "download_url_cached");
      final int _cursorIndexOfDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "downloaded");
      final int _cursorIndexOfInstalled = CursorUtil.getColumnIndexOrThrow(_cursor, "installed");
      final int _cursorIndexOfAppInfoReceived = CursorUtil.getColumnIndexOrThrow(_cursor, "app_info_received");
      final int _cursorIndexOfCmdMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "cmd_message_id");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final PendingInstallAppTable _result;
      // No matching row leaves the cursor empty, so the method returns null rather than throwing.
      if (_cursor.moveToFirst()) {
        final String _tmpPkgName;
        if (_cursor.isNull(_cursorIndexOfPkgName)) {
          _tmpPkgName = null;
        } else {
          _tmpPkgName = _cursor.getString(_cursorIndexOfPkgName);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final boolean _tmpIsPolicyApp;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsPolicyApp);
        _tmpIsPolicyApp = _tmp_1 != 0;
        final boolean _tmpIsDpc;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsDpc);
        _tmpIsDpc = _tmp_2 != 0;
        final int _tmpVersionCode;
        _tmpVersionCode = _cursor.getInt(_cursorIndexOfVersionCode);
        final String _tmpDownload_url;
        if (_cursor.isNull(_cursorIndexOfDownloadUrl)) {
          _tmpDownload_url = null;
        } else {
          _tmpDownload_url = _cursor.getString(_cursorIndexOfDownloadUrl);
        }
        final String _tmpDownload_url_cached;
        if (_cursor.isNull(_cursorIndexOfDownloadUrlCached)) {
          _tmpDownload_url_cached = null;
        } else {
          _tmpDownload_url_cached = _cursor.getString(_cursorIndexOfDownloadUrlCached);
        }
        final boolean _tmpDownloaded;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfDownloaded);
        _tmpDownloaded = _tmp_3 != 0;
        final boolean _tmpInstalled;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfInstalled);
        _tmpInstalled = _tmp_4 != 0;
        final boolean _tmpAppInfoReceived;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfAppInfoReceived);
        _tmpAppInfoReceived = _tmp_5 != 0;
        final String _tmpCmdMessageId;
        if (_cursor.isNull(_cursorIndexOfCmdMessageId)) {
          _tmpCmdMessageId = null;
        } else {
          _tmpCmdMessageId = _cursor.getString(_cursorIndexOfCmdMessageId);
        }
        _result = new PendingInstallAppTable(_tmpPkgName,_tmpName,_tmpIsPolicyApp,_tmpIsDpc,_tmpVersionCode,_tmpDownload_url,_tmpDownload_url_cached,_tmpDownloaded,_tmpInstalled,_tmpAppInfoReceived,_tmpCmdMessageId);
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _result.setId(_tmpId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the query is released, and both steps run even if mapping
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Finds the row holding the given command message id by exact, case-sensitive equality. Returns
   * null when none matches, or the first row the cursor returns when several do.
   */
  @Override
  public PendingInstallAppTable getByMsgId(final String messageId) {
    final String _sql = "SELECT * FROM pending_install_app where cmd_message_id=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null messageId binds NULL, and cmd_message_id = NULL is never true, so rows with a stored
    // NULL id are not found this way.
    if (messageId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, messageId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfPkgName = CursorUtil.getColumnIndexOrThrow(_cursor, "pkgName");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfIsPolicyApp = CursorUtil.getColumnIndexOrThrow(_cursor, "is_policy_app");
      final int _cursorIndexOfIsDpc = CursorUtil.getColumnIndexOrThrow(_cursor, "is_dpc");
      final int _cursorIndexOfVersionCode = CursorUtil.getColumnIndexOrThrow(_cursor, "version_code");
      final int _cursorIndexOfDownloadUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "download_url");
      final int _cursorIndexOfDownloadUrlCached = CursorUtil.getColumnIndexOrThrow(_cursor, "download_url_cached");
      final int _cursorIndexOfDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "downloaded");
      final int _cursorIndexOfInstalled = CursorUtil.getColumnIndexOrThrow(_cursor, "installed");
      final int _cursorIndexOfAppInfoReceived = CursorUtil.getColumnIndexOrThrow(_cursor, "app_info_received");
      final int _cursorIndexOfCmdMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "cmd_message_id");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final PendingInstallAppTable _result;
      if (_cursor.moveToFirst()) {
        final String _tmpPkgName;
        if (_cursor.isNull(_cursorIndexOfPkgName)) {
          _tmpPkgName = null;
        } else {
          _tmpPkgName = _cursor.getString(_cursorIndexOfPkgName);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final boolean _tmpIsPolicyApp;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsPolicyApp);
        _tmpIsPolicyApp = _tmp != 0;
        final boolean _tmpIsDpc;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsDpc);
        _tmpIsDpc = _tmp_1 != 0;
        final int _tmpVersionCode;
        _tmpVersionCode = _cursor.getInt(_cursorIndexOfVersionCode);
        final String _tmpDownload_url;
        if (_cursor.isNull(_cursorIndexOfDownloadUrl)) {
          _tmpDownload_url = null;
        } else {
          _tmpDownload_url = _cursor.getString(_cursorIndexOfDownloadUrl);
        }
        final String _tmpDownload_url_cached;
        if (_cursor.isNull(_cursorIndexOfDownloadUrlCached)) {
          _tmpDownload_url_cached = null;
        } else {
          _tmpDownload_url_cached = _cursor.getString(_cursorIndexOfDownloadUrlCached);
        }
        final boolean _tmpDownloaded;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfDownloaded);
        _tmpDownloaded = _tmp_2 != 0;
        final boolean _tmpInstalled;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfInstalled);
        _tmpInstalled = _tmp_3 != 0;
        final boolean _tmpAppInfoReceived;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfAppInfoReceived);
        _tmpAppInfoReceived = _tmp_4 != 0;
        final String _tmpCmdMessageId;
        if (_cursor.isNull(_cursorIndexOfCmdMessageId)) {
          _tmpCmdMessageId = null;
        } else {
          _tmpCmdMessageId = _cursor.getString(_cursorIndexOfCmdMessageId);
        }
        _result = new PendingInstallAppTable(_tmpPkgName,_tmpName,_tmpIsPolicyApp,_tmpIsDpc,_tmpVersionCode,_tmpDownload_url,_tmpDownload_url_cached,_tmpDownloaded,_tmpInstalled,_tmpAppInfoReceived,_tmpCmdMessageId);
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _result.setId(_tmpId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Lists every row whose installed flag is 0, whether or not it has been downloaded. The result
   * is an empty list, not null, when nothing is pending.
   */
  @Override
  public List<PendingInstallAppTable> getPendingInstallApps() {
    // installed is stored as 1/0 by the adapters, so comparing with 0 selects exactly the rows
    // written with installed false.
    final String _sql = "SELECT * FROM pending_install_app where installed = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfPkgName = CursorUtil.getColumnIndexOrThrow(_cursor, "pkgName");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfIsPolicyApp = CursorUtil.getColumnIndexOrThrow(_cursor, "is_policy_app");
      final int _cursorIndexOfIsDpc = CursorUtil.getColumnIndexOrThrow(_cursor, "is_dpc");
      final int _cursorIndexOfVersionCode = CursorUtil.getColumnIndexOrThrow(_cursor, "version_code");
      final int _cursorIndexOfDownloadUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "download_url");
      final int _cursorIndexOfDownloadUrlCached = CursorUtil.getColumnIndexOrThrow(_cursor, "download_url_cached");
      final int _cursorIndexOfDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "downloaded");
      final int _cursorIndexOfInstalled = CursorUtil.getColumnIndexOrThrow(_cursor, "installed");
      final int _cursorIndexOfAppInfoReceived = CursorUtil.getColumnIndexOrThrow(_cursor, "app_info_received");
      final int _cursorIndexOfCmdMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "cmd_message_id");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      // The list returned is new for each call and stays valid after the cursor is closed below.
      final List<PendingInstallAppTable> _result = new ArrayList<PendingInstallAppTable>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final PendingInstallAppTable _item;
        final String _tmpPkgName;
        if (_cursor.isNull(_cursorIndexOfPkgName)) {
          _tmpPkgName = null;
        } else {
          _tmpPkgName = _cursor.getString(_cursorIndexOfPkgName);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final boolean _tmpIsPolicyApp;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsPolicyApp);
        _tmpIsPolicyApp = _tmp != 0;
        final boolean _tmpIsDpc;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsDpc);
        _tmpIsDpc = _tmp_1 != 0;
        final int _tmpVersionCode;
        _tmpVersionCode = _cursor.getInt(_cursorIndexOfVersionCode);
        final String _tmpDownload_url;
        if (_cursor.isNull(_cursorIndexOfDownloadUrl)) {
          _tmpDownload_url = null;
        } else {
          _tmpDownload_url = _cursor.getString(_cursorIndexOfDownloadUrl);
        }
        final String _tmpDownload_url_cached;
        if (_cursor.isNull(_cursorIndexOfDownloadUrlCached)) {
          _tmpDownload_url_cached = null;
        } else {
          _tmpDownload_url_cached = _cursor.getString(_cursorIndexOfDownloadUrlCached);
        }
        final boolean _tmpDownloaded;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfDownloaded);
        _tmpDownloaded = _tmp_2 != 0;
        final boolean _tmpInstalled;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfInstalled);
        _tmpInstalled = _tmp_3 != 0;
        final boolean _tmpAppInfoReceived;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfAppInfoReceived);
        _tmpAppInfoReceived = _tmp_4 != 0;
        final String _tmpCmdMessageId;
        if (_cursor.isNull(_cursorIndexOfCmdMessageId)) {
          _tmpCmdMessageId = null;
        } else {
          _tmpCmdMessageId = _cursor.getString(_cursorIndexOfCmdMessageId);
        }
        _item = new PendingInstallAppTable(_tmpPkgName,_tmpName,_tmpIsPolicyApp,_tmpIsDpc,_tmpVersionCode,_tmpDownload_url,_tmpDownload_url_cached,_tmpDownloaded,_tmpInstalled,_tmpAppInfoReceived,_tmpCmdMessageId);
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns no converter classes, since every column maps to a string, integer or 1/0 flag without
   * a custom converter.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
