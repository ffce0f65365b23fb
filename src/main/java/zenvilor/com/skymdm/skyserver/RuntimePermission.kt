/*
 * Holds a runtime-permission policy read from JSON by Gson, compared by value over its version,
 * default policy and app list.
 */
package zenvilor.com.skymdm.skyserver

import com.google.gson.annotations.SerializedName

class RuntimePermission {
    @SerializedName("version")
    var version = 0
        private set
    @SerializedName("default_policy")
    var defaultPolicy = 0
        private set
    @SerializedName("apps")
    lateinit var apps: List<AppPermission>
        private set

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RuntimePermission) return false

        if (version != other.version) return false
        if (defaultPolicy != other.defaultPolicy) return false
        if (apps != other.apps) return false

        return true
    }

    override fun hashCode(): Int {
        // Combines the same three fields equals compares, so equal policies hash alike.
        var result = version
        result = 31 * result + defaultPolicy
        result = 31 * result + apps.hashCode()
        return result
    }

    override fun toString(): String {
        return "RuntimePermission(version=$version, defaultPolicy=$defaultPolicy, apps=$apps)"
    }
}
