package zenvilor.com.skymdm.skyserver

import com.google.gson.annotations.SerializedName

/**
 * Enrollment outcome sent under "enroll_status" and "enroll_message", separate from the completion
 * keys.
 */
data class EnrollResultBody(
        @SerializedName("enroll_status") private val resultCode: Int,
        @SerializedName("enroll_message") private val message: String
)
