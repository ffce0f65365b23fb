/*
 * Reports to the server that enrollment has fully completed, carrying a status code and a message
 * through WorkManager input data. enque stores both under fixed keys and replaces any pending job
 * of the same unique name, so only the latest report is sent. When the job runs, doWorkImpl reads
 * them back, posts them with the device id and blocks until the server answers. A success marks
 * full enrollment in Config, sends the client-retry broadcast and posts an event for the sign-in
 * screen; any error leaves the job to be retried.
 */
package zenvilor.com.skymdm.skyserver.workers

import android.content.Context

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus

import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.SkySignInActivity
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.skyserver.Config
import zenvilor.com.skymdm.skyserver.SkyApiService
import zenvilor.com.skymdm.skyserver.SkyModels

class UploadEnrollCompleteWorker(ctx: Context, params: WorkerParameters) : SkyWorker(ctx, params) {
    companion object {
        private val TAG = MyApplication.TAG + "UploadEnrollCompleteWorker-->{}"
        val UNIQUE_WORK_NAME = "UploadEnrollCompleteWorker"

        /**
         * A null message is not stored, so the worker falls back to its default text.
         */
        fun enque(enroll_complete_status: Int, enroll_complete_message: String? = null) {
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

            val dataBuilder = Data.Builder().putInt("enroll_complete_status",enroll_complete_status)
            if (enroll_complete_message != null)
                dataBuilder.putString("enroll_complete_message", enroll_complete_message)

            val data = dataBuilder.build()
            val request = OneTimeWorkRequestBuilder<UploadEnrollCompleteWorker>()
                .setConstraints(constraints)
                .setInputData(data).build()

            WorkManager.getInstance().cancelUniqueWork(UNIQUE_WORK_NAME)
            WorkManager.getInstance().beginUniqueWork(UNIQUE_WORK_NAME, ExistingWorkPolicy.REPLACE, request).enqueue()
        }
    }

    override fun doWorkImpl(): Result {
        val apiService = SkyApiService.instance
        val skyDeviceId = Config.info.enrollResponse?.skyDeviceId ?: ""

        // Missing keys give status 0 and the message "enroll completed".
        val enrollCompleteStatus = inputData.getInt("enroll_complete_status", 0)
        val msg = inputData.getString("enroll_complete_message")?: "enroll completed"
        val enrollCompleteBody = SkyModels.EnrollCompleteBody(enrollCompleteStatus, msg)

        var retval = Result.retry()
        apiService.enrollComplete(skyDeviceId, enrollCompleteBody)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .blockingSubscribe(Consumer {
                Util.getlogger().debug(TAG, "success")
                Util.sendBroadcastForCMClientRetry()

                // Set only after the server accepts the report, so code that reads this flag sees
                // full enrollment only once it is confirmed.
                Config.info.enrollFullComplete = true
                MyApplication.logger().debug(TAG, "enrollFullComplete : true")

                EventBus.getDefault().post(SkySignInActivity.EBEnrollFullCompleted())

                retval = Result.success()
            }, Consumer {
                val sre = zenvilor.com.skymdm.skyserver.Util.getSkyErrorResponse(it)
                isApiTokenExpired(sre)

                val errMsg = zenvilor.com.skymdm.skyserver.Util.convertSkyApiOnErrorObjectToStr(it)
                Util.getlogger().error(TAG, "errorMsg: $errMsg")
                retval = Result.retry()
            })

        return retval
    }
}
