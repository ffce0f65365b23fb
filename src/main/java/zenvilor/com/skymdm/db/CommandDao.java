package zenvilor.com.skymdm.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

/**
 * The lookups by msgid and by act return a list holding at most one command, the one with the
 * highest ID, or an empty list. The delete methods return the number of rows removed, which is 0
 * when the msgid matches nothing.
 */
@Dao
public interface CommandDao {
    /**
     * Insert a command in the database. If the command already exists, replace it.
     *
     * @param command the command to be inserted.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertCommand(CommandTable command);

    /**
     * Delete all cmds.
     */
    @Query("DELETE FROM command")
    void deleteAll();

    /***
     * 获取未执行完的命令
     */
    @Query("SELECT * FROM command where status = 0 order by ID")
    List<CommandTable> getPendingCommands();

    /***
     * 获取下放到工作配置文件的命令
     */
    @Query("SELECT * FROM command where isWorkProfile = 1 and status = 0 order by ID")
    List<CommandTable> getToWorkProfileCommands();

    /***
     * 获取指定命令执行情况
     */
    @Query("SELECT * FROM command where msgid =:msgIds order by ID desc limit 1")
    List<CommandTable> getCommandByMsgId(String msgIds);

    /***
     * 删除指定命令
     */
    @Query("delete FROM command where msgid =:msgId")
    int deleteCommandByMessageId(String msgId);

    /***
     * 删除指定的工作配置文件命令
     */
    @Query("delete FROM command where msgid =:msgId  and isWorkProfile = 1")
    int deleteToWorkCommandByMessageId(String msgId);

    /***
     * 按命令类型获取最新的命令
     */
    @Query("SELECT * FROM command where act =:msgIds order by ID desc limit 1")
    List<CommandTable> getCommandByCmdType(String msgIds);
}
