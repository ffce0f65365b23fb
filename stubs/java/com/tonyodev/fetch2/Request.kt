// Stand-in for com.tonyodev.fetch2.Request (Fetch 2 download library), which no registry here
// serves: what to fetch (url) and where to write it (file), with group, headers and extras.
package com.tonyodev.fetch2

import com.tonyodev.fetch2core.MutableExtras

class Request(val url: String, val file: String) {

    /** The same url and file always give the same id, so the download keeps this id. */
    val id: Int = url.hashCode() * 31 + file.hashCode()

    var groupId: Int = 0

    var extras: MutableExtras = MutableExtras()

    val headers: MutableMap<String, String> = mutableMapOf()

    fun addHeader(key: String, value: String) {
        headers[key] = value
    }
}
