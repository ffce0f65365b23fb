/*
 * Uploads the device's stored system logs to the server in WorkManager jobs. Uploads run only
 * while a network is connected, either once through enque or every 120 minutes through
 * enquePeriodicRequest. Each run reads every stored log row and shrinks the batch with getLogList
 * until its estimated size fits 10 MiB. It then uploads the batch and passes the last uploaded id
 * to the DAO's deleteOldLogs. If the batch held fewer rows than the table, the shared batchUpload
 * flag makes the run enqueue another one-time job at once, so a large backlog drains in chunks.
 */
package zenvilor.com.skymdm.skyserver.workers

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.db.SkyDatabase
import zenvilor.com.skymdm.db.SystemLogDao
import zenvilor.com.skymdm.db.SystemLogTable
import zenvilor.com.skymdm.skyserver.Config
import zenvilor.com.skymdm.skyserver.SkyApiService
import zenvilor.com.skymdm.skyserver.SkyModels.SystemLog
import java.util.concurrent.TimeUnit

class UploadSystemLogWorker(ctx: Context, params: WorkerParameters) : SkyWorker(ctx, params) {
    private val context = MyApplication.applicationContext()

    companion object {
        private val TAG = MyApplication.TAG + UploadSystemLogWorker::class.java.simpleName + "-->{}"
        private const val UNIQUE_WORK_NAME: String = "UploadSystemLogWorker"
        // Lives in the companion object, so it is shared by every worker instance rather than held
        // per run; doWorkImpl sets it just before each upload.
        private var batchUpload: Boolean = false
        val UNIQUE_WORK_NAME_PERIODIC: String = "UploadSystemLogWorker_periodic"

        // Queues one upload under UNIQUE_WORK_NAME after initialDealy minutes. The REPLACE policy,
        // on top of the explicit cancel, leaves at most one pending one-time upload, so repeated
        // calls push the run later instead of stacking jobs.
        fun enque(initialDealy:Long = 1) {
            val constraints =
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            var request =
                OneTimeWorkRequestBuilder<UploadSystemLogWorker>().setConstraints(constraints)
                    .setInitialDelay(initialDealy, TimeUnit.MINUTES)
                    .build()
            WorkManager.getInstance().cancelUniqueWork(UploadSystemLogWorker.UNIQUE_WORK_NAME)
            WorkManager.getInstance()
                .beginUniqueWork(
                    UNIQUE_WORK_NAME,
                    ExistingWorkPolicy.REPLACE,
                    request
                )
                .enqueue()
        }
        // The explicit cancel and REPLACE restart the periodic schedule with a fresh 120-minute
        // interval on each call.
        fun enquePeriodicRequest() {
            var intervalMinutes = 120L

            val constraints =
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            var request =
                PeriodicWorkRequestBuilder<UploadSystemLogWorker>(
                    intervalMinutes,
                    TimeUnit.MINUTES
                )
                    .setConstraints(constraints)
                    .build()
            WorkManager.getInstance()
                .cancelUniqueWork(UploadSystemLogWorker.UNIQUE_WORK_NAME_PERIODIC)
            Util.getlogger().info(TAG,"enquePeriodicRequest ${intervalMinutes} minutes")
            WorkManager.getInstance()
                .enqueueUniquePeriodicWork(
                    UNIQUE_WORK_NAME_PERIODIC,
                    ExistingPeriodicWorkPolicy.REPLACE, request
                )
        }
    }

    // Rough estimate of the upload size; halve the batch until it fits.
    private fun getLogList(dao: SystemLogDao, allSystemLog: List<SystemLogTable>, size: Int)
        : List<SystemLogTable> {
        // Size estimate: 44 bytes of overhead per row plus the list's string length, times 1.36.
        // For example, 1000 rows whose string is 8,000,000 characters give (44,000 + 8,000,000) ×
        // 1.36 ≈ 10.94M, which is above 10,485,760, so the method refetches 500 rows and checks
        // again.
        if (((allSystemLog.size * 44 + allSystemLog.toString().length) * 1.36).toInt() > size) {
            // Each step asks the DAO for half as many rows, so the recursion ends once a batch
            // fits. A batch of one row halves to a request for zero rows.
            return getLogList(
                dao,
                dao.getAllSystemLog(allSystemLog.size / 2),
                size
            )
        }
        return allSystemLog

    }

    override fun doWorkImpl(): Result {
        Util.getlogger().debug(TAG, "doWorkImpl")
        if (!Config.info.isEnrolled) {
            Util.getlogger().info(TAG, Util.getCurrentUserInfo() + "doWorkImpl, not enrolled yet.")
            return Result.success()
        }
        // ref keeps retry unless one of the subscription callbacks overwrites it.
        var ref: Result = Result.retry()
        val apiService = SkyApiService.instance
        val skyDeviceId = Config.info.enrollResponse.skyDeviceId
        val dao = SkyDatabase.getDatabase(MyApplication.applicationContext()).systemLogDao()
        // Fetches every row. This full list is compared with the trimmed batch to decide whether
        // more uploads are needed.
        val allSystemLog = dao.getAllSystemLog()

        val subSystemLog = getLogList(dao, allSystemLog, 10 * 1024 * 1024)
        var systemLogNetworkObject = arrayListOf<SystemLog>()

        if (allSystemLog.isEmpty()) {
            Util.getlogger().info(TAG, "no system log need upload")
            ref = Result.success()
            return ref
        } else {
            for (i in subSystemLog) {
                systemLogNetworkObject.add(SystemLog(i.id, i.log))
            }
            batchUpload = (allSystemLog.size > subSystemLog.size)

            Util.getlogger()
                .debug(
                    TAG,
                    "allSystemLogIndex:" + allSystemLog.size + " subSystemLog:" + subSystemLog.size + " allSystemLogLength:" + allSystemLog.toString().length
                )
            // blockingSubscribe waits for the upload to finish, so ref has been set by a callback
            // when the method returns.
            apiService.uploadSystemLog(skyDeviceId, systemLogNetworkObject)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .blockingSubscribe({
                    Util.getlogger().debug(TAG, "success")
                    // Passes only the id of the last entry sent to deleteOldLogs, so which rows
                    // are removed depends on the DAO's ordering and query.
                    dao.deleteOldLogs(systemLogNetworkObject.last().id)
                    if (batchUpload) {
                        // A zero delay queues the next chunk right away and replaces any pending
                        // one-time request.
                        enque(0)
                    }

                    ref = Result.success()
                }, { throwable ->
                    if (isApiTokenExpired(zenvilor.com.skymdm.skyserver.Util.getSkyErrorResponse(throwable!!))) {
                        ref = Result.retry()
                    } else {
                        ref = Result.failure()
                    }
                    val errorMsg =
                        zenvilor.com.skymdm.skyserver.Util.convertSkyApiOnErrorObjectToStr(
                            throwable!!
                        )
                    Util.getlogger()
                        .error(TAG, "errorMsg: " + errorMsg)
                })
        }
        return ref
    }

}
