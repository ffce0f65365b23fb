// Stand-in for com.tonyodev.fetch2core.DownloadBlock (Fetch 2 download library, fetch2core), which
// no registry here serves: one byte range of a download and how much of it has arrived. This Fetch
// runs every download as a single block.
package com.tonyodev.fetch2core

class DownloadBlock(
    val downloadId: Int,
    val startByte: Long,
    val endByte: Long,
    val downloadedBytes: Long
)
