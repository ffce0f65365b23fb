/*
 * Passes the command's raw JSON unchanged to UploadApplyPolicyResultWorker, which is queued to
 * upload it; nothing is parsed or checked here.
 */
package zenvilor.com.skymdm.skyserver.command

import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.skyserver.workers.UploadApplyPolicyResultWorker

class cmdWorkProfileUploadApplyPolicyResult : cmdBase() {
    companion object {
        private val TAG = MyApplication.TAG + javaClass.simpleName + "-->{}"
    }

    override fun exec() {
        Util.getlogger().debug(TAG, "exec ... ");
        val json = commandTable.raw_json;
        UploadApplyPolicyResultWorker.enque(json);
    }

}
