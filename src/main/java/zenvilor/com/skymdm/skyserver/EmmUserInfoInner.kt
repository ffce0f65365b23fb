package zenvilor.com.skymdm.skyserver

import com.google.gson.annotations.SerializedName

/**
 * Empty-string defaults keep a no-argument constructor, so missing keys stay empty.
 */
data class EmmUserInfoInner(
        @SerializedName("user_id") val userId: String = "",
        @SerializedName("user_token") val userToken: String = "",

        @SerializedName("user_account_type") private val accountType: String = ""
)
