/*
 * Gson models for the MDM policy JSON. SkyPolicy is the root: a PolicyVersion record plus an
 * Android block, which holds one full Policy for each of byod, deviceOwner and workProfile, along
 * with mdmTypes and free-form customSettings. Policy gathers the policy sections (password, Wi-Fi,
 * kiosk, app lists, certificates, proxy and so on), and most sections carry their own version
 * number. Many properties have private setters, so Kotlin callers can only read them; Gson fills
 * them by writing the backing fields through reflection. Every class compares by value, through
 * data-class or hand-written equals and hashCode, so two parsed policies can be compared section
 * by section.
 */
package zenvilor.com.skymdm.skyserver

import com.google.gson.annotations.SerializedName
import zenvilor.com.skymdm.skyserver.workers.CertificateUtil

/**
 * The "customSettings" section of a policy: free-form settings, kept as the JSON the server sends.
 */
typealias customSettings = com.google.gson.JsonObject

/**
 * Modèles de données (JSON via Gson) utilisés pour les politiques MDM.
 */
class PolicyModels
{
    // Every parameter has a default, so Kotlin generates a no-argument constructor and Gson runs
    // it. A JSON object with missing keys still gives empty names and policyId -1, not nulls.
    data class DeviceInfo(
        @SerializedName("groupName")
        val groupName: String = "",
        @SerializedName("policyName")
        val policyName: String = "",
        @SerializedName("policyId")
        val policyId: Int = -1
    )

    // Accounts for factory reset protection. The list stays null when "FrpAccounts" is absent or
    // null, so readers must check it before use.
    data class FactoryResetProtection(
        @SerializedName("FrpAccounts")
        var FrpAccounts : List<String>?,
        @SerializedName("version")
        var version: Int
    )

    // Host and port of a fixed proxy. exclList is nullable and is null when the JSON has no
    // exclusion list.
    data class DirectProxy(
        @SerializedName("host")
        var host: String,
        @SerializedName("port")
        var port: Int,
        @SerializedName("exclList")
        var exclList: List<String>?)

    // One text in three locales, keyed by the JSON names en, zh_tw and zh_cn.
    data class Language(
        @SerializedName("en")
        var en: String,
        @SerializedName("zh_tw")
        var zh_tw: String,
        @SerializedName("zh_cn")
        var zh_cn: String
    )

    // Launcher titles for the personal side and the work profile. Policy reads this section as
    // nullable, so it may be missing entirely.
    data class LauncherTitle(
        @SerializedName("personal")
        var personal: Language,
        @SerializedName("work_profile")
        var workProfile: Language,
        @SerializedName("version")
        var version: Int
    )

    // fields is declared non-null, but Gson writes fields by reflection and skips Kotlin's null
    // checks. A missing "fields" key can therefore still leave null here; SecureSetting and
    // UserRestriction declare the same list as nullable.
    data class GlobalSetting(
        @SerializedName("fields")
        var fields: List<Tuple>,
        @SerializedName("version")
        var version: Int
    )

    // A key pair entry. pfx and password may be null. pcks12Info has no @SerializedName, so Gson
    // matches it by its field name under whatever naming policy the Gson instance uses.
    data class KeyPair(
        @SerializedName("pfx")
        var pfx: String?,
        @SerializedName("password")
        var password: String?,
        @SerializedName("alias")
        var alias: String,
        @SerializedName("flag")
        var flag: Int,
        @SerializedName("version")
        var version: Int,
        var pcks12Info: CertificateUtil.PKCS12ParseInfo
    )

    // List of KeyPair entries under JSON key "key_pair_list"; the list is null when the key is
    // absent.
    data class KeyPairs(
        @SerializedName("key_pair_list")
        var keyPairList: List<KeyPair>?,
        @SerializedName("version")
        var version: Int
    )

    // Enterprise Wi-Fi settings. eapMethod is the only required number; phase2Method and all
    // credential fields (CA list, client PFX or private key with certificate list, identities) are
    // nullable, and each stays null when its key is absent.
    data class EnterpriseConfig(
        @SerializedName("eapMethod")
        val eapMethod: Int,
        @SerializedName("phase2Method")
        val phase2Method: Int?,
        @SerializedName("password")
        val password: String?,
        @SerializedName("ca_list")
        val ca_list: List<String>?,
        @SerializedName("client_pfx")
        val client_pfx: String?,
        @SerializedName("pfx_password")
        val pfx_password: String?,
        @SerializedName("client_private_key")
        val client_private_key: String?,
        @SerializedName("client_cert_list")
        val client_cert_list: List<String>?,
        @SerializedName("identity")
        val identity: String?,
        @SerializedName("anonymousIdentity")
        val anonymousIdentity: String?
    )

