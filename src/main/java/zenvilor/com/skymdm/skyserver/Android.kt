package zenvilor.com.skymdm.skyserver

import com.google.gson.annotations.SerializedName

/**
 * byod, deviceOwner, workProfile and mdmTypes are lateinit, so each must be present in the JSON; a
 * missing one makes equals, hashCode and toString throw. Only customSettings may be absent, and it
 * then hashes as 0.
 */
class Android {

    @SerializedName("byod")
    lateinit var byod: Policy
        private set
    @SerializedName("customSettings")
    var customSettings: customSettings? = null
        private set
    @SerializedName("deviceOwner")
    lateinit var deviceOwner: Policy
        private set
    @SerializedName("mdmTypes")
    lateinit var mdmTypes: MdmTypes
        private set
    /**
     * version has no getter and can't be read from outside, yet it still takes part in equals,
     * hashCode and toString.
     */
    @SerializedName("version")
    private var version: Int = 0
    @SerializedName("workProfile")
    lateinit var workProfile: Policy
        private set

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Android) return false

        if (customSettings != other.customSettings) return false
        if (mdmTypes != other.mdmTypes) return false
        if (deviceOwner != other.deviceOwner) return false
        if (workProfile != other.workProfile) return false
        if (byod != other.byod) return false
        if (version != other.version) return false

        return true
    }

    override fun hashCode(): Int {
        var result = customSettings?.hashCode() ?: 0
        result = 31 * result + mdmTypes.hashCode()
        result = 31 * result + deviceOwner.hashCode()
        result = 31 * result + workProfile.hashCode()
        result = 31 * result + byod.hashCode()
        result = 31 * result + version
        return result
    }

    override fun toString(): String {
        return "Android(customSettings=$customSettings, mdmTypes=$mdmTypes, deviceOwner=$deviceOwner, workProfile=$workProfile, byod=$byod, version=$version)"
    }
}
