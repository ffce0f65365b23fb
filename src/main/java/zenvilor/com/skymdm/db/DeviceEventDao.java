package zenvilor.com.skymdm.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao

public interface DeviceEventDao {

    @Query("select * from DeviceEvent order by createdAt asc")
    List<DeviceEventTable> getAllDeviceEvent();

    @Query("select * from DeviceEvent order by createdAt desc limit :events")
    List<DeviceEventTable> getAllDeviceEvent(int events);

    @Insert(onConflict =OnConflictStrategy.REPLACE)
    void insertDeviceEvent(DeviceEventTable event);

    /**
     * Keeps only the newest `count` events by createdAt. For example, 100 keeps the latest 100
     * rows, and 0 deletes every row.
     */
    @Query("delete from DeviceEvent where id not in (select id from DeviceEvent order by createdAt desc limit :count)")
    int deleteOldEvents(int count);

    @Query("DELETE FROM DeviceEvent")
    void deleteAll();
}
