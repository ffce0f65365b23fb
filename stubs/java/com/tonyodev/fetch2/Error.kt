// Stand-in for com.tonyodev.fetch2.Error (Fetch 2 download library), which no registry here serves:
// why a download failed, with the library's numeric values (NONE is 0) and, for an HTTP failure,
// the server's response.
package com.tonyodev.fetch2

import com.tonyodev.fetch2core.Downloader

enum class Error(val value: Int) {
    UNKNOWN(-1),
    NONE(0),
    FILE_NOT_CREATED(1),
    CONNECTION_TIMED_OUT(2),
    UNKNOWN_HOST(3),
    HTTP_NOT_FOUND(4),
    NO_NETWORK_CONNECTION(7),
    EMPTY_RESPONSE_FROM_SERVER(8),
    REQUEST_NOT_SUCCESSFUL(15),
    UNKNOWN_IO_ERROR(16);

    /** The server's response when the error is an unsuccessful HTTP status. */
    var httpResponse: Downloader.Response? = null

    companion object {
        @JvmStatic
        fun valueOf(value: Int): Error = entries.firstOrNull { it.value == value } ?: UNKNOWN
    }
}
