/*
 * Holds restriction data for one package, decoded from the JSON keys "package_name", "data" and
 * "version", and compares instances by all three values.
 */
package zenvilor.com.skymdm.skyserver

import com.google.gson.annotations.SerializedName

class AppRestriction {

    @SerializedName("package_name")
    lateinit var packageName: String
        private set
    /**
     * Nullable, so an absent "data" key leaves it null, unlike packageName, which must be present.
     * equals treats two nulls as equal, and hashCode counts null as 0.
     */
    @SerializedName("data")
    var data: String? = null
        private set
    @SerializedName("version")
    var version: Int = 0
        private set

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AppRestriction) return false

        if (packageName != other.packageName) return false
        if (data != other.data) return false
        if (version != other.version) return false

        return true
    }

    override fun hashCode(): Int {
        var result = packageName.hashCode()
        result = 31 * result + (data?.hashCode() ?: 0)
        result = 31 * result + version
        return result
    }

    override fun toString(): String {
        return "AppRestriction(packageName=$packageName, data=$data, version=$version)"
    }
}
