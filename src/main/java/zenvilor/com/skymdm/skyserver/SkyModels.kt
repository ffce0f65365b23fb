/*
 * Declares the JSON payloads of the device-management code as nested Kotlin data classes, with
 * Gson's @SerializedName fixing each wire key. The types nest into larger bodies. EnrollBody wraps
 * DeviceInfo, which wraps AppInfos and its AppInfo list. DeviceStatus combines DeviceInfo, a
 * policy version and three optional StatusProfile slots, each holding PasswordInfo, MatchRules and
 * a root check. Private fields can only be set through the constructor and are reached by Gson
 * through reflection. Whether every parameter has a default decides how Gson builds an instance
 * when parsing.
 */
package zenvilor.com.skymdm.skyserver

import com.google.gson.annotations.SerializedName

/**
 * SkyModels has no members of its own and only groups the nested classes, so callers name them as
 * SkyModels.AccessKey and so on.
 */
class SkyModels {
    /**
     * Both parameters have defaults, so Kotlin emits a no-arg constructor and Gson uses it; a
     * response without device_key leaves deviceKey as "" instead of null.
     */
    data class AccessKey(@SerializedName("access_token") var accessToken: String = "",
                         @SerializedName("device_key") var deviceKey: String = "")

    /**
     * No parameter has a default, so there is no no-arg constructor and Gson allocates the object
     * without running Kotlin's constructor checks; a body lacking error_code leaves errorCode
     * holding null despite its non-null type.
     */
    data class ApiResponse(@SerializedName("error_code") var errorCode: String,
                           @SerializedName("error_message") var errorMesage: String?)

    /**
     * Only SN, MAC, IMEI and IMEI2 are public, so they are the only values Kotlin code can read
     * back; the other fields exist for serialization, with the AppInfos block nested under
     * version_info.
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

    /**
     * The annotation ties the Kotlin name defaultKey to the wire key initialString, so renaming
     * the property does not change the JSON.
     */
    data class DefaultKey(@SerializedName("initialString") var defaultKey: String)

    /**
     * Holds one package's entry in MatchRules.apps, pairing pkgName and flag with a
     * PermissionState per permission.
     */
    data class AppPermissionRules(@SerializedName("pkgName") private val pkgName: String,
                                  @SerializedName("flag") private val flag: Int,
                                  @SerializedName("permissions") private val permissions: List<PermissionState>)

    /**
     * system_apps is public and is an ArrayList, so entries can still be appended after
     * construction. With Gson's default settings a null list is left out of the JSON, while an
     * empty list is written as [].
     */
    data class AppInfos(@SerializedName("device_model") private val deviceModel: String,
                        @SerializedName("device_manufacture") private val manufacture: String,
                        @SerializedName("android_version") private val androidVersion: String,
                        @SerializedName("build_number") private val buildNumber: String,
                        @SerializedName("build_fingerprint") private val fingerprint: String,
                        @SerializedName("build_display_id") private val buildDisplayId: String?,
                        @SerializedName("system_apps") val system_apps: ArrayList<AppInfo>?)

    /**
     * iconBmp and versionString are nullable, so an app with neither is written without those keys
     * under Gson's defaults; versionCode is a Long to hold the full range.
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

    /**
     * Sends a batch of Event records together with one agent version, so every event in the list
     * shares that version.
     */
    data class DeviceEvent(@SerializedName("agent_version") private val agentVersion: AppStoreModels.AppVersion,
                           @SerializedName("event") private val event: List<Event>)

    /**
     * Because this is a data class with an Array property, equals and hashCode compare location by
     * identity, so two instances with the same coordinates are not equal. Gson writes each element
     * of the Array<Any> according to its runtime type.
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
     * Same fields as DeviceLocation except that locations is a list of arrays. A batch of three
     * points is therefore written as a JSON array holding three inner arrays.
     */
    data class DeviceLocations(@SerializedName("msg_id") private var messageId: String?,
                               @SerializedName("status") private val status: Int,
                               @SerializedName("err_msg") private val err_msg: String,
                               @SerializedName("begin_time") private var beginTime: Long,
                               @SerializedName("end_time") private var endTime: Long,
                               @SerializedName("records") private var records: Int,
                               @SerializedName("template_version") private var templateVersion: Int,
                               @SerializedName("locations") private val locations: ArrayList<Array<Any>>)

