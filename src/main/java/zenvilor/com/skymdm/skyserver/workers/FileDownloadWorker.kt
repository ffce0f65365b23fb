/*
 * Downloads one file with the shared Fetch instance inside a WorkManager worker, and blocks the
 * worker thread until that download finishes, is cancelled, fails for good, or cannot be enqueued.
 * doWork reads the source URL and package name from the input data and picks a temp file path in
 * the cache directory. It may add the device hash as a query parameter, enqueues the request, then
 * waits on a lock. The listener callbacks ignore events whose id differs from the stored request.
 * The ending callbacks fill the output builder and set released under the lock to wake doWork,
 * which returns success in every case and reports the outcome only through the output data keys.
 */
package zenvilor.com.skymdm.skyserver.workers

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchListener
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2core.DownloadBlock

import java.io.File

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.devicePolicyManager

import zenvilor.com.skymdm.DeviceAdminReceiver
import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.SkySignInActivity
import zenvilor.com.skymdm.common.Util.getlogger
import zenvilor.com.skymdm.skyserver.Config

class FileDownloadWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params),
        FetchListener {
    companion object {
        private val TAG = MyApplication.TAG + "FileDownloadWorker-->{}"

        private const val APK_INSTALLER_UNIQUE_NAME = "apk_installer"
        val APK_DOWNLOAD_GROUP_ID = 100
        /**
         * These names are the output data keys filled by createOutput; package_name is read as an
         * input key and also copied to the output.
         */
        val download_id = "download_id"
        val download_error = "download_error"
        val download_error_msg = "download_error_msg"
        val download_save_to = "download_save_to"
        val download_from = "download_from"
        val package_name = "package_name"

    }

    private val dpm by lazy {
        MyApplication.applicationContext().devicePolicyManager
    }
    private val admin = DeviceAdminReceiver.getComponentName(MyApplication.applicationContext())
    private val context = MyApplication.applicationContext()

    /**
     * The default instance is shared by the process, so this listener also receives events for
     * other downloads, which is why every callback compares ids with the stored request.
     */
    private val fetch: Fetch = Fetch.getDefaultInstance()
    private var request: Request? = null
    private val lock = java.lang.Object()
    // Set under lock with each notify, so a callback that comes before doWork waits is not lost
    private var released = false
    /**
     * Counts errors seen for this worker's request; it is compared in onError to decide between
     * retrying and giving up.
     */
    private var errorCount: Int = 0
    private var outputDataBuilder = Data.Builder()
    private var errorStop = false

    /**
     * The last path segment becomes the temp file prefix, and a null suffix gives ".tmp"; for
     * example ".../apps/a.apk" yields something like cacheDir/a.apk<random>.tmp. A URL with no
     * path segment returns null.
     */
    private fun getTempFile(context: Context, url: String?): String? {
        val filename = Uri.parse(url)?.lastPathSegment
        var f: File? = null
        if (filename !== null) {
            f = File.createTempFile(filename, null, context.cacheDir)
        }
        return f?.absolutePath
    }

    /**
     * Writes into the shared builder, so a later call overwrites earlier values; doWork only
     * builds the Data after being released.
     */
    fun createOutput(download: Download){
        outputDataBuilder
                .putInt(download_id, download.id)
                .putInt(download_error, download.error.value)
                .putString(download_save_to, download.file)
                .putString(download_from, download.url)
    }

    override fun doWork(): Result {
        val packageName: String? = inputData.getString(package_name)
        if (!packageName.isNullOrEmpty()) {
            outputDataBuilder.putString(package_name, packageName)
        }

        getlogger().debug(TAG, "start ${TAG} : $packageName  runAttemptCount: ${runAttemptCount}")

        // Removing before adding keeps this instance registered only once on the shared Fetch.
        this.fetch.removeListener(this)
        this.fetch.addListener(this)

        var url = inputData.getString("sourceUrl")
        if (url.isNullOrEmpty()) {

            getlogger().debug(TAG, "source error...")
            return Result.success(outputDataBuilder.build())
        }

        val file = getTempFile(context, url);
        if (file == null) {
            getlogger().debug(TAG, "file error...")
            return Result.success(outputDataBuilder.build())

        }

        val deviceHashId = Config.info.deviceHashId
        if (deviceHashId.isNotEmpty()) {
            val uri = Uri.parse(url)
            url = uri.buildUpon().appendQueryParameter("smi", deviceHashId).build().toString()
        }

        this.request = Request(url, file)
        getlogger().debug(TAG, "url= $url file= $file")

        // A local copy allows a smart cast, because request is a mutable property that callbacks
        // also read.
        val request = request
        if (request == null) {
            getlogger().debug(TAG, "request null ...")
            return Result.success(outputDataBuilder.build())
        }
        // Falls back to group 0 when the input has no such key.
        request.groupId = inputData.getInt("APK_DOWNLOAD_GROUP_ID", 0)

        // Sends the current Unix time in whole seconds.
        request.addHeader("X-SkyMdm-Time", (System.currentTimeMillis() / 1000).toString())

        this.fetch.enqueue(request,
                {
                    getlogger().debug(TAG, "enqueue okay")
                },
                {
                    // On enqueue failure no listener event will arrive, so the worker is released
                    // here with output holding at most the package name.
                    getlogger().debug(TAG, "enqueue error: $it")
                    synchronized(lock) {
                        released = true
                        lock.notifyAll()
                    }
                }
        )

        // Block until a listener callback for this request releases the lock
        synchronized(lock) {
            getlogger().debug(TAG, "lock waiting")
            // The loop guards against spurious wakeups, and checking released first covers a
            // callback that fired before this wait began.
            while (!released) lock.wait()
        }

        getlogger().debug(TAG, "lock released errorStop: $errorStop")

        return Result.success(outputDataBuilder.build())
    }

    override fun onAdded(download: Download) {

        if (this.request?.id == download.id) {
            getlogger().debug(TAG, "onAdded:  ${download.url}")
        }
    }

    override fun onCancelled(download: Download) {
        if (this.request?.id == download.id) {
            getlogger().debug(TAG, "onCancelled:  ${download.url}")
            // Unlike completion and the final error, this path does not remove the listener.
            createOutput(download)
            synchronized(lock) {
                released = true
                lock.notifyAll()
            }
        } else {
            getlogger().debug(TAG, "onCancelled, but this is not my request")

        }

    }

    override fun onCompleted(download: Download) {
        if (this.request?.id == download.id) {
            getlogger().debug(TAG, "onCompleted: ${download.url}")
            createOutput(download)
            // Unregisters before releasing, so this instance gets no further events once doWork
            // returns.
            this.fetch.removeListener(this)
            synchronized(lock) {
                released = true
                lock.notifyAll()
            }
        } else {
            getlogger().debug(TAG, "onCompleted: ${download.url}, but this is not my request")
        }


    }

    override fun onDeleted(download: Download) {
        if (this.request?.id == download.id) {
            getlogger().debug(TAG, "onDeleted: ${download.file}")
        } else {
            getlogger().debug(TAG, "onDeleted: ${download.url}, but this is not my request")

        }

    }

    override fun onDownloadBlockUpdated(download: Download, downloadBlock: DownloadBlock, totalBlocks: Int) {
    }

    override fun onError(download: Download, error: com.tonyodev.fetch2.Error, throwable: Throwable?) {

        if (this.request?.id == download.id) {
            getlogger().debug(TAG, "onError: : ${download.url} , error: ${download.error}, value: ${download.error.value}, server response code: ${download.error.httpResponse?.code}, errorCount: $errorCount")

            // The postfix increment compares the old value, so errors at counts 0 through 5 retry
            // (six retries) and the seventh error, at count 6, takes the give-up branch.
            if (errorCount++ <= 5) {
                getlogger().debug(TAG, "onError: retrying ${errorCount} ...")
                this.fetch.retry(download.id)
            } else {
                errorStop = true

                // Notifies subscribers of the failed URL before the worker is released.
                EventBus.getDefault().post(SkySignInActivity.EBInstallAppError(download.url));

                createOutput(download)

                this.fetch.removeListener(this)
                // The download is removed from Fetch after the output has already captured its id,
                // file, and error.
                deleteCacheFile(download)
                Toast.makeText(context, download.error.toString(), Toast.LENGTH_SHORT).show()
                synchronized(lock) {
                    released = true
                    lock.notifyAll()
                }

            }
        } else {
            getlogger().debug(TAG, "onError: : ${download.url} , error: ${download.error}, server response code: ${download.error.httpResponse?.code}, but this is not my request")
        }
    }


    private fun deleteCacheFile(download: Download) {
        // Fetch's delete removes the download record along with its file on disk.
        this.fetch.delete(download.id)

    }

    /**
     * This has no id check, so it logs pauses of any download on the shared instance.
     */
    override fun onPaused(download: Download) {
        getlogger().debug(TAG, "onPaused")
    }

    override fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long) {

        if (this.request?.id == download.id) {
            getlogger().debug(TAG, "onProgress : ${download.progress}")
        }
    }

    override fun onQueued(download: Download, waitingOnNetwork: Boolean) {
        if (this.request?.id == download.id) {
            getlogger().debug(TAG, "onQueued:  ${download.url}")
        }
    }

    override fun onRemoved(download: Download) {
        getlogger().debug(TAG, "onRemoved")
    }

    override fun onStarted(download: Download, downloadBlocks: List<DownloadBlock>, totalBlocks: Int) {

        // The id is null until doWork creates the request, so events arriving earlier fall into
        // the "not my request" branch.
        val id = this.request?.id
        if (id == download.id) {
            getlogger().debug(TAG, "onStarted: ${download.url}")
        } else {
            getlogger().debug(TAG, "onStarted: requestId= ${this.request?.id} downloadId= ${download.id} downloadUrl= ${download.url}, but this is not my request")
        }

    }

    /**
     * This only logs; waiting for the network does not release doWork, which keeps blocking until
     * a final event.
     */
    override fun onWaitingNetwork(download: Download) {
        if (this.request?.id == download.id) {
            getlogger().debug(TAG, "onWaitingNetwork")
        } else {
            getlogger().debug(TAG, "onWaitingNetwork: ${download.url}, but this is not my request")
        }

    }
}
