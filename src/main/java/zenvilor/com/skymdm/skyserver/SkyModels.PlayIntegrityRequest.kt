package zenvilor.com.skymdm.skyserver

import com.google.gson.annotations.SerializedName

/**
 * Only packageName may be null; result and error are non-null.
 */
data class PlayIntegrityRequest(
    @SerializedName("packageName") private val packageName: String?,//包名
    @SerializedName("result") private val result: String,//结果
    @SerializedName("error") private val error: String,//错误信息
)