    /**
     * 事件
     */
    data class Event(
        @SerializedName("event_id") val id: Int,//事件id
        @SerializedName("currentProfileType")
        private val currentProfileType: Int,//当前工作空间
        @SerializedName("created_at")
        private val created_at: Long,//创建时间
        @SerializedName("messageId")
        private val messageId: String,//事件消息id
        @SerializedName("name")
        private val name: String,//事件名称
        @SerializedName("eventType")
        private val eventType: Int,//事件分类类型
        @SerializedName("message")
        private val message: String,//事件内容json字符串
        @SerializedName("param")
        private val param: String,//事件校验信息
        @SerializedName("ip")
        private val ip: String,//事件上传ip地址
        @SerializedName("policy_id")
        private val policy_id: Int,//组策略id
        @SerializedName("policy_version")
        private val policy_version: Int,
        @SerializedName("location")
        private val location: Array<Any>,//坐标
    )

    /**
     * The wire keys System, UserManager and WifiConfig are capitalized while the Kotlin names
     * mostly are not, so the annotations must stay in place to keep that format.
     */
    data class MatchRules(
        @SerializedName("apps")
        private val apps: java.util.ArrayList<AppPermissionRules>,//  应用权限规则
        @SerializedName("System")
        private val system: PolicyModels.System,//  系统检查规则
        @SerializedName("UserManager")
        private val UserManager: PolicyModels.UserRestriction,//  限制规则
        @SerializedName("WifiConfig")
        private val wifiConfig: List<PolicyModels.WifiConfigList>//  wifi配置

    )

    /**
     * Every field is private and has no default, so the whole record is supplied in one
     * constructor call and no field can be read back from Kotlin.
     */
    data class PasswordInfo(
        @SerializedName("lastExpirationTime") private val lastExpirationTime: Long,//上次密码过期时间
        @SerializedName("quality")
        private val quality: Int,//当前密码的复杂度
        @SerializedName("expirationTime")
        private val expirationTime: Long,//密码过期时间
        @SerializedName("expirationTimeOut")
        private val expirationTimeOut: Long,//密码过期时间超时
        @SerializedName("historyLength")
        private val historyLength: Int,//不允许与之前n次输入密码相同
        @SerializedName("maxTimeToLock")
        private val maxTimeToLock: Long,//最长lock时间
        @SerializedName("maxFailedForWipe")
        private val maxFailedForWipe: Int,//清除数据前允许的最大失败次数
        @SerializedName("minLength")
        private val minLength: Int,//密码的最小长度

        @SerializedName("minLetters")
        private val minLetters: Int,//密码中的最小字母字符

        @SerializedName("minLowerCase")
        private val minLowerCase: Int,//密码中的最小小写字母数

        @SerializedName("minNonLetter")
        private val minNonLetter: Int,//密码中允许的最小非字母字符数

        @SerializedName("minNumeric")
        private val minNumeric: Int,//密码中允许的最小数字字符数

        @SerializedName("minSymbols")
        private val minSymbols: Int,//密码中允许的最小符号字符数

        @SerializedName("minUpperCase")
        private val minUpperCase: Int,//密码中允许的最小大写字母数

        @SerializedName("lastSuccessfulTime")
        private val lastSuccessfulTime: Long,//上次成功的时间

        @SerializedName("lastFailureTime")
        private val lastFailureTime: Long,//上次失败的时间

        @SerializedName("lastFailureCount")
        private val lastFailureCount: Int,//上次失败的累计次数

        @SerializedName("lastApplyPasswordTime")
        private val lastApplyPasswordTime: Long,//上次下发的时间

        @SerializedName("lockScreenQuality")
        private val lockScreenQuality: Int,//密码锁屏规则

        @SerializedName("resetPasswordType")
        private val resetPasswordType: String,//密码重置规则

    )

