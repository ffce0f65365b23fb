package zenvilor.com.skymdm.skyserver.workers

import android.content.Context

import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkRequest
import androidx.work.WorkerParameters

import com.google.firebase.messaging.FirebaseMessaging

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.skyserver.Config
import zenvilor.com.skymdm.skyserver.SkyApiService
import zenvilor.com.skymdm.skyserver.SkyModels

/**
 * Uploads the stored FCM token, so the server can push to this device.
 */
class UploadFcmTokenWorker(ctx: Context, params: WorkerParameters) : SkyWorker(ctx, params) {

    companion object {
        private val TAG = MyApplication.TAG + "UploadFcmTokenWorker-->{}"
        val UNIQUE_WORK_NAME = "UploadFcmTokenWorker"

        /**
         * Returns the request so the caller can follow it by id. A pending upload is replaced.
         */
        fun enqueRequest(): WorkRequest {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val request = OneTimeWorkRequest.Builder(UploadFcmTokenWorker::class.java)
                .setConstraints(constraints)
                .build()
            WorkManager.getInstance()
                .beginUniqueWork(UNIQUE_WORK_NAME, ExistingWorkPolicy.REPLACE, request)
                .enqueue()
            Util.getlogger().debug(TAG, "enqueRequest")
            return request
        }

        /**
         * Asks Firebase for the token and stores it; with upload set, the upload is queued once
         * the token is there. Without a Firebase setup there is no token, which is logged.
         */
        fun getFcmToken(upload: Boolean = true) {
            Util.getlogger().debug(TAG, "getFcmToken upload: $upload")
            try {
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        Util.getlogger().error(TAG, "getFcmToken failed", task.exception)
                        return@addOnCompleteListener
                    }
                    Config.info.fcmToken = task.result
                    Util.getlogger().debug(TAG, "getFcmToken success")
                    if (upload) {
                        enqueRequest()
                    }
                }
            } catch (e: IllegalStateException) {
                Util.getlogger().error(TAG, "getFcmToken: firebase not available", e)
            }
        }
    }

    override fun doWorkImpl(): Result {
        val token = Config.info.fcmToken
        // Without a token there is nothing to upload yet: one is requested, and the retry finds it.
        if (token.isNullOrEmpty()) {
            Util.getlogger().debug(TAG, "doWorkImpl: no fcm token yet")
            getFcmToken(false)
            return Result.retry()
        }
        val skyDeviceId = Config.info.enrollResponse.skyDeviceId

        var result: Result = Result.retry()
        SkyApiService.instance.uploadFcmToken(skyDeviceId, SkyModels.UploadFcmTokenBodyReq(token))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .blockingSubscribe({
                Util.getlogger().debug(TAG, "success")
                result = Result.success()
            }, { throwable ->
                isApiTokenExpired(zenvilor.com.skymdm.skyserver.Util.getSkyErrorResponse(throwable))
                Util.getlogger().error(TAG, "errorMsg: " +
                        zenvilor.com.skymdm.skyserver.Util.convertSkyApiOnErrorObjectToStr(throwable))
                result = Result.retry()
            })
        return result
    }
}
