package zenvilor.com.skymdm.skyserver

import com.google.gson.annotations.SerializedName

/**
 * JSON keys are case-sensitive: "System", "UserManager" and "WifiConfig" keep capitals, unlike
 * "apps".
 */
data class MatchRules(
    @SerializedName("apps")
    private val apps: java.util.ArrayList<AppPermissionRules>,//  应用权限规则
    @SerializedName("System")
    private val system: System,//  系统检查规则
    @SerializedName("UserManager")
    private val UserManager: UserRestriction,//  限制规则
    @SerializedName("WifiConfig")
    private val wifiConfig: List<WifiConfigList>//  wifi配置

)