    /**
     * One entry of AppPermissionRules.permissions; the state is carried as a plain Int under
     * grant_state.
     */
    data class PermissionState(
        @SerializedName("name") private val name: String,
        @SerializedName("grant_state")
        private val grant_state: Int,//权限状态

    )

    /**
     * Only packageName is nullable, so a caller without an error must still pass a string for
     * error.
     */
    data class PlayIntegrityRequest(
        @SerializedName("packageName") private val packageName: String?,//包名
        @SerializedName("result") private val result: String,//结果
        @SerializedName("error") private val error: String,//错误信息
    )

    /**
     * Has no default, so Gson fills it without a constructor; a response missing server_ca_enc
     * leaves the field null.
     */
    data class ServerInfo(
        @SerializedName("server_ca_enc") val server_ca_enc: String
    )

    /**
     * Without annotations the JSON keys are the property names as written, such as commandVersion
     * and messageId, under Gson's default naming. All parameters have defaults, so a parsed
     * command without order keeps -1 and one without parameter keeps "".
     */
    data class SkyCommand(
        var commandVersion: Int=-1,
        var order:Int=-1,
        var messageId:String="",
        var createdTime:Long=-1,
        var commandType:String="",
        var parameter: String=""
    )

    /**
     * The default ArrayList(10) is empty with room for ten entries. The property is nullable
     * because an explicit "commands": null in the JSON replaces that default with null.
     */
    data class SkyCommands(
        @SerializedName("commands") val commands: java.util.ArrayList<SkyCommand>? = java.util.ArrayList(10),
    )

    /**
     * One item of SkyFeedbackCommands; msg_id, status and err_msg reuse the keys of
     * DeviceLocation, and currentProfileType matches Event and DeviceStatus.
     */
    data class SkyFeedbackCommand(
        @SerializedName("msg_id") private val messageId: String,
        @SerializedName("status") private val status: Int,
        @SerializedName("err_msg") private val err_msg: String,
        @SerializedName("currentProfileType") private val profileType: Int
    )

    /**
     * Same keys as ApiResponse, but both types are nullable, so a missing key shows up as a null
     * the compiler makes callers handle.
     */
    data class ErrorResponse(
            @SerializedName("error_code") val errorCode: String?,
            @SerializedName("error_message") val errorMesage: String?
    )

    /**
     * Every parameter has a default, so when device_status is absent deviceStatus stays 0.
     * companyId and userId are parsed but private, so they are reachable only through toString or
     * reflection.
     */
    data class EnrollResponse(
            @SerializedName("device_id") val skyDeviceId: String = "",
            @SerializedName("device_status") val deviceStatus: Int = 0,
            @SerializedName("message") val message: String? = "",
            @SerializedName("account_id") private val companyId: String = "",
            @SerializedName("enterprise_user_id") private val userId: String? = null
    )

    /**
     * Both ids are nullable; under Gson's defaults a null id is omitted from the body rather than
     * written as null.
     */
    data class EnrollBody(
            @SerializedName("account_id") private val companyId: String?,
            @SerializedName("enterprise_user_id") private val userId: String?,
            @SerializedName("device") private val device: SkyModels.DeviceInfo
    )

    /**
     * Same shape as EnrollCompleteBody but with enroll_status and enroll_message keys, so the two
     * cannot be swapped on the wire.
     */
    data class EnrollResultBody(
            @SerializedName("enroll_status") private val resultCode: Int,
            @SerializedName("enroll_message") private val message: String
    )

