package zenvilor.com.skymdm.skyserver

import com.google.gson.annotations.SerializedName

/**
 * Matches the response envelope; the user data sits under the "emm_user_info" key.
 */
data class EmmUserInfo(
        @SerializedName("emm_user_info") val emmUserInfoInner: EmmUserInfoInner
)
