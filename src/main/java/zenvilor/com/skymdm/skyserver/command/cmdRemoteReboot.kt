/*
 * Runs a server reboot command by queueing RebootWorker with the command's message id;
 * uploadSuccess is left empty, so this class uploads nothing itself.
 */
package zenvilor.com.skymdm.skyserver.command

import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.skyserver.workers.RebootWorker

class cmdRemoteReboot : cmdBase() {
    companion object {
        private val TAG = MyApplication.TAG + javaClass.simpleName + "-->{}"
    }

    override fun exec() {
        Util.getlogger().debug(TAG, "exec ...")
        RebootWorker.enque(commandTable.messageId)
    }

    override fun uploadSuccess() {
    }
}
