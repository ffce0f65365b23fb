// Stand-in for com.tonyodev.fetch2.database.DownloadInfo (Fetch 2 download library), which no
// registry here serves: the stored record of one download, the Download that Fetch's listeners get
// and that Gson writes and reads back.
package com.tonyodev.fetch2.database

import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2.Status
import com.tonyodev.fetch2core.MutableExtras

data class DownloadInfo(
    override var id: Int = 0,
    override var url: String = "",
    override var file: String = "",
    var group: Int = 0,
    var headers: Map<String, String> = emptyMap(),
    var downloaded: Long = 0L,
    /** -1 while unknown. */
    var total: Long = -1L,
    override var status: Status = Status.QUEUED,
    override var error: Error = Error.NONE,
    override var extras: MutableExtras = MutableExtras(),
    override var autoRetryAttempts: Int = 0,
    override var autoRetryMaxAttempts: Int = 0
) : Download {

    override val progress: Int
        get() = when {
            total < 1 -> -1
            downloaded >= total -> 100
            else -> (downloaded * 100 / total).toInt()
        }

    override val request: Request
        get() = Request(url, file).also { request ->
            request.groupId = group
            request.extras = extras
            request.headers.putAll(headers)
        }
}
