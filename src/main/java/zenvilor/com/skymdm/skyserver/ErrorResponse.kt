package zenvilor.com.skymdm.skyserver

import com.google.gson.annotations.SerializedName

/**
 * Both fields are nullable, so callers must handle an absent code or message.
 */
data class ErrorResponse(
        @SerializedName("error_code") val errorCode: String?,
        @SerializedName("error_message") val errorMesage: String?
)
