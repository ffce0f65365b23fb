/*
 * Turns network availability into an EventBus event: a job that needs a connected network posts
 * EBNetWorkConnected when WorkManager runs it. enqueue uses REPLACE under one unique name, so a
 * new call cancels any check still pending and keeps only the latest one, which may be delayed.
 */
package zenvilor.com.skymdm.skyserver.workers

import android.content.Context

import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkContinuation
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.EventBus

import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.Util

class NetworkCheckWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    companion object {
        private val TAG = "${MyApplication.TAG}NetworkCheckWorker-->{}"
        val UNIQUE_WORK_NAME = "NetworkCheckWorker"

        fun enqueue(initialDelay: Long = 0): WorkContinuation {
            Util.getlogger().debug(TAG, "enqueue")
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val builder = OneTimeWorkRequestBuilder<NetworkCheckWorker>()
                .setConstraints(constraints)
            // initialDelay is in seconds. Zero or a negative value means the job runs as soon as
            // the network constraint is met.
            if (initialDelay > 0) {
                builder.setInitialDelay(initialDelay, TimeUnit.SECONDS)
            }

            val request = builder.build()

            val contination = WorkManager.getInstance()
                .beginUniqueWork(UNIQUE_WORK_NAME, ExistingWorkPolicy.REPLACE, request)
            contination.enqueue()
            return contination
        }
    }

    override fun doWork(): Result {
        Util.getlogger().debug(TAG, "doWork")
        // The event is posted on the worker's background thread, and subscribers receive it there
        // unless they ask for another thread mode.
        EventBus.getDefault().post(EBNetWorkConnected())
        return Result.success()
    }
}