    // An app for kiosk mode. label and downloadLocation are nullable; only pkgName is declared
    // non-null.
    data class KioskAppInfo(
        @SerializedName("pkgName")
        var pkgName: String,
        @SerializedName("label")
        var label: String?,
        @SerializedName("downloadLocation")
        var downloadLocation: String?
    )

    // Kiosk mode string plus the app list; the JSON key "kiosk_apps" maps to kioskAppInfos.
    data class KioskConfig(
        @SerializedName("mode")
        var mode: String,
        @SerializedName("kiosk_apps")
        var kioskAppInfos: List<KioskAppInfo>?,
        @SerializedName("version")
        var version: Int
    )

    // The backing field _companyName carries the JSON key, so Gson fills it directly; callers read
    // it through the non-null companyName property below.
    data class Global(
        @SerializedName("companyName")
        private var _companyName: String?,
        @SerializedName("FrpAccounts")
        var FrpAccounts : List<String>?,
        @SerializedName("version")
        var version: Int
    ) {
        // Gives a non-null name to callers. A missing or null "companyName" becomes an empty
        // string, and any other value is returned as is.
        val companyName: String
            get() {
                    // The !! cannot fail here because the null branch has already been taken; a
                    // val local or ?: "" would need no assertion.
                    return if(_companyName == null)
                "" else _companyName!!
            }
    }

    // --- Data Models (Matches JSON Response) ---
    data class ManagedConfiguration(
        @SerializedName("apps") val apps: List<AppRestriction>?,
        @SerializedName("version") val version: Int
    )

    // Device management mode numbers and the pull period as plain Ints, taken from the JSON
    // without range checks.
    data class MdmTypes(
        @SerializedName("version") val version: Int,
        @SerializedName("mdmType") val mdmType: Int,
        @SerializedName("mainNetworkProfile") val mainNetworkProfile: Int,
        @SerializedName("pullPeriod") val pullPeriod: Int
    )

    // Location tracking settings. The time interval is a Long and the distance interval a Float,
    // matching the JSON number types expected.
    data class Location(
        @SerializedName("tracking") val tracking: Boolean,
        @SerializedName("highAccuracy") val highAccuracy: Boolean,
        @SerializedName("gps_time_interval") val gps_time_interval: Long,
        @SerializedName("gps_distance_interval") val gps_distance_interval: Float,
        @SerializedName("upload_location_period") val upload_location_period: Int,
        @SerializedName("version") val version: Int
    )

    // Per-app permission state and crop flag, listed under ManagedConfiguration.apps.
    data class AppRestriction(
        @SerializedName("package_name") val packageName: String,
        @SerializedName("permission_state") val permissionState: Int,
        @SerializedName("enable_crop") val enableCrop: Boolean
    )

    // Password rules as raw numbers. The JSON key "maximum_failed_password_Wipe" differs in
    // spelling from the property name, so a rename must keep the annotation's string unchanged.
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

    // A plain package name list shared by several Policy sections; apps is null when the key is
    // absent.
    data class PackageNameList(
        @SerializedName("apps") val apps: List<String>?,
        @SerializedName("version") val version: Int
    )

    // Like PackageNameList, plus an enable flag stored next to the list.
    data class NotSuspendList(
        @SerializedName("apps") val apps: List<String>?,
        @SerializedName("enable") val enable: Boolean,
        @SerializedName("version") val version: Int
    )

    // A runtime permission name with its grant state as an Int.
    data class PermissionState(
        @SerializedName("name") val permissionName: String,
        @SerializedName("grant_state") val grantState: Int
    )

    // Holds every policy section for one mode. All sections except launcherTitle and callForward
    // are lateinit, so they must be present in the JSON before anything reads them. Reading one
    // that Gson never set throws UninitializedPropertyAccessException, and equals, hashCode and
    // toString read them all.
    class Policy {
        @SerializedName("FactoryResetProtection")
        lateinit var factoryResetProtection: FactoryResetProtection
            private set

