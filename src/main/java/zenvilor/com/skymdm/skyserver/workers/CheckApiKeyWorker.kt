/*
 * Queues a single network-constrained job under a unique name and runs it as a SkyWorker whose
 * doWorkImpl hook returns success at once.
 */
package zenvilor.com.skymdm.skyserver.workers

import android.content.Context

import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import zenvilor.com.skymdm.MyApplication

/**
 * One-time worker that requires a network connection; currently reports success without further work.
 */
class CheckApiKeyWorker(ctx: Context, params: WorkerParameters) : SkyWorker(ctx, params) {
    companion object {
        private val TAG = MyApplication.TAG.plus(CheckApiKeyWorker::class.java.simpleName + "-->{}")
        private val UNIQUE_WORK_NAME = "CheckApiKeyWorker"

        fun enque() {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val checkApiKeyRequest = OneTimeWorkRequest.Builder(CheckApiKeyWorker::class.java)
                .setConstraints(constraints)
                .build()

            // Cancelling by name first and then enqueuing with REPLACE leaves at most one request
            // under this name at a time.
            WorkManager.getInstance().cancelUniqueWork(UNIQUE_WORK_NAME)
            WorkManager.getInstance().beginUniqueWork(UNIQUE_WORK_NAME, ExistingWorkPolicy.REPLACE, checkApiKeyRequest)
                .enqueue()
        }
    }

    /**
     * Returning success with no work means WorkManager records the job as finished and does not
     * retry it.
     */
    override fun doWorkImpl(): Result {
        return Result.success()
    }
}
