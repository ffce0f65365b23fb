/*
 * Holds shared input-data keys for workers and a blocking helper that gets an API access token.
 * getAccessKey returns at once when Config.info already holds a token. Otherwise it fetches a
 * token, stores the device key and token in Config.info, and returns success, or returns retry if
 * the request fails.
 */
package zenvilor.com.skymdm.skyserver.workers

import androidx.work.ListenableWorker
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.skyserver.Config
import zenvilor.com.skymdm.skyserver.SkyApiService

class WorkerHelper {
    companion object {
        private val TAG = MyApplication.TAG + this::class.java.simpleName + "-->{}"
        /**
         * Input-data keys read by UploadWifiConfigExecResultWorker for the policy result code and
         * message.
         */
        val KEY_APPLY_POLICY_ERROR_CODE = "errorPolicyResultCode"
        val KEY_APPLY_POLICY_ERROR_MSG = "errorPolicyResultMsg"
        private const val KEY_WORKER_ERROR_MSG = "worker_error_msg"

        private const val KEY_WORKER_ERROR_CODE = "worker_error_code"

        fun getAccessKey(): ListenableWorker.Result {
            Util.getlogger().debug(TAG, "getAccessKey")
            // Any non-empty cached token counts as valid, so no request is made.
            if (Config.info.apiAccessToken.isNotEmpty()) {
                return ListenableWorker.Result.success()
            }
            var ref: ListenableWorker.Result = ListenableWorker.Result.retry()
            val apiService = SkyApiService.instance
            val skyDeviceId = Config.info.enrollResponse.skyDeviceId
            apiService.getAccessKey(skyDeviceId ?: "")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .blockingSubscribe({
                    Util.getlogger().debug(TAG, "success getAccessKey")
                    // Stores both values in the shared Config.info, where later calls and workers
                    // read them.
                    Config.info.deviceKey = it.deviceKey
                    Config.info.apiAccessToken = it.accessToken
                    ref = ListenableWorker.Result.success()
                }, { throwable ->
                    ref = ListenableWorker.Result.retry()
                })
            return ref
        }
    }
}
