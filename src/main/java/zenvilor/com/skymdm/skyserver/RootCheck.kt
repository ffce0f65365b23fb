package zenvilor.com.skymdm.skyserver

import com.google.gson.annotations.SerializedName

/**
 * Wraps one compromised_check section. It is private, so it is only seen through equals, hashCode
 * and toString, which all delegate to it.
 */
class RootCheck(
    @SerializedName("compromised_check")
    private val compromisedCheck: CompromisedCheck
) {



    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RootCheck) return false

        if (compromisedCheck != other.compromisedCheck) return false

        return true
    }

    override fun hashCode(): Int {
        return compromisedCheck.hashCode()
    }

    override fun toString(): String {
        return "RootCheck(compromisedCheck=$compromisedCheck)"
    }
}
