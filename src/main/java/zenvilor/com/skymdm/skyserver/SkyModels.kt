package zenvilor.com.skymdm.skyserver

import com.google.gson.annotations.SerializedName

class SkyModels {
    /**
     * Every parameter has a default, so Kotlin generates a no-arg constructor; Gson uses it, and a
     * key missing from the JSON leaves that field as "".
     */
    data class AccessKey(@SerializedName("access_token") var accessToken: String = "",
                         @SerializedName("device_key") var deviceKey: String = "")

    /**
     * The JSON key, not the property name, decides what is read, so errorMesage still maps to
     * "error_message".
     */
    data class ApiResponse(@SerializedName("error_code") var errorCode: String,
                           @SerializedName("error_message") var errorMesage: String?)

    /**
     * Gson reads fields reflectively whatever their visibility, so the private properties are
     * still written to JSON under these keys.
     */
    data class DeviceInfo(@SerializedName("type") private val type: String,
                          @SerializedName("SN") val SN: String?,
                          @SerializedName("MAC")
                          val MAC: String?,
                          @SerializedName("RANDOM_MAC") private val RandomMAC: String?,
                          @SerializedName("IMEI") val IMEI: String?,
                          @SerializedName("MEID") private val MEID: String?,
                          @SerializedName("IMEI2") val IMEI2: String?,
                          @SerializedName("MEID2") private val MEID2: String?,
                          @SerializedName("elapsedRealtime") private val elapsedRealtime: Long,
                          @SerializedName("version_info") private val versionInfo: AppInfos)

    data class DefaultKey(@SerializedName("initialString") var defaultKey: String)

    data class AppPermissionRules(@SerializedName("pkgName") private val pkgName: String,
                                  @SerializedName("flag") private val flag: Int,
                                  @SerializedName("permissions") private val permissions: List<PermissionState>)

    data class AppInfos(@SerializedName("device_model") private val deviceModel: String,
                        @SerializedName("device_manufacture") private val manufacture: String,
                        @SerializedName("android_version") private val androidVersion: String,
                        @SerializedName("build_number") private val buildNumber: String,
                        @SerializedName("build_fingerprint") private val fingerprint: String,
                        @SerializedName("build_display_id") private val buildDisplayId: String?,
                        @SerializedName("system_apps") val system_apps: ArrayList<AppInfo>?)

    /**
     * The icon travels inline as a Base64 string under "icon_bmp_base64", and may be null.
     */
    data class AppInfo(@SerializedName("package_name") private val packageName: String,
                       @SerializedName("enabled") private val enabled: Boolean,
                       @SerializedName("flags") private val flags: Int,
                       @SerializedName("label") private val label: String,
                       @SerializedName("category") private val category: Int,
                       @SerializedName("targetSdkVersion") private val targetSdkVersion: Int,
                       @SerializedName("uid") private val uid: Int,
                       @SerializedName("icon_bmp_base64") private val iconBmp: String?,
                       @SerializedName("versionCode") private val versionCode: Long,
                       @SerializedName("versionString") private val versionString: String?)

    data class DeviceEvent(@SerializedName("agent_version") private val agentVersion: AppStoreModels.AppVersion,
                           @SerializedName("event") private val event: List<Event>)

    /**
     * The data-class equals and hashCode compare this Array by reference, so two locations with
     * equal coordinates are not equal.
     */
    data class DeviceLocation(@SerializedName("msg_id") private var messageId: String?,
                              @SerializedName("status") private val status: Int,
                              @SerializedName("err_msg") private val err_msg: String,
                              @SerializedName("begin_time") private var beginTime: Long,
                              @SerializedName("end_time") private var endTime: Long,
                              @SerializedName("records") private var records: Int,
                              @SerializedName("template_version") private var templateVersion: Int,
                              @SerializedName("location") private val location: Array<Any>)

    /**
     * Same keys as DeviceLocation except that "locations" holds one array per record instead of a
     * single "location" array.
     */
    data class DeviceLocations(@SerializedName("msg_id") private var messageId: String?,
                               @SerializedName("status") private val status: Int,
                               @SerializedName("err_msg") private val err_msg: String,
                               @SerializedName("begin_time") private var beginTime: Long,
                               @SerializedName("end_time") private var endTime: Long,
                               @SerializedName("records") private var records: Int,
                               @SerializedName("template_version") private var templateVersion: Int,
                               @SerializedName("locations") private val locations: ArrayList<Array<Any>>)
}
