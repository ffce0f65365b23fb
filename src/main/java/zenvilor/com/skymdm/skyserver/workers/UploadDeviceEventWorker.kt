/*
 * Uploads locally stored device events to the server as a background WorkManager job, and removes
 * them from the database once the server accepts them. The companion's enque schedules a single
 * unique one-time run that waits for a connected network. doWorkImpl then reads every stored
 * event, trims the list to fit an estimated size limit, maps the rows to server models and blocks
 * on the upload call. When only part of the table fits into one upload, the shared batchUpload
 * flag makes the success path schedule another run, so a large backlog drains over several runs.
 */
package zenvilor.com.skymdm.skyserver.workers

import android.content.Context

import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import okhttp3.ResponseBody

import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.db.DeviceEventDao
import zenvilor.com.skymdm.db.DeviceEventTable
import zenvilor.com.skymdm.db.SkyDatabase
import zenvilor.com.skymdm.skyserver.AppStoreModels
import zenvilor.com.skymdm.skyserver.Config
import zenvilor.com.skymdm.skyserver.SkyApiService
import zenvilor.com.skymdm.skyserver.SkyModels
import zenvilor.com.skymdm.skyserver.Util as SkyUtil

class UploadDeviceEventWorker(ctx: Context, params: WorkerParameters) : SkyWorker(ctx, params) {

    private val context = MyApplication.applicationContext()

    companion object {
        // Lives in the companion, so every worker instance shares it; doWorkImpl sets it before
        // each upload and the success callback reads it to decide on a follow-up run.
        private var batchUpload = false

        private val TAG = MyApplication.TAG + "UploadDeviceEventWorker" + "-->{}"
        private val UNIQUE_WORK_NAME = "UploadDeviceEventWorker"
        private val UNIQUE_WORK_NAME_PERIODIC = "UploadDeviceEventWorker_periodic"

        // Cancels any pending run with the same unique name before enqueueing, and REPLACE also
        // supersedes a queued one, so at most one upload run is pending; initialDealy is in
        // seconds.
        fun enque(initialDealy: Long = 5) {
            Util.getlogger().debug(TAG, "enque")

            val constraint = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()

            WorkManager.getInstance().cancelUniqueWork(UNIQUE_WORK_NAME)

            WorkManager.getInstance().beginUniqueWork(
                    UNIQUE_WORK_NAME
                    , ExistingWorkPolicy.REPLACE
                    , OneTimeWorkRequest.Builder(UploadDeviceEventWorker::class.java)
                    .setConstraints(constraint)
                    .setInitialDelay(initialDealy, TimeUnit.SECONDS)
                    .build())
                    .enqueue()

        }

    }

    private fun getEventList(deviceEventDao: DeviceEventDao, allDeviceEvent: List<DeviceEventTable>, maxSize: Int): List<DeviceEventTable> {
        // Rough gzip size is 209 per event plus the length of the list's text, scaled by 1.104;
        // for 1000 events whose text is 500,000 characters this gives (209,000 + 500,000) × 1.104
        // = 782,736, well under the 10 MiB limit.
        var lenEstiGzip = ((allDeviceEvent.size * 209 + allDeviceEvent.toString().length) * 1.104).toInt() //estimated upload size

        // Halving uses integer division, so a single event over the limit becomes an empty list,
        // and an empty list estimates to 2 and is returned as it is.
        if (lenEstiGzip > maxSize) {
            // Keeps the oldest half and recurses until the estimate fits maxSize.
            val allDeviceEvent = allDeviceEvent.subList(0, allDeviceEvent.size / 2)
            return getEventList(deviceEventDao, allDeviceEvent, maxSize)
        } else {
            return allDeviceEvent
        }
    }

    override fun doWorkImpl(): ListenableWorker.Result {
        Util.getlogger().debug(TAG, "doWorkImpl " + Util.getCurrentUserInfo())
        // An unenrolled device reports success rather than retry, so WorkManager does not run the
        // job again; a later enque call is needed.
        return if (!Config.info.isEnrolled) {
            Util.getlogger().info(TAG, Util.getCurrentUserInfo() + "doWorkImpl, not enrolled yet.")
            ListenableWorker.Result.success()
        } else {
            //upload to server
            var result: ListenableWorker.Result = ListenableWorker.Result.retry()

            val deviceService = SkyApiService.instance
            val id = Config.info.enrollResponse.skyDeviceId
            // The agent version sent with each upload is fixed here rather than read from the
            // package.
            val version = AppStoreModels.AppVersion("1.5.3-public", 10503)
            var deviceEventDao = SkyDatabase.getDatabase(MyApplication.applicationContext()).deviceEventDao()
            var allDeviceEvent = deviceEventDao.getAllDeviceEvent() //get all event
            val subDeviceEvent = getEventList(deviceEventDao, allDeviceEvent, 10 * 1024 * 1024)
            var eventList = mutableListOf<SkyModels.Event>()

            if (allDeviceEvent.isEmpty()) {
                Util.getlogger().info(TAG, "no device event need upload")
                result = ListenableWorker.Result.success()
                result

            } else {
                subDeviceEvent.forEach {
                    eventList.add(
                            SkyModels.Event(id = it.id,
                                    currentProfileType = it.currentProfileType,
                                    created_at = it.createdAt, messageId = it.messageId,
                                    name = it.name, eventType = it.eventType,
                                    message = it.message, param = it.param,
                                    ip = it.ip,
                                    policy_id = it.policy_id,
                                    policy_version = it.policy_version,
                                    location = arrayOf(it.latitude.toString(), it.longitude.toString(), it.provider, it.locationTime)))
                }

                val deviceEvent = SkyModels.DeviceEvent(
                        agentVersion = version,
                        event = eventList)

                // True when trimming dropped rows, for example 5000 stored but 2500 sent, which
                // makes the success path enqueue another run after 10 seconds.
                batchUpload = allDeviceEvent.size > subDeviceEvent.size
                Util.getlogger().debug(TAG, "allDeviceEventIndex:${allDeviceEvent.size} subDeviceEvent:${subDeviceEvent.size} allDeviceEventLength:${allDeviceEvent.toString().length}")

                // blockingSubscribe keeps the worker thread waiting until the request ends, so
                // whichever callback fires sets result before it is returned below.
                deviceService.uploadDeviceEvent(id, deviceEvent)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .blockingSubscribe(Consumer<ResponseBody> {
                            Util.getlogger().debug(TAG, "success")
                            //delete old device event from db: keep only the rows not sent in this batch
                            deviceEventDao.deleteOldEvents(deviceEventDao.getAllDeviceEvent().size - eventList.size)
                            if (batchUpload) {
                                enque(10)
                            }
                            result = ListenableWorker.Result.success()
                        }, Consumer<Throwable> {
                            // Only an expired API token leads to retry; any other error marks the
                            // work failed, and since deletion happens only on success the events
                            // stay in the database.
                            if (isApiTokenExpired(SkyUtil.getSkyErrorResponse(it))) {
                                result = ListenableWorker.Result.retry()

                            } else {
                                result = ListenableWorker.Result.failure()
                            }

                            val errorMsg = SkyUtil.convertSkyApiOnErrorObjectToStr(it)
                            Util.getlogger().error(TAG, "errorMsg: " + errorMsg)
                        })
                result
            }
        }
    }
}
