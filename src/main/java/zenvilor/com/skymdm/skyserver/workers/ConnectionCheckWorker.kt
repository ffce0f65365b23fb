/*
 * Schedules a one-shot job that waits until the network is connected and then sends
 * ACTION_NETWORK_CONNECTED_ZENVILOR as a local broadcast. Callers use enqueue as a deferred
 * network-available signal, with an optional delay in minutes.
 */
package zenvilor.com.skymdm.skyserver.workers

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkContinuation
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.Util
import java.util.concurrent.TimeUnit

class ConnectionCheckWorker(ctx: Context, params: WorkerParameters): Worker(ctx, params) {

    companion object {
        private val TAG = MyApplication.TAG + ConnectionCheckWorker::class.java.simpleName + "-->{}"

        val UNIQUE_WORK_NAME = "ConnectionCheckWorker"

        val ACTION_NETWORK_CONNECTED_ZENVILOR = "com.zenvilor.skymdm.NETWORK_CONNECTED"

        /**
         * initialDelay is in minutes, and 0 or a negative value means no delay. REPLACE drops any
         * pending check, so a new call restarts the delay. The returned continuation has already
         * been enqueued.
         */
        fun enqueue(initialDelay: Long = 0): WorkContinuation {
            Util.getlogger().debug(TAG, "enqueue")
            val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()

            val workRequest = OneTimeWorkRequestBuilder<ConnectionCheckWorker>()
                    .setConstraints(constraints)
            if (initialDelay > 0) {
                workRequest.setInitialDelay(initialDelay, TimeUnit.MINUTES)
            }
            val build = workRequest.build()

            val workContinuation = WorkManager.getInstance()
                .beginUniqueWork(UNIQUE_WORK_NAME, ExistingWorkPolicy.REPLACE, build)
            workContinuation.enqueue()
            return workContinuation
        }
    }

    override fun doWork(): Result {
        Util.getlogger().debug(TAG, "doWork: ${Util.getCurrentUserInfo()}")
        // LocalBroadcastManager delivers only inside this process, so only receivers registered
        // through it see the action.
        val lbm = LocalBroadcastManager.getInstance(applicationContext)
        lbm.sendBroadcast(Intent(ACTION_NETWORK_CONNECTED_ZENVILOR))

        return Result.success()
    }
}
