/*
 * Reports the result of applying a Wi-Fi configuration policy back to the server. The worker
 * builds the request from its input data: a Gson-decoded policy version, the Wi-Fi config UUID, an
 * error code and an optional error message. It then sends the request with a blocking call. A
 * successful upload returns success, and every error leads to retry.
 */
package zenvilor.com.skymdm.skyserver.workers

import android.content.Context
import androidx.work.WorkerParameters
import com.google.gson.Gson
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.skyserver.Config
import zenvilor.com.skymdm.skyserver.PolicyModels
import zenvilor.com.skymdm.skyserver.SkyApiService
import zenvilor.com.skymdm.skyserver.SkyModels
import java.util.ArrayList

class UploadWifiConfigExecResultWorker(ctx: Context, params: WorkerParameters) : SkyWorker(ctx, params) {

    companion object {
        private val TAG = MyApplication.TAG + UploadWifiConfigExecResultWorker::class.java.simpleName + "-->{}"
    }

    override fun doWorkImpl(): Result {
        Util.getlogger().debug(TAG, Util.getCurrentUserInfo() + "doWorkImpl")
        val apiService = SkyApiService.instance
        // Falls back to an empty device id when there is no enroll response or id.
        val skyDeviceId = Config.info.enrollResponse?.skyDeviceId ?: ""

        // KEY_POLICY_VERSION
        val versionJson = inputData.getString(GetWifiConfigWorker.KEY_POLICY_VERSION)
        val version = if (versionJson != null) {
            Gson()
                    .fromJson(versionJson, PolicyModels.PolicyVersion::class.java)
        } else null

        // KEY_WIFI_CONFIG_UUID
        val wifiCfgUuid = inputData.getString(GetWifiConfigWorker.KEY_WIFI_CONFIG_UUID)

        // Uses -1 as the result when the input data has no error code.
        val errorCode = inputData.getInt(WorkerHelper.KEY_APPLY_POLICY_ERROR_CODE, -1)
        val errorMsg = inputData.getString(WorkerHelper.KEY_APPLY_POLICY_ERROR_MSG)

        val uploadApplyPolicyResultReq = SkyModels.UploadApplyPolicyResultReq()
        uploadApplyPolicyResultReq.policy = version
        uploadApplyPolicyResultReq.wifiConfigUuid = wifiCfgUuid
        uploadApplyPolicyResultReq.result = errorCode

        // The detail list is created only when there is a message, so a request without one
        // carries a null detail. The worker's TAG is used as the tuple's key.
        if (errorMsg != null) {
            uploadApplyPolicyResultReq.detail = ArrayList()
            uploadApplyPolicyResultReq.detail?.add(PolicyModels.Tuple(TAG, errorMsg))
        }

        var ref: Result = Result.retry()
        Util.getlogger().debug(TAG, Util.getCurrentUserInfo() + "doWorkImpl mainNetworkProfile: " + Config.info.mainNetworkProfile)
        apiService.uploadWifiConfigResult(skyDeviceId, wifiCfgUuid, uploadApplyPolicyResultReq)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .blockingSubscribe({
                Util.getlogger().debug(TAG, "success")
                ref = Result.success()
            }, { throwable ->
                isApiTokenExpired(zenvilor.com.skymdm.skyserver.Util.getSkyErrorResponse(throwable!!))
                val errorMsg= zenvilor.com.skymdm.skyserver.Util.convertSkyApiOnErrorObjectToStr(throwable!!)
                Util.getlogger().error(TAG, "errorMsg: " + errorMsg)
                ref = Result.retry()
            })
        return ref
    }
}
