// Stand-in for com.tonyodev.fetch2.Fetch (Fetch 2 download library), which no registry here serves:
// a download manager that runs each enqueued request as an HTTP GET through the configured
// Downloader into the request's file, on its own threads (at most the configured number at once),
// and reports every event to its listeners on the main thread. Downloads are kept in memory only.
package com.tonyodev.fetch2

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.tonyodev.fetch2.database.DownloadInfo
import com.tonyodev.fetch2core.DownloadBlock
import com.tonyodev.fetch2core.Func
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Offers only Fetch's listener, enqueue, retry and delete calls plus the default instance. Unlike
 * Fetch, it has no pause, resume, cancel, remove or close, no queries for stored downloads, and no
 * Fetch.Impl.getInstance. The constructor is private, so getDefaultInstance is the only way to get
 * an instance, and that first instance is kept for good.
 */
class Fetch private constructor(private val configuration: FetchConfiguration) {

    private val lock = Any()
    private val downloads = LinkedHashMap<Int, DownloadInfo>()
    private val listeners = LinkedHashSet<FetchListener>()
    private val executor: ExecutorService =
        Executors.newFixedThreadPool(configuration.concurrentLimit) { runnable ->
            Thread(runnable, "fetch-download").apply { isDaemon = true }
        }

    companion object Impl {
        private const val PROGRESS_INTERVAL_MILLIS = 2000L
        private const val NETWORK_CHECK_MILLIS = 1000L

        private val instanceLock = Any()
        private var defaultConfiguration: FetchConfiguration? = null
        private var defaultInstance: Fetch? = null

        /** Used by the next getDefaultInstance() that has no instance yet. */
        @JvmStatic
        fun setDefaultInstanceConfiguration(fetchConfiguration: FetchConfiguration) {
            synchronized(instanceLock) {
                defaultConfiguration = fetchConfiguration
            }
        }

        @JvmStatic
        fun getDefaultInstance(): Fetch = synchronized(instanceLock) {
            // A missing configuration throws IllegalStateException here, where Fetch throws its
            // own FetchException.
            val configuration = defaultConfiguration
                ?: throw IllegalStateException("Global Fetch Configuration not set")
            defaultInstance ?: Fetch(configuration).also { defaultInstance = it }
        }
    }

    fun addListener(listener: FetchListener): Fetch {
        synchronized(lock) { listeners.add(listener) }
        return this
    }

    fun removeListener(listener: FetchListener): Fetch {
        synchronized(lock) { listeners.remove(listener) }
        return this
    }

    /**
     * Creates the request's file and queues the download; [func] gets the request once it is
     * queued, [func2] the error if the file cannot be created. A request whose download is still
     * queued or running is not queued twice.
     */
    fun enqueue(request: Request, func: Func<Request>? = null, func2: Func<Error>? = null): Fetch {
        try {
            val file = File(request.file)
            file.parentFile?.mkdirs()
            if (!file.exists() && !file.createNewFile()) {
                throw IOException("could not create ${request.file}")
            }
        } catch (e: IOException) {
            post { func2?.call(Error.FILE_NOT_CREATED) }
            return this
        }
        val info = synchronized(lock) {
            val existing = downloads[request.id]
            if (existing != null && (existing.status == Status.QUEUED || existing.status == Status.DOWNLOADING)) {
                null
            } else {
                DownloadInfo(
                    id = request.id,
                    url = request.url,
                    file = request.file,
                    group = request.groupId,
                    headers = LinkedHashMap(request.headers),
                    extras = request.extras,
                    autoRetryMaxAttempts = configuration.autoRetryMaxAttempts
                ).also { downloads[it.id] = it }
            }
        }
        post { func?.call(request) }
        if (info != null) {
            notify(info) { listener, download ->
                listener.onAdded(download)
                listener.onQueued(download, false)
            }
            executor.execute { runDownload(info) }
        }
        return this
    }

    /** Queues a failed download again. */
    fun retry(id: Int): Fetch {
        val info = synchronized(lock) {
            downloads[id]?.takeIf { it.status == Status.FAILED }?.apply {
                status = Status.QUEUED
                error = Error.NONE
            }
        }
        if (info != null) {
            notify(info) { listener, download -> listener.onQueued(download, false) }
            executor.execute { runDownload(info) }
        }
        return this
    }

    /** Stops the download if it is running, forgets it and deletes its file. */
    fun delete(id: Int): Fetch = deleteWhere { it.id == id }

    fun deleteGroup(id: Int): Fetch = deleteWhere { it.group == id }

    fun deleteAll(): Fetch = deleteWhere { true }

    private fun deleteWhere(predicate: (DownloadInfo) -> Boolean): Fetch {
        val deleted = synchronized(lock) {
            downloads.values.filter(predicate).onEach {
                downloads.remove(it.id)
                it.status = Status.DELETED
            }
        }
        deleted.forEach { info ->
            File(info.file).delete()
            notify(info) { listener, download -> listener.onDeleted(download) }
        }
        return this
    }

    private fun isActive(info: DownloadInfo, status: Status) = synchronized(lock) {
        downloads[info.id] === info && info.status == status
    }

