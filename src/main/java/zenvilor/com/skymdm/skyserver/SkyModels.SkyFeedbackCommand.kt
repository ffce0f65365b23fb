package zenvilor.com.skymdm.skyserver

import com.google.gson.annotations.SerializedName

/**
 * Sent keys differ from property names: messageId goes out as "msg_id".
 */
data class SkyFeedbackCommand(
    @SerializedName("msg_id") private val messageId: String,
    @SerializedName("status") private val status: Int,
    @SerializedName("err_msg") private val err_msg: String,
    @SerializedName("currentProfileType") private val profileType: Int
)
