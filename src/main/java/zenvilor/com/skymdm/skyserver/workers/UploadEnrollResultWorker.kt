/*
 * Sends the enrollment result code and an optional message to the server as a background job that
 * needs a network connection. enque puts both into WorkManager input data and schedules them under
 * one unique name with REPLACE, so a newer result supersedes any pending one. doWorkImpl reads the
 * values back, builds the request body through the server Util helper and blocks until the call
 * ends. On success it commits the temporary company and user ids, marks the device enrolled and
 * sends the client-retry broadcast; on any error it asks WorkManager to retry.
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

import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.skyserver.Config
import zenvilor.com.skymdm.skyserver.SkyApiService

class UploadEnrollResultWorker(ctx: Context, params: WorkerParameters) : SkyWorker(ctx, params) {
    companion object {
        private val TAG = MyApplication.TAG + "UploadEnrollResultWorker-->{}"
        val UNIQUE_WORK_NAME = "UploadEnrollResultWorker"

        fun enque(resultCode: Int, message: String?) {
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

            // A null message is left out of the data, and the worker then reads it back as null.
            val dataBuilder = Data.Builder().putInt("resultCode",resultCode)
            if (message != null)
                dataBuilder.putString("message", message)

            val data = dataBuilder.build()

            Util.getlogger().debug(TAG, "enque UploadEnrollResultWorker, resultCode: $resultCode${Util.getCurrentUserInfo()}")

            val request = OneTimeWorkRequestBuilder<UploadEnrollResultWorker>()
                .setConstraints(constraints)
                .setInputData(data).build()

            WorkManager.getInstance().cancelUniqueWork(UNIQUE_WORK_NAME)
            WorkManager.getInstance().beginUniqueWork(UNIQUE_WORK_NAME, ExistingWorkPolicy.REPLACE, request).enqueue()
        }

    }

    override fun doWorkImpl(): Result {
        val apiService = SkyApiService.instance
        val skyDeviceId = Config.info.enrollResponse?.skyDeviceId ?: ""

        // Defaults to 0 if the key is missing; the message stays null when enque got none, and
        // createEnrollResultBody receives it as is.
        val resultCode = inputData.getInt("resultCode", 0)
        val message = inputData.getString("message")
        val enrollResultBody = zenvilor.com.skymdm.skyserver.Util.createEnrollResultBody(resultCode, message)

        var retval = Result.retry()
        apiService.enroll1Result(skyDeviceId, enrollResultBody)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .blockingSubscribe(Consumer {
                Util.getlogger().debug(TAG, "success")

                // The temporary company and user ids, which the V1 sign-in sets, become the real
                // ones only after the server accepts the result; the V2 sign-in stored the real
                // ones itself. The temporary copies are then cleared.
                Config.info.companyId_tmp?.let { Config.info.companyId = it }
                // Clearing right after the copy means a later success with no new temporary ids
                // keeps the committed ones.
                Config.info.companyId_tmp = null

                Config.info.userId_tmp?.let { Config.info.userId = it }
                Config.info.userId_tmp = null

                // Set only after the ids are committed.
                Config.info.isEnrolled = true
                Util.sendBroadcastForCMClientRetry()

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
