/*
 * Room access to the systemLog table: rows are inserted, read oldest first by id, and deleted
 * either all at once or up to an id.
 */
package zenvilor.com.skymdm.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface SystemLogDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertSystemLog(SystemLogTable table);

    @Query("DELETE FROM systemLog")
    void deleteAll();

    @Query("DELETE FROM systemLog where id <= :lastId")
    int deleteOldLogs(int lastId);

    /**
     * Despite its name, lastId is a row count here: with 50 this returns the 50 lowest ids.
     */
    @Query("select * from systemLog order by id limit :lastId")
    List<SystemLogTable> getAllSystemLog(int lastId);

    @Query("select * from systemLog order by id")
    List<SystemLogTable> getAllSystemLog();
}
