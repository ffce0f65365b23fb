package zenvilor.com.skymdm.skyserver

import com.google.gson.annotations.SerializedName

/**
 * There is no no-arg constructor, so Gson builds this without running the constructor. A missing
 * "failed_state" then leaves failedState null despite its type, and hashCode throws.
 */
class CompromisedCheck(

    @SerializedName("compromised") private val compromised: Boolean,
    @SerializedName("failed_state") private val failedState: List<String>
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CompromisedCheck) return false

        if (compromised != other.compromised) return false
        if (failedState != other.failedState) return false

        return true
    }

    override fun hashCode(): Int {
        var result = if (compromised) 1 else 0
        result = 31 * result + failedState.hashCode()
        return result
    }

    override fun toString(): String {
        return "CompromisedCheck(compromised=$compromised, failedState=$failedState)"
    }
}