    /**
     * Carries the completion outcome as an Int code plus message under the enroll_complete_ keys.
     */
    data class EnrollCompleteBody(
            @SerializedName("enroll_complete_status") private val resultCode: Int,
            @SerializedName("enroll_complete_message") private val message: String
    )

    /**
     * Has no default, so a response without emm_user_info leaves emmUserInfoInner null despite its
     * non-null type.
     */
    data class EmmUserInfo(
            @SerializedName("emm_user_info") val emmUserInfoInner: EmmUserInfoInner
    )

    /**
     * All defaults are "", so a missing user_id or user_token parses as an empty string and not as
     * null.
     */
    data class EmmUserInfoInner(
            @SerializedName("user_id") val userId: String = "",
            @SerializedName("user_token") val userToken: String = "",

            @SerializedName("user_account_type") private val accountType: String = ""
    )

    /**
     * Defaults of 0 and "" mean a bare EmmGetUserParam() still serializes both keys.
     */
    data class EmmGetUserParam(
            @SerializedName("device_account_mode") private var device_account_mode: Int = 0,
            @SerializedName("enterprise_user_id") private var emmUserId: String = ""
    )

    /**
     * No defaults, so Gson builds it without a constructor. The emm_device_id key is stored in the
     * Kotlin field androidId.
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

    /**
     * deviceOwner, workProfile and byod are separate nullable StatusProfile slots; under Gson's
     * defaults any null slot is left out, so a status with only workProfile set has one profile
     * key.
     */
    data class DeviceStatus(
        @SerializedName("template_version") private val templateVersion: Int,
        @SerializedName("device") private val device: SkyModels.DeviceInfo,

        @SerializedName("agent_version") private val agentVersion: AppStoreModels.AppVersion,
        @SerializedName("version_checksum") private val versionChecksum: String?,
        @SerializedName("signature_checksum") private val signatureChecksum: String?,

        @SerializedName("created_at") private val created_at: Long,

        @SerializedName("policy") private val policy: PolicyModels.PolicyVersion?,
        @SerializedName("groupName") private val groupName: String?,

        @SerializedName("currentProfileType") private val profileType: Int,

        @SerializedName("deviceOwner") private val deviceOwner: SkyModels.StatusProfile?,
        @SerializedName("workProfile") private val workProfile: SkyModels.StatusProfile?,
        @SerializedName("Byod") private val byod: SkyModels.StatusProfile?
    )

    /**
     * Result of applying a policy or a Wi-Fi config. The no-arg constructor lets callers fill it
     * field by field; detail holds (tag, message) pairs.
     */
    data class UploadApplyPolicyResultReq(
        @SerializedName("policy") var policy: PolicyModels.PolicyVersion? = null,
        @SerializedName("wifi_config_uuid") var wifiConfigUuid: String? = null,
        @SerializedName("result") var result: Int = 0,
        @SerializedName("detail") var detail: ArrayList<PolicyModels.Tuple>? = null
    )

    /**
     * Defaults to an empty mutable list, so callers can create it, add SkyFeedbackCommand entries
     * and serialize it without handling null.
     */
    data class SkyFeedbackCommands(
        @SerializedName("commands") val commands: MutableList<SkyFeedbackCommand> = ArrayList()
    )

    /**
     * Only id is public; log can be set but not read back from Kotlin.
     */
    data class SystemLog(
        @SerializedName("id") val id: Int,
        @SerializedName("log") private val log: String
    )

    /**
     * A null token is omitted under Gson's default settings, so the body then serializes as {}.
     */
    data class UploadFcmTokenBodyReq(
        @SerializedName("fcm_token") private val fcmToken: String?
    )

    /**
     * Status of one profile (device owner, work profile or BYOD) inside DeviceStatus.
     */
    data class StatusProfile(
        @SerializedName("password_info") private val passwordInfo: PasswordInfo? = null,
        @SerializedName("match_rules") private val matchRules: MatchRules? = null,
        @SerializedName("root_check") private val rootCheck: PolicyModels.RootCheck? = null
    )
}
