/*
 * Holds a list of field tuples and a version decoded by Gson from the keys "fields" and "version".
 * Instances compare by value, so two decoded copies are equal when both properties match.
 */
package zenvilor.com.skymdm.skyserver

import com.google.gson.annotations.SerializedName

class AccountManagement {

    @SerializedName("fields")
    lateinit var fields: List<PolicyModels.Tuple>
        private set
    @SerializedName("version")
    var version: Int = 0
        private set

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AccountManagement) return false

        if (fields != other.fields) return false
        if (version != other.version) return false

        return true
    }

    override fun hashCode(): Int {
        // Take an empty list, whose hash is 1, and version 2: this gives 31 * 1 + 2 = 33. fields
        // must have been set, or the lateinit read throws.
        var result = fields.hashCode()
        result = 31 * result + version
        return result
    }

    override fun toString(): String {
        return "AccountManagement(fields=$fields, version=$version)"
    }
}
