/*
 * Prepares the device's work environment for managed Google Play and then enables managed
 * configurations. It runs either on its own through enque or as the first step of the chain built
 * by AddAFWAccountWorker.enqueAll. doWork decides whether an API access key must be fetched first.
 * doWorkImpl starts ensureWorkingEnvironment and blocks, checking every five seconds, until a
 * callback records success or failure.
 */
package zenvilor.com.skymdm.skyserver.workers.play.account

import android.content.Context

import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkRequest
import androidx.work.WorkerParameters

import com.google.android.apps.work.dpcsupport.AndroidForWorkAccountSupport
import com.google.android.apps.work.dpcsupport.ManagedConfigurationsSupport
import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback

import zenvilor.com.skymdm.DeviceAdminReceiver
import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.skyserver.Config
import zenvilor.com.skymdm.skyserver.workers.SkyWorker
import zenvilor.com.skymdm.skyserver.workers.WorkerHelper

class EnsureEnvironmentWorker(ctx: Context, params: WorkerParameters) :
    SkyWorker(ctx, params) {

    companion object {
        val TAG = MyApplication.TAG + "EnsureEnvironmentWorker-->{}"

        /**
         * Enqueues a standalone, network-bound run that is not under the unique add-account name,
         * so it can overlap with that chain. The request is returned so callers can track it.
         */
        fun enque(): WorkRequest {
            val networkConstraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val request = OneTimeWorkRequestBuilder<EnsureEnvironmentWorker>().setConstraints(
                networkConstraints
            ).build()
            WorkManager.getInstance().enqueue(request)
            return request
        }

    }

    override fun doWork(): Result {
        Util.getlogger().debug(TAG, "doWork")
        // With no account id stored yet, the environment is prepared directly, and the access-key
        // step below applies only once an account id exists.
        if (Config.info.afwAccountId.isNullOrEmpty())
            return doWorkImpl()

        // When an account exists but no API access token is held, WorkerHelper.getAccessKey must
        // succeed first. Any other result, such as retry or failure, is handed back to WorkManager
        // unchanged.
        if (Config.info.apiAccessToken.isNullOrEmpty()) {
            val result = WorkerHelper.getAccessKey()
            if (result != Result.success()) {
                return result
            }
        }
        return doWorkImpl()
    }


    override fun doWorkImpl(): Result {
        Util.getlogger().debug(TAG, "doWorkImpl no thread v3")

        // Retry stands for "no callback yet": onSuccess or onFailure replaces it, and the loop at
        // the end waits for that change.
        var exeResult: Result = Result.retry()


        AndroidForWorkAccountSupport(
            MyApplication.applicationContext(),
            DeviceAdminReceiver.getComponentName(MyApplication.applicationContext())
        ).ensureWorkingEnvironment(
            object : WorkingEnvironmentCallback() {
                override fun onProgressChange(progress: Float) {
                    Util.getlogger().debug(TAG, "onProgressChange progress: ${progress}, ${Util.getCurrentUserInfo()}")


                }

                override fun onSuccess() {
                    exeResult = Result.success()
                    Util.getlogger().debug(
                        TAG,
                        "ensureWorkingEnvironment onSuccess, and enable managed configuration, ${Util.getCurrentUserInfo()}"
                    )
                    ManagedConfigurationsSupport(
                        MyApplication.applicationContext(),
                        DeviceAdminReceiver.getComponentName(MyApplication.applicationContext())
                    ).enableManagedConfigurations()

                }

                // Every failure ends the run, but it is reported to the server only when an
                // account id is already stored, using the error's ordinal and name.
                override fun onFailure(error: Error) {
                    exeResult = Result.failure()
                    Util.getlogger().debug(
                        TAG,
                        "ensureWorkingEnvironment onFailure code: ${error}, ${Util.getCurrentUserInfo()}"
                    )
                    // 已有AFW账号时，提交失败信息给服务器
                    if (!Config.info.afwAccountId.isNullOrEmpty()) {
                        val failRequest = UploadAddAFWAccountResultWorker.createResult(
                            UploadAddAFWAccountResultWorker.ERROR_EnsureWorkingEnvironment,
                            error.ordinal.toString(),
                            error.name,
                            null,
                            null,
                            null
                        )
                        UploadAddAFWAccountResultWorker.enqueRequest(failRequest)

                    }
                }
            }
        )
        // Progress callbacks leave the result unchanged, so only onSuccess or onFailure ends this
        // wait.
        while (exeResult == Result.retry()) {
            Util.getlogger().debug(TAG, "ensureWorkingEnvironment sleep ...")
            Thread.sleep(5000)
        }
        Util.getlogger().debug(TAG, "ensureWorkingEnvironment exit...")

        return exeResult
    }


}
