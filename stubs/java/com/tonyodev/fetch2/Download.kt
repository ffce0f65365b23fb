// Stand-in for com.tonyodev.fetch2.Download (Fetch 2 download library), which no registry here
// serves: the state of one download as Fetch hands it to listeners (a DownloadInfo snapshot).
package com.tonyodev.fetch2

import com.tonyodev.fetch2core.MutableExtras

interface Download {
    val id: Int
    val url: String
    val file: String
    val status: Status
    val error: Error
    val extras: MutableExtras
    val autoRetryAttempts: Int
    val autoRetryMaxAttempts: Int

    /** Percent done, or -1 while the total size is unknown. */
    val progress: Int

    /** The request this download was made from. */
    val request: Request
}
