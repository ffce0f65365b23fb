package zenvilor.com.skymdm.skyserver

import com.google.gson.annotations.SerializedName

/**
 * A missing "grant_state" key leaves it 0, not an error.
 */
data class PermissionState(
    @SerializedName("name") private val name: String,
    @SerializedName("grant_state")
    private val grant_state: Int,//权限状态

)
