package zenvilor.com.skymdm.skyserver

import com.google.gson.annotations.SerializedName

// --- Data Models (Matches JSON Response) ---
class PolicyModels {

    /**
     * apps is nullable because a response without the key yields null, not an empty list; a
     * missing version reads as 0.
     */
    data class ManagedConfiguration(
        @SerializedName("apps") val apps: List<AppRestriction>?,
        @SerializedName("version") val version: Int
    )

    data class MdmTypes(
        @SerializedName("version") val version: Int,
        @SerializedName("mdmType") val mdmType: Int,
        @SerializedName("mainNetworkProfile") val mainNetworkProfile: Int,
        @SerializedName("pullPeriod") val pullPeriod: Int
    )

    data class Location(
        @SerializedName("tracking") val tracking: Boolean,
        @SerializedName("highAccuracy") val highAccuracy: Boolean,
        @SerializedName("gps_time_interval") val gps_time_interval: Long,
        @SerializedName("gps_distance_interval") val gps_distance_interval: Float,
        @SerializedName("upload_location_period") val upload_location_period: Int,
        @SerializedName("version") val version: Int
    )

    data class AppRestriction(
        @SerializedName("package_name") val packageName: String,
        @SerializedName("permission_state") val permissionState: Int,
        @SerializedName("enable_crop") val enableCrop: Boolean
    )

    /**
     * Gson matches keys case-sensitively, so "maximum_failed_password_Wipe" must keep its capital
     * W to bind. Gson builds these objects without running the constructor, so a missing
     * "init_password" leaves initPassword null despite its non-null type.
     */
    data class Password(
        @SerializedName("minimum_quality") val minimumQuality: Int,
        @SerializedName("expiration_time") val expirationTime: Long,
        @SerializedName("history_length") val historyLength: Int,
        @SerializedName("min_length") val minLength: Int,
        @SerializedName("min_letters") val minLetters: Int,
        @SerializedName("min_numeric") val minNumeric: Int,
        @SerializedName("min_lowercase") val minLowercase: Int,
        @SerializedName("min_uppercase") val minUppercase: Int,
        @SerializedName("min_symbols") val minSymbols: Int,
        @SerializedName("min_nonletter") val minNonletter: Int,
        @SerializedName("maximum_inactivity_time_lock") val maximumInactivityTimeLock: Long,
        @SerializedName("maximum_failed_password_Wipe") val maximumFailedPasswordsForWipe: Int,
        @SerializedName("init_password") val initPassword: String,
        @SerializedName("version") val version: Int
    )

    data class PackageNameList(
        @SerializedName("apps") val apps: List<String>?,
        @SerializedName("version") val version: Int
    )

    /**
     * A missing "enable" key reads as false.
     */
    data class NotSuspendList(
        @SerializedName("apps") val apps: List<String>?,
        @SerializedName("enable") val enable: Boolean,
        @SerializedName("version") val version: Int
    )

    /**
     * A missing "name" key leaves permissionName null despite its non-null type.
     */
    data class PermissionState(
        @SerializedName("name") val permissionName: String,
        @SerializedName("grant_state") val grantState: Int
    )
}
