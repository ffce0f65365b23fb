/*
 * Declares the Room database Sky.db at schema version 7 with seven entity tables and one abstract
 * DAO accessor per table. Two static instances are built on first request and then reused, and
 * both open the same file: getDatabase for calls off the main thread, getDatabaseWithMainThread
 * for main-thread queries. Both register the same six migrations. Room runs them in order from the
 * stored version up to 7, so a version 3 file applies 3 to 4, 4 to 5, 5 to 6 and 6 to 7 when it is
 * first opened.
 */
package zenvilor.com.skymdm.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@Database(entities = {PolicyTable.class, CommandTable.class, LocationTable.class, DeviceEventTable.class, SystemLogTable.class, PendingInstallAppTable.class, AppInfoTable.class}, version = 7)
public abstract class SkyDatabase extends RoomDatabase {

    // Cached singletons: a context passed after the first build is ignored.
    private static SkyDatabase INSTANCE;
    private static SkyDatabase MAIN_THREAD_INSTANCE;

    public static SkyDatabase getDatabase(final Context context) {
        if (INSTANCE == null) {
            // Each addMigrations call adds to the builder's set, so this chain registers the same
            // migrations as the single varargs call in getDatabaseWithMainThread.
            INSTANCE = Room.databaseBuilder(
                    context,
                    SkyDatabase.class, "Sky.db")
                    .addMigrations(MIGRATION_1_2)
                    .addMigrations(MIGRATION_2_3)
                    .addMigrations(MIGRATION_3_4)
                    .addMigrations(MIGRATION_4_5)
                    .addMigrations(MIGRATION_5_6)
                    .addMigrations(MIGRATION_6_7)
                    .build();
        }
        return INSTANCE;
    }

    // This opens the same Sky.db file as getDatabase, with the same migrations, but through a
    // separate instance, and only this instance allows queries on the main thread.
    public static SkyDatabase getDatabaseWithMainThread(final Context context) {
        if (MAIN_THREAD_INSTANCE == null) {
            MAIN_THREAD_INSTANCE = Room.databaseBuilder(
                    context,
                    SkyDatabase.class, "Sky.db")
                    .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7)
                    .allowMainThreadQueries()
                    .build();
        }
        return MAIN_THREAD_INSTANCE;
    }

    // Room supplies the implementations of these accessors, such as PolicyDao_Impl for policyDao.
    public abstract PolicyDao policyDao();
    public abstract CommandDao commandDao();
    public abstract LocationDao locationDao();
    public abstract DeviceEventDao deviceEventDao();
    public abstract SystemLogDao systemLogDao();
    public abstract PendingInstallAppDao pendingInstallAppDao();
    public abstract AppInfoDao appInfoDao();

    // Adds the location table to a version 1 file; the SQL has to match the schema Room expects
    // for LocationTable, or opening fails its validation after migrating.
    static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE `location` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "`provider` TEXT, `latitude` REAL, `longitude` REAL, `time` INTEGER NOT NULL)");
        }
    };
    // Creates the first layout of deviceEvent, which the next migration replaces.
    static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE `deviceEvent` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `profile` INTEGER NOT NULL, " +
                    "`createdAt` INTEGER NOT NULL, `name` TEXT, `param` TEXT, `ip` TEXT, `policy_id` INTEGER NOT NULL, " +
                    "`policy_version` INTEGER NOT NULL, `latitude` REAL, `longitude` REAL, `provider` TEXT, " +
                    "`locationTime` INTEGER NOT NULL)");
        }
    };
    static final Migration MIGRATION_3_4 = new Migration(3, 4) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {

            // speed gets NOT NULL DEFAULT 0 because SQLite cannot add a NOT NULL column without a
            // default to a table that may already hold rows; altitude stays nullable.
            database.execSQL("ALTER TABLE `location` ADD COLUMN `altitude` REAL");
            database.execSQL("ALTER TABLE `location` ADD COLUMN `speed` REAL NOT NULL DEFAULT 0");
            // deviceEvent is dropped and recreated instead of altered, so event rows stored under
            // version 3 are lost.
            database.execSQL("DROP TABLE `deviceEvent`");
            database.execSQL("CREATE TABLE `deviceEvent` ("+
                    "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "`currentProfileType` INTEGER NOT NULL, " +
                    "`createdAt` INTEGER NOT NULL, " +
                    "`messageId` TEXT, " +
                    "`name` TEXT, " +
                    "`eventType` INTEGER NOT NULL, " +
                    "`message` TEXT, " +
                    "`param` TEXT, " +
                    "`ip` TEXT, " +
                    "`policy_id` INTEGER NOT NULL, " +
                    "`policy_version` INTEGER NOT NULL, " +
                    "`latitude` REAL, " +
                    "`longitude` REAL, " +
                    "`provider` TEXT, " +
                    "`locationTime` INTEGER NOT NULL" +
                    ")");
        }
    };

    static final Migration MIGRATION_4_5 = new Migration(4, 5) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Rows in eventlog are not copied into systemLog, which starts empty with an id and a
            // nullable log text.
            database.execSQL("DROP TABLE `eventlog`");
            database.execSQL("CREATE TABLE `systemLog` (" +
                    "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "`log` TEXT" +
                    ")");
        }
    };

    static final Migration MIGRATION_5_6 = new Migration(5, 6) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // IF NOT EXISTS lets this statement succeed when the table is already present, which
            // leaves any existing table as it is.
            database.execSQL("CREATE TABLE IF NOT EXISTS `pending_install_app` (" +
                    "`pkgName` TEXT, " +
                    "`name` TEXT, " +
                    "`is_policy_app` INTEGER NOT NULL, " +
                    "`is_dpc` INTEGER NOT NULL, " +
                    "`version_code` INTEGER NOT NULL, " +
                    "`download_url` TEXT, " +
                    "`download_url_cached` TEXT, " +
                    "`downloaded` INTEGER NOT NULL, " +
                    "`installed` INTEGER NOT NULL, " +
                    "`app_info_received` INTEGER NOT NULL, " +
                    "`cmd_message_id` TEXT, " +
                    "`id` INTEGER PRIMARY KEY AUTOINCREMENT" +
                    ")");
        }
    };

    static final Migration MIGRATION_6_7 = new Migration(6, 7) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // The column names here, appliactions among them, must match AppInfoTable's column
            // names exactly, because Room checks the table by name after migrating.
            database.execSQL("CREATE TABLE IF NOT EXISTS `appInfo` (" +
                    "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "`deviceMode` TEXT, " +
                    "`commons` TEXT, " +
                    "`appliactions` TEXT, " +
                    "`version` INTEGER NOT NULL, " +
                    "`category` TEXT, " +
                    "`app_id` TEXT, " +
                    "`name` TEXT, " +
                    "`icon` TEXT, " +
                    "`minAndroidSdkVersion` INTEGER NOT NULL, " +
                    "`versionString` TEXT, " +
                    "`versionCode` INTEGER NOT NULL, " +
                    "`layoutVersion` INTEGER NOT NULL, " +
                    "`pkgName` TEXT, " +
                    "`description` TEXT, " +
                    "`download_url` TEXT, " +
                    "`screenshots` TEXT, " +
                    "`permissions` TEXT, " +
                    "`support_manage_configurations` TEXT, " +
                    "`website` TEXT, " +
                    "`email` TEXT, " +
                    "`state` INTEGER NOT NULL, " +
                    "`progress` INTEGER NOT NULL" +
                    ")");
        }
    };

}
