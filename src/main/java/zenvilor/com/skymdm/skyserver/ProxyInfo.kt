package zenvilor.com.skymdm.skyserver

import com.google.gson.annotations.SerializedName

/**
 * Either proxy form may be absent, and Gson leaves a missing one null. Two instances with both
 * null are equal and both hash to 0.
 */
class ProxyInfo {
    @SerializedName("directProxy")
    var directProxy: DirectProxy? = null
        private set

    @SerializedName("pacProxy")
    var pacProxy: String? = null
        private set

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ProxyInfo) return false

        if (directProxy != other.directProxy) return false
        if (pacProxy != other.pacProxy) return false

        return true
    }

    override fun hashCode(): Int {
        var result = directProxy?.hashCode() ?: 0
        result = 31 * result + (pacProxy?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "ProxyInfo(directProxy=$directProxy, pacProxy=$pacProxy)"
    }


}
