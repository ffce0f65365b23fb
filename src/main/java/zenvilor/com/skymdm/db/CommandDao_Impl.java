/*
 * Implements CommandDao against the `command` SQLite table through Room, turning CommandTable
 * objects into bound statement parameters and turning cursor rows back into CommandTable objects.
 * The constructor prepares an insertion adapter, a deletion adapter and an update adapter keyed by
 * id, plus three shared delete statements. The write methods borrow these, wrap each write in its
 * own transaction, and hand shared statements back in finally blocks. The four read methods each
 * build a pooled query, map every row with the same column-by-column code, and close the cursor
 * and release the query even when mapping throws. Every query and write method first asserts it is
 * not running inside a suspending transaction.
 */
package zenvilor.com.skymdm.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CommandDao_Impl implements CommandDao {
  // Database that every adapter and statement is bound to; it supplies the transactions and runs
  // the queries.
  private final RoomDatabase __db;

  // Holds the INSERT OR REPLACE statement used by insertCommand, compiled once and reused across
  // calls.
  private final EntityInsertionAdapter<CommandTable> __insertionAdapterOfCommandTable;

  // Deletes the single row whose id equals the entity's id field.
  private final EntityDeletionOrUpdateAdapter<CommandTable> __deletionAdapterOfCommandTable;

  // Rewrites every column of the row whose id equals the entity's id field.
  private final EntityDeletionOrUpdateAdapter<CommandTable> __updateAdapterOfCommandTable;

  // Shared statements are compiled once and reused; each must be acquired and then released, which
  // the delete methods do in their finally blocks.
  private final SharedSQLiteStatement __preparedStmtOfDeleteCommandByMessageId;

  private final SharedSQLiteStatement __preparedStmtOfDeleteToWorkCommandByMessageId;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Only defines the SQL text and the binding for each adapter and statement; Room compiles a
  // statement when it is first acquired.
  public CommandDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCommandTable = new EntityInsertionAdapter<CommandTable>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns a new row id. For example, a
        // fresh CommandTable with id 0 gets a generated id, while one read back with id 7 replaces
        // row 7 in place because of OR REPLACE.
        return "INSERT OR REPLACE INTO `command` (`id`,`message_id`,`order`,`command_version`,`created_time`,`execution_status`,`command_type`,`to_work_profile`,`parameter`,`int_param`,`raw_json`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CommandTable value) {
        // Parameter positions follow the column list in createQuery, so reordering one without the
        // other writes values into the wrong columns.
        stmt.bindLong(1, value.id);
        // Object-typed fields are bound as NULL when they are null because the bind methods take
        // no null value; primitive int fields are bound directly.
        if (value.messageId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.messageId);
        }
        stmt.bindLong(3, value.order);
        stmt.bindLong(4, value.commandVersion);
        if (value.createdTime == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.createdTime);
        }
        stmt.bindLong(6, value.execution_status);
        if (value.commandType == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.commandType);
        }
        stmt.bindLong(8, value.to_work_profile);
        if (value.parameter == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.parameter);
        }
        stmt.bindLong(10, value.intParam);
        if (value.raw_json == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.raw_json);
        }
      }
    };
    this.__deletionAdapterOfCommandTable = new EntityDeletionOrUpdateAdapter<CommandTable>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `command` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CommandTable value) {
        // Only the id is bound, so the other fields of the passed entity have no effect on which
        // row is deleted.
        stmt.bindLong(1, value.id);
      }
    };
    this.__updateAdapterOfCommandTable = new EntityDeletionOrUpdateAdapter<CommandTable>(__db) {
      @Override
      public String createQuery() {
        // Every column, id included, is set from the entity, and the twelfth parameter repeats the
        // id for the WHERE clause. An id that matches no row changes zero rows instead of creating
        // one.
        return "UPDATE OR ABORT `command` SET `id` = ?,`message_id` = ?,`order` = ?,`command_version` = ?,`created_time` = ?,`execution_status` = ?,`command_type` = ?,`to_work_profile` = ?,`parameter` = ?,`int_param` = ?,`raw_json` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CommandTable value) {
        stmt.bindLong(1, value.id);
        if (value.messageId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.messageId);
        }
        stmt.bindLong(3, value.order);
        stmt.bindLong(4, value.commandVersion);
        if (value.createdTime == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.createdTime);
        }
        stmt.bindLong(6, value.execution_status);
        if (value.commandType == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.commandType);
        }
        stmt.bindLong(8, value.to_work_profile);
        if (value.parameter == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.parameter);
        }
        stmt.bindLong(10, value.intParam);
        if (value.raw_json == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.raw_json);
        }
        // Binds the WHERE id. A row stored through insertCommand never has id 0, because nullif
        // maps 0 to a generated id.
        stmt.bindLong(12, value.id);
      }
    };
    this.__preparedStmtOfDeleteCommandByMessageId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // `is ?` rather than `= ?` lets a null argument match rows whose message_id is NULL. Only
        // rows with to_work_profile 0 are removed, so rows for the same message with
        // to_work_profile 1 stay.
        final String _query = "delete from command where message_id is ? and to_work_profile = 0";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteToWorkCommandByMessageId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Counterpart of the statement above that removes only rows with to_work_profile 1.
        final String _query = "delete from command where message_id is ? and to_work_profile = 1";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every command row, whatever its status or profile.
        final String _query = "DELETE FROM command";
        return _query;
      }
    };
  }

  @Override
  public void insertCommand(final CommandTable commandEntity) {
    // Fails fast if called inside a suspending transaction, where a blocking call like this one is
    // not allowed.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If insert throws, setTransactionSuccessful is skipped and endTransaction rolls the insert
      // back.
      __insertionAdapterOfCommandTable.insert(commandEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteCommandByMessageId(final String message_id) {
    __db.assertNotSuspendingTransaction();
    // Borrows the shared statement; it must be released in the finally below, or each later call
    // has to compile a fresh one.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteCommandByMessageId.acquire();
    int _argIndex = 1;
    // A null message id is bound as NULL, which `is ?` matches against NULL message_id rows.
    if (message_id == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, message_id);
    }
    __db.beginTransaction();
    try {
      // Returns the number of deleted rows, e.g. 2 when two commands with to_work_profile 0 share
      // this message id, and 0 when none do.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // Runs even when the delete throws, so the shared statement is always returned.
      __preparedStmtOfDeleteCommandByMessageId.release(_stmt);
    }
  }

  @Override
  public int deleteToWorkCommandByMessageId(final String message_id) {
    __db.assertNotSuspendingTransaction();
    // Same flow as deleteCommandByMessageId, but it uses the statement limited to to_work_profile
    // 1.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteToWorkCommandByMessageId.acquire();
    int _argIndex = 1;
    if (message_id == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, message_id);
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      // Counts only rows with to_work_profile 1; rows for the same message with to_work_profile 0
      // are neither deleted nor counted.
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteToWorkCommandByMessageId.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // The deleted-row count is discarded because this method returns nothing.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<CommandTable> getCommandByMsgId(final String msg_id) {
    // Returns every command for the message, whatever its status or profile, in no guaranteed
    // order because the query has no ORDER BY.
    final String _sql = "select * from command where message_id is ?";
    // RoomSQLiteQuery objects are pooled; the 1 is the number of bind arguments, and the finally
    // block returns the object to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (msg_id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, msg_id);
    }
    __db.assertNotSuspendingTransaction();
    // false leaves the cursor uncopied, so it reads from the database until it is closed in the
    // finally block; null passes no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up once by name before the loop; getColumnIndexOrThrow throws if
      // the result lacks one of these columns.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "message_id");
      final int _cursorIndexOfOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "order");
      final int _cursorIndexOfCommandVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "command_version");
      final int _cursorIndexOfCreatedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "created_time");
      final int _cursorIndexOfExecutionStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "execution_status");
      final int _cursorIndexOfCommandType = CursorUtil.getColumnIndexOrThrow(_cursor, "command_type");
      final int _cursorIndexOfToWorkProfile = CursorUtil.getColumnIndexOrThrow(_cursor, "to_work_profile");
      final int _cursorIndexOfParameter = CursorUtil.getColumnIndexOrThrow(_cursor, "parameter");
      final int _cursorIndexOfIntParam = CursorUtil.getColumnIndexOrThrow(_cursor, "int_param");
      final int _cursorIndexOfRawJson = CursorUtil.getColumnIndexOrThrow(_cursor, "raw_json");
      // Sized to the row count so the list does not grow while filling; no matching rows yields an
      // empty list, never null.
      final List<CommandTable> _result = new ArrayList<CommandTable>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final CommandTable _item;
        final String _tmpMessageId;
        if (_cursor.isNull(_cursorIndexOfMessageId)) {
          _tmpMessageId = null;
        } else {
          _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
        }
        final int _tmpOrder;
        _tmpOrder = _cursor.getInt(_cursorIndexOfOrder);
        final int _tmpCommandVersion;
        _tmpCommandVersion = _cursor.getInt(_cursorIndexOfCommandVersion);
        final Long _tmpCreatedTime;
        if (_cursor.isNull(_cursorIndexOfCreatedTime)) {
          _tmpCreatedTime = null;
        } else {
          _tmpCreatedTime = _cursor.getLong(_cursorIndexOfCreatedTime);
        }
        final String _tmpCommandType;
        if (_cursor.isNull(_cursorIndexOfCommandType)) {
          _tmpCommandType = null;
        } else {
          _tmpCommandType = _cursor.getString(_cursorIndexOfCommandType);
        }
        final String _tmpParameter;
        if (_cursor.isNull(_cursorIndexOfParameter)) {
          _tmpParameter = null;
        } else {
          _tmpParameter = _cursor.getString(_cursorIndexOfParameter);
        }
        // Only six columns go through the constructor, and it sets execution_status to -1. The
        // stored status and the other non-constructor columns are therefore assigned after it, or
        // the row would come back looking pending.
        _item = new CommandTable(_tmpMessageId,_tmpOrder,_tmpCommandVersion,_tmpCreatedTime,_tmpCommandType,_tmpParameter);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.id = _tmpId;
        final int _tmpExecution_status;
        _tmpExecution_status = _cursor.getInt(_cursorIndexOfExecutionStatus);
        _item.execution_status = _tmpExecution_status;
        final int _tmpTo_work_profile;
        _tmpTo_work_profile = _cursor.getInt(_cursorIndexOfToWorkProfile);
        _item.to_work_profile = _tmpTo_work_profile;
        final int _tmpIntParam;
        _tmpIntParam = _cursor.getInt(_cursorIndexOfIntParam);
        // intParam is read as a plain int, so a NULL in int_param comes back as 0.
        _item.intParam = _tmpIntParam;
        if (_cursor.isNull(_cursorIndexOfRawJson)) {
          _item.raw_json = null;
        } else {
          _item.raw_json = _cursor.getString(_cursorIndexOfRawJson);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query released even if mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<CommandTable> getPendingCommands() {
    // Pending means execution_status -1, the value CommandTable's constructor sets, so a newly
    // inserted command stays pending until its status is changed. Only rows with to_work_profile 0
    // are returned, lowest id first.
    final String _sql = "select * from command where execution_status = -1 and to_work_profile = 0 order by id asc";
    // 0 bind arguments, because the filter values are literals in the SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "message_id");
      final int _cursorIndexOfOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "order");
      final int _cursorIndexOfCommandVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "command_version");
      final int _cursorIndexOfCreatedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "created_time");
      final int _cursorIndexOfExecutionStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "execution_status");
      final int _cursorIndexOfCommandType = CursorUtil.getColumnIndexOrThrow(_cursor, "command_type");
      final int _cursorIndexOfToWorkProfile = CursorUtil.getColumnIndexOrThrow(_cursor, "to_work_profile");
      final int _cursorIndexOfParameter = CursorUtil.getColumnIndexOrThrow(_cursor, "parameter");
      final int _cursorIndexOfIntParam = CursorUtil.getColumnIndexOrThrow(_cursor, "int_param");
      final int _cursorIndexOfRawJson = CursorUtil.getColumnIndexOrThrow(_cursor, "raw_json");
      final List<CommandTable> _result = new ArrayList<CommandTable>(_cursor.getCount());
      // Same row mapping as getCommandByMsgId; a column added to CommandTable must be read in all
      // four copies of this loop.
      while (_cursor.moveToNext()) {
        final CommandTable _item;
        final String _tmpMessageId;
        if (_cursor.isNull(_cursorIndexOfMessageId)) {
          _tmpMessageId = null;
        } else {
          _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
        }
        final int _tmpOrder;
        _tmpOrder = _cursor.getInt(_cursorIndexOfOrder);
        final int _tmpCommandVersion;
        _tmpCommandVersion = _cursor.getInt(_cursorIndexOfCommandVersion);
        final Long _tmpCreatedTime;
        if (_cursor.isNull(_cursorIndexOfCreatedTime)) {
          _tmpCreatedTime = null;
        } else {
          _tmpCreatedTime = _cursor.getLong(_cursorIndexOfCreatedTime);
        }
        final String _tmpCommandType;
        if (_cursor.isNull(_cursorIndexOfCommandType)) {
          _tmpCommandType = null;
        } else {
          _tmpCommandType = _cursor.getString(_cursorIndexOfCommandType);
        }
        final String _tmpParameter;
        if (_cursor.isNull(_cursorIndexOfParameter)) {
          _tmpParameter = null;
        } else {
          _tmpParameter = _cursor.getString(_cursorIndexOfParameter);
        }
        _item = new CommandTable(_tmpMessageId,_tmpOrder,_tmpCommandVersion,_tmpCreatedTime,_tmpCommandType,_tmpParameter);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.id = _tmpId;
        final int _tmpExecution_status;
        _tmpExecution_status = _cursor.getInt(_cursorIndexOfExecutionStatus);
        _item.execution_status = _tmpExecution_status;
        final int _tmpTo_work_profile;
        _tmpTo_work_profile = _cursor.getInt(_cursorIndexOfToWorkProfile);
        _item.to_work_profile = _tmpTo_work_profile;
        final int _tmpIntParam;
        _tmpIntParam = _cursor.getInt(_cursorIndexOfIntParam);
        _item.intParam = _tmpIntParam;
        if (_cursor.isNull(_cursorIndexOfRawJson)) {
          _item.raw_json = null;
        } else {
          _item.raw_json = _cursor.getString(_cursorIndexOfRawJson);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<CommandTable> getToWorkProfileCommands() {
    // Same pending filter as getPendingCommands but for rows with to_work_profile 1, lowest id
    // first, so rows come out in id order.
    final String _sql = "select * from command where execution_status = -1 and to_work_profile = 1 order by id asc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "message_id");
      final int _cursorIndexOfOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "order");
      final int _cursorIndexOfCommandVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "command_version");
      final int _cursorIndexOfCreatedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "created_time");
      final int _cursorIndexOfExecutionStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "execution_status");
      final int _cursorIndexOfCommandType = CursorUtil.getColumnIndexOrThrow(_cursor, "command_type");
      final int _cursorIndexOfToWorkProfile = CursorUtil.getColumnIndexOrThrow(_cursor, "to_work_profile");
      final int _cursorIndexOfParameter = CursorUtil.getColumnIndexOrThrow(_cursor, "parameter");
      final int _cursorIndexOfIntParam = CursorUtil.getColumnIndexOrThrow(_cursor, "int_param");
      final int _cursorIndexOfRawJson = CursorUtil.getColumnIndexOrThrow(_cursor, "raw_json");
      // Returns an empty list, not null, when no work-profile command is pending.
      final List<CommandTable> _result = new ArrayList<CommandTable>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final CommandTable _item;
        final String _tmpMessageId;
        if (_cursor.isNull(_cursorIndexOfMessageId)) {
          _tmpMessageId = null;
        } else {
          _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
        }
        final int _tmpOrder;
        _tmpOrder = _cursor.getInt(_cursorIndexOfOrder);
        final int _tmpCommandVersion;
        _tmpCommandVersion = _cursor.getInt(_cursorIndexOfCommandVersion);
        final Long _tmpCreatedTime;
        if (_cursor.isNull(_cursorIndexOfCreatedTime)) {
          _tmpCreatedTime = null;
        } else {
          _tmpCreatedTime = _cursor.getLong(_cursorIndexOfCreatedTime);
        }
        final String _tmpCommandType;
        if (_cursor.isNull(_cursorIndexOfCommandType)) {
          _tmpCommandType = null;
        } else {
          _tmpCommandType = _cursor.getString(_cursorIndexOfCommandType);
        }
        final String _tmpParameter;
        if (_cursor.isNull(_cursorIndexOfParameter)) {
          _tmpParameter = null;
        } else {
          _tmpParameter = _cursor.getString(_cursorIndexOfParameter);
        }
        _item = new CommandTable(_tmpMessageId,_tmpOrder,_tmpCommandVersion,_tmpCreatedTime,_tmpCommandType,_tmpParameter);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.id = _tmpId;
        final int _tmpExecution_status;
        _tmpExecution_status = _cursor.getInt(_cursorIndexOfExecutionStatus);
        _item.execution_status = _tmpExecution_status;
        final int _tmpTo_work_profile;
        _tmpTo_work_profile = _cursor.getInt(_cursorIndexOfToWorkProfile);
        _item.to_work_profile = _tmpTo_work_profile;
        final int _tmpIntParam;
        _tmpIntParam = _cursor.getInt(_cursorIndexOfIntParam);
        _item.intParam = _tmpIntParam;
        if (_cursor.isNull(_cursorIndexOfRawJson)) {
          _item.raw_json = null;
        } else {
          _item.raw_json = _cursor.getString(_cursorIndexOfRawJson);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<CommandTable> getCommandByCmdType(final String cmdType) {
    // `is ?` lets a null cmdType find rows whose command_type is NULL, which `= ?` would never
    // match.
    final String _sql = "select * from command where command_type is ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (cmdType == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, cmdType);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "message_id");
      final int _cursorIndexOfOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "order");
      final int _cursorIndexOfCommandVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "command_version");
      final int _cursorIndexOfCreatedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "created_time");
      final int _cursorIndexOfExecutionStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "execution_status");
      final int _cursorIndexOfCommandType = CursorUtil.getColumnIndexOrThrow(_cursor, "command_type");
      final int _cursorIndexOfToWorkProfile = CursorUtil.getColumnIndexOrThrow(_cursor, "to_work_profile");
      final int _cursorIndexOfParameter = CursorUtil.getColumnIndexOrThrow(_cursor, "parameter");
      final int _cursorIndexOfIntParam = CursorUtil.getColumnIndexOrThrow(_cursor, "int_param");
      final int _cursorIndexOfRawJson = CursorUtil.getColumnIndexOrThrow(_cursor, "raw_json");
      final List<CommandTable> _result = new ArrayList<CommandTable>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final CommandTable _item;
        final String _tmpMessageId;
        if (_cursor.isNull(_cursorIndexOfMessageId)) {
          _tmpMessageId = null;
        } else {
          _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
        }
        final int _tmpOrder;
        _tmpOrder = _cursor.getInt(_cursorIndexOfOrder);
        final int _tmpCommandVersion;
        _tmpCommandVersion = _cursor.getInt(_cursorIndexOfCommandVersion);
        final Long _tmpCreatedTime;
        if (_cursor.isNull(_cursorIndexOfCreatedTime)) {
          _tmpCreatedTime = null;
        } else {
          _tmpCreatedTime = _cursor.getLong(_cursorIndexOfCreatedTime);
        }
        final String _tmpCommandType;
        if (_cursor.isNull(_cursorIndexOfCommandType)) {
          _tmpCommandType = null;
        } else {
          _tmpCommandType = _cursor.getString(_cursorIndexOfCommandType);
        }
        final String _tmpParameter;
        if (_cursor.isNull(_cursorIndexOfParameter)) {
          _tmpParameter = null;
        } else {
          _tmpParameter = _cursor.getString(_cursorIndexOfParameter);
        }
        _item = new CommandTable(_tmpMessageId,_tmpOrder,_tmpCommandVersion,_tmpCreatedTime,_tmpCommandType,_tmpParameter);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.id = _tmpId;
        final int _tmpExecution_status;
        _tmpExecution_status = _cursor.getInt(_cursorIndexOfExecutionStatus);
        _item.execution_status = _tmpExecution_status;
        final int _tmpTo_work_profile;
        _tmpTo_work_profile = _cursor.getInt(_cursorIndexOfToWorkProfile);
        _item.to_work_profile = _tmpTo_work_profile;
        final int _tmpIntParam;
        _tmpIntParam = _cursor.getInt(_cursorIndexOfIntParam);
        _item.intParam = _tmpIntParam;
        if (_cursor.isNull(_cursorIndexOfRawJson)) {
          _item.raw_json = null;
        } else {
          _item.raw_json = _cursor.getString(_cursorIndexOfRawJson);
        }
        _result.add(_item);
      }
      // Rows of every status and profile are included, in no guaranteed order.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Empty because every column maps to an int, Long or String that SQLite stores directly, so no
  // type converters are needed.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
