/*
 * Adds a managed Google Play work account to the device and schedules the steps that lead to it.
 * enqueAll builds a unique, network-bound chain that can start with EnsureEnvironmentWorker, then
 * runs GetEmmUserInfoWorker, then this worker. doWorkImpl reads the user token from Config.info,
 * hands it to the account support library, and blocks its thread until one of the two callbacks
 * records an outcome. Either outcome is reported through UploadAddAFWAccountResultWorker. On
 * success, the account name is also saved to Config.info and Util.applyRestrictPlayAccount is
 * called.
 */
package zenvilor.com.skymdm.skyserver.workers.play.account

import android.content.Context
import android.accounts.Account

import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkContinuation
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.google.android.apps.work.dpcsupport.AndroidForWorkAccountSupport
import com.google.android.apps.work.dpcsupport.WorkAccountAddedCallback

import zenvilor.com.skymdm.DeviceAdminReceiver
import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.R
import zenvilor.com.skymdm.common.NotificationUtil
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.skyserver.Config
import zenvilor.com.skymdm.skyserver.workers.GetEmmUserInfoWorker
import zenvilor.com.skymdm.skyserver.workers.SkyWorker

class AddAFWAccountWorker(ctx: Context, params: WorkerParameters) :
    SkyWorker(ctx, params) {

    companion object {
        private val TAG = MyApplication.TAG + "AddAFWAccountWorker-->{}"
        /**
         * Starts the add-account flow and returns the enqueued continuation. With withEnsureEnv
         * false, the chain is only GetEmmUserInfoWorker then AddAFWAccountWorker. Each request
         * added with then runs only after the one before succeeds, and a failed step fails the
         * steps after it.
         */
        fun enqueAll(withEnsureEnv: Boolean = true): WorkContinuation {
            Util.getlogger().debug(TAG, "enqueAll withEnsureEnv: ${withEnsureEnv}")
            val networkConstraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val ensureEnvironment =
                OneTimeWorkRequestBuilder<EnsureEnvironmentWorker>().setConstraints(
                    networkConstraints
                ).build()
            val getInfoRequest =
                OneTimeWorkRequestBuilder<GetEmmUserInfoWorker>().setConstraints(
                    networkConstraints
                ).build()
            val addAfwRequest = OneTimeWorkRequestBuilder<AddAFWAccountWorker>().setConstraints(
                networkConstraints
            ).build()

            // Clears any chain already queued under the shared name before a new chain is started
            // under that same name.
            WorkManager.getInstance().cancelUniqueWork(UNIQUE_WORK_NAME)
            var con: WorkContinuation
            if (withEnsureEnv) {
                con = WorkManager.getInstance()
                    .beginUniqueWork(UNIQUE_WORK_NAME, ExistingWorkPolicy.REPLACE, ensureEnvironment)
                    .then(getInfoRequest)
                    .then(addAfwRequest)
            } else {
                con = WorkManager.getInstance()
                    .beginUniqueWork(UNIQUE_WORK_NAME, ExistingWorkPolicy.REPLACE, getInfoRequest)
                    .then(addAfwRequest)

            }
            con.enqueue()

            return con
        }


        /**
         * The whole chain shares this unique name, so with REPLACE a new call drops an unfinished
         * earlier chain rather than running both.
         */
        val UNIQUE_WORK_NAME = "add_afw_unique_work"

    }



    override fun doWorkImpl(): Result {
        Util.getlogger().debug(TAG, "start.")

        var result = Result.retry()

        // Without an EMM user in Config.info there is no token to pass, so the worker fails at
        // once instead of asking WorkManager to retry.
        if (Config.info.emmUser  == null) {
            Util.getlogger().debug(TAG, "no user token.")
            return Result.failure()
        }
        val token = Config.info.emmUser!!.emmUserInfoInner.userToken
        Util.getlogger().debug(TAG, "addAndroidForWorkAccount onSuccess token: ***")
        AndroidForWorkAccountSupport(
            MyApplication.applicationContext(),
            DeviceAdminReceiver.getComponentName(MyApplication.applicationContext())
        ).addAndroidForWorkAccount(
            token,
            object : WorkAccountAddedCallback() {
                override fun onAccountReady(account: Account?, s: String?) {
                    Util.getlogger().debug(
                        TAG,
                        "onAccountReady : ${account?.name} , ${account?.type}, ${s}"
                    )
                    // EnsureEnvironmentWorker checks this stored account name to decide whether an
                    // account already exists.
                    Config.info.afwAccountId = account?.name

                    Util.applyRestrictPlayAccount()

                    //上传account information结果给服务器
                    val successResult = UploadAddAFWAccountResultWorker.createResult(
                        UploadAddAFWAccountResultWorker.ERROR_OK,
                        UploadAddAFWAccountResultWorker.ERROR_OK.toString(),
                        null,
                        account?.name,
                        account?.type,
                        Config.info.emmUser?.emmUserInfoInner?.userId
                    )
                    UploadAddAFWAccountResultWorker.enqueRequest(successResult)

                    NotificationUtil.showNotification(
                        MyApplication.applicationContext(),
                        R.string.afw_account_created_message, null, 9
                    )

                    result = Result.success()

                }

                override fun onFailure(error: Error?) {
                    Util.getlogger().debug(TAG, "onFailure code: ${error}")
                    //上现addaccount result
                    val failRequest = UploadAddAFWAccountResultWorker.createResult(
                        UploadAddAFWAccountResultWorker.ERROR_addAndroidForWorkAccount,
                        error?.ordinal.toString(),
                        error?.name,
                        null,
                        null,
                        null
                    )
                    // The failure is reported with the error enum's ordinal as the code and its
                    // name as the message, while the account name, type and user id fields stay
                    // null.
                    UploadAddAFWAccountResultWorker.enqueRequest(failRequest)
                    result = Result.failure()

                }

            })

        // Blocks the worker thread, checking once a second, until a callback replaces the retry
        // marker. Retry results compare equal by kind, so the loop exits as soon as success or
        // failure is assigned.
        while (result == Result.retry()) {
            Util.getlogger().debug(TAG, "sleep ...")
            Thread.sleep(1000)

        }

        return result
    }


}
