// Stand-in for com.tonyodev.fetch2core.Downloader (Fetch 2 download library, fetch2core), which no
// registry here serves: the HTTP client that Fetch runs each download's GET through.
package com.tonyodev.fetch2core

import java.io.Closeable
import java.io.InputStream

interface Downloader {

    /** Sends a GET for [url] with [headers]; the caller reads the body and closes the response. */
    fun execute(url: String, headers: Map<String, String>): Response

    class Response(
        val code: Int,
        val isSuccessful: Boolean,
        /** -1 when the server gives no length. */
        val contentLength: Long,
        val byteStream: InputStream?,
        private val closeable: Closeable
    ) : Closeable {
        override fun close() = closeable.close()
    }

    enum class FileDownloaderType {
        PARALLEL
    }
}
