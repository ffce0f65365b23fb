/*
 * Handles unenrollment by queuing the factory-reset work with this command's messageId, a success
 * status, an empty message, 0 and the reason "unenroll".
 */
package zenvilor.com.skymdm.skyserver.command

import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.skyserver.workers.FactoryResetWorker
import zenvilor.com.skymdm.skyserver.workers.UploadCommandExecResultWorker

class cmdDeviceUnenroll : cmdBase() {
    companion object {
        private val TAG = MyApplication.TAG + javaClass.simpleName + "-->{}"
    }

    override fun exec() {
        Util.getlogger().debug(TAG, "exec ...")
        FactoryResetWorker.enqueAll(commandTable.messageId ,UploadCommandExecResultWorker.STATUS_SUCCESS, "", 0, "unenroll")
    }
    /**
     * Left empty so no success result is queued here.
     */
    override fun uploadSuccess() {

    }
}
