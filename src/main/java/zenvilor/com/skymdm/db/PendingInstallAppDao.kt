/*
 * Room data-access interface for apps queued for installation: bulk and targeted deletes, strict
 * inserts and updates, a live Flow of all rows, and lookups by message id, package name or
 * download state.
 */
package zenvilor.com.skymdm.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import kotlinx.coroutines.flow.Flow

@Dao
interface PendingInstallAppDao {

    /*
    删除
     */
    @Query("DELETE FROM PendingInstallAppTable")
    @Suppress("InsertOnConflictResolutionStrategy")
    fun deleteAll(): Int

    @Query("DELETE FROM pendinginstallapptable WHERE isPolicyApp = 1")
    fun deletePolicyApps(): Int

    /**
     * Deletes row in the db matching the specified id 这是ID不是pkgName
     */
    @Query("DELETE FROM pendinginstallapptable WHERE id = :id")
    fun deleteById(id: Int): Int

    /*
    插入
     */
    //多个
    @JvmSuppressWildcards
    @Insert(onConflict = OnConflictStrategy.FAIL)
    fun insertApps(apps: List<PendingInstallAppTable>)

    /**
     * With FAIL, inserting a row whose key already exists throws instead of replacing it; a null
     * id gets a new key.
     */
    @Insert(onConflict = OnConflictStrategy.FAIL)
    fun insertApp(apps: PendingInstallAppTable)


    /*
    修改
     */
    @Update(onConflict = OnConflictStrategy.FAIL)
    fun updateApp(app: PendingInstallAppTable)

    /**
     * Returns the number of changed rows, so 0 means no row had this id.
     */
    @Query("UPDATE pendinginstallapptable SET downloaded = :downloaded WHERE id = :id")
    fun updateDownloaded(id: Int, downloaded: Boolean): Int

    /**
     * The Flow emits again each time Room sees the table change.
     */
    @Query("SELECT * FROM pendinginstallapptable")
    fun getAllAppsFlow(): Flow<List<PendingInstallAppTable>>

    /**
     * Returns null when no row matches.
     */
    @Query("SELECT * FROM pendinginstallapptable WHERE cmdMessageId = :msgId")
    fun getByMsgId(msgId: String): PendingInstallAppTable?

    @Query("SELECT * FROM pendinginstallapptable WHERE pkgName = :pkgName AND isPolicyApp = :isPolicyApp")
    fun getByPackageName(pkgName: String, isPolicyApp: Boolean): PendingInstallAppTable?

    @Query("SELECT * FROM pendinginstallapptable where downloaded != 1")
    fun getPendingInstallApps(): List<PendingInstallAppTable>

}
