/*
 * Holds a list of app names, an on/off switch and a version decoded from JSON, and compares
 * instances by value. A missing "apps" key leaves the list null rather than empty.
 */
package zenvilor.com.skymdm.skyserver

import com.google.gson.annotations.SerializedName

class AppsWithEnable {

    @SerializedName("apps")
    var apps: List<String>? = null
        private set
    @SerializedName("enable")
    var enable: Boolean = false
        private set
    @SerializedName("version")
    var version: Int = 0
        private set

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AppsWithEnable) return false

        if (apps != other.apps) return false
        if (enable != other.enable) return false
        if (version != other.version) return false

        return true
    }

    override fun hashCode(): Int {
        // With apps null, enable true and version 5, the steps give 0, then 1, then 31 + 5 = 36.
        var result = apps?.hashCode() ?: 0
        result = 31 * result + if (enable) 1 else 0
        result = 31 * result + version
        return result
    }

    override fun toString(): String {
        return "AppsWithEnable(apps=$apps, enable=$enable, version=$version)"
    }
}
