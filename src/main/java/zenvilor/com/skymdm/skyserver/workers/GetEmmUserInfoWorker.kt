/*
 * Fetches the EMM user record for this device and stores it as Config.info.emmUser. A device owner
 * requests mode 0 and every other profile requests mode 1. Errors with no server error code are
 * retried. Errors with a code end in failure: CAEUR0001 clears SkySignInActivity.afwChecking, and
 * any other code shows a notification with the error text.
 */
package zenvilor.com.skymdm.skyserver.workers

import android.content.Context
import androidx.work.WorkerParameters
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.R
import zenvilor.com.skymdm.SkySignInActivity
import zenvilor.com.skymdm.common.NotificationUtil
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.skyserver.Config
import zenvilor.com.skymdm.skyserver.SkyApiService
import zenvilor.com.skymdm.skyserver.SkyModels.EmmGetUserParam
import zenvilor.com.skymdm.skyserver.Util.Companion.convertSkyApiOnErrorObjectToStr
import zenvilor.com.skymdm.skyserver.Util.Companion.getSkyErrorResponse

class GetEmmUserInfoWorker(ctx: Context, params: WorkerParameters) : SkyWorker(ctx, params) {
    override fun doWorkImpl(): Result {
        val apiService = SkyApiService.instance
        val skyDeviceId = Config.info.enrollResponse?.skyDeviceId ?: ""

        // Stays as retry if the request finishes without emitting a response.
        var result: Result = Result.retry()

        // Device owners request with mode 0, other profiles with mode 1
        val getUserParam  =
            if (Util.isDeviceOwner(applicationContext))
                EmmGetUserParam(0)
            else
                EmmGetUserParam(1)

        apiService.getEmmUserInfoV2(skyDeviceId, getUserParam)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .blockingSubscribe({ resp ->
                Util.getlogger().debug(TAG, "success")
                Config.info.apply {
                    // Replaces any user record stored earlier.
                    emmUser = resp
                }

                result = Result.success()
            }, {e ->
                val respObj = getSkyErrorResponse(e)
                isApiTokenExpired(respObj)
                val errorMsg = convertSkyApiOnErrorObjectToStr(e)
                Util.getlogger().error(TAG, "errorMsg: $errorMsg")

                // A null error body gives a null code, which also counts as empty. For example, a
                // network error with no parsed body is retried.
                if (respObj?.errorCode.isNullOrEmpty()) {
                    result = Result.retry()
                }
                else {
                    if ("CAEUR0001" == respObj?.errorCode) {
                        SkySignInActivity.afwChecking = false
                    } else {
                        NotificationUtil.showNotification(MyApplication.applicationContext(), R.string.status_afw_account, errorMsg, 12)
                    }

                    // Any error with a server code is final, so WorkManager does not run this
                    // request again.
                    result = Result.failure()
                }
            })

        return result
    }

    companion object {
        private val TAG = MyApplication.TAG + "GetEmmUserInfoWorker-->{}"
    }
}
