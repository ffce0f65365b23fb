package zenvilor.com.skymdm.skyserver

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so keys missing from the response keep these values.
 */
data class EnrollResponse(
        @SerializedName("device_id") val skyDeviceId: String = "",
        @SerializedName("device_status") val deviceStatus: Int = 0,
        @SerializedName("message") val message: String? = "",
        @SerializedName("account_id") private val companyId: String = "",
        @SerializedName("enterprise_user_id") private val userId: String? = null
)
