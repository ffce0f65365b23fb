// Stand-in for com.tonyodev.fetch2.FetchListener (Fetch 2 download library), which no registry here
// serves: the download events Fetch reports, on the main thread, to every listener added.
package com.tonyodev.fetch2

import com.tonyodev.fetch2core.DownloadBlock

interface FetchListener {
    fun onAdded(download: Download)
    fun onQueued(download: Download, waitingOnNetwork: Boolean)
    fun onWaitingNetwork(download: Download)
    fun onStarted(download: Download, downloadBlocks: List<DownloadBlock>, totalBlocks: Int)
    fun onDownloadBlockUpdated(download: Download, downloadBlock: DownloadBlock, totalBlocks: Int)
    fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long)
    fun onCompleted(download: Download)
    fun onError(download: Download, error: Error, throwable: Throwable?)
    fun onDeleted(download: Download)

    // Fetch calls these three only from pause, cancel and remove, which this Fetch does not have.
    fun onPaused(download: Download)
    fun onCancelled(download: Download) {}
    fun onRemoved(download: Download)
}
