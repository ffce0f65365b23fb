/*
 * Room entity for one device event. The public fields map one to one onto the deviceEvent columns.
 * The constructor fills every field but id, which Room sets after loading.
 */
package zenvilor.com.skymdm.db;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One stored device event, kept until UploadDeviceEventWorker has sent it. Columns follow
 * MIGRATION_3_4.
 */
@Entity(tableName = "deviceEvent")
public class DeviceEventTable {

    /**
     * Zero until inserted; the DAO turns 0 into NULL so SQLite assigns the next id, and a loaded
     * row carries its stored id.
     */
    @PrimaryKey(autoGenerate = true)
    public int id;

    public int currentProfileType;
    /**
     * The DAO's sort key: reads and pruning order events by this value.
     */
    public long createdAt;
    public String messageId;
    public String name;
    public int eventType;
    public String message;
    public String param;
    public String ip;
    /**
     * Primitive, so these are never null and an unset value is 0.
     */
    public int policy_id;
    public int policy_version;
    /**
     * Boxed, so an event without a position keeps latitude and longitude null, stored as NULL.
     */
    public Double latitude;
    public Double longitude;
    public String provider;
    /**
     * Primitive like createdAt, so it is 0 when none was given.
     */
    public long locationTime;

    /**
     * Every caller passes longitude before latitude, so the parameters are in that order.
     */
    public DeviceEventTable(int currentProfileType, long createdAt, String messageId, String name,
                            int eventType, String message, String param, String ip, int policy_id,
                            int policy_version, Double longitude, Double latitude, String provider,
                            long locationTime) {
        this.currentProfileType = currentProfileType;
        this.createdAt = createdAt;
        this.messageId = messageId;
        this.name = name;
        this.eventType = eventType;
        this.message = message;
        this.param = param;
        this.ip = ip;
        this.policy_id = policy_id;
        this.policy_version = policy_version;
        this.longitude = longitude;
        this.latitude = latitude;
        this.provider = provider;
        this.locationTime = locationTime;
    }

    // UploadDeviceEventWorker estimates the upload size from the text of the event list.
    @Override
    public String toString() {
        return "DeviceEventTable{id=" + id + ", currentProfileType=" + currentProfileType
                + ", createdAt=" + createdAt + ", messageId=" + messageId + ", name=" + name
                + ", eventType=" + eventType + ", message=" + message + ", param=" + param
                + ", ip=" + ip + ", policy_id=" + policy_id + ", policy_version=" + policy_version
                + ", latitude=" + latitude + ", longitude=" + longitude + ", provider=" + provider
                + ", locationTime=" + locationTime + "}";
    }
}
