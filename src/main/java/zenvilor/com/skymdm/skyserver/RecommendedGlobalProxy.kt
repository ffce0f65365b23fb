package zenvilor.com.skymdm.skyserver

import com.google.gson.annotations.SerializedName

/**
 * Optional proxy settings with a version counter. proxyInfo stays null and version 0 when their
 * keys are missing; equality needs both to match.
 */
class RecommendedGlobalProxy {

    @SerializedName("proxyInfo")
    var proxyInfo: ProxyInfo? = null
        private set
    @SerializedName("version")
    var version: Int = 0
        private set

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RecommendedGlobalProxy) return false

        if (proxyInfo != other.proxyInfo) return false
        if (version != other.version) return false

        return true
    }

    override fun hashCode(): Int {
        var result = proxyInfo?.hashCode() ?: 0
        result = 31 * result + version
        return result
    }

    override fun toString(): String {
        return "RecommendedGlobalProxy(proxyInfo=$proxyInfo, version=$version)"
    }
}
