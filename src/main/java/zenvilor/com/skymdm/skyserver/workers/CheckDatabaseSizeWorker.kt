/*
 * Schedules a repeating WorkManager job that, each period, asks the server utility for the
 * database size when Config reports the device enrolled, and fails the run otherwise.
 * enqueCheckSize turns a period in seconds into whole minutes and replaces any earlier schedule
 * under the same unique name.
 */
package zenvilor.com.skymdm.skyserver.workers

import android.content.Context

import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import java.util.concurrent.TimeUnit

import kotlin.math.max

import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.skyserver.Config
import zenvilor.com.skymdm.skyserver.Util as SkyServerUtil

/**
 * Periodically checks the database size while the device is enrolled.
 */
class CheckDatabaseSizeWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    companion object {
        private val TAG = MyApplication.TAG.plus(CheckDatabaseSizeWorker::class.java.simpleName + "-->{}")
        val UNIQUE_WORK_NAME = "CheckDatabaseSizeWorker"

        /**
         * Example: the default 82800 seconds becomes 1380 minutes, while 600 seconds gives 10,
         * which is raised to 15; integer division drops leftover seconds.
         */
        fun enqueCheckSize(periodSecond: Int = 23 * 60 * 60) {
            // WorkManager does not allow periodic work shorter than 15 minutes
            val minutes: Long = max(15L, periodSecond.toLong() / 60)
            val workRequest =
                PeriodicWorkRequest.Builder(CheckDatabaseSizeWorker::class.java, minutes, TimeUnit.MINUTES).build()

            WorkManager.getInstance().cancelUniqueWork(UNIQUE_WORK_NAME)
            WorkManager.getInstance().enqueueUniquePeriodicWork(UNIQUE_WORK_NAME, ExistingPeriodicWorkPolicy.REPLACE, workRequest)
            Util.getlogger().info(TAG, "enqueCheckSize $minutes minutes")
        }
    }

    /**
     * Taken from the application rather than from the worker's ctx parameter.
     */
    private val context = MyApplication.applicationContext()
    override fun doWork(): Result {
        Util.getlogger().info(TAG, "doWork")
        // The size result is discarded; only the enrollment check decides between success and
        // failure.
        if (Config.info.isEnrolled) SkyServerUtil.getDatabaseSize(context, false)
        else {
            Util.getlogger().info(TAG, "not enrolled and fail")
            return Result.failure()
        }
        return Result.success()
    }
}
