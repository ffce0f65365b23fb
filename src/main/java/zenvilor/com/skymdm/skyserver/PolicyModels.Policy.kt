package zenvilor.com.skymdm.skyserver

import com.google.gson.annotations.SerializedName

/**
 * Gson model of a whole policy document. Gson fills the fields by reflection, so the private
 * setters don't stop it, and other code can only read. Every lateinit key must be present in the
 * JSON. An absent one stays uninitialized, and reading it throws
 * UninitializedPropertyAccessException, including through equals, hashCode or toString below.
 */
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
    @get:JvmName("getGlobalSetting")
    @SerializedName("GlobalSetting")
    lateinit var globalSetting: GlobalSetting
        private set
    @SerializedName("SecureSetting")
    lateinit var secureSetting: SecureSetting
        private set
    /**
     * Mapped from "UserRestriction" but not readable outside the class; it only takes part in
     * equals, hashCode and toString. The same type is exposed publicly as userManager from the
     * separate "UserManager" key.
     */
    @SerializedName("UserRestriction")
    private lateinit var userRestriction: UserRestriction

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
    /**
     * Unlike the lateinit fields, "launcher_title" and "call_forward" may be missing or null. They
     * then stay null, and equals, hashCode and toString handle that.
     */
    @SerializedName("launcher_title")
    var launcherTitle: LauncherTitle? = null
        private set
    @SerializedName("call_forward")
    var callForward: CallForward? = null
        private set

    /**
     * Stays 0 when the key is absent. It is private, yet it is part of equality, so two policies
     * that differ only in version are not equal.
     */
    @SerializedName("version")
    private var version: Int = 0

    /**
     * Field-by-field structural equality; each nested model's own equals decides whether a section
     * matches. When adding a field, add it here and to hashCode, or equal objects could hash
     * differently.
     */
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

    /**
     * Standard 31-multiplier fold in the same field order as equals; Int overflow simply wraps.
     * Nullable sections add 0 when null.
     */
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
        result = 31 * result + (launcherTitle?.hashCode() ?: 0)
        result = 31 * result + (callForward?.hashCode() ?: 0)
        result = 31 * result + version
        return result
    }

    /**
     * Renders every section through its own toString, so it throws for the same missing lateinit
     * keys as equals does.
     */
    override fun toString(): String {
        return "Policy(factoryResetProtection=$factoryResetProtection, restrictPlayAccountSetting=$restrictPlayAccountSetting, accountManagement=$accountManagement, global=$global, password=$password, system=$system, globalSetting=$globalSetting, secureSetting=$secureSetting, userRestriction=$userRestriction, userManager=$userManager, kioskConfig=$kioskConfig, wifiPolicy=$wifiPolicy, runtimePermission=$runtimePermission, hiddenApps=$hiddenApps, uninstallBlockedApps=$uninstallBlockedApps, installableWhitelistApps=$installableWhitelistApps, installableBlacklistApps=$installableBlacklistApps, installableSDK23Apps=$installableSDK23Apps, autoInstallApps=$autoInstallApps, notSuspendApps=$notSuspendApps, googleStoreLayoutApps=$googleStoreLayoutApps, launcherInvisibleApps=$launcherInvisibleApps, persistedApps=$persistedApps, clipboardNotRestrictApps=$clipboardNotRestrictApps, directShareApps=$directShareApps, batteryNotOptimizedApps=$batteryNotOptimizedApps, caCert=$caCert, keyPairs=$keyPairs, apnPolicy=$apnPolicy, managedConfiguration=$managedConfiguration, wallpaper=$wallpaper, location=$location, appSettings=$appSettings, launcherTitle=$launcherTitle, callForward=$callForward, version=$version)"
    }
}
