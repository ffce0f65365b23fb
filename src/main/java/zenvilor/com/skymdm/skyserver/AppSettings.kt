/*
 * Decodes a single store icon switch and a version from JSON, and compares instances by those two
 * values.
 */
package zenvilor.com.skymdm.skyserver

import com.google.gson.annotations.SerializedName

class AppSettings {

    @SerializedName("enterprise_store_icon")
    var enterprise_store_icon: Boolean = false
        private set
    @SerializedName("version")
    var version: Int = 0
        private set

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AppSettings) return false

        if (enterprise_store_icon != other.enterprise_store_icon) return false
        if (version != other.version) return false

        return true
    }

    override fun hashCode(): Int {
        // The flag adds 1 or 0 before the version is folded in, so icon on with version 3 hashes
        // to 31 * 1 + 3 = 34.
        var result = if (enterprise_store_icon) 1 else 0
        result = 31 * result + version
        return result
    }

    override fun toString(): String {
        return "AppSettings(enterprise_store_icon=$enterprise_store_icon, version=$version)"
    }
}
