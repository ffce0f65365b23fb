// Stand-in for com.tonyodev.fetch2okhttp.OkHttpDownloader (Fetch 2 download library, fetch2okhttp),
// which no registry here serves: runs Fetch's GET requests through the OkHttpClient it is given.
// Every download runs as one GET, whichever FileDownloaderType is passed.
package com.tonyodev.fetch2okhttp

import com.tonyodev.fetch2core.Downloader
import okhttp3.OkHttpClient
import okhttp3.Request

class OkHttpDownloader(
    private val client: OkHttpClient,
    @Suppress("UNUSED_PARAMETER") fileDownloaderType: Downloader.FileDownloaderType
) : Downloader {

    override fun execute(url: String, headers: Map<String, String>): Downloader.Response {
        val builder = Request.Builder().url(url)
        headers.forEach { (name, value) -> builder.addHeader(name, value) }
        val response = client.newCall(builder.build()).execute()
        val body = response.body
        return Downloader.Response(
            response.code,
            response.isSuccessful,
            body?.contentLength() ?: -1L,
            body?.byteStream(),
            response
        )
    }
}
