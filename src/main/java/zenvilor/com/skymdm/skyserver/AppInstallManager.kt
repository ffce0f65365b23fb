/*
 * Queues app package downloads with the Fetch library and reacts to each download's lifecycle
 * events. requestDownload turns a pending install row into a Request whose extras carry the row as
 * JSON, its row id, its name and its package, and whose group id reflects the kind of app. The
 * shared fetchListener reads those extras back. On completion it marks the row downloaded and
 * hands the decoded row to AppInstallerWorkerV2. Start and progress events broadcast progress, and
 * a FAILED download in one of the three groups is deleted and reported as a failed install.
 */
package zenvilor.com.skymdm.skyserver

import android.content.Context
import android.net.Uri
import com.google.gson.Gson
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchListener
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2.Status
import com.tonyodev.fetch2core.DownloadBlock
import com.tonyodev.fetch2core.MutableExtras
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.db.PendingInstallAppTable
import zenvilor.com.skymdm.db.SkyDatabase
import zenvilor.com.skymdm.skyserver.workers.AppInstallerWorkerV2
import zenvilor.com.skymdm.skyserver.workers.CheckUpdateAppWorkerV2

class AppInstallManager(private val appContext: Context) {
    /**
     * Resolved on first use by requestDownload or deleteGroup, so every AppInstallManager in the
     * process works on the same default Fetch instance.
     */
    val fetch: Fetch by lazy { Fetch.getDefaultInstance() }

