/*
 * Schedules and runs a background check of whether one managed app needs an update. The
 * companion's enque serializes a pending-install row to JSON, puts it in the work input, and
 * queues a one-time request that needs a network connection. enqueByPackageName first creates and
 * stores that row for a package that has none. doWorkImpl reads the row back and asks the server
 * for the app's info. It then compares the server's version code with the installed one and either
 * deletes the pending row or updates it and requests a download.
 */
package zenvilor.com.skymdm.skyserver.workers

import android.content.Context

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.google.gson.Gson

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import retrofit2.HttpException

import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.R
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.db.PendingInstallAppTable
import zenvilor.com.skymdm.db.SkyDatabase
import zenvilor.com.skymdm.skyserver.AppInstallManager
import zenvilor.com.skymdm.skyserver.Config
import zenvilor.com.skymdm.skyserver.SkyApiService

class CheckUpdateAppWorkerV2 (ctx: Context, params: WorkerParameters) : SkyWorker(ctx, params)  {

    companion object {

        private val TAG = "${MyApplication.TAG}CheckUpdateAppWorkerV2-->{}"

        val APK_CHECK_UPDATE_UNIQUE_NAME = "check_apk_update"

        private val DPC_CHECK_UPDATE_UNIQUE_NAME = "check_dpc_apk_update"

        val KEY_APP_OBJECT = "KEY_APP_OBJECT"
        val KEY_APP_ROW_ID = "KEY_APP_ROW_ID"
        val KEY_APP_NAME = "KEY_APP_NAME"
        val KEY_PACKAGE_NAME = "KEY_PACKAGE_NAME"
        private val KEY_APP_VERSION_CODE = "KEY_APP_VERSION_CODE"
        val KEY_DOWNLOAD_OBJECT = "KEY_DOWNLOAD_OBJECT"

        // this method pushes the app into worker queue ...
        fun enque(app:PendingInstallAppTable? = null, duration:Long = -1) {
            Util.getlogger().debug(TAG, "enque")

            // With no app, the input has no KEY_APP_OBJECT, so doWorkImpl falls back to a
            // KEY_PACKAGE_NAME input.
            val appStr = if (app != null) {
                Gson().toJson(app)
            } else {
                null
            }

            val inputData = Data.Builder().apply {
                if (appStr != null) putString(KEY_APP_OBJECT, appStr)
            }.build()

            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

            val workManager = WorkManager.getInstance()
            val context = MyApplication.applicationContext()

            val requestBuilder = OneTimeWorkRequestBuilder<CheckUpdateAppWorkerV2>()
                    .setConstraints(constraints)
                    .setInputData(inputData)

            // the delay only applies when running as device owner
            if (duration > 0) {
                Util.getlogger().debug(TAG, "execute after ${duration} minutes.")
                // The delay is set only when duration is positive and the app is device owner. For
                // example, duration 30 as device owner waits 30 minutes. In every other case the
                // work runs as soon as the network is connected.
                if (Util.isDeviceOwner(context)) {
                    requestBuilder.setInitialDelay(duration, TimeUnit.MINUTES)
                }
            }

            // Every request shares one unique name, and APPEND queues each new request behind
            // those still pending, so checks run one after another instead of replacing each
            // other.
            workManager.beginUniqueWork(APK_CHECK_UPDATE_UNIQUE_NAME, ExistingWorkPolicy.APPEND,
                    requestBuilder.build()).enqueue()
        }
        fun enqueByPackageName(packageName: String, duration:Long = -1) {
            Util.getlogger().debug(TAG, "enqueByPackageName")

            val pendingInstallAppDao = SkyDatabase.getDatabase(MyApplication.applicationContext()).pendingInstallAppDao()
            // An existing row means the package is already pending, so the method returns without
            // storing or queueing it a second time.
            var row = pendingInstallAppDao.getByPackageName(packageName, false)
            if (row != null) {
                Util.getlogger().debug(TAG, "enqueByPackageName app in database already ... quit.")
                return
            }

            // this app's own package is marked as the DPC.
            val app = PendingInstallAppTable(pkgName = packageName,
                    isDpc = MyApplication.applicationContext().packageName == packageName)
            pendingInstallAppDao.insertApp(app)

            // The row is read back after insertion so that the serialized copy holds the stored
            // row, including its id, which doWorkImpl passes to deleteById.
            row = pendingInstallAppDao.getByPackageName(packageName, false)

            enque(row)
        }
    }

