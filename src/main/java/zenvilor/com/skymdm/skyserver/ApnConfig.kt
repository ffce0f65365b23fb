/*
 * Carries one access point entry decoded from JSON: names, proxy and MMS endpoints, credentials,
 * protocol codes, bitmasks, an id and a version. Gson fills the fields by reflection after running
 * the default constructor, so missing numeric keys stay 0 and missing booleans stay false. The
 * private setters stop other code from changing a decoded entry. equals, hashCode and toString all
 * read every lateinit string, so each of those keys must be present in the input or the first read
 * throws UninitializedPropertyAccessException.
 */
package zenvilor.com.skymdm.skyserver

import com.google.gson.annotations.SerializedName

class ApnConfig {

    @SerializedName("entryName")
    lateinit var entryName: String
        private set

    @SerializedName("apnName")
    lateinit var apnName: String
        private set

    /**
     * A mask of bit flags packed into one Int, so equality and hashing treat the whole mask as a
     * single number.
     */
    @SerializedName("apnTypeBitmask")
    var apnTypeBitmask: Int = 0
        private set

    @SerializedName("proxyAddress")
    lateinit var proxyAddress: String
        private set

    @SerializedName("proxyPort")
    var proxyPort: Int = 0
        private set

    @SerializedName("mmsc")
    lateinit var mmsc: String
        private set

    @SerializedName("mmsProxyAddress")
    lateinit var mmsProxyAddress: String
        private set

    @SerializedName("mmsProxyPort")
    var mmsProxyPort: Int = 0
        private set

    @SerializedName("user")
    lateinit var user: String
        private set

    @SerializedName("password")
    lateinit var password: String
        private set

    @SerializedName("authType")
    var authType: Int = 0
        private set

    @SerializedName("operatorNumeric")
    lateinit var operatorNumeric: String
        private set

    @SerializedName("protocol")
    var protocol: Int = 0
        private set

    @SerializedName("roamingProtocol")
    var roamingProtocol: Int = 0
        private set

    @SerializedName("carrierEnabled")
    var carrierEnabled: Boolean = false
        private set

    @SerializedName("networkTypeBitmask")
    var networkTypeBitmask: Int = 0
        private set

    @SerializedName("mvnoType")
    var mvnoType: Int = 0
        private set

    @SerializedName("uuid")
    lateinit var uuid: String
        private set

    @SerializedName("version")
    var version: Int = 0
        private set

    /**
     * Compares all nineteen properties one by one and returns at the first mismatch. ApnPolicy
     * compares its lists element by element through this method, so any property added to the
     * class belongs both here and in hashCode to keep the two consistent.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ApnConfig) return false

        if (entryName != other.entryName) return false
        if (apnName != other.apnName) return false
        if (apnTypeBitmask != other.apnTypeBitmask) return false
        if (proxyAddress != other.proxyAddress) return false
        if (proxyPort != other.proxyPort) return false
        if (mmsc != other.mmsc) return false
        if (mmsProxyAddress != other.mmsProxyAddress) return false
        if (mmsProxyPort != other.mmsProxyPort) return false
        if (user != other.user) return false
        if (password != other.password) return false
        if (authType != other.authType) return false
        if (operatorNumeric != other.operatorNumeric) return false
        if (protocol != other.protocol) return false
        if (roamingProtocol != other.roamingProtocol) return false
        if (carrierEnabled != other.carrierEnabled) return false
        if (networkTypeBitmask != other.networkTypeBitmask) return false
        if (mvnoType != other.mvnoType) return false
        if (uuid != other.uuid) return false
        if (version != other.version) return false

        return true
    }

    /**
     * Folds each property in the same order as equals, using 31 as the multiplier. Int properties
     * add their own value, and carrierEnabled adds 1 or 0. Four more properties follow
     * carrierEnabled, so two entries that differ only in that flag hash 31^4 = 923521 apart, with
     * Int overflow wrapping silently.
     */
    override fun hashCode(): Int {
        var result = entryName.hashCode()
        result = 31 * result + apnName.hashCode()
        result = 31 * result + apnTypeBitmask
        result = 31 * result + proxyAddress.hashCode()
        result = 31 * result + proxyPort
        result = 31 * result + mmsc.hashCode()
        result = 31 * result + mmsProxyAddress.hashCode()
        result = 31 * result + mmsProxyPort
        result = 31 * result + user.hashCode()
        result = 31 * result + password.hashCode()
        result = 31 * result + authType
        result = 31 * result + operatorNumeric.hashCode()
        result = 31 * result + protocol
        result = 31 * result + roamingProtocol
        result = 31 * result + if (carrierEnabled) 1 else 0
        result = 31 * result + networkTypeBitmask
        result = 31 * result + mvnoType
        result = 31 * result + uuid.hashCode()
        result = 31 * result + version
        return result
    }

    /**
     * Reads every lateinit string, so building this text throws if any of them was never set.
     */
    override fun toString(): String {
        return "ApnConfig(entryName=$entryName, apnName=$apnName, apnTypeBitmask=$apnTypeBitmask, proxyAddress=$proxyAddress, proxyPort=$proxyPort, mmsc=$mmsc, mmsProxyAddress=$mmsProxyAddress, mmsProxyPort=$mmsProxyPort, user=$user, password=$password, authType=$authType, operatorNumeric=$operatorNumeric, protocol=$protocol, roamingProtocol=$roamingProtocol, carrierEnabled=$carrierEnabled, networkTypeBitmask=$networkTypeBitmask, mvnoType=$mvnoType, uuid=$uuid, version=$version)"
    }
}
