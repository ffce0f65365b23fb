/*
 * Three kinds of upload are scheduled through WorkManager, each under its own unique name and each
 * waiting for a network connection: one-time runs, runs after package changes, and a twelve-hourly
 * periodic run. A command's run is a one-time request whose input carries the command's message
 * id. Every run goes through doWorkImpl. That method checks enrollment in Config.info, builds the
 * report with createDeviceStatus (which calls createPasswordInfo), then blocks on the upload. The
 * outcome becomes the WorkManager Result, and for a command run it is also passed on to
 * UploadCommandExecResultWorker.
 */
package zenvilor.com.skymdm.skyserver.workers

import android.content.Context

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.jetbrains.anko.devicePolicyManager

import zenvilor.com.skymdm.DeviceAdminReceiver
import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.db.SkyDatabase
import zenvilor.com.skymdm.skyserver.AppStoreModels
import zenvilor.com.skymdm.skyserver.Config
import zenvilor.com.skymdm.skyserver.PolicyModels
import zenvilor.com.skymdm.skyserver.SkyApiService
import zenvilor.com.skymdm.skyserver.SkyModels
import zenvilor.com.skymdm.skyserver.Util as SkyUtil

import java.util.concurrent.TimeUnit

/**
 * Collects the status of this device and profile (device info, agent version and checksums, the
 * stored policy, password state, root check) and uploads it. A run started by cmdGetDeviceStatus
 * carries the command's message id and reports the command result as well.
 */
class CheckDeviceStatusWorker(ctx: Context, params: WorkerParameters) : SkyWorker(ctx, params) {

    companion object {
        private val TAG = MyApplication.TAG + "CheckDeviceStatusWorker-->{}"
        /**
         * Separate unique names let a plain, a package-change and a periodic request stay queued
         * side by side, because REPLACE only cancels work under the same name.
         */
        val UNIQUE_WORK_NAME = "CheckDeviceStatusWorker"
        val UNIQUE_WORK_NAME_INSTALLED = "CheckDeviceStatusWorker_installed"
        val UNIQUE_WORK_NAME_PERIODIC = "CheckDeviceStatusWorker_periodic"
        /**
         * An empty string under this key means the run belongs to no command, so no command result
         * is sent.
         */
        val KEY_MSG_ID = "msg_id"

        /**
         * Sent as the first field of every DeviceStatus.
         */
        val TEMPLATE_VERSION = 1

        // Hours between two periodic uploads.
        private const val INTERVAL_HOURS = 12L

        /**
         * The getter builds new Constraints on each access. Every request waits until a network is
         * connected.
         */
        private val constraints: Constraints
            get() = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

        /**
         * With REPLACE, a request still pending under uniqueName is cancelled, and its delay
         * starts over from this call.
         */
        private fun enqueOneTime(uniqueName: String, initialDelay: Long, msgId: String) {
            val request = OneTimeWorkRequestBuilder<CheckDeviceStatusWorker>()
                .setConstraints(constraints)
                .setInitialDelay(initialDelay, TimeUnit.SECONDS)
                .setInputData(Data.Builder().putString(KEY_MSG_ID, msgId).build())
                .build()
            WorkManager.getInstance().beginUniqueWork(uniqueName, ExistingWorkPolicy.REPLACE, request).enqueue()
        }

        /**
         * One upload after initialDelay seconds.
         */
        fun enque(initialDelay: Long = 0) {
            Util.getlogger().debug(TAG, "enque $initialDelay")
            // An empty msgId, so this run reports no command result.
            enqueOneTime(UNIQUE_WORK_NAME, initialDelay, "")
        }

        /**
         * After a package change. Each call restarts the delay (seconds), so a burst of changes
         * gives one upload.
         */
        fun appInstalled(initialDelay: Long) {
            Util.getlogger().debug(TAG, "appInstalled $initialDelay")
            enqueOneTime(UNIQUE_WORK_NAME_INSTALLED, initialDelay, "")
        }

        /**
         * Uploads every INTERVAL_HOURS, the first time after initialDelay seconds. With a command's
         * message id, that command gets its own upload and result at once, and the periodic
         * uploads start one interval later.
         */
        fun enquePeriodicRequest(initialDelay: Long = 0, msgId: String = "") {
            Util.getlogger().info(TAG, "enquePeriodicRequest $initialDelay, msgId: $msgId")
            // Example: initialDelay 0 and msgId "m1" queue "CheckDeviceStatusWorker:m1" at 0 s.
            // The periodic request then starts after 0 + 43200 s. Naming the one-time work per
            // msgId keeps two commands from replacing each other.
            var delaySeconds = initialDelay
            if (msgId.isNotEmpty()) {
                enqueOneTime(UNIQUE_WORK_NAME + ":" + msgId, initialDelay, msgId)
                delaySeconds += TimeUnit.HOURS.toSeconds(INTERVAL_HOURS)
            }
            // REPLACE cancels the existing periodic work, so every call restarts the twelve-hour
            // schedule from its own delay.
            val request = PeriodicWorkRequestBuilder<CheckDeviceStatusWorker>(INTERVAL_HOURS, TimeUnit.HOURS)
                .setConstraints(constraints)
                .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                .build()
            WorkManager.getInstance().enqueueUniquePeriodicWork(
                UNIQUE_WORK_NAME_PERIODIC, ExistingPeriodicWorkPolicy.REPLACE, request)
        }
    }

