/*
 * Fetches the store layout from the server on a worker thread, saves each app to the local
 * database and sorts the apps into three shared lists by comparing version codes against the
 * installed packages, then shows the list fragment. The companion's static callbacks take a
 * package name and a numeric state, change the matching list entries in place, write the new state
 * to the database, refresh the fragment adapter and send a local "appInstall" broadcast. The same
 * item objects sit in several lists, so a change made through one list shows in the others.
 * getAppList blocks its caller until the request finishes. On an expired token it retries after
 * one second; any other error shows a dialog that closes the screen.
 */
package zenvilor.com.skymdm

import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.google.gson.Gson
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlin.concurrent.thread
import retrofit2.HttpException
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.db.AppInfoDao
import zenvilor.com.skymdm.db.AppInfoTable
import zenvilor.com.skymdm.db.SkyDatabase
import zenvilor.com.skymdm.skyserver.AppStoreModels
import zenvilor.com.skymdm.skyserver.Config
import zenvilor.com.skymdm.skyserver.SkyApiService
import zenvilor.com.skymdm.skyserver.SkyModels
import zenvilor.com.skymdm.skyserver.Util as SkyUtil

/**
 * Hosts the in-house app fragment and owns the shared app lists that the package-event callbacks
 * update.
 */
class InHouseAppActivity : AppCompatActivity(), View.OnClickListener {

    private lateinit var btnCallback: ImageButton
    /**
     * Application context, used for the package manager and the device-owner check, so no
     * reference to the activity is kept.
     */
    private var context: Context = MyApplication.applicationContext()

    companion object {

        private val TAG = "${MyApplication.TAG}InHouseAppActivity-->{}"
        // Shared by the fragment and the static callbacks. They are filled by getAppList and
        // classifyInstalledApps and changed in place when packages are installed, downloaded or removed.
        var allAppList: MutableList<AppStoreModels.StoreAppInfo> = arrayListOf()
            private set
        var installedAppList: MutableList<AppStoreModels.StoreAppInfo> = arrayListOf()
            private set
        var updateAppList: MutableList<AppStoreModels.StoreAppInfo> = arrayListOf()
            private set
        // Built once with the companion from the application context. The static callbacks use it
        // directly, and onCreate passes it to getAppList.
        private val appInfoDao = SkyDatabase.getDatabaseWithMainThread(MyApplication.applicationContext()).appInfoDao()

        // Upserts each app by package name. A new package gets a full row. An existing one gets
        // only its id, name, icon, version string and code, description, download url and
        // screenshots rewritten, so its stored state and other columns are kept. Screenshots and
        // permissions are stored as the toString() text of their lists.
        fun insertData(appInfoDao: AppInfoDao, appInfo: AppStoreModels.StoreLayout) {

            for (app in appInfo.layout.apps) {

                val allAppInfo = AppInfoTable(
                        appInfo.deviceMode,
                        appInfo.layout.version,
                        app.app_id,
                        app.name,
                        app.icon,
                        app.minAndroidSdkVersion,
                        app.app_version.versionString,
                        app.app_version.versionCode,
                        app.version,
                        app.pkgName,
                        app.description,
                        app.download_url,
                        app.screenshots.toString(),
                        app.permissions.toString(),
                        app.support_manage_configurations,
                        app.website,
                        app.email,
                        app.state,
                        app.progress
                )

                if (appInfoDao.loadAppPkgName(app.pkgName) == null) {
                    appInfoDao.insertAppInfo(allAppInfo)
                } else {
                    appInfoDao.updateAppInfo(app.pkgName, app.app_id, app.name, app.icon, app.app_version.versionString, app.app_version.versionCode, app.description, app.download_url, app.screenshots.toString())
                }
            }
        }

        // Reads the stored state for a package and converts the DAO result to Int.
        fun selectStateData(appInfoDao: AppInfoDao, pkgName: String): Int {
            return appInfoDao.selectAppState(pkgName).toInt()
        }

        fun updateStateData(appInfoDao: AppInfoDao, pkgName: String, state: Int) {
            appInfoDao.updateState(pkgName, state)
        }

        fun selectVersionCodeData(appInfoDao: AppInfoDao, pkgName: String): Int {
            return appInfoDao.loadAppVersionCode(pkgName).toInt()
        }

        // Handles an install event. With appState 0 it reads the installed version code and
        // compares it with the version code stored in the database, not the item's own field.
        // Example: stored 12, installed 10, item state 2 gives state 3, and the item is added to
        // both installedAppList and updateAppList. With any other appState, an item in state 1 or
        // 2 becomes 1 and any other item becomes 3. Only the allAppList pass writes the state to
        // the database.
        fun appInstalled(pkgName: String, appState: Int) {
            val intent = Intent("appInstall")

            //清单列表
            for (item in allAppList) {
                if (!item.pkgName.contentEquals(pkgName)) {
                    continue
                }

                if (appState == 0) {
                    val pm = MyApplication.applicationContext().packageManager
                    // getPackageInfo throws NameNotFoundException for a package that is not
                    // installed, and nothing here catches it.
                    val pInfo = pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES)
                    val pkgVersionCode = pInfo.longVersionCode
                    // The item is added to the other lists only when its state was 1 or 2 before
                    // this event. Items that were already classified are not added twice.
                    if (item.state == 1 || item.state == 2) {
                        installedAppList.add(item)
                    }
                    Util.getlogger().debug(TAG, "db: ${selectVersionCodeData(appInfoDao, pkgName)} pkgVersionCode = $pkgVersionCode")
                    if (selectVersionCodeData(appInfoDao, pkgName) > pkgVersionCode) {
                        if (item.state == 1 || item.state == 2) {
                            updateAppList.add(item)
                        }
                        item.state = 3

                    } else {
                        item.state = 0
                    }
                } else if (item.state == 1 || item.state == 2) {
                    item.state = 1
                } else {
                    item.state = 3
                }

                Util.getlogger().debug(TAG, "allAppList state = $appState ${item.state}")
                updateStateData(appInfoDao, item.pkgName, item.state)
                intent.putExtra("appState", item.state)
                // Only the first entry with this package name is changed in each list. The
                // appState extra is overwritten by each later list that matches, so the value from
                // the last matching list is the one sent.
                break
            }

            //已安装列表
            for (item in installedAppList) {
                if (!item.pkgName.contentEquals(pkgName)) {
                    continue
                }

                if (appState == 0) {
                    val pm = MyApplication.applicationContext().packageManager
                    val pInfo = pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES)
                    val pkgVersionCode = pInfo.longVersionCode
                    if (selectVersionCodeData(appInfoDao, pkgName) > pkgVersionCode) {
                        item.state = 3
                    } else {
                        item.state = 0
                    }
                } else {
                    item.state = 3
                }

                Util.getlogger().debug(TAG, "installedAppList state = $appState ${item.state}")
                intent.putExtra("appState", item.state)
                break
            }

