/*
 * Implements AppInfoDao on a RoomDatabase through one insertion adapter and three reusable SQL
 * statements, all built in the constructor against the same database. Each write path (insert,
 * delete, the two updates) runs inside a transaction that commits only if its statement returns
 * normally. Each read path acquires a pooled query, binds the package name, walks a Cursor, and
 * closes the cursor and releases the query in finally. Rows are mapped to AppInfoTable by column
 * name on read and by fixed positional index on insert, so the INSERT column list and the bind
 * indexes must stay aligned.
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
public final class AppInfoDao_Impl implements AppInfoDao {
    // Database that every statement and query in this class runs against, and the owner of the
    // transactions opened by the write methods.
    private final RoomDatabase __db;

    // Holds the compiled INSERT OR REPLACE used by insertAppInfo and reuses it across calls.
    private final EntityInsertionAdapter<AppInfoTable> __insertionAdapterOfAppInfoTable;

    // Reusable compiled statements: acquire() hands one out and release() gives it back, which is
    // why each method releases in finally so the next call can reuse it.
    private final SharedSQLiteStatement __preparedStmtOfUpdateState;

    private final SharedSQLiteStatement __preparedStmtOfUpdateAppInfo;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    // Only stores the database and creates the statement holders; each holder asks for its SQL
    // text through createQuery when a statement is first needed.
    public AppInfoDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfAppInfoTable = new EntityInsertionAdapter<AppInfoTable>(__db) {
            @Override
            public String createQuery() {
                // Twenty-three placeholders in column order. The first is wrapped in nullif(?, 0)
                // so an id of 0 becomes NULL and SQLite assigns a new key; for example, id 0
                // inserts a new row while id 7 replaces any existing row 7.
                return "INSERT OR REPLACE INTO `appInfo` (`id`,`deviceMode`,`commons`,`appliactions`,`version`,`category`,`app_id`,`name`,`icon`,`minAndroidSdkVersion`,`versionString`,`versionCode`,`layoutVersion`,`pkgName`,`description`,`download_url`,`screenshots`,`permissions`,`support_manage_configurations`,`website`,`email`,`state`,`progress`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, AppInfoTable value) {
                // Indexes 1 to 23 must match the column order in createQuery. Int fields go
                // straight to bindLong, while each String field binds NULL when it is null,
                // because bindString does not accept null.
                stmt.bindLong(1, value.id);
                if (value.deviceMode == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.deviceMode);
                }
                if (value.commons == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.commons);
                }
                if (value.appliactions == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.appliactions);
                }
                stmt.bindLong(5, value.version);
                if (value.category == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.category);
                }
                if (value.app_id == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.app_id);
                }
                if (value.name == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.name);
                }
                if (value.icon == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.icon);
                }
                stmt.bindLong(10, value.minAndroidSdkVersion);
                if (value.versionString == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.versionString);
                }
                stmt.bindLong(12, value.versionCode);
                stmt.bindLong(13, value.layoutVersion);
                if (value.pkgName == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindString(14, value.pkgName);
                }
                if (value.description == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindString(15, value.description);
                }
                if (value.download_url == null) {
                    stmt.bindNull(16);
                } else {
                    stmt.bindString(16, value.download_url);
                }
                if (value.screenshots == null) {
                    stmt.bindNull(17);
                } else {
                    stmt.bindString(17, value.screenshots);
                }
                if (value.permissions == null) {
                    stmt.bindNull(18);
                } else {
                    stmt.bindString(18, value.permissions);
                }
                if (value.support_manage_configurations == null) {
                    stmt.bindNull(19);
                } else {
                    stmt.bindString(19, value.support_manage_configurations);
                }
                if (value.website == null) {
                    stmt.bindNull(20);
                } else {
                    stmt.bindString(20, value.website);
                }
                if (value.email == null) {
                    stmt.bindNull(21);
                } else {
                    stmt.bindString(21, value.email);
                }
                // state and progress fill the last two placeholders, 22 and 23, which closes the
                // 23-column list named in the INSERT.
                stmt.bindLong(22, value.state);
                stmt.bindLong(23, value.progress);
            }
        };
        // The SQL puts state first and pkgName second, which is why updateState binds index 1 to
        // state even though pkgName is its first parameter.
        this.__preparedStmtOfUpdateState = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "update appInfo set state=? where pkgName =?";
                return _query;
            }
        };
        // Placeholders 1 to 8 are the updated columns and 9 is the pkgName filter. Only these
        // eight columns change, so id, state, progress, permissions and the rest keep their
        // values.
        this.__preparedStmtOfUpdateAppInfo = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "update appInfo set app_id=?,name=?,icon=?,versionString=?,versionCode=?,description=?,download_url=?,screenshots=? where pkgName =?";
                return _query;
            }
        };
        // No WHERE clause, so a single execution removes every row.
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM appInfo";
                return _query;
            }
        };
    }

    // Writes one row inside its own transaction. If insert throws, setTransactionSuccessful is
    // skipped and endTransaction rolls the write back before the exception propagates.
    @Override
    public void insertAppInfo(AppInfoTable appInfoTable) {
        // Room guard that rejects calls made from inside a suspending transaction.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // The generated key is not written back, so appInfoTable.id keeps its previous value,
            // which is 0 for a newly built row.
            __insertionAdapterOfAppInfoTable.insert(appInfoTable);
            __db.setTransactionSuccessful();
        } finally {
            // Runs on success and failure alike, and commits only when setTransactionSuccessful
            // was reached.
            __db.endTransaction();
        }
    }

    // Returns every row with the lowest id first. An empty table yields an empty list, not null.
    @Override
    public List<AppInfoTable> loadAllAppInfo() {
        final String _sql = "select * from appInfo order by id";
        // Zero bind arguments because the SQL has no placeholders. The query object comes from a
        // shared pool and goes back to it through release in finally.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        // false means the cursor is not copied into memory first, and null means no cancellation
        // signal is passed.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column indexes are resolved once by name before the loop. A missing column throws
            // IllegalArgumentException instead of reading the wrong data.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfDeviceMode = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceMode");
            final int _cursorIndexOfCommons = CursorUtil.getColumnIndexOrThrow(_cursor, "commons");
            final int _cursorIndexOfAppliactions = CursorUtil.getColumnIndexOrThrow(_cursor, "appliactions");
            final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
            final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
            final int _cursorIndexOfAppId = CursorUtil.getColumnIndexOrThrow(_cursor, "app_id");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
            final int _cursorIndexOfMinAndroidSdkVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "minAndroidSdkVersion");
            final int _cursorIndexOfVersionString = CursorUtil.getColumnIndexOrThrow(_cursor, "versionString");
            final int _cursorIndexOfVersionCode = CursorUtil.getColumnIndexOrThrow(_cursor, "versionCode");
            final int _cursorIndexOfLayoutVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "layoutVersion");
            final int _cursorIndexOfPkgName = CursorUtil.getColumnIndexOrThrow(_cursor, "pkgName");
            final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
            final int _cursorIndexOfDownloadUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "download_url");
            final int _cursorIndexOfScreenshots = CursorUtil.getColumnIndexOrThrow(_cursor, "screenshots");
            final int _cursorIndexOfPermissions = CursorUtil.getColumnIndexOrThrow(_cursor, "permissions");
            final int _cursorIndexOfSupportManageConfigurations = CursorUtil.getColumnIndexOrThrow(_cursor, "support_manage_configurations");
            final int _cursorIndexOfWebsite = CursorUtil.getColumnIndexOrThrow(_cursor, "website");
            final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
            final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
            final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
            // Capacity is preset to the row count so the list does not need to grow while it
            // fills.
            final List<AppInfoTable> _result = new ArrayList<AppInfoTable>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final AppInfoTable _item;
                final String _tmpDeviceMode;
                // String columns check isNull first so that a SQL NULL becomes a Java null. The
                // int columns below call getInt with no null check.
                if (_cursor.isNull(_cursorIndexOfDeviceMode)) {
                    _tmpDeviceMode = null;
                } else {
                    _tmpDeviceMode = _cursor.getString(_cursorIndexOfDeviceMode);
                }
                final String _tmpCommons;
                if (_cursor.isNull(_cursorIndexOfCommons)) {
                    _tmpCommons = null;
                } else {
                    _tmpCommons = _cursor.getString(_cursorIndexOfCommons);
                }
                final String _tmpAppliactions;
                if (_cursor.isNull(_cursorIndexOfAppliactions)) {
                    _tmpAppliactions = null;
                } else {
                    _tmpAppliactions = _cursor.getString(_cursorIndexOfAppliactions);
                }
                final int _tmpVersion;
                _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
                final String _tmpCategory;
                if (_cursor.isNull(_cursorIndexOfCategory)) {
                    _tmpCategory = null;
                } else {
                    _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
                }
                final String _tmpApp_id;
                if (_cursor.isNull(_cursorIndexOfAppId)) {
                    _tmpApp_id = null;
                } else {
                    _tmpApp_id = _cursor.getString(_cursorIndexOfAppId);
                }
                final String _tmpName;
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _tmpName = null;
                } else {
                    _tmpName = _cursor.getString(_cursorIndexOfName);
                }
                final String _tmpIcon;
                if (_cursor.isNull(_cursorIndexOfIcon)) {
                    _tmpIcon = null;
                } else {
                    _tmpIcon = _cursor.getString(_cursorIndexOfIcon);
                }
                final int _tmpMinAndroidSdkVersion;
                _tmpMinAndroidSdkVersion = _cursor.getInt(_cursorIndexOfMinAndroidSdkVersion);
                final String _tmpVersionString;
                if (_cursor.isNull(_cursorIndexOfVersionString)) {
                    _tmpVersionString = null;
                } else {
                    _tmpVersionString = _cursor.getString(_cursorIndexOfVersionString);
                }
                final int _tmpVersionCode;
                _tmpVersionCode = _cursor.getInt(_cursorIndexOfVersionCode);
                final int _tmpLayoutVersion;
                _tmpLayoutVersion = _cursor.getInt(_cursorIndexOfLayoutVersion);
                final String _tmpPkgName;
                if (_cursor.isNull(_cursorIndexOfPkgName)) {
                    _tmpPkgName = null;
                } else {
                    _tmpPkgName = _cursor.getString(_cursorIndexOfPkgName);
                }
                final String _tmpDescription;
                if (_cursor.isNull(_cursorIndexOfDescription)) {
                    _tmpDescription = null;
                } else {
                    _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
                }
                final String _tmpDownload_url;
                if (_cursor.isNull(_cursorIndexOfDownloadUrl)) {
                    _tmpDownload_url = null;
                } else {
                    _tmpDownload_url = _cursor.getString(_cursorIndexOfDownloadUrl);
                }
                final String _tmpScreenshots;
                if (_cursor.isNull(_cursorIndexOfScreenshots)) {
                    _tmpScreenshots = null;
                } else {
                    _tmpScreenshots = _cursor.getString(_cursorIndexOfScreenshots);
                }
                final String _tmpPermissions;
                if (_cursor.isNull(_cursorIndexOfPermissions)) {
                    _tmpPermissions = null;
                } else {
                    _tmpPermissions = _cursor.getString(_cursorIndexOfPermissions);
                }
                final String _tmpSupport_manage_configurations;
                if (_cursor.isNull(_cursorIndexOfSupportManageConfigurations)) {
                    _tmpSupport_manage_configurations = null;
                } else {
                    _tmpSupport_manage_configurations = _cursor.getString(_cursorIndexOfSupportManageConfigurations);
                }
                final String _tmpWebsite;
                if (_cursor.isNull(_cursorIndexOfWebsite)) {
                    _tmpWebsite = null;
                } else {
                    _tmpWebsite = _cursor.getString(_cursorIndexOfWebsite);
                }
                final String _tmpEmail;
                if (_cursor.isNull(_cursorIndexOfEmail)) {
                    _tmpEmail = null;
                } else {
                    _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
                }
                final int _tmpState;
                _tmpState = _cursor.getInt(_cursorIndexOfState);
                final int _tmpProgress;
                _tmpProgress = _cursor.getInt(_cursorIndexOfProgress);
                // Uses the 22-argument constructor, the one Room maps to because the other is
                // marked @Ignore; that constructor has no id parameter.
                _item = new AppInfoTable(_tmpDeviceMode,_tmpCommons,_tmpAppliactions,_tmpVersion,_tmpCategory,_tmpApp_id,_tmpName,_tmpIcon,_tmpMinAndroidSdkVersion,_tmpVersionString,_tmpVersionCode,_tmpLayoutVersion,_tmpPkgName,_tmpDescription,_tmpDownload_url,_tmpScreenshots,_tmpPermissions,_tmpSupport_manage_configurations,_tmpWebsite,_tmpEmail,_tmpState,_tmpProgress);
                final int _tmpId;
                // id is set after construction because the constructor does not take it; without
                // this step every loaded row would keep id 0.
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                _item.id = _tmpId;
                _result.add(_item);
            }
            return _result;
        } finally {
            // Both cleanup steps run even if mapping throws, so neither the cursor nor the pooled
            // query is left open.
            _cursor.close();
            _statement.release();
        }
    }

    // Works as an existence check: it returns pkgName itself when some row matches, and null
    // otherwise. When several rows match, only the lowest-id one is read.
    @Override
    public String loadAppPkgName(String pkgName) {
        final String _sql = "select pkgName from appInfo where pkgName =? order by id";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null pkgName binds SQL NULL, and pkgName = NULL is never true in SQL, so the result is
        // null even if rows with a NULL pkgName exist.
        if (pkgName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, pkgName);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final String _result;
            // moveToFirst returns false on an empty result, which yields null instead of an
            // exception.
            if(_cursor.moveToFirst()) {
                if (_cursor.isNull(0)) {
                    _result = null;
                } else {
                    _result = _cursor.getString(0);
                }
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    // Returns a boxed Integer so that "no such package" (null) is distinct from any stored value;
    // for example, no row gives null and a row with versionCode 12 gives 12.
    @Override
    public Integer loadAppVersionCode(String pkgName) {
        final String _sql = "select versionCode from appInfo where pkgName =? order by id";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (pkgName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, pkgName);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final Integer _result;
            if(_cursor.moveToFirst()) {
                // This null check applies to the column value, so a stored NULL also maps to null.
                if (_cursor.isNull(0)) {
                    _result = null;
                } else {
                    _result = _cursor.getInt(0);
                }
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    // The statement is acquired before the transaction and released only after endTransaction, so
    // it stays reserved for the whole write.
    @Override
    public void deleteAll() {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            // The returned row count is ignored, so deleting from an already empty table completes
            // silently.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    // Same shape as loadAppVersionCode but reads state. A null result means no row has this
    // pkgName, not a particular state value.
    @Override
    public Integer selectAppState(String pkgName) {
        final String _sql = "select state from appInfo where pkgName =? order by id";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (pkgName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, pkgName);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final Integer _result;
            if(_cursor.moveToFirst()) {
                if (_cursor.isNull(0)) {
                    _result = null;
                } else {
                    _result = _cursor.getInt(0);
                }
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    // Sets state on every row whose pkgName matches. Zero matches is not an error, because the
    // affected-row count is discarded.
    @Override
    public void updateState(String pkgName, int state) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateState.acquire();
        // Indexes follow the SQL text, not the parameter list: state is placeholder 1 and pkgName
        // is placeholder 2.
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, state);
        _argIndex = 2;
        if (pkgName == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, pkgName);
        }
        // Binding happens before beginTransaction, so the transaction wraps only the execution.
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            // Released after endTransaction so the next updateState call can reuse the statement.
            __preparedStmtOfUpdateState.release(_stmt);
        }
    }

    // Overwrites the eight listed columns on each row matching pkgName. If no row matches, nothing
    // is inserted and nothing reports it.
    @Override
    public void updateAppInfo(String pkgName, String app_id, String name, String icon,
            String versionString, int versionCode, String description, String download_url,
            String screenshots) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateAppInfo.acquire();
        // Arguments are bound in SQL order from 1 to 8, then pkgName at 9, even though pkgName is
        // this method's first parameter.
        int _argIndex = 1;
        if (app_id == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, app_id);
        }
        _argIndex = 2;
        if (name == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, name);
        }
        _argIndex = 3;
        if (icon == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, icon);
        }
        _argIndex = 4;
        if (versionString == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, versionString);
        }
        _argIndex = 5;
        // versionCode is the only primitive argument here, so it is bound without a null branch.
        _stmt.bindLong(_argIndex, versionCode);
        _argIndex = 6;
        if (description == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, description);
        }
        _argIndex = 7;
        if (download_url == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, download_url);
        }
        _argIndex = 8;
        if (screenshots == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, screenshots);
        }
        _argIndex = 9;
        if (pkgName == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, pkgName);
        }
        // Commits only if executeUpdateDelete returns normally; if it throws, endTransaction rolls
        // the update back.
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfUpdateAppInfo.release(_stmt);
        }
    }

    // Empty because every mapped field is a String or an int, and neither needs a type converter.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
