/*
 * For an enrolled device, calls connectionValidation with the sky device id and blocks until the
 * call answers. A response with a non-empty errorCode wipes the device, including external
 * storage. On failure, the parsed error goes to isApiTokenExpired and is logged. Success is
 * returned in every case.
 */
package zenvilor.com.skymdm.skyserver.workers

import android.app.admin.DevicePolicyManager
import android.content.Context
import androidx.work.WorkerParameters
import io.reactivex.schedulers.Schedulers
import org.jetbrains.anko.devicePolicyManager
import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.skyserver.Config
import zenvilor.com.skymdm.skyserver.SkyApiService

class ConnectionValidationWorker(ctx: Context, params: WorkerParameters): SkyWorker(ctx, params) {
    companion object {
        private val TAG = MyApplication.TAG + ConnectionValidationWorker::class.java.simpleName + "-->{}"
        private val UNIQUE_WORK_NAME_PERIODIC = "ConnectionValidationWorker_periodic"

        /**
         * Captured once when the companion is first initialised.
         */
        private val appContext = MyApplication.applicationContext()

    }

    override fun doWorkImpl(): Result {
        Util.getlogger().info(TAG, "doWorkImpl isEnrolled: ${Config.info.isEnrolled}${Util.getCurrentUserInfo()}")
        // A device that is not enrolled finishes without any network call.
        if (!Config.info.isEnrolled) {
            return Result.success()
        }

        // A missing skyDeviceId is sent as an empty string. blockingSubscribe holds the worker
        // thread until a callback has run, so the result below follows the handling.
        SkyApiService.instance.connectionValidation(Config.info.enrollResponse.skyDeviceId ?: "")
                .subscribeOn(Schedulers.io())
                .blockingSubscribe(
                    {
                        Util.getlogger().info(TAG, "success")

                        try {
                            // the server answers with an error code when this device must be wiped
                            if (it.errorCode != null && it.errorCode.isNotEmpty()) {
                                (appContext.devicePolicyManager).wipeData(DevicePolicyManager.WIPE_EXTERNAL_STORAGE)
                            }

                        } catch (e: Throwable) {
                            // A failed wipe is only printed to stderr, not sent to the logger.
                            e.printStackTrace()
                        }

                    },
                    {
                        isApiTokenExpired(zenvilor.com.skymdm.skyserver.Util.getSkyErrorResponse(it))
                        val errorMsg = zenvilor.com.skymdm.skyserver.Util.convertSkyApiOnErrorObjectToStr(it)
                        Util.getlogger().error(TAG, "errorMsg: $errorMsg")
                    }
                )

        // Reporting success on both paths means WorkManager never retries this work.
        return Result.success()
    }



}
