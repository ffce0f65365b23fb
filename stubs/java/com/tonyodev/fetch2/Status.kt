// Stand-in for com.tonyodev.fetch2.Status (Fetch 2 download library), which no registry here
// serves: the states a download passes through in this Fetch.
package com.tonyodev.fetch2

enum class Status {
    QUEUED,
    DOWNLOADING,
    COMPLETED,
    FAILED,
    DELETED
}