        @SerializedName("RestrictPlayAccountSetting")
        lateinit var restrictPlayAccountSetting: RestrictPlayAccountSetting
            private set

        @SerializedName("AccountManagement")
        lateinit var accountManagement: AccountManagement
            private set

        @SerializedName("Global")
        lateinit var global: Global
            private set
        @SerializedName("password_policy")
        lateinit var password: Password
            private set
        @SerializedName("System")
        lateinit var system: System
            private set
        // Pins the JVM getter name to getGlobalSetting, whatever the Kotlin property name becomes.
        @get:JvmName("getGlobalSetting")
        @SerializedName("GlobalSetting")
        lateinit var globalSetting: GlobalSetting
            private set
        @SerializedName("SecureSetting")
        lateinit var secureSetting: SecureSetting
            private set
        // Private with no public getter, so code outside Policy cannot read it; it still counts in
        // equals, hashCode and toString. The "UserManager" key below uses the same type.
        @SerializedName("UserRestriction")
        private lateinit var userRestriction: UserRestriction

        // Same type as userRestriction, filled from the separate "UserManager" key and readable
        // from outside.
        @SerializedName("UserManager")
        lateinit var userManager: UserRestriction
            private set

        @SerializedName("kiosk_config")
        lateinit var kioskConfig: KioskConfig
            private set
        @SerializedName("wifi_policy")
        lateinit var wifiPolicy: WifiPolicy
            private set
        @SerializedName("runtime_permissions")
        lateinit var runtimePermission: RuntimePermission
            private set
        @SerializedName("hidden_apps")
        lateinit var hiddenApps: PackageNameList
            private set
        @SerializedName("uninstall_blocked_apps")
        lateinit var uninstallBlockedApps: PackageNameList
            private set
        @SerializedName("installable_whitelist_apps")
        lateinit var installableWhitelistApps: PackageNameList
            private set
        @SerializedName("installable_blacklist_apps")
        lateinit var installableBlacklistApps: PackageNameList
            private set
        @SerializedName("installable_sdk23_apps")
        lateinit var installableSDK23Apps: PackageNameList
            private set
        @SerializedName("auto_install_apps")
        lateinit var autoInstallApps: PackageNameList
            private set
        @SerializedName("not_suspend_apps")
        lateinit var notSuspendApps: NotSuspendList
            private set
        @SerializedName("google_store_layout")
        lateinit var googleStoreLayoutApps: PackageNameList
            private set
        @SerializedName("launcher_invisible_apps")
        lateinit var launcherInvisibleApps: PackageNameList
            private set
        @SerializedName("persisted_apps")
        lateinit var persistedApps: PackageNameList
            private set
        @SerializedName("clipboard_not_restrict_apps")
        lateinit var clipboardNotRestrictApps: AppsWithEnable
            private set
        @SerializedName("direct_share_not_restrict_apps")
        lateinit var directShareApps: AppsWithEnable
            private set
        @SerializedName("battery_not_optimized_apps")
        lateinit var batteryNotOptimizedApps: AppsWithEnable
            private set
        @SerializedName("ca_cert")
        lateinit var caCert: CaCerts
            private set
        @SerializedName("key_pair")
        lateinit var keyPairs: KeyPairs
            private set
        @SerializedName("apn_policy")
        lateinit var apnPolicy: ApnPolicy
            private set
        @SerializedName("managed_configurations")
        lateinit var managedConfiguration: ManagedConfiguration
            private set
        @SerializedName("wallpaper")
        lateinit var wallpaper: Wallpaper
            private set
        @SerializedName("Location")
        lateinit var location: Location
            private set
        @SerializedName("AppSettings")
        lateinit var appSettings: AppSettings
            private set
        // One of only two nullable sections: it stays null when "launcher_title" is absent, and
        // equals and hashCode handle null for it.
        @SerializedName("launcher_title")
        var launcherTitle: LauncherTitle? = null
            private set
        @SerializedName("call_forward")
        var callForward: CallForward? = null
            private set

        // Private, so it only affects equality and hashing. Two policies whose sections all match
        // but whose versions differ compare unequal.
        @SerializedName("version")
        private var version: Int = 0

        // Compares every section, including the private ones. The order runs from the first
        // declared section to version, and the first mismatch returns false.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Policy) return false