    private fun runDownload(info: DownloadInfo) {
        if (!awaitNetwork(info)) return
        synchronized(lock) {
            if (downloads[info.id] !== info || info.status != Status.QUEUED) return
            info.status = Status.DOWNLOADING
            info.error = Error.NONE
        }
        var throwable: Throwable? = null
        val error = try {
            transfer(info)
        } catch (e: IOException) {
            throwable = e
            when {
                !isNetworkAvailable() -> Error.NO_NETWORK_CONNECTION
                e is SocketTimeoutException -> Error.CONNECTION_TIMED_OUT
                e is UnknownHostException -> Error.UNKNOWN_HOST
                else -> Error.UNKNOWN_IO_ERROR
            }
        } catch (e: RuntimeException) {
            throwable = e
            Error.UNKNOWN
        }
        if (!isActive(info, Status.DOWNLOADING)) {
            // Deleted meanwhile: nothing more is reported, and a file the transfer wrote again
            // after delete() removed it goes too (unless a new download of the same id owns it).
            synchronized(lock) { if (downloads[info.id] == null) File(info.file).delete() }
            return
        }
        if (error == Error.NONE) {
            synchronized(lock) { info.status = Status.COMPLETED }
            notify(info) { listener, download -> listener.onCompleted(download) }
        } else {
            fail(info, error, throwable)
        }
    }

    /** Runs the GET and writes the body into the file; returns NONE once the body is complete. */
    private fun transfer(info: DownloadInfo): Error {
        configuration.httpDownloader.execute(info.url, info.headers).use { response ->
            if (!response.isSuccessful) {
                val error = if (response.code == 404) Error.HTTP_NOT_FOUND else Error.REQUEST_NOT_SUCCESSFUL
                error.httpResponse = response
                return error
            }
            val input = response.byteStream ?: return Error.EMPTY_RESPONSE_FROM_SERVER
            val output = try {
                // FileOutputStream truncates the file, so a retried or requeued download starts
                // again from byte zero in this stub; Fetch resumes from the bytes already on disk
                // with a Range request.
                FileOutputStream(info.file)
            } catch (e: IOException) {
                return Error.FILE_NOT_CREATED
            }
            synchronized(lock) {
                info.downloaded = 0L
                info.total = if (response.contentLength > 0) response.contentLength else -1L
            }
            notify(info) { listener, download ->
                listener.onStarted(download, listOf(blockOf(download)), 1)
            }
            val start = SystemClock.elapsedRealtime()
            var lastReport = start
            output.use {
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    if (!isActive(info, Status.DOWNLOADING)) return Error.NONE
                    output.write(buffer, 0, read)
                    synchronized(lock) { info.downloaded += read }
                    val now = SystemClock.elapsedRealtime()
                    if (now - lastReport >= PROGRESS_INTERVAL_MILLIS) {
                        lastReport = now
                        reportProgress(info, now - start)
                    }
                }
            }
            synchronized(lock) {
                if (info.total < 1) info.total = info.downloaded
            }
            reportProgress(info, SystemClock.elapsedRealtime() - start)
            return Error.NONE
        }
    }

    private fun reportProgress(info: DownloadInfo, elapsedMillis: Long) {
        notify(info) { listener, download ->
            val bytesPerSecond = if (elapsedMillis > 0) download.downloaded * 1000 / elapsedMillis else download.downloaded
            val eta = if (download.total > 0 && bytesPerSecond > 0) {
                (download.total - download.downloaded) * 1000 / bytesPerSecond
            } else {
                -1L
            }
            listener.onDownloadBlockUpdated(download, blockOf(download), 1)
            listener.onProgress(download, eta, bytesPerSecond)
        }
    }

    private fun blockOf(download: DownloadInfo) =
        DownloadBlock(download.id, 0L, download.total, download.downloaded)

    /**
     * Offline with retry on network gain: queued again to wait for a network. Otherwise retried
     * while automatic attempts remain, else FAILED and reported through onError.
     */
    private fun fail(info: DownloadInfo, error: Error, throwable: Throwable?) {
        val requeue = synchronized(lock) {
            when {
                configuration.retryOnNetworkGain && error == Error.NO_NETWORK_CONNECTION -> {
                    info.status = Status.QUEUED
                    true
                }
                info.autoRetryAttempts < info.autoRetryMaxAttempts -> {
                    info.autoRetryAttempts += 1
                    info.status = Status.QUEUED
                    true
                }
                else -> {
                    info.status = Status.FAILED
                    info.error = error
                    false
                }
            }
        }
        if (requeue) {
            notify(info) { listener, download ->
                listener.onQueued(download, error == Error.NO_NETWORK_CONNECTION)
            }
            executor.execute { runDownload(info) }
        } else {
            notify(info) { listener, download -> listener.onError(download, error, throwable) }
        }
    }

    /** Waits until a network is connected; false if the download left the queue meanwhile. */
    private fun awaitNetwork(info: DownloadInfo): Boolean {
        var reported = false
        while (!isNetworkAvailable()) {
            if (!isActive(info, Status.QUEUED)) return false
            if (!reported) {
                reported = true
                notify(info) { listener, download -> listener.onWaitingNetwork(download) }
            }
            try {
                Thread.sleep(NETWORK_CHECK_MILLIS)
            } catch (e: InterruptedException) {
                return false
            }
        }
        return true
    }

    /**
     * Any connected network lets a download run here; Fetch also honours a global or per-request
     * NetworkType such as WIFI_ONLY, which this stub lacks.
     */
    @Suppress("DEPRECATION")
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager =
            configuration.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }

    /** Hands a snapshot of [info] to each listener on the main thread. */
    private fun notify(info: DownloadInfo, event: (FetchListener, DownloadInfo) -> Unit) {
        val download = synchronized(lock) { info.copy() }
        post {
            synchronized(lock) { listeners.toList() }.forEach { event(it, download) }
        }
    }

    private fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }
}
