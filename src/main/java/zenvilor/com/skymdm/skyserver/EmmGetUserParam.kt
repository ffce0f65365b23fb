package zenvilor.com.skymdm.skyserver

import com.google.gson.annotations.SerializedName

/**
 * Both fields have defaults, so Kotlin also generates a no-argument constructor.
 */
data class EmmGetUserParam(
        @SerializedName("device_account_mode") private var device_account_mode: Int = 0,
        @SerializedName("enterprise_user_id") private var emmUserId: String = ""
)
