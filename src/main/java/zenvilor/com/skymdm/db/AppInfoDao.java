/*
 * Declares the Room data access contract for the appInfo table: a replacing insert, a full load
 * ordered by id, single-column lookups by package name, a bulk delete, and two updates that pick
 * their rows by pkgName.
 */
package zenvilor.com.skymdm.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface AppInfoDao {
    /**
     * REPLACE overwrites a row only when the primary key id clashes; pkgName is not a key, so rows
     * with the same pkgName but different ids can exist side by side.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAppInfo(AppInfoTable appInfoTable);

   @Query("select * from appInfo order by id")
    List<AppInfoTable> loadAllAppInfo();

    @Query("select pkgName from appInfo where pkgName =:pkgName order by id")
    String loadAppPkgName(String pkgName);

    @Query("select versionCode from appInfo where pkgName =:pkgName order by id")
    Integer loadAppVersionCode(String pkgName);

    @Query("DELETE FROM appInfo")
    void deleteAll();

    @Query("select state from appInfo where pkgName =:pkgName order by id")
    Integer selectAppState(String pkgName);

    @Query("update appInfo set state=:state where pkgName =:pkgName")
    void updateState(String pkgName, int state);

    @Query("update appInfo set app_id=:app_id,name=:name,icon=:icon,versionString=:versionString,versionCode=:versionCode,description=:description,download_url=:download_url,screenshots=:screenshots where pkgName =:pkgName")
    void updateAppInfo(String pkgName,String app_id,String name,String icon,String versionString,int versionCode,String description,String download_url,String screenshots);
}
