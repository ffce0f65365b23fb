/*
 * Groups a list of access point entries with an override switch and a version, decoded from JSON
 * where the list key is "apn_configs". Equality and hashing reach into the list elements through
 * ApnConfig's own equals and hashCode.
 */
package zenvilor.com.skymdm.skyserver

import com.google.gson.annotations.SerializedName

class ApnPolicy {

    @SerializedName("overrideEnabled")
    var overrideEnabled: Boolean = false
        private set
    @SerializedName("apn_configs")
    var apnConfig: List<ApnConfig>? = null
        private set
    @SerializedName("version")
    var version: Int = 0
        private set

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ApnPolicy) return false

        if (overrideEnabled != other.overrideEnabled) return false
        if (apnConfig != other.apnConfig) return false
        if (version != other.version) return false

        return true
    }

    override fun hashCode(): Int {
        var result = if (overrideEnabled) 1 else 0
        // A null list hashes as 0, so a policy with override off, no list and version 1 hashes to
        // 1.
        result = 31 * result + (apnConfig?.hashCode() ?: 0)
        result = 31 * result + version
        return result
    }

    override fun toString(): String {
        return "ApnPolicy(overrideEnabled=$overrideEnabled, apnConfig=$apnConfig, version=$version)"
    }
}
