package zenvilor.com.skymdm.skyserver

import com.google.gson.annotations.SerializedName

/**
 * The booleans default to false and version to 0 when their keys are absent.
 */
class RestrictPlayAccountSetting {
    @SerializedName("notSpecified")
    var notSpecified = false
        private set

    @SerializedName("allowWorkAccount")
    var allowWorkAccount = false
        private set


    /**
     * Raw value as received; null when the key is missing or holds JSON null.
     */
    @SerializedName("personalAccountList")
    private var _personalAccountList: String? = null

    /**
     * Callers get "" instead of null. equals and hashCode use the raw field, so a null list and ""
     * read the same through this getter yet compare unequal.
     */
    val personalAccountList: String
        get() = _personalAccountList ?: ""


    @SerializedName("version")
    var version = 0
        private set

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RestrictPlayAccountSetting) return false

        if (notSpecified != other.notSpecified) return false
        if (allowWorkAccount != other.allowWorkAccount) return false
        if (_personalAccountList != other._personalAccountList) return false
        if (version != other.version) return false

        return true
    }

    override fun hashCode(): Int {
        var result = if (notSpecified) 1 else 0
        result = 31 * result + (if (allowWorkAccount) 1 else 0)
        result = 31 * result + (_personalAccountList?.hashCode() ?: 0)
        result = 31 * result + version
        return result
    }

    override fun toString(): String {
        return "RestrictPlayAccountSetting(notSpecified=$notSpecified, allowWorkAccount=$allowWorkAccount, _personalAccountList=$_personalAccountList, version=$version)"
    }
}
