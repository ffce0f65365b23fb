/*
 * Removes or hides apps according to the lists held in Config.info. enque schedules a check only
 * once enrollment has finished. doWork first hides every hidden-list entry and, on a managed
 * device that has a work profile, suspends or unsuspends apps. It then scans installed user apps
 * and uninstalls any that are blacklisted, not whitelisted, or whitelisted but targeting an SDK
 * below 23 without a waiver. Each uninstall, and any scan failure, is stored through
 * insertEventData as a device event, which then triggers an upload.
 */
package zenvilor.com.skymdm.skyserver.workers

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import org.jetbrains.anko.devicePolicyManager
import org.jetbrains.anko.runOnUiThread
import zenvilor.com.skymdm.DeviceAdminReceiver
import zenvilor.com.skymdm.InHouseAppActivity
import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.DeviceEventUtil
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.db.DeviceEventTable
import zenvilor.com.skymdm.db.SkyDatabase
import zenvilor.com.skymdm.skyserver.Config
import zenvilor.com.skymdm.skyserver.LocationService

class CheckWhitelistAppWorker(ctx: Context, params: WorkerParameters): Worker(ctx, params) {

    companion object {
        private val TAG = MyApplication.TAG + CheckWhitelistAppWorker::class.java.simpleName + "-->{}"

        private const val UNIQUE_WORK_NAME = "CheckWhitelistApp"

        /**
         * Returns without scheduling until enrollment is complete for the current mode: mdmType 0
         * requires post_prov_done, and any other value requires workProfileReady.
         */
        fun enque() {
            Util.getlogger().debug(TAG, "enque: mdmType:${Config.info.mdmType}, workProfileReady:${Config.info.workProfileReady}${Util.getCurrentUserInfo()}")
            if (Config.info.mdmType == 0) {
                if (!Config.info.post_prov_done) {
                    Util.getlogger().debug(TAG, "enroll not complete, return.")
                    return
                }
            } else {
                if (!Config.info.workProfileReady) {
                    Util.getlogger().debug(TAG, "dual mode enroll not complete, return.")
                    return
                }
            }


            val workRequest = OneTimeWorkRequestBuilder<CheckWhitelistAppWorker>()
                    .build()

            // Cancelling the named work and then enqueuing with REPLACE makes each call supersede
            // any earlier pending run, so only one check stays queued.
            WorkManager.getInstance().cancelUniqueWork(UNIQUE_WORK_NAME)

            WorkManager.getInstance()
                    .beginUniqueWork(UNIQUE_WORK_NAME, ExistingWorkPolicy.REPLACE, workRequest)
                    .enqueue()
        }
    }

    private val admin: ComponentName
    private val appContext: Context
    /**
     * Resolved on first use in doWork, from the application context rather than the worker's own
     * ctx.
     */
    val dpm: DevicePolicyManager by lazy { MyApplication.applicationContext().devicePolicyManager }

    init {
        admin = DeviceAdminReceiver.getComponentName(MyApplication.applicationContext())
        appContext = MyApplication.applicationContext()
    }


