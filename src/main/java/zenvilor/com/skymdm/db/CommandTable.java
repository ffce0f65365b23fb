/*
 * Room entity for one row of the `command` table, written and read by CommandDao_Impl; each
 * annotated field maps to the named column, while cmdBase is marked @Ignore and never stored.
 */
package zenvilor.com.skymdm.db;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import zenvilor.com.skymdm.skyserver.command.cmdBase;

@Entity(tableName = "command")

public class CommandTable {
    @PrimaryKey(autoGenerate =true)
    public int id;
    @ColumnInfo(name = "message_id")
    public String messageId;
    @ColumnInfo(name = "order")
    public int order;
    @ColumnInfo(name = "command_version")
    public int commandVersion;
    @ColumnInfo(name = "created_time")
    public Long createdTime;
    @ColumnInfo(name = "execution_status")
    public int execution_status = -1;
    @Ignore
    public cmdBase cmdBase;
    @ColumnInfo(name = "command_type")
    public String commandType;
    @ColumnInfo(name = "to_work_profile")
    public int to_work_profile = 0;
    @ColumnInfo(name = "parameter")
    public String parameter;
    @ColumnInfo(name = "int_param")
    public int intParam = 0;
    @ColumnInfo(name = "raw_json")
    public String raw_json;

    /**
     * Takes createdTime as a primitive long and boxes it. It sets execution_status to -1, so each
     * new command starts in the state that getPendingCommands and getToWorkProfileCommands select,
     * and id stays 0 so the insert generates it.
     */
    public CommandTable(String messageId, int order, int commandVersion, long createdTime, String commandType, String parameter){
        this.messageId = messageId;
        this.order = order;
        this.commandVersion = commandVersion;
        this.createdTime = createdTime;
        this.commandType = commandType;
        this.parameter = parameter;
        this.execution_status = -1;
    }
}
