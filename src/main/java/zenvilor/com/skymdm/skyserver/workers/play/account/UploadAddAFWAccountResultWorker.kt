/*
 * Sends the result of adding a managed Google Play account to the Sky server as a deferred
 * background job. Callers build a WorkManager Data bundle with createResult and pass it to
 * enqueRequest, which schedules a one-time job that runs only when the network is connected. When
 * WorkManager runs the job, doWorkImpl reads the same string keys back, adds the GSF Android ID,
 * and posts the report for the enrolled device. A server acknowledgement gives success, and every
 * other outcome asks WorkManager to retry.
 */
package zenvilor.com.skymdm.skyserver.workers.play.account

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkRequest
import androidx.work.WorkerParameters
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.AndroidIdObserver
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.skyserver.Config
import zenvilor.com.skymdm.skyserver.SkyApiService
import zenvilor.com.skymdm.skyserver.SkyModels.EmmUserAddResult
import zenvilor.com.skymdm.skyserver.Util as SkyUtil
import zenvilor.com.skymdm.skyserver.workers.SkyWorker

class UploadAddAFWAccountResultWorker(ctx: Context, params: WorkerParameters) :
    SkyWorker(ctx, params) {

    companion object {
        private val TAG = MyApplication.TAG + "UploadAddAFWAccountResultWorker" + "-->{}"

        val ERROR_OK = 1
        private val ERROR_UNKNOWN = -1
        val ERROR_EnsureWorkingEnvironment = -2
        val ERROR_addAndroidForWorkAccount = -3

        /**
         * Enqueues the request itself and also returns it, so callers can track it by its id. The
         * CONNECTED constraint keeps the job queued until a network is available.
         */
        fun enqueRequest(dataResult: Data): WorkRequest {
            val myConstraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val uploadWorkRequest =
                OneTimeWorkRequest.Builder(UploadAddAFWAccountResultWorker::class.java)
                    .setConstraints(myConstraints)
                    .setInputData(dataResult)
                    .build()

            WorkManager.getInstance().enqueue(uploadWorkRequest)

            return uploadWorkRequest
        }

        fun createResult(
            errorCode: Int,
            errorDetailCode: String?,
            errorMessage: String?,
            managedGoglePlayAccount: String?,
            accountType: String?,
            emmUserId: String?,
        ):
                Data {
            val builder = Data.Builder()

            // The error code is stored as text because doWorkImpl reads every value back with
            // getString, and the keys here must match those in doWorkImpl. Null arguments are
            // stored as absent keys and read back as null.
            builder.putString("error_code", errorCode.toString())
            builder.putString("error_detail_code", errorDetailCode)
            builder.putString("error_message", errorMessage)
            builder.putString("managed_google_play_account", managedGoglePlayAccount)
            builder.putString("account_type", accountType)
            builder.putString("emm_user_id", emmUserId)

            return builder.build()
        }
    }

    override fun doWorkImpl(): Result {
        val apiService = SkyApiService.instance
        val deviceId = Config.info.enrollResponse.skyDeviceId ?: ""

        val result =
            EmmUserAddResult(
                inputData.getString("error_code") ?: "-1",
                inputData.getString("error_detail_code") ?: "-1",
                inputData.getString("error_message"),
                inputData.getString("managed_google_play_account"),
                inputData.getString("account_type"),
                inputData.getString("emm_user_id"),
                AndroidIdObserver.getGsfAndroidId(MyApplication.applicationContext())
            )
        // Starts as retry, so a stream that completes without emitting a value also causes the job
        // to be retried.
        var myResult: Result = Result.retry()
        val observable = apiService.uploadAddEmmUserResult(deviceId, result)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

        // Blocks the worker thread until the upload finishes, so myResult is set before it is
        // returned.
        observable.blockingSubscribe({
            Util.getlogger().debug(TAG, "success")
            myResult = Result.success()
        }, { error ->
            if (isApiTokenExpired(SkyUtil.getSkyErrorResponse(error))) {
                myResult = Result.retry()
            } else {
                val errorMsg = SkyUtil.convertSkyApiOnErrorObjectToStr(error)
                Util.getlogger().error(TAG, "errorMsg: $errorMsg")
                myResult = Result.retry()
            }
        })

        return myResult
    }
}
