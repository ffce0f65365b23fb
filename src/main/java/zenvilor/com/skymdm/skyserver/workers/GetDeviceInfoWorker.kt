/*
 * Fetches the group and policy assigned to this device, stores the group name, policy name and
 * policy id in Config as one bulk edit, and copies them into global settings when the platform
 * service is available. The THE_SAME_POLICY flag from the input is copied into the output on every
 * success path except a 404. A 404 response counts as success instead of a retry.
 */
package zenvilor.com.skymdm.skyserver.workers

import android.content.Context
import androidx.work.Data
import androidx.work.WorkerParameters
import io.reactivex.schedulers.Schedulers
import retrofit2.HttpException
import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.PlatformHelper
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.skyserver.Config
import zenvilor.com.skymdm.skyserver.SkyApiService
import zenvilor.com.skymdm.skyserver.Util.Companion.convertSkyApiOnErrorObjectToStr
import zenvilor.com.skymdm.skyserver.Util.Companion.getSkyErrorResponse

class GetDeviceInfoWorker (ctx: Context, params: WorkerParameters) : SkyWorker(ctx, params) {
    /**
     * Filled before the request starts, so both success branches can build the same output.
     */
    private val outputDataBuilder: Data.Builder = Data.Builder()

    override fun doWorkImpl(): Result {
        val apiService = SkyApiService.instance
        // A missing device id becomes an empty string.
        val skyDeviceId = Config.info.enrollResponse.skyDeviceId ?: ""

        var result: Result = Result.retry()

        outputDataBuilder.putBoolean(GetPolicyWorker.THE_SAME_POLICY, inputData.getBoolean(GetPolicyWorker.THE_SAME_POLICY, false))

        apiService.getDeviceInfo(skyDeviceId)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .blockingSubscribe(
                { resp ->
                    if (resp.policyId == -1) {
                        Util.getlogger().debug(TAG, "success ... policyId error.")
                        result = Result.success(outputDataBuilder.build())
                    } else {
                        Util.getlogger().debug(TAG, "success")

                        Config.info.apply {
                            // If an assignment fails, the staged edit is canceled and the
                            // exception is rethrown, so Config keeps its old values. Otherwise all
                            // three fields are committed together.
                            beginBulkEdit()
                            try {
                                groupName = resp.groupName
                                policyName = resp.policyName
                                policyId = resp.policyId
                            }
                            catch (e:Exception) {
                                cancelBulkEdit()
                                throw e
                            }
                            blockingCommitBulkEdit()
                        }

                        val platformServiceInf = PlatformHelper.getService()

                        if (platformServiceInf != null)
                        {
                            platformServiceInf.settingsGlobalPut("xcmdm_device_group", resp.groupName)
                            platformServiceInf.settingsGlobalPut("xcmdm_policy_name", resp.policyName)
                            // The id is stored as text; for example, 42 becomes "42".
                            platformServiceInf.settingsGlobalPut("xcmdm_policy_id", "" + resp.policyId)
                        } else {
                            // Without the service only Config is updated, and the worker still
                            // succeeds.
                            Util.getlogger().debug(TAG, "success ... but no addon")
                        }

                        result = Result.success(outputDataBuilder.build())
                    }
                },
                { e ->
                    val respObj = getSkyErrorResponse(e)
                    isApiTokenExpired(respObj)
                    val errorMsg = convertSkyApiOnErrorObjectToStr(e)
                    Util.getlogger().error(TAG, "errorMsg: $errorMsg")
                    // Errors default to retry. A 404 overrides this with success but with no
                    // output data, so THE_SAME_POLICY is not passed on.
                    result = Result.retry()

                    if (e is HttpException) {
                        if (e.code() == 404) {
                            Util.getlogger().info(TAG, "API_NOT_IMPL_WAIVED ... skip.")
                            result = Result.success()
                        }
                    }
                }
            )

        return result
    }


    companion object {
        private val TAG = MyApplication.TAG + "GetDeviceInfoWorker-->{}"
    }
}
