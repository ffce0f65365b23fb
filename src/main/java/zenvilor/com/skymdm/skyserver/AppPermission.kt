/*
 * Pairs a package name with its list of permission states decoded from JSON. Two instances are
 * equal only when the names match and both lists hold equal elements in the same order.
 */
package zenvilor.com.skymdm.skyserver

import com.google.gson.annotations.SerializedName

class AppPermission {

    @SerializedName("pkgName")
    lateinit var pkgName: String
        private set
    @SerializedName("permissions")
    lateinit var permissions: List<PolicyModels.PermissionState>
        private set

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AppPermission) return false

        if (pkgName != other.pkgName) return false
        if (permissions != other.permissions) return false

        return true
    }

    override fun hashCode(): Int {
        // Both properties are lateinit, so hashing throws if the JSON lacked either key.
        var result = pkgName.hashCode()
        result = 31 * result + permissions.hashCode()
        return result
    }

    override fun toString(): String {
        return "AppPermission(pkgName=$pkgName, permissions=$permissions)"
    }
}
