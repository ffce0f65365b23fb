package zenvilor.com.skymdm.skyserver

import com.google.gson.annotations.SerializedName

/**
 * Property names differ from the keys: companyId is sent as "account_id" and userId as
 * "enterprise_user_id".
 */
data class EnrollBody(
        @SerializedName("account_id") private val companyId: String?,
        @SerializedName("enterprise_user_id") private val userId: String?,
        @SerializedName("device") private val device: SkyModels.DeviceInfo
)
