/*
 * Room entity for the `policy` table, keyed by autoId, which SQLite assigns when a row is inserted
 * with autoId 0; it holds id, version, template version, an applied flag, optional params text, a
 * creation time and the to_work_profile flag.
 */
package zenvilor.com.skymdm.db;

import androidx.annotation.Nullable;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

@Entity(tableName = "policy")
public class PolicyTable {

    /**
     * Both constructors leave this at 0, so inserts get a fresh key; the DAO reads set it after
     * construction.
     */
    @PrimaryKey(autoGenerate = true)
    public int autoId;

    public int id;
    public int version;

    @ColumnInfo(name = "tplVersion")
    public int templateVersion;

    public boolean applied;

    @Nullable
    public String params;

    @ColumnInfo(name = "created_time")
    public long createdTime;

    /**
     * 0 marks an ordinary policy and 1 a work-profile policy; the DAO queries filter on these two
     * values.
     */
    public int to_work_profile;


    public PolicyTable(int id, int version, int templateVersion, boolean applied, @Nullable String params, long createdTime, int to_work_profile) {
        this.id = id;
        this.version = version;
        this.templateVersion = templateVersion;
        this.applied = applied;
        this.params = params;
        this.createdTime = createdTime;
        this.to_work_profile = to_work_profile;
    }

    // Policy that is not meant for the work profile.
    @Ignore
    public PolicyTable(int id, int version, int templateVersion, boolean applied, @Nullable String params, long createdTime) {
        this(id, version, templateVersion, applied, params, createdTime, 0);
    }
}