            if (factoryResetProtection != other.factoryResetProtection) return false
            if (restrictPlayAccountSetting != other.restrictPlayAccountSetting) return false
            if (accountManagement != other.accountManagement) return false
            if (global != other.global) return false
            if (password != other.password) return false
            if (system != other.system) return false
            if (globalSetting != other.globalSetting) return false
            if (secureSetting != other.secureSetting) return false
            if (userRestriction != other.userRestriction) return false
            if (userManager != other.userManager) return false
            if (kioskConfig != other.kioskConfig) return false
            if (wifiPolicy != other.wifiPolicy) return false
            if (runtimePermission != other.runtimePermission) return false
            if (hiddenApps != other.hiddenApps) return false
            if (uninstallBlockedApps != other.uninstallBlockedApps) return false
            if (installableWhitelistApps != other.installableWhitelistApps) return false
            if (installableBlacklistApps != other.installableBlacklistApps) return false
            if (installableSDK23Apps != other.installableSDK23Apps) return false
            if (autoInstallApps != other.autoInstallApps) return false
            if (notSuspendApps != other.notSuspendApps) return false
            if (googleStoreLayoutApps != other.googleStoreLayoutApps) return false
            if (launcherInvisibleApps != other.launcherInvisibleApps) return false
            if (persistedApps != other.persistedApps) return false
            if (clipboardNotRestrictApps != other.clipboardNotRestrictApps) return false
            if (directShareApps != other.directShareApps) return false
            if (batteryNotOptimizedApps != other.batteryNotOptimizedApps) return false
            if (caCert != other.caCert) return false
            if (keyPairs != other.keyPairs) return false
            if (apnPolicy != other.apnPolicy) return false
            if (managedConfiguration != other.managedConfiguration) return false
            if (wallpaper != other.wallpaper) return false
            if (location != other.location) return false
            if (appSettings != other.appSettings) return false
            if (launcherTitle != other.launcherTitle) return false
            if (callForward != other.callForward) return false
            if (version != other.version) return false

            return true
        }

        // Uses the same fields as equals, so equal policies hash equally. Each step multiplies by
        // 31 and adds the next hash; Int overflow just wraps.
        override fun hashCode(): Int {
            var result = factoryResetProtection.hashCode()
            result = 31 * result + restrictPlayAccountSetting.hashCode()
            result = 31 * result + accountManagement.hashCode()
            result = 31 * result + global.hashCode()
            result = 31 * result + password.hashCode()
            result = 31 * result + system.hashCode()
            result = 31 * result + globalSetting.hashCode()
            result = 31 * result + secureSetting.hashCode()
            result = 31 * result + userRestriction.hashCode()
            result = 31 * result + userManager.hashCode()
            result = 31 * result + kioskConfig.hashCode()
            result = 31 * result + wifiPolicy.hashCode()
            result = 31 * result + runtimePermission.hashCode()
            result = 31 * result + hiddenApps.hashCode()
            result = 31 * result + uninstallBlockedApps.hashCode()
            result = 31 * result + installableWhitelistApps.hashCode()
            result = 31 * result + installableBlacklistApps.hashCode()
            result = 31 * result + installableSDK23Apps.hashCode()
            result = 31 * result + autoInstallApps.hashCode()
            result = 31 * result + notSuspendApps.hashCode()
            result = 31 * result + googleStoreLayoutApps.hashCode()
            result = 31 * result + launcherInvisibleApps.hashCode()
            result = 31 * result + persistedApps.hashCode()
            result = 31 * result + clipboardNotRestrictApps.hashCode()
            result = 31 * result + directShareApps.hashCode()
            result = 31 * result + batteryNotOptimizedApps.hashCode()
            result = 31 * result + caCert.hashCode()
            result = 31 * result + keyPairs.hashCode()
            result = 31 * result + apnPolicy.hashCode()
            result = 31 * result + managedConfiguration.hashCode()
            result = 31 * result + wallpaper.hashCode()
            result = 31 * result + location.hashCode()
            result = 31 * result + appSettings.hashCode()
            // A null nullable section adds 0, so a missing launcherTitle or callForward still
            // gives a stable hash.
            result = 31 * result + (launcherTitle?.hashCode() ?: 0)
            result = 31 * result + (callForward?.hashCode() ?: 0)
            result = 31 * result + version
            return result
        }

