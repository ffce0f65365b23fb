/*
 * Holds a list of certificate strings and a version from the JSON keys "ca_list" and "version",
 * and compares instances by value.
 */
package zenvilor.com.skymdm.skyserver

import com.google.gson.annotations.SerializedName

class CaCerts {

    @SerializedName("ca_list")
    var ca_list: List<String>? = null
        private set
    @SerializedName("version")
    var version: Int = 0
        private set

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CaCerts) return false

        if (ca_list != other.ca_list) return false
        if (version != other.version) return false

        return true
    }

    override fun hashCode(): Int {
        // A null list hashes as 0 and an empty one as 1. With version 4 they give 4 and 35, and
        // equals also keeps them apart.
        var result = ca_list?.hashCode() ?: 0
        result = 31 * result + version
        return result
    }

    override fun toString(): String {
        return "CaCerts(ca_list=$ca_list, version=$version)"
    }
}
