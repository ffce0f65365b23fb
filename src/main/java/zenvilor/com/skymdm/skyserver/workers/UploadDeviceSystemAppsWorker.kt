/*
 * Uploads the device's list of default system apps to the server as a background job that waits
 * for a network connection. enqueRequest schedules a one-time request for this worker. When the
 * job runs, doWorkImpl gathers the app info, sends it with the enrolled device id and blocks on
 * the response. The outcome becomes the job's Result: success on a response, retry when the error
 * is judged an expired API token, and failure otherwise.
 */
package zenvilor.com.skymdm.skyserver.workers

import android.content.Context
import android.os.Build

import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkRequest
import androidx.work.WorkerParameters

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList

import okhttp3.ResponseBody

import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.skyserver.Config
import zenvilor.com.skymdm.skyserver.SkyApiService
import zenvilor.com.skymdm.skyserver.SkyModels

class UploadDeviceSystemAppsWorker(ctx: Context, params: WorkerParameters) : SkyWorker(ctx, params) {
    companion object {
        private val TAG = MyApplication.TAG + "UploadDeviceSystemAppsWorker-->{}"

        /**
         * Enqueues a new request on every call, with no unique name, so repeated calls can queue
         * several uploads; the request is returned so the caller can track it.
         */
        fun enqueRequest(): WorkRequest {
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

            val request = OneTimeWorkRequestBuilder<UploadDeviceSystemAppsWorker>()
                .setConstraints(constraints).build()
            WorkManager.getInstance().enqueue(request)
            return request
        }
    }

    override fun doWorkImpl(): Result {
        Util.getlogger().debug(TAG, "doWorkImpl")
        val apiService = SkyApiService.instance

        // When no default app list is available, an entry with this build's identity and an empty
        // app list is sent instead; 8 is only the list's starting capacity.
        val systemApps = Util.getDefaultSystemApps()?: SkyModels.AppInfos(
            Build.MODEL,
            Build.MANUFACTURER,
            Build.VERSION.RELEASE,
            Build.ID,
            Build.FINGERPRINT,
            Util.getBuildId(),
            ArrayList(8))

        // Stays retry unless one of the callbacks below replaces it.
        var resultWorker: Result = Result.retry()

        // Without an enroll response the id is an empty string, and the request is still sent.
        val skyDeviceId = Config.info.enrollResponse?.skyDeviceId ?: ""
        // Blocks until the upload finishes so the result can be returned
        apiService.uploadDeviceSystemApps(skyDeviceId, systemApps)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .blockingSubscribe(object: Consumer<ResponseBody> {
                override fun accept(t: ResponseBody) {
                    Util.getlogger().debug(TAG, "success")
                    resultWorker = Result.success()
                }
            }, object : Consumer<Throwable> {
                override fun accept(t: Throwable) {
                    val sre = zenvilor.com.skymdm.skyserver.Util.getSkyErrorResponse(t)
                    if(isApiTokenExpired(sre)){
                        resultWorker = Result.retry()
                    } else {
                        resultWorker = Result.failure()
                    }
                    val errMsg = zenvilor.com.skymdm.skyserver.Util.convertSkyApiOnErrorObjectToStr(t)

                    Util.getlogger().error(TAG, "errorMsg: $errMsg")
                }
            })
        return resultWorker
    }
}