    /**
     * The arguments are positional, so their order must follow the PasswordInfo constructor. The
     * first value passes a null admin, which asks about all active admins instead of this one.
     */
    private fun createPasswordInfo(context: Context): SkyModels.PasswordInfo {
        val dpm = context.devicePolicyManager
        val admin = DeviceAdminReceiver.getComponentName(context)
        return SkyModels.PasswordInfo(
            dpm.getPasswordExpiration(null),
            dpm.getPasswordQuality(admin),
            dpm.getPasswordExpiration(admin),
            dpm.getPasswordExpirationTimeout(admin),
            dpm.getPasswordHistoryLength(admin),
            dpm.getMaximumTimeToLock(admin),
            dpm.getMaximumFailedPasswordsForWipe(admin),
            dpm.getPasswordMinimumLength(admin),
            dpm.getPasswordMinimumLetters(admin),
            dpm.getPasswordMinimumLowerCase(admin),
            dpm.getPasswordMinimumNonLetter(admin),
            dpm.getPasswordMinimumNumeric(admin),
            dpm.getPasswordMinimumSymbols(admin),
            dpm.getPasswordMinimumUpperCase(admin),
            Config.info.lastSuccessfulTime,
            Config.info.lastFailureTime,
            Config.info.lastFailureCount,
            Config.info.lastApplyPasswordTime,
            // 1 while the current lock screen password meets the password policy.
            if (dpm.isActivePasswordSufficient) 1 else 0,
            Config.info.resetPasswordType
        )
    }

    private fun createDeviceStatus(context: Context): SkyModels.DeviceStatus {
        val isDeviceOwner = Util.isDeviceOwner(context)
        // The same profile object goes into every slot below whose check holds.
        val profile = SkyModels.StatusProfile(createPasswordInfo(context), null, SkyUtil.checkRoot())

        // The newest stored policy, under the name the server gave it.
        val stored = SkyDatabase.getDatabase(context).policyDao().getMostRecentPolicies(1).firstOrNull()
        // With no stored policy the report carries a null policy.
        val policy = if (stored == null) null else
            PolicyModels.PolicyVersion(stored.id, Config.info.policyName, stored.templateVersion, stored.version)

        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // A null versionName is sent as an empty string.
        val agentVersion = AppStoreModels.AppVersion(packageInfo.versionName ?: "", packageInfo.versionCode)

        return SkyModels.DeviceStatus(
            TEMPLATE_VERSION,
            Util.createDeviceInfo(),
            agentVersion,
            SkyUtil.getAppChecksum(context),
            SkyUtil.getAppSignatureChecksum(context),
            System.currentTimeMillis(),
            policy,
            Config.info.groupName,
            // 0 for the device owner, 1 for any other profile, as in the command results.
            if (isDeviceOwner) 0 else 1,
            if (isDeviceOwner) profile else null,
            if (Util.isWorkProfileInManagedDevice()) profile else null,
            if (Util.isBYODProfile()) profile else null
        )
    }

    override fun doWorkImpl(): Result {
        val context = MyApplication.applicationContext()
        val msgId = inputData.getString(KEY_MSG_ID) ?: ""
        Util.getlogger().debug(TAG, Util.getCurrentUserInfo() + "doWorkImpl msgId: $msgId")
        // Returning success instead of retry stops WorkManager from rerunning this attempt before
        // enrollment.
        if (!Config.info.isEnrolled) {
            Util.getlogger().info(TAG, Util.getCurrentUserInfo() + "doWorkImpl, not enrolled yet.")
            return Result.success()
        }

        val status = createDeviceStatus(context)
        // This value is only a default, because one of the two callbacks below always overwrites
        // it.
        var result: Result = Result.retry()
        // blockingSubscribe holds the worker thread until the upload emits or fails, so result is
        // set before it is returned.
        SkyApiService.instance.uploadDeviceStatus(Config.info.enrollResponse.skyDeviceId, status)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .blockingSubscribe({
                Util.getlogger().debug(TAG, "success")
                if (msgId.isNotEmpty()) {
                    // The result worker is queued only after the status is on the server.
                    UploadCommandExecResultWorker.enque(msgId, UploadCommandExecResultWorker.STATUS_SUCCESS, "")
                }
                result = Result.success()
            }, { throwable ->
                val errorMsg = SkyUtil.convertSkyApiOnErrorObjectToStr(throwable)
                Util.getlogger().error(TAG, "errorMsg: $errorMsg")
                // An expired token or a network error is retried; an error the server answered
                // ends the run, and a command learns of it.
                if (isApiTokenExpired(SkyUtil.getSkyErrorResponse(throwable))
                    || SkyUtil.getSkyErrorResponse(throwable) == null) {
                    // A retried command run sends no command result yet; the result is sent by
                    // whichever later attempt succeeds or fails for good.
                    result = Result.retry()
                } else {
                    if (msgId.isNotEmpty()) {
                        UploadCommandExecResultWorker.enque(msgId, UploadCommandExecResultWorker.STATUS_FAIL, errorMsg)
                    }
                    // After failure WorkManager does not rerun this request, so the command result
                    // queued just above is the only report of the error.
                    result = Result.failure()
                }
            })
        return result
    }
}
