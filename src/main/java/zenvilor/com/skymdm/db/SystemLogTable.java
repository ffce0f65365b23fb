package zenvilor.com.skymdm.db;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "systemLog")
public class SystemLogTable {

    @PrimaryKey(autoGenerate=true)
    public int id;
    @ColumnInfo(name = "log")
    public String log;

    public SystemLogTable(String log) {
        this.log = log;
    }

    // UploadSystemLogWorker estimates the upload size from the text of the log list.
    @Override
    public String toString() {
        return "SystemLogTable{id=" + id + ", log=" + log + "}";
    }
}
