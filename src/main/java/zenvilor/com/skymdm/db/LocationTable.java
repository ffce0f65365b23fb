package zenvilor.com.skymdm.db;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One stored location fix, kept until it is uploaded. Columns follow MIGRATION_1_2 and
 * MIGRATION_3_4.
 */
@Entity(tableName = "location")
public class LocationTable {

    @PrimaryKey(autoGenerate = true)
    public int id;

    public String provider;
    public Double latitude;
    public Double longitude;
    public long time;
    public Double altitude;
    public float speed;

    public LocationTable(String provider, Double latitude, Double longitude, long time,
                         Double altitude, float speed) {
        this.provider = provider;
        this.latitude = latitude;
        this.longitude = longitude;
        this.time = time;
        this.altitude = altitude;
        this.speed = speed;
    }

    // skyserver.Util.clearData compares the tables by the text length of their rows.
    @Override
    public String toString() {
        return "LocationTable{id=" + id + ", provider=" + provider + ", latitude=" + latitude
                + ", longitude=" + longitude + ", time=" + time + ", altitude=" + altitude
                + ", speed=" + speed + "}";
    }
}
