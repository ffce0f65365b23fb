/*
 * Sets up a Room database of seven tables at schema version 7 and hands out one access object per
 * table. When Room opens the file, the open helper built in createOpenHelper creates the tables
 * for a new file, or runs migrations and then checks each table's columns against the expected
 * layout, and fails the open on the first mismatch. On open it stores the connection and starts
 * the invalidation tracker, which watches the same seven table names so observers hear of writes.
 * The access objects are built lazily, at most once each, and share this object's lock;
 * clearAllTables empties every table in one transaction and then compacts the file.
 */
package zenvilor.com.skymdm.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SkyDatabase_Impl extends SkyDatabase {
  // Cached policy access object; null until policyDao() first runs, and volatile so a thread
  // reading it outside the lock sees a fully built instance.
  private volatile PolicyDao _policyDao;

  // Cached command access object, filled on the first commandDao() call under the same lock as the
  // other six.
  private volatile CommandDao _commandDao;

  // Cached location access object, filled on the first locationDao() call.
  private volatile LocationDao _locationDao;

  // Cached device event access object, filled on the first deviceEventDao() call.
  private volatile DeviceEventDao _deviceEventDao;

  // Cached system log access object, filled on the first systemLogDao() call.
  private volatile SystemLogDao _systemLogDao;

  // Cached pending install access object, filled on the first pendingInstallAppDao() call.
  private volatile PendingInstallAppDao _pendingInstallAppDao;

  // Cached app info access object, filled on the first appInfoDao() call.
  private volatile AppInfoDao _appInfoDao;

  // Wraps the schema delegate in a RoomOpenHelper callback, puts that callback with the context
  // and database name into a SupportSQLiteOpenHelper configuration, and lets the factory from the
  // Room configuration build the helper. Nothing is opened here; the file is created, migrated or
  // validated on the first request for a readable or writable database.
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The schema of version 7. An existing file is first brought here by the migrations in
    // SkyDatabase, then checked column by column in onValidateSchema. The identity hash is the MD5
    // of the seven CREATE TABLE statements below, joined by newlines.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(7) {
      // Runs only when the file has no schema yet. IF NOT EXISTS keeps a rerun from failing on
      // tables that already exist, and the last two statements record the schema identity that
      // RoomOpenHelper compares on every later open.
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // autoId is the only key, so the id column has no uniqueness rule and several rows may
        // hold the same id with different versions.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `policy` (`autoId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `id` INTEGER NOT NULL, `version` INTEGER NOT NULL, `tplVersion` INTEGER NOT NULL, `applied` INTEGER NOT NULL, `to_work_profile` INTEGER NOT NULL, `params` TEXT, `created_time` INTEGER NOT NULL)");
        // The order column is quoted with backticks because ORDER is an SQL keyword; any
        // hand-written query on it needs the same quoting.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `command` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `message_id` TEXT, `order` INTEGER NOT NULL, `command_version` INTEGER NOT NULL, `created_time` INTEGER, `execution_status` INTEGER NOT NULL, `command_type` TEXT, `to_work_profile` INTEGER NOT NULL, `parameter` TEXT, `int_param` INTEGER NOT NULL, `raw_json` TEXT)");
        // Nullable REAL columns here hold boxed Double fields of LocationTable, while time and
        // speed are NOT NULL because their fields are primitive long and float.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `location` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `provider` TEXT, `latitude` REAL, `longitude` REAL, `time` INTEGER NOT NULL, `altitude` REAL, `speed` REAL NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `deviceEvent` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `currentProfileType` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `messageId` TEXT, `name` TEXT, `eventType` INTEGER NOT NULL, `message` TEXT, `param` TEXT, `ip` TEXT, `policy_id` INTEGER NOT NULL, `policy_version` INTEGER NOT NULL, `latitude` REAL, `longitude` REAL, `provider` TEXT, `locationTime` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `systemLog` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `log` TEXT)");
        // Unlike the other tables, id is last and has no NOT NULL; as an INTEGER PRIMARY KEY it
        // still takes a fresh rowid when a row is inserted with a null id. The check at the
        // matching column in onValidateSchema expects the same nullable key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `pending_install_app` (`pkgName` TEXT, `name` TEXT, `is_policy_app` INTEGER NOT NULL, `is_dpc` INTEGER NOT NULL, `version_code` INTEGER NOT NULL, `download_url` TEXT, `download_url_cached` TEXT, `downloaded` INTEGER NOT NULL, `installed` INTEGER NOT NULL, `app_info_received` INTEGER NOT NULL, `cmd_message_id` TEXT, `id` INTEGER PRIMARY KEY AUTOINCREMENT)");
        // Column names here must match the names in the appInfo check below letter for letter,
        // since validation compares them exactly; renaming one in only one place makes every open
        // fail.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `appInfo` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `deviceMode` TEXT, `commons` TEXT, `appliactions` TEXT, `version` INTEGER NOT NULL, `category` TEXT, `app_id` TEXT, `name` TEXT, `icon` TEXT, `minAndroidSdkVersion` INTEGER NOT NULL, `versionString` TEXT, `versionCode` INTEGER NOT NULL, `layoutVersion` INTEGER NOT NULL, `pkgName` TEXT, `description` TEXT, `download_url` TEXT, `screenshots` TEXT, `permissions` TEXT, `support_manage_configurations` TEXT, `website` TEXT, `email` TEXT, `state` INTEGER NOT NULL, `progress` INTEGER NOT NULL)");
        // The master table is not in the list of tracked or dropped tables, so it survives
        // dropAllTables and clearAllTables.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed key 42 keeps a single row, so a rerun overwrites the
        // stored identity instead of adding a second one.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'afc9fadda8339db47cdeec464edd3727')");
      }

      // Used when Room rebuilds the file destructively. Dropping only the seven data tables lets
      // createAllTables rebuild them next, and the registered callbacks hear of it afterwards so
      // they can react to the lost data.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `policy`");
        _db.execSQL("DROP TABLE IF EXISTS `command`");
        _db.execSQL("DROP TABLE IF EXISTS `location`");
        _db.execSQL("DROP TABLE IF EXISTS `deviceEvent`");
        _db.execSQL("DROP TABLE IF EXISTS `systemLog`");
        _db.execSQL("DROP TABLE IF EXISTS `pending_install_app`");
        _db.execSQL("DROP TABLE IF EXISTS `appInfo`");
        // mCallbacks is null when no callback was added to the builder, so the loop is skipped.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Called once after createAllTables on a new file; it only passes the event on to the
      // registered callbacks.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // The connection must be stored in mDatabase before the invalidation tracker is set up,
      // since the tracker works on that connection; callbacks run last so they see a database that
      // is ready for tracked queries.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Removes Room's FTS content-sync triggers before any migration changes tables, so the
      // migration steps do not run into them.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Left empty because this schema declares no FTS tables or views to rebuild after a
      // migration.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Checks the seven tables in a fixed order against the layout written in createAllTables.
      // For each, it builds the expected TableInfo, reads the real one from the file with
      // TableInfo.read, and returns a failed result naming the table with both layouts at the
      // first difference; RoomOpenHelper then refuses to open the database.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Each Column takes name, declared type, not-null flag, primary key position (0 when not
        // in the key), default value and origin; the map capacity equals the column count, 8 here.
        final HashMap<String, TableInfo.Column> _columnsPolicy = new HashMap<String, TableInfo.Column>(8);
        // autoId has not-null true and key position 1, matching INTEGER PRIMARY KEY AUTOINCREMENT
        // NOT NULL; id on the next line has position 0, so it is an ordinary column.
        _columnsPolicy.put("autoId", new TableInfo.Column("autoId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPolicy.put("id", new TableInfo.Column("id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPolicy.put("version", new TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPolicy.put("tplVersion", new TableInfo.Column("tplVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPolicy.put("applied", new TableInfo.Column("applied", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPolicy.put("to_work_profile", new TableInfo.Column("to_work_profile", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPolicy.put("params", new TableInfo.Column("params", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPolicy.put("created_time", new TableInfo.Column("created_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Empty sets state that the table has no foreign keys or indices; adding either to the
        // table means listing it here too, or validation fails.
        final HashSet<TableInfo.ForeignKey> _foreignKeysPolicy = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPolicy = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPolicy = new TableInfo("policy", _columnsPolicy, _foreignKeysPolicy, _indicesPolicy);
        final TableInfo _existingPolicy = TableInfo.read(_db, "policy");
        // TableInfo.equals compares name, columns, foreign keys and indices, so any extra, absent
        // or retyped column on the file makes this branch return.
        if (! _infoPolicy.equals(_existingPolicy)) {
          return new RoomOpenHelper.ValidationResult(false, "policy(zenvilor.com.skymdm.db.PolicyTable).\n"
                  + " Expected:\n" + _infoPolicy + "\n"
                  + " Found:\n" + _existingPolicy);
        }
        // Eleven columns, as in the command CREATE statement; created_time is nullable here even
        // though the policy table's is NOT NULL, and each table's check follows its own statement.
        final HashMap<String, TableInfo.Column> _columnsCommand = new HashMap<String, TableInfo.Column>(11);
        _columnsCommand.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCommand.put("message_id", new TableInfo.Column("message_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCommand.put("order", new TableInfo.Column("order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCommand.put("command_version", new TableInfo.Column("command_version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // not-null false matches the plain INTEGER created_time in the command table, which
        // carries no NOT NULL.
        _columnsCommand.put("created_time", new TableInfo.Column("created_time", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCommand.put("execution_status", new TableInfo.Column("execution_status", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCommand.put("command_type", new TableInfo.Column("command_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCommand.put("to_work_profile", new TableInfo.Column("to_work_profile", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCommand.put("parameter", new TableInfo.Column("parameter", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCommand.put("int_param", new TableInfo.Column("int_param", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCommand.put("raw_json", new TableInfo.Column("raw_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCommand = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCommand = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCommand = new TableInfo("command", _columnsCommand, _foreignKeysCommand, _indicesCommand);
        final TableInfo _existingCommand = TableInfo.read(_db, "command");
        if (! _infoCommand.equals(_existingCommand)) {
          return new RoomOpenHelper.ValidationResult(false, "command(zenvilor.com.skymdm.db.CommandTable).\n"
                  + " Expected:\n" + _infoCommand + "\n"
                  + " Found:\n" + _existingCommand);
        }
        // Follows the LocationTable fields: int id gives INTEGER not null with key position 1, the
        // Double fields give nullable REAL, long time gives INTEGER not null and float speed gives
        // REAL not null.
        final HashMap<String, TableInfo.Column> _columnsLocation = new HashMap<String, TableInfo.Column>(7);
        _columnsLocation.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocation.put("provider", new TableInfo.Column("provider", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocation.put("latitude", new TableInfo.Column("latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocation.put("longitude", new TableInfo.Column("longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocation.put("time", new TableInfo.Column("time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocation.put("altitude", new TableInfo.Column("altitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocation.put("speed", new TableInfo.Column("speed", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLocation = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLocation = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLocation = new TableInfo("location", _columnsLocation, _foreignKeysLocation, _indicesLocation);
        final TableInfo _existingLocation = TableInfo.read(_db, "location");
        if (! _infoLocation.equals(_existingLocation)) {
          return new RoomOpenHelper.ValidationResult(false, "location(zenvilor.com.skymdm.db.LocationTable).\n"
                  + " Expected:\n" + _infoLocation + "\n"
                  + " Found:\n" + _existingLocation);
        }
        // Fifteen columns for deviceEvent; the nullable latitude and longitude sit beside a
        // not-null locationTime, matching the CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsDeviceEvent = new HashMap<String, TableInfo.Column>(15);
        _columnsDeviceEvent.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceEvent.put("currentProfileType", new TableInfo.Column("currentProfileType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceEvent.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceEvent.put("messageId", new TableInfo.Column("messageId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceEvent.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceEvent.put("eventType", new TableInfo.Column("eventType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceEvent.put("message", new TableInfo.Column("message", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceEvent.put("param", new TableInfo.Column("param", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceEvent.put("ip", new TableInfo.Column("ip", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceEvent.put("policy_id", new TableInfo.Column("policy_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceEvent.put("policy_version", new TableInfo.Column("policy_version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceEvent.put("latitude", new TableInfo.Column("latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceEvent.put("longitude", new TableInfo.Column("longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceEvent.put("provider", new TableInfo.Column("provider", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceEvent.put("locationTime", new TableInfo.Column("locationTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDeviceEvent = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDeviceEvent = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDeviceEvent = new TableInfo("deviceEvent", _columnsDeviceEvent, _foreignKeysDeviceEvent, _indicesDeviceEvent);
        final TableInfo _existingDeviceEvent = TableInfo.read(_db, "deviceEvent");
        if (! _infoDeviceEvent.equals(_existingDeviceEvent)) {
          return new RoomOpenHelper.ValidationResult(false, "deviceEvent(zenvilor.com.skymdm.db.DeviceEventTable).\n"
                  + " Expected:\n" + _infoDeviceEvent + "\n"
                  + " Found:\n" + _existingDeviceEvent);
        }
        // Two columns: the key and a nullable log text.
        final HashMap<String, TableInfo.Column> _columnsSystemLog = new HashMap<String, TableInfo.Column>(2);
        _columnsSystemLog.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSystemLog.put("log", new TableInfo.Column("log", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSystemLog = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSystemLog = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSystemLog = new TableInfo("systemLog", _columnsSystemLog, _foreignKeysSystemLog, _indicesSystemLog);
        final TableInfo _existingSystemLog = TableInfo.read(_db, "systemLog");
        if (! _infoSystemLog.equals(_existingSystemLog)) {
          return new RoomOpenHelper.ValidationResult(false, "systemLog(zenvilor.com.skymdm.db.SystemLogTable).\n"
                  + " Expected:\n" + _infoSystemLog + "\n"
                  + " Found:\n" + _existingSystemLog);
        }
        // The key entry is put last here, as in the CREATE statement, but order in the map does
        // not matter; only names and attributes are compared.
        final HashMap<String, TableInfo.Column> _columnsPendingInstallApp = new HashMap<String, TableInfo.Column>(12);
        _columnsPendingInstallApp.put("pkgName", new TableInfo.Column("pkgName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingInstallApp.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingInstallApp.put("is_policy_app", new TableInfo.Column("is_policy_app", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingInstallApp.put("is_dpc", new TableInfo.Column("is_dpc", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingInstallApp.put("version_code", new TableInfo.Column("version_code", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingInstallApp.put("download_url", new TableInfo.Column("download_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingInstallApp.put("download_url_cached", new TableInfo.Column("download_url_cached", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingInstallApp.put("downloaded", new TableInfo.Column("downloaded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingInstallApp.put("installed", new TableInfo.Column("installed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingInstallApp.put("app_info_received", new TableInfo.Column("app_info_received", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingInstallApp.put("cmd_message_id", new TableInfo.Column("cmd_message_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Key position 1 with not-null false, matching the id declared without NOT NULL in
        // createAllTables.
        _columnsPendingInstallApp.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPendingInstallApp = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPendingInstallApp = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPendingInstallApp = new TableInfo("pending_install_app", _columnsPendingInstallApp, _foreignKeysPendingInstallApp, _indicesPendingInstallApp);
        final TableInfo _existingPendingInstallApp = TableInfo.read(_db, "pending_install_app");
        if (! _infoPendingInstallApp.equals(_existingPendingInstallApp)) {
          return new RoomOpenHelper.ValidationResult(false, "pending_install_app(zenvilor.com.skymdm.db.PendingInstallAppTable).\n"
                  + " Expected:\n" + _infoPendingInstallApp + "\n"
                  + " Found:\n" + _existingPendingInstallApp);
        }
        // Twenty-three columns for appInfo; most text columns are nullable, while version,
        // minAndroidSdkVersion, versionCode, layoutVersion, state and progress are not null.
        final HashMap<String, TableInfo.Column> _columnsAppInfo = new HashMap<String, TableInfo.Column>(23);
        _columnsAppInfo.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppInfo.put("deviceMode", new TableInfo.Column("deviceMode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppInfo.put("commons", new TableInfo.Column("commons", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppInfo.put("appliactions", new TableInfo.Column("appliactions", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppInfo.put("version", new TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppInfo.put("category", new TableInfo.Column("category", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppInfo.put("app_id", new TableInfo.Column("app_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppInfo.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppInfo.put("icon", new TableInfo.Column("icon", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppInfo.put("minAndroidSdkVersion", new TableInfo.Column("minAndroidSdkVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppInfo.put("versionString", new TableInfo.Column("versionString", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppInfo.put("versionCode", new TableInfo.Column("versionCode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppInfo.put("layoutVersion", new TableInfo.Column("layoutVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppInfo.put("pkgName", new TableInfo.Column("pkgName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppInfo.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppInfo.put("download_url", new TableInfo.Column("download_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppInfo.put("screenshots", new TableInfo.Column("screenshots", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppInfo.put("permissions", new TableInfo.Column("permissions", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppInfo.put("support_manage_configurations", new TableInfo.Column("support_manage_configurations", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppInfo.put("website", new TableInfo.Column("website", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppInfo.put("email", new TableInfo.Column("email", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppInfo.put("state", new TableInfo.Column("state", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppInfo.put("progress", new TableInfo.Column("progress", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAppInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAppInfo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAppInfo = new TableInfo("appInfo", _columnsAppInfo, _foreignKeysAppInfo, _indicesAppInfo);
        final TableInfo _existingAppInfo = TableInfo.read(_db, "appInfo");
        if (! _infoAppInfo.equals(_existingAppInfo)) {
          return new RoomOpenHelper.ValidationResult(false, "appInfo(zenvilor.com.skymdm.db.AppInfoTable).\n"
                  + " Expected:\n" + _infoAppInfo + "\n"
                  + " Found:\n" + _existingAppInfo);
        }
        // Reached only when all seven tables match, which lets RoomOpenHelper finish opening the
        // database.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "afc9fadda8339db47cdeec464edd3727", "afc9fadda8339db47cdeec464edd3727");
    // A null configuration.name gives the factory no file name, which the SQLite helper treats as
    // an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // No FTS shadow tables and no views, so both maps are empty; the listed names are the tables
  // whose writes notify observers, and a new table must be added to this list to be observed.
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "policy","command","location","deviceEvent","systemLog","pending_install_app","appInfo");
  }

  // Must not run on the main thread, or assertNotMainThread throws unless main-thread queries were
  // allowed on the builder. The deletes run in one transaction, so a failing DELETE rolls all
  // seven back; the finally block still runs the checkpoint and VACUUM either way.
  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // DELETE without WHERE leaves AUTOINCREMENT counters in sqlite_sequence, so after clearing,
      // new ids continue above the old highest id instead of restarting at 1.
      _db.execSQL("DELETE FROM `policy`");
      _db.execSQL("DELETE FROM `command`");
      _db.execSQL("DELETE FROM `location`");
      _db.execSQL("DELETE FROM `deviceEvent`");
      _db.execSQL("DELETE FROM `systemLog`");
      _db.execSQL("DELETE FROM `pending_install_app`");
      _db.execSQL("DELETE FROM `appInfo`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // A full WAL checkpoint writes logged pages back into the main file before VACUUM rebuilds
      // it; the returned cursor is closed at once because only the side effect is needed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when this call is nested in a
      // caller's open transaction.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Maps each access object interface to the type converter classes its implementation needs,
  // which Room checks against the converters given to the builder when the database is set up.
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(PolicyDao.class, PolicyDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CommandDao.class, CommandDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(LocationDao.class, LocationDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(DeviceEventDao.class, DeviceEventDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SystemLogDao.class, SystemLogDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PendingInstallAppDao.class, PendingInstallAppDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AppInfoDao.class, AppInfoDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // No auto-migration needs a spec class, so the set is empty.
  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // Returns an empty list, so upgrades to version 7 get no steps from here and depend on
  // migrations added to the builder.
  @Override
  public List<Migration> getAutoMigrations(
      @NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    return Arrays.asList();
  }

  // Double-checked locking: the first read skips the lock once the object exists, and the second
  // check inside the lock stops two threads from both building one. Every caller gets the same
  // instance for the life of this database.
  @Override
  public PolicyDao policyDao() {
    if (_policyDao != null) {
      return _policyDao;
    } else {
      synchronized(this) {
        if(_policyDao == null) {
          _policyDao = new PolicyDao_Impl(this);
        }
        return _policyDao;
      }
    }
  }

  // Same lazy pattern as policyDao(); all seven getters lock on this object, so their first calls
  // are serialized against each other.
  @Override
  public CommandDao commandDao() {
    if (_commandDao != null) {
      return _commandDao;
    } else {
      synchronized(this) {
        if(_commandDao == null) {
          _commandDao = new CommandDao_Impl(this);
        }
        return _commandDao;
      }
    }
  }

  // Same lazy pattern; the location access object is built on first use and then reused.
  @Override
  public LocationDao locationDao() {
    if (_locationDao != null) {
      return _locationDao;
    } else {
      synchronized(this) {
        if(_locationDao == null) {
          _locationDao = new LocationDao_Impl(this);
        }
        return _locationDao;
      }
    }
  }

  // Same lazy pattern for the device event access object.
  @Override
  public DeviceEventDao deviceEventDao() {
    if (_deviceEventDao != null) {
      return _deviceEventDao;
    } else {
      synchronized(this) {
        if(_deviceEventDao == null) {
          _deviceEventDao = new DeviceEventDao_Impl(this);
        }
        return _deviceEventDao;
      }
    }
  }

  // Same lazy pattern for the system log access object.
  @Override
  public SystemLogDao systemLogDao() {
    if (_systemLogDao != null) {
      return _systemLogDao;
    } else {
      synchronized(this) {
        if(_systemLogDao == null) {
          _systemLogDao = new SystemLogDao_Impl(this);
        }
        return _systemLogDao;
      }
    }
  }

  // Same lazy pattern for the pending install access object.
  @Override
  public PendingInstallAppDao pendingInstallAppDao() {
    if (_pendingInstallAppDao != null) {
      return _pendingInstallAppDao;
    } else {
      synchronized(this) {
        if(_pendingInstallAppDao == null) {
          _pendingInstallAppDao = new PendingInstallAppDao_Impl(this);
        }
        return _pendingInstallAppDao;
      }
    }
  }

  // Same lazy pattern for the app info access object.
  @Override
  public AppInfoDao appInfoDao() {
    if (_appInfoDao != null) {
      return _appInfoDao;
    } else {
      synchronized(this) {
        if(_appInfoDao == null) {
          _appInfoDao = new AppInfoDao_Impl(this);
        }
        return _appInfoDao;
      }
    }
  }
}