    companion object{
        val TAG = MyApplication.TAG + "AppInstallManager-->{}"

        /**
         * Group ids tag requests by app kind, so onError can recognise this class's downloads and
         * deleteGroup can drop a whole kind at once; only this one is visible to other classes.
         */
        val DOWNLOAD_GROUP_ID_POLICY_APP = 10
        private val DOWNLOAD_GROUP_ID_DPC = 11
        private val DOWNLOAD_GROUP_ID_NORMAL = 12

        @Throws(IOException::class)
        fun getTempFile(context: Context, url: String): String? {
            // Returns null when the URL has no path segment; otherwise, for a URL ending in
            // app.apk, a file named with prefix app.apk, random digits and a .tmp suffix is
            // created in the cache directory.
            val filename = Uri.parse(url)?.lastPathSegment ?: return null
            val file = File.createTempFile(filename, null, context.cacheDir)
            return file.absolutePath
        }

        val fetchListener = object : FetchListener {
            override fun onAdded(download: Download) {
                logit("onAdded", download)

            }

            override fun onCompleted(download: Download) {
                // The value is -1 when the extras carry no row id, which requestDownload also
                // writes when app.id is null.
                val rowId: Int = download.extras.getInt(CheckUpdateAppWorkerV2.KEY_APP_ROW_ID, -1)
                logit("onCompleted", download)
                // Blocks the listener's callback thread until the database update and the worker
                // hand-off finish.
                runBlocking(Dispatchers.IO) {
                    val db = SkyDatabase.getDatabase(MyApplication.applicationContext())
                    //update pendding table
                    db.pendingInstallAppDao().updateDownloaded(rowId, true)
                    // JSON written by requestDownload; an empty default leaves app null, and the
                    // install step is skipped.
                    val appJson = download.extras.getString(CheckUpdateAppWorkerV2.KEY_APP_OBJECT, "")
                    var app: PendingInstallAppTable? = null
                    if (appJson.isNotEmpty()){
                        app = Gson().fromJson(appJson, PendingInstallAppTable::class.java)
                    }
                    if (app == null) {
                        Util.getlogger().debug(TAG, "onCompleted: but app object is null")
                        return@runBlocking
                    }

                    AppInstallerWorkerV2.enque(app, download)
                }
            }

            override fun onDeleted(download: Download) {
                logit("onDeleted", download)
            }

            override fun onDownloadBlockUpdated(
                download: Download,
                downloadBlock: DownloadBlock,
                totalBlocks: Int){
            }

            override fun onError(download: Download, error: Error, throwable: Throwable?){
                val appName = download.extras.getString(CheckUpdateAppWorkerV2.KEY_APP_NAME, "")
                // Uses the app name when present, else the package name, else the literal "app".
                val appNameOrPackage = appName.takeIf { appName.isNotEmpty() } ?: download.extras.getString(CheckUpdateAppWorkerV2.KEY_PACKAGE_NAME, "app")
                Util.getlogger().debug(TAG, "onError: ${appNameOrPackage}, status: ${download.status}, error: ${error.name}, retryCount:${download.autoRetryAttempts} maxRetry: ${download.autoRetryMaxAttempts}")
                // Only a download of this manager's groups in FAILED status is deleted and reported;
                // other errors, such as ones Fetch may still retry, are just logged. FileDownloadWorker
                // retries and reports its own downloads on the same Fetch instance.
                if (download.status == Status.FAILED && download.request.groupId in listOf(DOWNLOAD_GROUP_ID_POLICY_APP, DOWNLOAD_GROUP_ID_DPC, DOWNLOAD_GROUP_ID_NORMAL)) {
                    // Deleting here removes the failed entry, so it is not retried further under
                    // the same id.
                    Fetch.getDefaultInstance().delete(download.id)
                    AppInstallerWorkerV2.sendAppInstalledFailedBroadcast(appNameOrPackage, download.extras.getString(CheckUpdateAppWorkerV2.KEY_PACKAGE_NAME, "app"), message = error.name)
                }
            }

            override fun onPaused(download: Download) {
                logit("onPaused", download)
            }

            override fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long) {
                // Uses the same name fallback as onError.
                val appName = download.extras.getString(CheckUpdateAppWorkerV2.KEY_APP_NAME,  "").takeIf { it.isNotEmpty() } ?: download.extras.getString(CheckUpdateAppWorkerV2.KEY_PACKAGE_NAME, "app")
                Util.getlogger().debug(TAG, "onProgress: $appName ,progress: ${download.progress}")
                // The package argument is always null here, so progress broadcasts carry only the
                // name and percentage.
                AppInstallerWorkerV2.sendAppInstallProgressBroadcast(appName, null, download.progress)
            }

            override fun onQueued(download: Download, waitingOnNetwork: Boolean) {
                logit("onQueued", download)
            }

            override fun onRemoved(download: Download) {
                logit("onRemoved", download)
            }

            override fun onStarted(
                download: Download,
                downloadBlocks: List<DownloadBlock>,
                totalBlocks: Int
            ) {
                // Unlike the other handlers, this one falls back to an empty string rather than
                // "app" when both extras are absent.
                val appName = download.extras.getString(CheckUpdateAppWorkerV2.KEY_APP_NAME, "").takeIf{it.isNotEmpty()} ?: download.extras.getString(CheckUpdateAppWorkerV2.KEY_PACKAGE_NAME, "")
                logit("onStarted", download)
                AppInstallerWorkerV2.sendAppInstallProgressBroadcast(appName, null, download.progress)
            }

            override fun onWaitingNetwork(download: Download) {
                logit("onWaitingNetwork", download)
            }

            private fun logit( event: String, download: Download){
                val appName = download.extras.getString(CheckUpdateAppWorkerV2.KEY_APP_NAME, "").takeIf{it.isNotEmpty()} ?: download.extras.getString(CheckUpdateAppWorkerV2.KEY_PACKAGE_NAME, "app")
                Util.getlogger().debug(TAG, "${event}: ${appName}")
            }

        }
    }

    fun requestDownload(app: PendingInstallAppTable): Request? {
        Util.getlogger().debug(TAG, "requestDownload: ${app.download_url}")
        if ( app.download_url.isNullOrEmpty()){
            Util.getlogger().debug(TAG, "download_url is empty")
            return null
        }
        val deviceHashId = Config.info.deviceHashId
        // With a non-empty device hash, a URL like .../a.apk becomes .../a.apk?smi=<hash>; an
        // empty hash leaves the URL unchanged.
        val download_url = if (deviceHashId.length > 0)
        Uri.parse(app.download_url!!).buildUpon().appendQueryParameter("smi", deviceHashId).build().toString() else app.download_url!!
        // The second argument is the local file path, so download_url_cached must already be set,
        // or the !! throws.
        val request = Request(download_url, app.download_url_cached!!)

        val jsonApp = Gson().toJson(app)
        val extra = MutableExtras()
        extra.putString(CheckUpdateAppWorkerV2.KEY_APP_OBJECT, jsonApp)
        // The -1 sentinel matches the default that onCompleted reads back.
        extra.putInt(CheckUpdateAppWorkerV2.KEY_APP_ROW_ID, app.id?:-1)
        app.name?.takeIf { it.isNotEmpty() }?.let { extra.putString(CheckUpdateAppWorkerV2.KEY_APP_NAME, it) }
        app.pkgName?.takeIf { it.isNotEmpty() }?.let { extra.putString(CheckUpdateAppWorkerV2.KEY_PACKAGE_NAME, it) }
        request.extras = extra

        // The checks run in order, so an app flagged both as a policy app and as a DPC lands in
        // the policy group.
        if (app.isPolicyApp) {
            request.groupId = DOWNLOAD_GROUP_ID_POLICY_APP
        } else if (app.isDpc) {
            request.groupId = DOWNLOAD_GROUP_ID_DPC
        } else {
            request.groupId = DOWNLOAD_GROUP_ID_NORMAL
        }

        // 添加时间戳头部
        request.addHeader("X-SkyMdm-Time", (System.currentTimeMillis()/1000).toString())
        // The callbacks only log, so the request is returned even if enqueueing later fails.
        fetch.enqueue(request, { req ->
            Util.getlogger().debug(TAG, "enqueue okay")
        }) { error ->
            Util.getlogger().debug(TAG, "enqueue error: $error")
        }
        return request
    }

    /**
     * Removes every download with this group id, using the same values that requestDownload
     * assigns.
     */
    fun deleteGroup(groupId: Int) {
        fetch.deleteGroup(groupId)
    }
}
