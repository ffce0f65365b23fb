// Stand-in for com.tonyodev.fetch2.FetchConfiguration (Fetch 2 download library), which no registry
// here serves: the settings a Fetch instance runs with.
package com.tonyodev.fetch2

import android.content.Context
import com.tonyodev.fetch2core.Downloader
import com.tonyodev.fetch2okhttp.OkHttpDownloader
import okhttp3.OkHttpClient

/**
 * Holds the settings Fetch reads. With no downloader set, build() falls back to an
 * OkHttpDownloader on a new OkHttpClient, where Fetch defaults to its own
 * HttpUrlConnectionDownloader.
 */
class FetchConfiguration private constructor(
    val appContext: Context,
    /** A download that fails while the device is offline waits for a network instead of failing. */
    val retryOnNetworkGain: Boolean,
    val concurrentLimit: Int,
    val autoRetryMaxAttempts: Int,
    val httpDownloader: Downloader
) {

    class Builder(context: Context) {
        private val appContext = context.applicationContext ?: context
        private var retryOnNetworkGain = true
        private var concurrentLimit = 1
        private var autoRetryMaxAttempts = 0
        private var httpDownloader: Downloader? = null

        fun enableRetryOnNetworkGain(enabled: Boolean) = apply { retryOnNetworkGain = enabled }

        fun setDownloadConcurrentLimit(downloadConcurrentLimit: Int) = apply {
            require(downloadConcurrentLimit > 0) { "Concurrent limit cannot be less than 1" }
            concurrentLimit = downloadConcurrentLimit
        }

        fun setAutoRetryMaxAttempts(autoRetryMaxAttempts: Int) = apply {
            require(autoRetryMaxAttempts >= 0) { "The AutoRetryMaxAttempts has to be greater than -1" }
            this.autoRetryMaxAttempts = autoRetryMaxAttempts
        }

        fun setHttpDownloader(downloader: Downloader) = apply { httpDownloader = downloader }

        fun build() = FetchConfiguration(
            appContext,
            retryOnNetworkGain,
            concurrentLimit,
            autoRetryMaxAttempts,
            httpDownloader ?: OkHttpDownloader(OkHttpClient(), Downloader.FileDownloaderType.PARALLEL)
        )
    }
}
