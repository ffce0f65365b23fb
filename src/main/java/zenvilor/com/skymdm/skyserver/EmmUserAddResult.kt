package zenvilor.com.skymdm.skyserver

import com.google.gson.annotations.SerializedName

/**
 * Gson fills these private fields by reflection and ignores Kotlin nullability, so non-null error
 * codes can still arrive null.
 */
data class EmmUserAddResult(
        @SerializedName("error_code") private var errorCode: String,
        @SerializedName("error_detail_code") private var errorDetailCode: String,
        @SerializedName("error_message") private var errorMessage: String?,

        @SerializedName("managed_google_play_account") private var managedGoglePlayAccount: String?,
        @SerializedName("account_type") private var accountType: String?,
        @SerializedName("emm_user_id") private var emmUserId: String?,
        @SerializedName("emm_device_id") private var androidId: String?
)
