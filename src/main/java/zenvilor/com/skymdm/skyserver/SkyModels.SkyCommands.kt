package zenvilor.com.skymdm.skyserver

import com.google.gson.annotations.SerializedName

/**
 * Absent "commands" keeps the empty list; an explicit JSON null gives null.
 */
data class SkyCommands(
    @SerializedName("commands") val commands: java.util.ArrayList<SkyCommand>? = java.util.ArrayList(10),
)
