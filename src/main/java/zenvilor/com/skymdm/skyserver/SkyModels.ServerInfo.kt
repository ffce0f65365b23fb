package zenvilor.com.skymdm.skyserver

import com.google.gson.annotations.SerializedName

/**
 * Unlike the other models, server_ca_enc is public for direct reads.
 */
data class ServerInfo(
    @SerializedName("server_ca_enc") val server_ca_enc: String
)
