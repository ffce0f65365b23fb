/*
 * Schedules the location upload as unique periodic work that needs a network, and runs each upload
 * through SkyWorker.doWork, so a missing access token is fetched before doWorkImpl starts.
 * doWorkImpl checks enrollment, reads at most MAX_RECORDS rows from the location table, turns each
 * row into a record with LocationService.toRecord, and sends all of them in one DeviceLocations
 * body. The outcome of that one blocking call chooses the result: rows are deleted only on
 * success, so after any failure they stay for a later run.
 */
package zenvilor.com.skymdm.skyserver.workers

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.db.SkyDatabase
import zenvilor.com.skymdm.skyserver.Config
import zenvilor.com.skymdm.skyserver.LocationService
import zenvilor.com.skymdm.skyserver.SkyApiService
import zenvilor.com.skymdm.skyserver.SkyModels
import java.util.concurrent.TimeUnit

/**
 * Uploads the fixes LocationService.startTrack stored, oldest first, and deletes them once the
 * server has them.
 */
class UploadLocationWorker(ctx: Context, params: WorkerParameters) : SkyWorker(ctx, params) {

    companion object {
        private val TAG = MyApplication.TAG + UploadLocationWorker::class.java.simpleName + "-->{}"
        val UNIQUE_WORK_NAME_PERIODIC: String = "UploadLocationWorker_periodic"

        // At most this many rows go in one upload; the rest wait for the next run.
        private const val MAX_RECORDS = 1000

        /**
         * The period is raised to at least 15 minutes: 5 becomes 15, and 30 stays 30.
         */
        fun enquePeriodUploadLocation(periodMinutes: Int) {
            // WorkManager will not run periodic work more often than every 15 minutes.
            val intervalMinutes = Math.max(periodMinutes, 15).toLong()
            val constraints =
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val request =
                PeriodicWorkRequestBuilder<UploadLocationWorker>(intervalMinutes, TimeUnit.MINUTES)
                    .setConstraints(constraints)
                    .build()
            Util.getlogger().info(TAG, "enquePeriodUploadLocation ${intervalMinutes} minutes")
            // Under the unique name with REPLACE, a later call swaps the existing schedule for one
            // with the new interval instead of adding a second schedule.
            WorkManager.getInstance()
                .enqueueUniquePeriodicWork(
                    UNIQUE_WORK_NAME_PERIODIC,
                    ExistingPeriodicWorkPolicy.REPLACE, request
                )
        }
    }

    override fun doWorkImpl(): Result {
        Util.getlogger().debug(TAG, "doWorkImpl")
        // An unenrolled device has no device id to upload under; success ends this run without a
        // retry, and the next period checks again.
        if (!Config.info.isEnrolled) {
            Util.getlogger().info(TAG, Util.getCurrentUserInfo() + "doWorkImpl, not enrolled yet.")
            return Result.success()
        }
        val dao = SkyDatabase.getDatabase(MyApplication.applicationContext()).locationDao()
        // Each run sends one bounded batch: with 2500 rows stored, the first run sends 1000 and
        // later runs send the rest.
        val locations = dao.loadAllLocation(MAX_RECORDS)
        if (locations.isEmpty()) {
            Util.getlogger().info(TAG, "no location need upload")
            return Result.success()
        }

        val records = ArrayList<Array<Any>>()
        for (l in locations) {
            records.add(LocationService.toRecord(l.latitude, l.longitude, l.provider, l.time, l.altitude, l.speed))
        }
        // The time range comes from the first and last rows as the dao returned them, and the
        // count is the number of records built, one per row.
        val body = SkyModels.DeviceLocations(null, 1, "", locations.first().time, locations.last().time,
            records.size, LocationService.TEMPLATE_VERSION, records)

        var ref: Result = Result.retry()
        // blockingSubscribe holds the worker thread until the call finishes, so ref is set by one
        // of the callbacks before it is returned.
        SkyApiService.instance.uploadDeviceLocations(Config.info.enrollResponse.skyDeviceId, body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .blockingSubscribe({
                Util.getlogger().debug(TAG, "success, records: ${records.size}")
                // The cutoff is the id of the last row sent.
                dao.deleteOldLocations(locations.last().id)
                // The rows are deleted before success is reported, so a later run does not send
                // them again.
                ref = Result.success()
            }, { throwable ->
                ref = if (isApiTokenExpired(zenvilor.com.skymdm.skyserver.Util.getSkyErrorResponse(throwable))) {
                    Result.retry()
                } else {
                    Result.failure()
                }
                Util.getlogger().error(TAG, "errorMsg: " +
                        zenvilor.com.skymdm.skyserver.Util.convertSkyApiOnErrorObjectToStr(throwable))
            })
        return ref
    }
}