            //可更新列表
            for (item in updateAppList) {
                if (!item.pkgName.contentEquals(pkgName)) {
                    continue
                }

                if (appState == 0) {
                    val pm = MyApplication.applicationContext().packageManager
                    val pInfo = pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES)
                    val pkgVersionCode = pInfo.longVersionCode
                    if (selectVersionCodeData(appInfoDao, pkgName) > pkgVersionCode) {
                        item.state = 3
                    } else {
                        item.state = 0
                        // The loop breaks right after this removal, so the iterator is not used
                        // after the list changes.
                        var index = updateAppList.indexOf(item)
                        updateAppList.removeAt(index)
                    }
                } else {
                    item.state = 3
                }

                Util.getlogger().debug(TAG, "updateAppList state = $appState ${item.state}")
                intent.putExtra("appState", item.state)
                break
            }
            // The fragment redraws from the shared lists. If getLocalBroadcastManager returns
            // null, no broadcast is sent.
            InHouseAppFragment.adapterDataChange()
            AppInfoActivity.getLocalBroadcastManager()?.sendBroadcast(intent)
        }

        // Handles a download event. appState 1 sets state 2 and any other value sets state 4, in
        // each list that holds the package, and every pass writes that state to the database. The
        // broadcast carries no state extra.
        fun appDownloading(pkgName: String, appState: Int) {
            val intent = Intent("appInstall")
            for (item in allAppList) {
                if (!item.pkgName.contentEquals(pkgName)) {
                    continue
                }

                if (appState == 1) {
                    item.state = 2
                } else {
                    item.state = 4
                }
                updateStateData(appInfoDao, item.pkgName, item.state)
                Util.getlogger().debug(TAG, "allAppList state = $appState ${item.state}")
                break
            }

            for (item in installedAppList) {
                if (!item.pkgName.contentEquals(pkgName)) {
                    continue
                }

                if (appState == 1) {
                    item.state = 2
                } else {
                    item.state = 4
                }
                updateStateData(appInfoDao, item.pkgName, item.state)
                Util.getlogger().debug(TAG, "installedAppList state = $appState ${item.state}")
                break
            }

            for (item in updateAppList) {
                if (!item.pkgName.contentEquals(pkgName)) {
                    continue
                }

                if (appState == 1) {
                    item.state = 2
                } else {
                    item.state = 4
                }
                updateStateData(appInfoDao, item.pkgName, item.state)
                Util.getlogger().debug(TAG, "updateAppList state = $appState ${item.state}")
                break
            }

            InHouseAppFragment.adapterDataChange()
            AppInfoActivity.getLocalBroadcastManager()?.sendBroadcast(intent)
        }

        // Acts only when appState is 1. The allAppList entry goes back to state 1 and is saved,
        // and the package is dropped from installedAppList and updateAppList. With any other
        // appState nothing changes, but the adapter is still refreshed and the broadcast is still
        // sent.
        fun appUninstalled(pkgName: String, appState: Int) {
            val intent = Intent("appInstall")
            for (item in allAppList) {
                if (!item.pkgName.contentEquals(pkgName) || appState != 1) {
                    continue
                }

                item.state = 1
                Util.getlogger().debug(TAG, "allAppList state = $appState ${item.state}")
                updateStateData(appInfoDao, item.pkgName, item.state)
                break
            }

            for (item in installedAppList) {
                if (!item.pkgName.contentEquals(pkgName) || appState != 1) {
                    continue
                }
                var index = installedAppList.indexOf(item)
                installedAppList.removeAt(index)
                break
            }

            for (item in updateAppList) {
                if (!item.pkgName.contentEquals(pkgName) || appState != 1) {
                    continue
                }

                var index = updateAppList.indexOf(item)
                updateAppList.removeAt(index)
                break
            }
            InHouseAppFragment.adapterDataChange()
            AppInfoActivity.getLocalBroadcastManager()?.sendBroadcast(intent)
        }
    }

    /**
     * Empties the shared lists in place, so holders of these instances see them empty too.
     */
    private fun dataClear() {
        allAppList.clear()
        installedAppList.clear()
        updateAppList.clear()
    }

    /**
     * errorMsg is built from the error's type but only decides which text is shown. A null or
     * empty message gives app_list_null, and anything else gives the generic store_error_msg. For
     * example, displayErrorMessage("") shows app_list_null.
     */
    private fun displayErrorMessage(error: Any?) {
        var errorMsg: String? = null
        if (error is HttpException) {
            // The error body's buffer is cloned before it is read as UTF-8, so reading it does not
            // consume the response buffer.
            errorMsg = SkyUtil.formatErrorResponseStr(SkyUtil.errorJsonFromString(error.response()?.errorBody()?.source()?.buffer?.clone()?.readUtf8()))
        } else if (error is SkyModels.ErrorResponse) {
            errorMsg = "${error.errorMesage} (${error.errorCode}).}"
        } else if (error is Exception) {
            errorMsg = error.message
        } else if (error is String) {
            errorMsg = error
        }

        val dialogMessage = if (errorMsg.isNullOrEmpty()) {
            getString(R.string.app_list_null)
        } else {
            getString(R.string.store_error_msg)
        }

        // Called from the worker thread that runs getAppList, so the dialog is built on the UI
        // thread.
        runOnUiThread {
            val dialog = MaterialDialog(this@InHouseAppActivity)
                .title(R.string.app_error_title)
                .message(text = dialogMessage)
                .positiveButton(android.R.string.ok) {
                    // Confirming the dialog leaves the screen. Touching outside cannot dismiss it,
                    // so the user must press OK.
                    onBackPressed()
                }
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
        }
    }

    /**
     * Requests the layout for the enrolled device id and sends "0" when this app is device owner,
     * otherwise "1". blockingSubscribe holds the calling thread until the request succeeds or
     * fails, which is why onCreate starts it inside thread {}.
     */
    fun getAppList(appInfoDao: AppInfoDao) {
        SkyApiService.instance.getStoreLayout(Config.info.enrollResponse.skyDeviceId, if (Util.isDeviceOwner(context)) "0" else "1")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .blockingSubscribe(
                { res ->
                    val str = res.string()
                    val layout = Gson().fromJson(str, AppStoreModels.StoreLayout::class.java)

                    // Lists are rebuilt only when the server returns at least one app. A null or
                    // empty app list goes to the error dialog with an empty message.
                    if (!layout.layout.apps.isNullOrEmpty()) {
                        // Old lists are cleared before classifyInstalledApps refills them. allAppList is
                        // then replaced by the server's list instance rather than filled.
                        dataClear()
                        allAppList = layout.layout.apps
                        // insertData runs before classifyInstalledApps so that each package
                        // already has a row when classifyInstalledApps reads and writes its stored
                        // state.
                        InHouseAppActivity.insertData(appInfoDao, layout)
                        classifyInstalledApps(appInfoDao, layout.layout.apps)

                        supportFragmentManager.fragments.clear()
                        // The fragment is added only after the lists are filled, so its first draw
                        // sees the new data.
                        supportFragmentManager.beginTransaction().add(R.id.sample_content_fragment, InHouseAppFragment()).commit()
                    } else {
                        displayErrorMessage("")
                    }
                }
            ) {

                // When the token has expired, the method calls itself again after one second. It
                // keeps retrying for as long as each attempt reports an expired token, and every
                // retry blocks the same thread.
                val isTokenExpired = SkyUtil.isApiTokenExpired(SkyUtil.getSkyErrorResponse(it))
                val errorMsg = SkyUtil.convertSkyApiOnErrorObjectToStr(it)
                Util.getlogger().error(TAG, "errorMsg: $errorMsg")
                if (isTokenExpired) {
                    Thread.sleep(1000)
                    getAppList(appInfoDao)
                } else {
                    displayErrorMessage(it)
                }
            }
    }

    /**
     * TargetApi P matches the use of longVersionCode. The parameter hides the companion's
     * allAppList, but getAppList passes that same instance. An installed package whose server
     * versionCode is higher gets state 3 and joins updateAppList. Otherwise it gets state 0.
     * Either way it joins installedAppList. A lookup that throws marks the app 1. For example,
     * server 5 and installed 5 gives state 0.
     */
    @TargetApi(Build.VERSION_CODES.P)
    private fun classifyInstalledApps(appInfoDao: AppInfoDao, allAppList: ArrayList<AppStoreModels.StoreAppInfo>) {
        val pm = context.packageManager
        for (item in allAppList) {
            try {
                val installedPkgInfo = pm.getPackageInfo(item.pkgName, PackageManager.GET_ACTIVITIES)
                Util.getlogger().debug(TAG, "installedPkgInfo.longVersionCode= ${installedPkgInfo.longVersionCode}")
                if (item.app_version.versionCode > installedPkgInfo.longVersionCode) {
                    item.state = 3
                    updateAppList.add(item)
                } else {
                    item.state = 0
                }
                installedAppList.add(item)
                Util.getlogger().debug(TAG, "isExistPackage true")
            } catch (e: Exception) {
                item.state = 1
            }

            // A stored state of 2 or 4 is kept in the database even though the in-memory item is
            // reset. Every other stored state is replaced by the state just computed.
            val state = selectStateData(appInfoDao, item.pkgName)
            if (state != 2 && state != 4) {
                updateStateData(appInfoDao, item.pkgName, item.state)
            }
            Util.getlogger().debug(TAG, "allAppList state = ${item.state}")
        }
        // Logged once after the loop, whatever the results were.
        Util.getlogger().debug(TAG, "isExistPackage false")
    }


    /**
     * Only the callback button is handled. It returns to the previous screen.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.app_store_callback -> {
                onBackPressed()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inhouse_app)
        btnCallback = findViewById(R.id.app_store_callback)
        btnCallback.setOnClickListener(this)
        // The default action bar is hidden before the layout's toolbar is set as the support
        // action bar.
        supportActionBar?.hide()
        setSupportActionBar(findViewById(R.id.toolbar))

        // On a restored instance nothing is fetched. The shared lists keep whatever the companion
        // still holds.
        if (savedInstanceState != null) {
            return
        } else {
            MyApplication.getInstance()?.glideReplaceConnect()
            // Run on a plain thread because getAppList blocks until the network call completes.
            thread {
                getAppList(appInfoDao)
            }
        }
    }

}