        // Lists every section, including private ones, by name and value, which includes nested
        // secrets such as passwords.
        override fun toString(): String {
            return "Policy(factoryResetProtection=$factoryResetProtection, restrictPlayAccountSetting=$restrictPlayAccountSetting, accountManagement=$accountManagement, global=$global, password=$password, system=$system, globalSetting=$globalSetting, secureSetting=$secureSetting, userRestriction=$userRestriction, userManager=$userManager, kioskConfig=$kioskConfig, wifiPolicy=$wifiPolicy, runtimePermission=$runtimePermission, hiddenApps=$hiddenApps, uninstallBlockedApps=$uninstallBlockedApps, installableWhitelistApps=$installableWhitelistApps, installableBlacklistApps=$installableBlacklistApps, installableSDK23Apps=$installableSDK23Apps, autoInstallApps=$autoInstallApps, notSuspendApps=$notSuspendApps, googleStoreLayoutApps=$googleStoreLayoutApps, launcherInvisibleApps=$launcherInvisibleApps, persistedApps=$persistedApps, clipboardNotRestrictApps=$clipboardNotRestrictApps, directShareApps=$directShareApps, batteryNotOptimizedApps=$batteryNotOptimizedApps, caCert=$caCert, keyPairs=$keyPairs, apnPolicy=$apnPolicy, managedConfiguration=$managedConfiguration, wallpaper=$wallpaper, location=$location, appSettings=$appSettings, launcherTitle=$launcherTitle, callForward=$callForward, version=$version)"
        }
    }

    // Identity and version numbers of a policy, compared on all four fields.
    class PolicyVersion(
        @SerializedName("id") val id: Int,
        @SerializedName("name") val name: String,
        @SerializedName("template_version") val templateVersion: Int,
        @SerializedName("version") val version: Int
    ){
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is PolicyVersion) return false

            if (id != other.id) return false
            if (name != other.name) return false
            if (templateVersion != other.templateVersion) return false
            if (version != other.version) return false

            return true
        }

        /**
         * With id 2, name hash h, templateVersion 3 and version 4 the result is ((2·31 + h)·31 +
         * 3)·31 + 4, all in wrapping Int arithmetic.
         */
        override fun hashCode(): Int {
            var result = id
            result = 31 * result + name.hashCode()
            result = 31 * result + templateVersion
            result = 31 * result + version
            return result
        }

        override fun toString(): String {
            return "PolicyVersion(id=$id, name=$name, templateVersion=$templateVersion, version=$version)"
        }
    }

    // Play account settings. Default values come from the property initialisers because this class
    // has a no-argument constructor, so missing keys give false, null and 0.
    class RestrictPlayAccountSetting {
        @SerializedName("notSpecified")
        var notSpecified = false
            private set

        @SerializedName("allowWorkAccount")
        var allowWorkAccount = false
            private set


        /**
         * The raw JSON value; callers read it through personalAccountList.
         */
        @SerializedName("personalAccountList")
        private var _personalAccountList: String? = null

        /**
         * Turns a missing or null "personalAccountList" into an empty string.
         */
        val personalAccountList: String
            get() = _personalAccountList ?: ""


        @SerializedName("version")
        var version = 0
            private set

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is RestrictPlayAccountSetting) return false

            if (notSpecified != other.notSpecified) return false
            if (allowWorkAccount != other.allowWorkAccount) return false
            // Compares the raw backing field, not the getter. A null list and an empty string read
            // the same through personalAccountList but make the objects unequal.
            if (_personalAccountList != other._personalAccountList) return false
            if (version != other.version) return false

            return true
        }

        /**
         * Booleans count as 1 or 0. For notSpecified true, allowWorkAccount false, a null list and
         * version 2: 1, then 31, then 961, then 961·31 + 2 = 29793.
         */
        override fun hashCode(): Int {
            var result = if (notSpecified) 1 else 0
            result = 31 * result + (if (allowWorkAccount) 1 else 0)
            result = 31 * result + (_personalAccountList?.hashCode() ?: 0)
            result = 31 * result + version
            return result
        }

        override fun toString(): String {
            return "RestrictPlayAccountSetting(notSpecified=$notSpecified, allowWorkAccount=$allowWorkAccount, _personalAccountList=$_personalAccountList, version=$version)"
        }
    }

    // Wraps a CompromisedCheck whose only readers in this class are equals, hashCode and toString,
    // since the property is private.
    class RootCheck(
        @SerializedName("compromised_check")
        private val compromisedCheck: CompromisedCheck
    ) {



        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is RootCheck) return false

            if (compromisedCheck != other.compromisedCheck) return false

            return true
        }

        override fun hashCode(): Int {
            return compromisedCheck.hashCode()
        }

        override fun toString(): String {
            return "RootCheck(compromisedCheck=$compromisedCheck)"
        }
    }

    // Result of a compromise check, kept private; failedState lists the names of the states that
    // failed.
    class CompromisedCheck(

        @SerializedName("compromised") private val compromised: Boolean,
        @SerializedName("failed_state") private val failedState: List<String>
    ) {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is CompromisedCheck) return false

            if (compromised != other.compromised) return false
            if (failedState != other.failedState) return false

            return true
        }

        /**
         * Combines the flag as 1 or 0 with the list hash. A true flag with an empty list gives
         * 31·1 + 1 = 32, because an empty list hashes to 1.
         */
        override fun hashCode(): Int {
            var result = if (compromised) 1 else 0
            result = 31 * result + failedState.hashCode()
            return result
        }

        override fun toString(): String {
            return "CompromisedCheck(compromised=$compromised, failedState=$failedState)"
        }
    }

    // A list of SSID strings, compared and hashed by list contents.
    class ConfiguredSsid(

        @SerializedName("list")
        var list: List<String>
    ) {

        /**
         * Gson uses this no-argument constructor, so an absent "list" key leaves emptyList()
         * rather than null.
         */
        constructor() : this(emptyList())

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ConfiguredSsid) return false

            if (list != other.list) return false

            return true
        }

        override fun hashCode(): Int {
            return list.hashCode()
        }

        override fun toString(): String {
            return "ConfiguredSsid(list=$list)"
        }
    }

    // Both fields keep their initial values when the keys are absent: proxyInfo null and version
    // 0.
    class RecommendedGlobalProxy {

        @SerializedName("proxyInfo")
        var proxyInfo: ProxyInfo? = null
            private set
        @SerializedName("version")
        var version: Int = 0
            private set

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is RecommendedGlobalProxy) return false

            if (proxyInfo != other.proxyInfo) return false
            if (version != other.version) return false

            return true
        }

        override fun hashCode(): Int {
            var result = proxyInfo?.hashCode() ?: 0
            result = 31 * result + version
            return result
        }

        override fun toString(): String {
            return "RecommendedGlobalProxy(proxyInfo=$proxyInfo, version=$version)"
        }
    }

    // Either a direct host/port proxy or a PAC string; either one, both or neither may be null,
    // and the class does not choose between them.
    class ProxyInfo {
        @SerializedName("directProxy")
        var directProxy: DirectProxy? = null
            private set

        @SerializedName("pacProxy")
        var pacProxy: String? = null
            private set

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ProxyInfo) return false

            if (directProxy != other.directProxy) return false
            if (pacProxy != other.pacProxy) return false

            return true
        }

        /**
         * Null parts add 0, so a ProxyInfo with neither proxy hashes to 0.
         */
        override fun hashCode(): Int {
            var result = directProxy?.hashCode() ?: 0
            result = 31 * result + (pacProxy?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "ProxyInfo(directProxy=$directProxy, pacProxy=$pacProxy)"
        }


    }

    // The per-mode policies plus shared settings. The three Policy fields are lateinit, so
    // reading, comparing or hashing an Android whose JSON lacked any of them throws.
    class Android {

        @SerializedName("byod")
        lateinit var byod: Policy
            private set
        /**
         * Free-form JSON kept unparsed; it is null when absent and is compared with JsonObject's
         * own equals.
         */
        @SerializedName("customSettings")
        var customSettings: customSettings? = null
            private set
        @SerializedName("deviceOwner")
        lateinit var deviceOwner: Policy
            private set
        @SerializedName("mdmTypes")
        lateinit var mdmTypes: MdmTypes
            private set
        /**
         * Private, so it only affects equality, hashing and toString.
         */
        @SerializedName("version")
        private var version: Int = 0
        @SerializedName("workProfile")
        lateinit var workProfile: Policy
            private set

        /**
         * Checks customSettings first because it is the only nullable field, then mdmTypes and the
         * three mode policies; each Policy comparison in turn walks all of its sections.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Android) return false

            if (customSettings != other.customSettings) return false
            if (mdmTypes != other.mdmTypes) return false
            if (deviceOwner != other.deviceOwner) return false
            if (workProfile != other.workProfile) return false
            if (byod != other.byod) return false
            if (version != other.version) return false

            return true
        }

        override fun hashCode(): Int {
            var result = customSettings?.hashCode() ?: 0
            result = 31 * result + mdmTypes.hashCode()
            result = 31 * result + deviceOwner.hashCode()
            result = 31 * result + workProfile.hashCode()
            result = 31 * result + byod.hashCode()
            result = 31 * result + version
            return result
        }

        override fun toString(): String {
            return "Android(customSettings=$customSettings, mdmTypes=$mdmTypes, deviceOwner=$deviceOwner, workProfile=$workProfile, byod=$byod, version=$version)"
        }
    }

    /**
     * The policy document as GET device/{id}/policy returns it: its version record under "policy"
     * and the sections per mode under "android".
     */
    data class SkyPolicy(
        @SerializedName("policy") val policyVersion: PolicyVersion,
        @SerializedName("android") val android: Android
    )

    /**
     * A (key, value) pair: a setting in GlobalSetting, SecureSetting, UserRestriction and
     * AccountManagement, a (tag, message) detail in UploadApplyPolicyResultReq.
     */
    data class Tuple(
        @SerializedName("key") val key: String,
        @SerializedName("value") val value: String?
    )

    /**
     * One wallpaper of the policy. rect_left -1 means no crop; which takes WallpaperManager's
     * FLAG_SYSTEM / FLAG_LOCK bits.
     */
    data class WallpaperData(
        @SerializedName("wallpaper_id") val wallpaper_id: String? = null,
        @SerializedName("which") val which: Int = 1,
        @SerializedName("allowBackup") val allowBackup: Boolean = false,
        @SerializedName("rect_left") val rect_left: Int = -1,
        @SerializedName("rect_top") val rect_top: Int = -1,
        @SerializedName("rect_right") val rect_right: Int = -1,
        @SerializedName("rect_bottom") val rect_bottom: Int = -1
    )

    // The policy's wallpapers; wallpaperList is null when the key is absent.
    data class Wallpaper(
        @SerializedName("wallpaper_list") val wallpaperList: List<WallpaperData>?,
        @SerializedName("version") val version: Int
    )

    /**
     * A Wi-Fi network as GET device/{id}/wifiConfig/{uuid} returns it. The fields are val so that
     * a null check on them holds for the code after it.
     */
    data class WifiConfig(
        @SerializedName("uuid") val uuid: String?,
        @SerializedName("SSID") val SSID: String,
        @SerializedName("securityType") val securityType: Int,
        @SerializedName("preSharedKey") val preSharedKey: String?,
        @SerializedName("hiddenSSID") val hiddenSSID: Boolean,
        @SerializedName("allowedKeyManagement") val allowedKeyManagement: List<Int>?,
        @SerializedName("proxyInfo") val proxyInfo: ProxyInfo?,
        @SerializedName("enterpriseConfig") val enterpriseConfig: EnterpriseConfig?,
        @SerializedName("saveAsVPNCert") val saveAsVPNCert: Boolean
    )

    /**
     * A Wi-Fi config named by a policy; its uuid is fetched through GetWifiConfigWorker.
     */
    data class WifiConfigList(
        @SerializedName("uuid") val uuid: String?,
        @SerializedName("SSID") val SSID: String?
    )

    // Wi-Fi entries named by the policy; the list is null when absent.
    data class WifiPolicy(
        @SerializedName("wifi_config_list") val wifiConfigList: List<WifiConfigList>?,
        @SerializedName("version") val version: Int
    )

    // Holds the recommended global proxy, which may itself be null.
    data class System(
        @SerializedName("recommendedGlobalProxy") val recommendedGlobalProxy: RecommendedGlobalProxy?,
        @SerializedName("version") val version: Int
    )

    // Secure settings as key/value Tuples; the list is null when absent.
    data class SecureSetting(
        @SerializedName("fields") val fields: List<Tuple>?,
        @SerializedName("version") val version: Int
    )

    /**
     * UserManager restrictions (DISALLOW_* keys) with "true" or "false" as value.
     */
    data class UserRestriction(
        @SerializedName("fields") val fields: List<Tuple>?,
        @SerializedName("version") val version: Int
    )
}
