/*
 * Logs the current user, then queues CheckDeviceStatusWorker's periodic request with 0 and this
 * command's messageId; uploadSuccess is emptied, so the base class queues no success result.
 */
package zenvilor.com.skymdm.skyserver.command

import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.skyserver.workers.CheckDeviceStatusWorker

class cmdGetDeviceStatus : cmdBase() {

    companion object {
        private val TAG = MyApplication.TAG + javaClass.simpleName + "-->{}"
    }

    override fun exec() {

        Util.getlogger()
            .debug(TAG, Util.getCurrentUserInfo() + "exec ...")
        CheckDeviceStatusWorker.enquePeriodicRequest(0, commandTable.messageId)

    }
    override fun uploadSuccess() {

    }
}
