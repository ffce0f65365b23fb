/*
 * Answers the server's request for the default system apps by logging and queuing
 * UploadDeviceSystemAppsWorker; uploadSuccess keeps the base class behaviour.
 */
package zenvilor.com.skymdm.skyserver.command

import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.skyserver.workers.UploadDeviceSystemAppsWorker

class cmdGetDefaultSystemApps : cmdBase() {
    companion object {
        private val TAG = MyApplication.TAG + javaClass.simpleName + "-->{}"
    }

    override fun exec() {

        Util.getlogger().debug(TAG, "exec ... ")
        UploadDeviceSystemAppsWorker.enqueRequest()
    }


}
