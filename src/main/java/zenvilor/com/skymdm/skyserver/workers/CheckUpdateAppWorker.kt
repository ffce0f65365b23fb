/*
 * Looks up store information for one package named in the input data and decides whether to queue
 * an install. The worker thread blocks on the RxJava lookup. When the store version is newer, or
 * when nothing is installed yet, the package name is added to the semicolon-separated
 * MyApplication.autoInstallApps list unless alreadyInstallApp is set. AppInstallerWorker is then
 * queued. Any successful lookup yields success. Errors yield retry, except HTTP 404, which is
 * treated as success.
 */
package zenvilor.com.skymdm.skyserver.workers

import android.content.Context

import androidx.work.WorkerParameters

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import retrofit2.HttpException

import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.skyserver.AppStoreModels
import zenvilor.com.skymdm.skyserver.Config
import zenvilor.com.skymdm.skyserver.SkyApiService
import zenvilor.com.skymdm.skyserver.Util as APIUtil

class CheckUpdateAppWorker(ctx: Context, params: WorkerParameters) : SkyWorker(ctx, params) {

    companion object {
        private val TAG = MyApplication.TAG + "CheckUpdateAppWorker-->{}"
        @JvmField val APK_CHECK_UPDATE_UNIQUE_NAME = "check_apk_update"
        private val DPC_CHECK_UPDATE_UNIQUE_NAME = "check_dpc_apk_update"
        /**
         * Input data keys; doWorkImpl reads the package name and the installed version code under
         * them.
         */
        private val KEY_PACKAGE_NAME = "KEY_PACKAGE_NAME"
        private val KEY_APP_VERSION_CODE = "KEY_APP_VERSION_CODE"

    }

    override fun doWorkImpl(): Result {
        Util.getlogger().debug(TAG, "doWorkImpl")

        val service = SkyApiService.instance
        // Falls back to an empty device id when enrollment gave none, so the request is still
        // sent.
        val deviceId = Config.info.enrollResponse.skyDeviceId?: ""

        val pkgName = inputData.getString(KEY_PACKAGE_NAME)
        // -1 when the input lacks a version code. The appVersionCode <= 0 branch treats that as not
        // installed.
        val appVersionCode = inputData.getInt(KEY_APP_VERSION_CODE, -1)

        // Starts as retry. blockingSubscribe returns only after one of its callbacks has
        // overwritten it, so the value is settled at the return.
        var myResult = Result.retry()
        service.getAppInfo(deviceId, null, pkgName)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .blockingSubscribe({ appInfo: AppStoreModels.StoreAppInfo ->
                    Util.getlogger().info(TAG, "success, package: $pkgName, $appVersionCode / ${appInfo.app_version.versionCode}")
                    val downloadUrl = appInfo.download_url
                    // With no download URL nothing is queued, yet the result below is still
                    // success.
                    if (downloadUrl.isNullOrEmpty()) {
                        Util.getlogger().error(TAG, "app: $pkgName download_url is empty")
                    } else if (appVersionCode < appInfo.app_version.versionCode) {
                        // Example: installed code 5 against store code 7 takes this branch.
                        // alreadyInstallApp decides only whether the name is recorded; the install
                        // is queued either way.
                        if (!MyApplication.alreadyInstallApp) {
                            if (!pkgName.isNullOrEmpty()) {
                                // install app
                                var installApps = MyApplication.autoInstallApps
                                // The list has the form "a;b;", so each name is appended together
                                // with its trailing separator.
                                if (installApps.isNullOrEmpty()) {
                                    installApps += "$pkgName;"
                                } else {
                                    // Splitting "a;b;" gives a, b and an empty entry, so contains
                                    // matches exact names and keeps duplicates out.
                                    if (!installApps.split(";").contains(pkgName)) {
                                        installApps += "$pkgName;"
                                    } else {
                                        Util.getlogger().debug(TAG, "already add $pkgName in installApps")
                                    }
                                }
                                MyApplication.autoInstallApps = installApps
                                Util.getlogger().debug(TAG, "install app = ${MyApplication.autoInstallApps}")
                            }
                        } else {
                            Util.getlogger().debug(TAG, "isEnrolled $pkgName not record record= ${MyApplication.autoInstallApps}")
                        }
                        // Queued whether or not the name was recorded above.
                        AppInstallerWorker.enque(appInfo.download_url, pkgName)
                    } else if (appVersionCode <= 0 && appInfo.app_version.versionCode == -1 && appInfo.app_version.versionString.isNotEmpty()) {
                        // initial no app install and get appinfo, then install it first
                        if (!MyApplication.alreadyInstallApp) {
                            // Reached when the input lacked a version (-1 or 0) and the store
                            // reports code -1 with a nonempty version string. Example: input -1,
                            // store -1 and "1.0" lands here, while store 3 would have matched the
                            // newer-version branch.
                            if (!pkgName.isNullOrEmpty()) {
                                // install app
                                var installApps = MyApplication.autoInstallApps
                                if (installApps.isNullOrEmpty()) {
                                    installApps += "$pkgName;"
                                } else {
                                    if (!installApps.split(";").contains(pkgName)) {
                                        installApps += "$pkgName;"
                                    } else {
                                        Util.getlogger().debug(TAG, "already add $pkgName in installApps")
                                    }
                                }
                                MyApplication.autoInstallApps = installApps
                                Util.getlogger().debug(TAG, "install app = ${MyApplication.autoInstallApps}")
                            }
                        } else {
                            Util.getlogger().debug(TAG, "isEnrolled $pkgName not record record= ${MyApplication.autoInstallApps}")
                        }
                        // Queued here too whether or not the name was recorded.
                        AppInstallerWorker.enque(appInfo.download_url, pkgName)
                    }
                    // Equal or older store versions also end here, so the work is not retried.
                    myResult = Result.success()
                }, { e: Throwable ->
                    isApiTokenExpired(APIUtil.getSkyErrorResponse(e))
                    // The token-expiry check above runs before the error text is built and logged.
                    val errorMsg = APIUtil.convertSkyApiOnErrorObjectToStr(e)
                    Util.getlogger().error(TAG, "errorMsg: $errorMsg")
                    // By default errors are retried, and WorkManager reschedules the work.
                    myResult = Result.retry()
                    // handle API exception: not implemented API is treated as success
                    if (e is HttpException) {
                        // A 404 means the server does not implement this API. It counts as success
                        // so the work stops retrying.
                        if (e.code() == 404) {
                            Util.getlogger().info(TAG, "API_NOT_IMPL_WAIVED ... skip.")
                            myResult = Result.success()
                        }
                    }
                })
        // Returns the value last set by whichever callback ran.
        return myResult
    }
}
