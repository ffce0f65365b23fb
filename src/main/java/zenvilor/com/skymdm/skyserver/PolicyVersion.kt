package zenvilor.com.skymdm.skyserver

import com.google.gson.annotations.SerializedName

/**
 * Version record for a policy. All four values come from the JSON and all take part in equality,
 * so the same id with a different version or template_version is a different record.
 */
class PolicyVersion(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("template_version") val templateVersion: Int,
    @SerializedName("version") val version: Int
){
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PolicyVersion) return false

        if (id != other.id) return false
        if (name != other.name) return false
        if (templateVersion != other.templateVersion) return false
        if (version != other.version) return false

        return true
    }

    /**
     * Example: id 1, templateVersion 2, version 3 gives ((1*31 + name.hashCode())*31 + 2)*31 + 3.
     */
    override fun hashCode(): Int {
        var result = id
        result = 31 * result + name.hashCode()
        result = 31 * result + templateVersion
        result = 31 * result + version
        return result
    }

    override fun toString(): String {
        return "PolicyVersion(id=$id, name=$name, templateVersion=$templateVersion, version=$version)"
    }
}
