package zenvilor.com.skymdm.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface LocationDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertLocation(LocationTable location);

    @Query("DELETE FROM location")
    void deleteAll();

    /**
     * Removes every row with id up to and including lastId.
     */
    @Query("DELETE FROM location where id <= :lastId")
    int deleteOldLocations(int lastId);

    /**
     * The oldest `count` rows, by id.
     */
    @Query("select * from location order by id limit :count")
    List<LocationTable> loadAllLocation(int count);

    @Query("select * from location order by id")
    List<LocationTable> loadAllLocation();
}
