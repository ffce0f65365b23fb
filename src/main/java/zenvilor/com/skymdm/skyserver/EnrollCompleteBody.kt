package zenvilor.com.skymdm.skyserver

import com.google.gson.annotations.SerializedName

/**
 * Completion report; its keys differ from the enroll_status pair in EnrollResultBody.
 */
data class EnrollCompleteBody(
        @SerializedName("enroll_complete_status") private val resultCode: Int,
        @SerializedName("enroll_complete_message") private val message: String
)
