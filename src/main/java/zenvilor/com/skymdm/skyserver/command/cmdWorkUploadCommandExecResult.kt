/*
 * Queues an upload of a command result read from the stored command row: messageId is the command
 * id, intParam the result, and raw_json the reason text.
 */
package zenvilor.com.skymdm.skyserver.command

import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.skyserver.workers.UploadCommandExecResultWorker

class cmdWorkUploadCommandExecResult : cmdBase() {
    companion object {
        private val TAG = MyApplication.TAG + javaClass.simpleName + "-->{}"
    }

    override fun exec() {
        Util.getlogger().debug(TAG, Util.getCurrentUserInfo() + "exec ...");
        val cmdId = commandTable.messageId;
        val result = commandTable.intParam;
        val reason = commandTable.raw_json;

        UploadCommandExecResultWorker.enque(cmdId, result, reason);
    }
}
