package zenvilor.com.skymdm.skyserver.command

import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.skyserver.workers.GetPolicyWorker

class cmdSendPolicy : cmdBase() {
    companion object {
        private val TAG = MyApplication.TAG + javaClass.simpleName + "-->{}"
    }

    override fun exec() {
        Util.getlogger().debug(TAG, "exec ... cmdId: ${commandTable.messageId}")
        
        // Refresh policy
        // This only queues the fetch. GetPolicyWorker refreshes the policy later, carrying this
        // command's message id.
        GetPolicyWorker.enqueAll(false, commandTable.messageId)
    }

    override fun uploadSuccess() {
    }
}