    override fun doWorkImpl(): Result {
        Util.getlogger().debug(TAG, "doWorkImpl")

        // The default is retry. blockingSubscribe keeps this method waiting until one of the
        // callbacks has overwritten myResult.
        var myResult = Result.retry()

        val api = SkyApiService.instance
        // An empty device id is sent when the enrollment response has none.
        val deviceId = Config.info.enrollResponse.skyDeviceId ?: ""

        val appStr = inputData.getString(KEY_APP_OBJECT)

        // Without a serialized row, a row for the KEY_PACKAGE_NAME input carries the update.
        val appDb = if (!appStr.isNullOrEmpty()) { Gson().fromJson(appStr, PendingInstallAppTable::class.java) } else { PendingInstallAppTable(pkgName = inputData.getString(KEY_PACKAGE_NAME)) }

        // The row's pkgName is used first, and the KEY_PACKAGE_NAME input only when that is null
        // or empty.
        val packageName = if (!appDb?.pkgName.isNullOrEmpty()) { appDb!!.pkgName } else { inputData.getString(KEY_PACKAGE_NAME) }

        // Without a package name there is nothing to query, so the work ends as failure and is not
        // retried.
        if (packageName == null || packageName.isEmpty()) {
            return Result.failure()
        }

        val context = MyApplication.applicationContext()
        val pendingInstallAppDao = SkyDatabase.getDatabase(context).pendingInstallAppDao()

        api.getAppInfo(deviceId, null, packageName)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .blockingSubscribe({ appInfo ->
                val packageInfo = Util.getPackageInfo(packageName)

                // -1 stands for "not installed", so any positive server version counts as newer.
                // For example, with a server version of 5 and no installed package, -1 < 5 and a
                // download is scheduled.
                val versionCode = packageInfo?.versionCode ?: -1

                Util.getlogger().debug(TAG, "app_info: $packageName current: ${versionCode}, download_version: ${appInfo.app_version.versionCode}, db_id: ${appDb?.id}")

                // there is no download url in the returned app record.
                if (appInfo.download_url.isNullOrEmpty()) {
                    Util.getlogger().debug(TAG, "app: $packageName download_url is empty")

                    // remove the pending db record
                    pendingInstallAppDao.deleteById(if (appDb != null && appDb.id != null) {
                        // When the row has no id, -1 is passed instead.
                        appDb.id!!
                    } else {
                        -1
                    })

                    // The failure broadcast is sent only when the server reports a positive
                    // version code. Otherwise the row is deleted without any notice.
                    if (appInfo.app_version.versionCode > 0) { // a valid app ...
                        AppInstallerWorkerV2.sendAppInstalledFailedBroadcast(
                            appDb?.name,
                            appDb?.pkgName, R.string.install_url_error)
                    }
                }
                // there is a download url in the returned app record.
                else {
                    // For example, installed 12 and server 12: the row is deleted and nothing is
                    // downloaded. Installed 12 and server 13: the else branch runs.
                    if (versionCode >= appInfo.app_version.versionCode) {
                        Util.getlogger().debug(TAG, "version (${appInfo.app_version.versionCode}) is not greater than installed version (${versionCode}), db_id: ${appDb?.id}")

                        // remove the pending db record
                        pendingInstallAppDao.deleteById(if (appDb != null && appDb.id != null) {
                            appDb.id!!
                        } else {
                            -1
                        })

                    } else if (versionCode < appInfo.app_version.versionCode) {
                        // the version in the returned app db record is greater than the installed app db version code, schedule to download the app.
                        appDb?.apply {
                            this.versionCode = appInfo.app_version.versionCode
                            download_url = appInfo.download_url
                            download_url_cached = AppInstallManager.getTempFile(context, appInfo.download_url)
                            name = appInfo.name
                            appInfoReceived = true
                        }

                        // The row is saved with the new version, URL and temp-file path before the
                        // download is requested, so the stored record matches what requestDownload
                        // receives.
                        pendingInstallAppDao.updateApp(appDb!!)

                        // 立刻开始下载
                        MyApplication.instance?.appInstallManager?.requestDownload(appDb!!)
                    }
                }

                // Success is set on every onNext path, including the ones that only delete the
                // row.
                myResult = Result.success()
            },
            { error ->
                error.printStackTrace()

                // The parsed server error response is passed to isApiTokenExpired before the
                // result is decided.
                isApiTokenExpired(zenvilor.com.skymdm.skyserver.Util.getSkyErrorResponse(error))

                val errorMsg = zenvilor.com.skymdm.skyserver.Util.convertSkyApiOnErrorObjectToStr(error)
                Util.getlogger().error(TAG, "errorMsg: $errorMsg")

                myResult = Result.retry()

                // A 404 is taken as an unimplemented API and counted as success, so the check is
                // not retried. Any other error leaves the result as retry.
                if (error is HttpException && error.code() == 404) {
                    Util.getlogger().info(TAG, "API_NOT_IMPL_WAIVED ... skip.")

                    // the server does not implement the api, so the check is skipped.
                    myResult = Result.success()
                }
            })

        // This holds the value set by whichever callback ran, or retry if neither did.
        return myResult
    }
}