    override fun doWork(): Result {
        Util.getlogger().debug(TAG, "doWork: ${Util.getCurrentUserInfo()}")
        // The lists are read once at the start, so changes made to Config.info during this run are
        // not seen.
        val hiddenApps = Config.info.hidelistApps
        val blacklistApps = Config.info.installableBlacklistApps
        val sdk23WhitelistApps = Config.info.installableSDK23Apps
        val whitelistApps = Config.info.installableWhitelistApps

        // Hiding and suspension share one try block: an exception on one entry skips the remaining
        // entries and the suspension step, but the uninstall scan below still runs.
        try {
            hiddenApps.split(";")
                .forEach {
                    // runOnUiThread only posts the call, so appInstalled with -1 runs later on the
                    // main thread while hiding continues here.
                    appContext.runOnUiThread { InHouseAppActivity.appInstalled(it, -1) }
                    dpm.setApplicationHidden(admin, it, true)
                }

            // Needs API 24 (N) or later; apps are suspended when getWorkProfileState returns -1
            // and unsuspended for any other value.
            if (Util.isWorkProfileInManagedDevice() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val suspend = Util.getWorkProfileState() == -1
                Util.suspendApps(suspend)
            }

        } catch (e: Exception) {
            Util.getlogger().error(TAG, e)
        }


        // With an empty whitelist the whole scan is skipped, so blacklist entries are not acted on
        // either.
        if (whitelistApps.isEmpty()) {
            return Result.success()
        }

        val allInstalledApp = appContext.packageManager.getInstalledApplications(0)

        try {
            allInstalledApp.forEach {
                // Only user-installed apps are candidates; system apps, updated system apps and
                // this app's own package are never uninstalled here.
                if (it.flags and ApplicationInfo.FLAG_SYSTEM == 0
                    && it.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP == 0
                    && it.packageName != appContext.packageName) {

                    // This local function captures the current ApplicationInfo. Its event message
                    // is the package name followed directly by the result, e.g. "com.example.app"
                    // with result 0 gives "com.example.app0".
                    fun uninstallApp(): Int {
                        val uninstallResult = AppUninstallerWorker.uninstallApp(it.packageName)

                        insertEventData(
                            DeviceEventUtil.CHECK_WHITE_LIST_APP,
                            DeviceEventUtil.getEventType(DeviceEventUtil.CHECK_WHITE_LIST_APP),
                            "${it.packageName}$uninstallResult")

                        Util.getlogger().debug(TAG, "uninstall : ${it.packageName}, result : $uninstallResult")
                        return uninstallResult
                    }

                    // The lists are ";"-separated strings and each entry must end with ";" to
                    // match, the last one included; a whole entry matches, not the end of a
                    // longer name. The blacklist is checked first, so it wins over the whitelist.
                    if ((";" + blacklistApps).contains(";" + it.packageName + ";")) { // in blacklist >> uninstall
                        Util.getlogger().debug(TAG, "blacklist found : ${it.packageName}")
                        uninstallApp()
                    } else if ((";" + whitelistApps).contains(";" + it.packageName + ";")) { // in whiltlist >> check sdk
                        // A whitelisted app stays if it targets API 23 (M) or later, or if it is
                        // in the SDK 23 waiver list; a whitelisted app targeting 22 that is not in
                        // that list is uninstalled.
                        if (it.targetSdkVersion >= Build.VERSION_CODES.M // high than equal last >> ignore
                            || (";" + sdk23WhitelistApps).contains(";" + it.packageName + ";")) {
                            return@forEach
                        } else {
                            Util.getlogger().debug(TAG, "not wavied below sdk 23 found : ${it.packageName}")
                            uninstallApp()
                        }
                    } else {
                        // Apps in neither list are uninstalled.
                        uninstallApp()
                    }
                }
            }

        } catch (ex: Exception) {
            // One failure ends the scan for all remaining apps; the exception message, or "" when
            // it is null, is recorded as an event.
            insertEventData(DeviceEventUtil.CHECK_WHITE_LIST_APP, DeviceEventUtil.getEventType(DeviceEventUtil.CHECK_WHITE_LIST_APP), ex.message ?: "")
        }

        // Success is returned even after failures, so WorkManager does not retry.
        return Result.success()
    }



    /**
     * Sets isEmployeeOwned to 1 when the app is not device owner, else 0. With a last location it
     * stores longitude, latitude, fix time and "g" for the gps provider or "n" for any other;
     * without one it stores 0.0, 0.0, "null" and -1. Every insert is followed by scheduling
     * UploadDeviceEventWorker.
     */
    private fun insertEventData(name: String, eventType: Int, message: String, messageId: String = "", param: String = "") {
        val dao = SkyDatabase.getDatabase(appContext).deviceEventDao()
        var isEmployeeOwned = 0
        if (!Util.isDeviceOwner(appContext)) {
            isEmployeeOwned = 1
        }

        val lastLocation = LocationService.lastLocationData
        val currentTime = System.currentTimeMillis()

        if (lastLocation != null) {
            if (lastLocation.provider == "gps") {
                dao.insertDeviceEvent(DeviceEventTable(isEmployeeOwned, currentTime, messageId, name, eventType, message, param, zenvilor.com.skymdm.skyserver.Util.getIp(appContext), Config.info.policyId, Config.info.policyVersion, lastLocation.longitude, lastLocation.latitude, "g", lastLocation.time))
            } else {
                dao.insertDeviceEvent(DeviceEventTable(isEmployeeOwned, currentTime, messageId, name, eventType, message, param, zenvilor.com.skymdm.skyserver.Util.getIp(appContext), Config.info.policyId, Config.info.policyVersion, lastLocation.longitude, lastLocation.latitude, "n", lastLocation.time))
            }
        } else {
            dao.insertDeviceEvent(DeviceEventTable(isEmployeeOwned, currentTime, messageId, name, eventType, message, param, zenvilor.com.skymdm.skyserver.Util.getIp(appContext), Config.info.policyId, Config.info.policyVersion, 0.0, 0.0, "null", -1))
        }

        UploadDeviceEventWorker.enque()
    }
}
