/*
 * Carries four string settings and a version decoded from snake_case JSON keys, with equality,
 * hashing and text output over all five values. The four strings are lateinit with private
 * setters, so Gson writes them by reflection. Any key missing from the input leaves its field
 * unset, and the first read in equals, hashCode or toString then throws
 * UninitializedPropertyAccessException.
 */
package zenvilor.com.skymdm.skyserver

import com.google.gson.annotations.SerializedName

class CallForward {

    @SerializedName("call_regular")
    lateinit var callRegular: String
        private set
    @SerializedName("call_host_number")
    lateinit var callHostNumber: String
        private set
    @SerializedName("outgoing_call_separator")
    lateinit var outgoingCallSeparator: String
        private set
    @SerializedName("incoming_call_regular")
    lateinit var incomingCallRegular: String
        private set
    @SerializedName("version")
    var version: Int = 0
        private set

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CallForward) return false

        if (callRegular != other.callRegular) return false
        if (callHostNumber != other.callHostNumber) return false
        if (outgoingCallSeparator != other.outgoingCallSeparator) return false
        if (incomingCallRegular != other.incomingCallRegular) return false
        if (version != other.version) return false

        return true
    }

    /**
     * The version is added last with no multiplier after it. Two objects that differ only in
     * version therefore hash exactly that difference apart, modulo Int overflow.
     */
    override fun hashCode(): Int {
        var result = callRegular.hashCode()
        result = 31 * result + callHostNumber.hashCode()
        result = 31 * result + outgoingCallSeparator.hashCode()
        result = 31 * result + incomingCallRegular.hashCode()
        result = 31 * result + version
        return result
    }

    override fun toString(): String {
        return "CallForward(callRegular=$callRegular, callHostNumber=$callHostNumber, outgoingCallSeparator=$outgoingCallSeparator, incomingCallRegular=$incomingCallRegular, version=$version)"
    }
}
