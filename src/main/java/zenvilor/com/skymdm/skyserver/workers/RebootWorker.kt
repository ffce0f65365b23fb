package zenvilor.com.skymdm.skyserver.workers

import android.app.admin.DevicePolicyManager
import android.content.Context

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import org.jetbrains.anko.devicePolicyManager

import zenvilor.com.skymdm.DeviceAdminReceiver
import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.db.SkyDatabase

/**
 * Runs cmdRemoteReboot: the command result is uploaded through the parent worker first, since the
 * device can't report after it has gone down, and the reboot follows only when that upload
 * succeeded.
 */
class RebootWorker(ctx: Context, params: WorkerParameters) : UploadCommandExecResultWorker(ctx, params) {

    override fun doWorkImpl(): Result {
        val result = super.doWorkImpl()
        if (result == Result.success()) {
            val app = MyApplication.applicationContext()
            val dpm: DevicePolicyManager = app.devicePolicyManager
            val msgId = inputData.getString(UploadCommandExecResultWorker.KEY_MSG_ID)
            Util.getlogger().debug(TAG, "reboot, msgId: $msgId")
            // Removed before rebooting so the stored command is not run again after the restart.
            SkyDatabase.getDatabase(app).commandDao().deleteCommandByMessageId(msgId)
            dpm.reboot(DeviceAdminReceiver.getComponentName(app))
        }
        return result
    }

    companion object {
        private val TAG = MyApplication.TAG + "RebootWorker-->{}"

        fun enque(msgId: String) {
            Util.getlogger().debug(TAG, "enque $msgId")
            val data = Data.Builder()
                .putString(UploadCommandExecResultWorker.KEY_MSG_ID, msgId)
                .putInt(UploadCommandExecResultWorker.KEY_STATUS, UploadCommandExecResultWorker.STATUS_SUCCESS)
                .putString(UploadCommandExecResultWorker.KEY_ERROR_MESSAGE, "")
                .build()
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val request = OneTimeWorkRequestBuilder<RebootWorker>()
                .setConstraints(constraints)
                .setInputData(data)
                .build()
            WorkManager.getInstance().enqueue(request)
        }
    }
}
