package zenvilor.com.skymdm.skyserver.workers

import android.app.KeyguardManager
import android.app.admin.FactoryResetProtectionPolicy
import android.content.Context
import android.content.Intent
import android.net.ProxyInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.telephony.data.ApnSetting
import android.util.Base64

import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.google.gson.Gson

import org.jetbrains.anko.wifiManager

import zenvilor.com.skymdm.DeviceAdminReceiver
import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.PlatformHelper
import zenvilor.com.skymdm.common.ResetPasswordUtil
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.comp.BindDeviceAdminServiceHelper
import zenvilor.com.skymdm.db.PendingInstallAppTable
import zenvilor.com.skymdm.db.SkyDatabase
import zenvilor.com.skymdm.skyserver.ApnConfig
import zenvilor.com.skymdm.skyserver.ApnPolicy
import zenvilor.com.skymdm.skyserver.AppInstallManager
import zenvilor.com.skymdm.skyserver.Config
import zenvilor.com.skymdm.skyserver.LocationService
import zenvilor.com.skymdm.skyserver.PolicyModels
import zenvilor.com.skymdm.skyserver.SkyModels
import zenvilor.com.skymdm.skyserver.oenconfig.OemConfigBase
import zenvilor.com.skymdm.skyserver.Util as SkyUtil

/**
 * Applies the newest stored policy, the section of this mode (device owner, work profile of a
 * managed device, or BYOD), as device or profile owner. A section that is absent or that the
 * platform refuses is logged and listed in the result detail, and the others still run.
 * key_option 1 re-applies only the password policy and 4 only the location policy; 3 (stored
 * policy) and 7 (after an app update) apply it whole, as a freshly fetched one.
 */
class ApplyPolicyWorker(ctx: Context, params: WorkerParameters) : SkyWorker(ctx, params) {

    companion object {
        private val TAG = MyApplication.TAG + "ApplyPolicyWorker-->{}"
        val KEY_OPTION = "key_option"
        val OPTION_PASSWORD = 1
        val OPTION_LOCATION = 4
        private val UNIQUE_WORK_NAME_CHECK = "check_specific_policy"

        private val dpm by lazy(CompanionDpmProvider)
        private val admin
            get() = DeviceAdminReceiver.getComponentName(MyApplication.applicationContext())

        /**
         * Re-applies one part of the stored policy: 1 the password policy, 4 the location policy.
         * Nothing is queued before enrollment.
         */
        fun enque_check_specific_policy(option: Int) {
            Util.getlogger().debug(TAG, "enque_check_specific_policy $option")
            if (!Config.info.isEnrolled) {
                return
            }
            val request = OneTimeWorkRequest.Builder(ApplyPolicyWorker::class.java)
                .setInputData(Data.Builder().putInt(KEY_OPTION, option).build())
                .build()
            WorkManager.getInstance()
                .beginUniqueWork("$UNIQUE_WORK_NAME_CHECK:$option", ExistingWorkPolicy.REPLACE, request)
                .enqueue()
        }

        /**
         * Removes every saved network that the policy's Wi-Fi list does not name, such as the one
         * used while provisioning. Without a policy list nothing is removed.
         */
        fun deleteProvisionWifi() {
            val ssids = Gson().fromJson(Config.info.configuredSsidJson, PolicyModels.ConfiguredSsid::class.java)?.list
            Util.getlogger().debug(TAG, "deleteProvisionWifi, policy networks: $ssids")
            if (ssids.isNullOrEmpty()) {
                return
            }
            val wifiManager = MyApplication.applicationContext().wifiManager
            for (configuration in wifiManager.configuredNetworks) {
                if (configuration.SSID !in ssids) {
                    Util.getlogger().info(TAG, "removeNetwork ${configuration.SSID}")
                    wifiManager.removeNetwork(configuration.networkId)
                }
            }
        }

        // Override APNs of the client API (SkyClientApiService), as device owner.
        fun addOverrideApn(apnSetting: ApnSetting): Int = dpm.addOverrideApn(admin, apnSetting)

        fun getOverrideApns(): List<ApnSetting> = dpm.getOverrideApns(admin)

        fun removeOverrideApn(apnId: Int): Boolean = dpm.removeOverrideApn(admin, apnId)

        fun updateOverrideApn(apnId: Int, apnSetting: ApnSetting): Boolean = dpm.updateOverrideApn(admin, apnId, apnSetting)

        fun setOverrideApnsEnabled(enabled: Boolean) = dpm.setOverrideApnsEnabled(admin, enabled)

        fun isOverrideApnEnabled(): Boolean = dpm.isOverrideApnEnabled(admin)

        /**
         * While enabled, the client API manages the APNs and the policy leaves them alone.
         */
        fun setCustomApnApiEnabled(enabled: Boolean) {
            Config.info.customApnApiEnabled = enabled
        }

        fun isCustomApnApiEnabled(): Boolean = Config.info.customApnApiEnabled
    }

    private val dpm by lazy(DpmProvider)
    private val appContext = MyApplication.applicationContext()
    private val admin = DeviceAdminReceiver.getComponentName(appContext)
    private val isDo = Util.isDeviceOwner(appContext)

    // (section, error) of each part that was not applied: the detail of the uploaded result.
    private val detail = ArrayList<PolicyModels.Tuple>()

    override fun doWorkImpl(): Result {
        val option = inputData.getInt(KEY_OPTION, 0)
        val output = Data.Builder()
            .putBoolean(GetPolicyWorker.THE_SAME_POLICY, inputData.getBoolean(GetPolicyWorker.THE_SAME_POLICY, false))
        Util.getlogger().debug(TAG, Util.getCurrentUserInfo() + "doWorkImpl option: $option")

        val stored = SkyDatabase.getDatabase(appContext).policyDao().getMostRecentPolicies(1).firstOrNull()
        if (stored?.params == null) {
            Util.getlogger().error(TAG, "no policy stored")
            return Result.failure(output
                .putInt(WorkerHelper.KEY_APPLY_POLICY_ERROR_CODE, -1)
                .putString(WorkerHelper.KEY_APPLY_POLICY_ERROR_MSG, "no policy stored")
                .build())
        }
        val skyPolicy = Gson().fromJson(stored.params, PolicyModels.SkyPolicy::class.java)
        val policy = when {
            isDo -> skyPolicy.android.deviceOwner
            Util.isWorkProfileInManagedDevice() -> skyPolicy.android.workProfile
            else -> skyPolicy.android.byod
        }
        val version = skyPolicy.policyVersion

        when (option) {
            OPTION_PASSWORD -> section("password_policy") { applyPassword(policy.password) }
            OPTION_LOCATION -> section("Location") { applyLocation(policy.location, false) }
            else -> applyAll(skyPolicy, policy)
        }

        val req = SkyModels.UploadApplyPolicyResultReq(policy = version, result = 1, detail = detail)
        Util.getlogger().info(TAG, "applied policy ${version.id} v${version.version}, detail: $detail")
        return Result.success(output
            .putInt(WorkerHelper.KEY_APPLY_POLICY_ERROR_CODE, 1)
            .putString(WorkerHelper.KEY_APPLY_POLICY_ERROR_MSG, Gson().toJson(req))
            .build())
    }

    /**
     * Runs one section; an exception, including the one an absent section throws, is logged and
     * recorded, and the caller goes on.
     */
    private fun section(name: String, block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            Util.getlogger().error(TAG, "$name: $e")
            detail.add(PolicyModels.Tuple(name, e.toString()))
        }
    }

    // Each entry ends with ";", the last one too, as the readers match "pkg;"; no app gives "".
    private fun List<String>?.joinApps(transform: (String) -> CharSequence): String =
        if (isNullOrEmpty()) "" else joinToString(";", postfix = ";", transform = transform)

    /**
     * Writes a Settings.Global key through the platform add-on: directly as device owner, from a
     * work profile through the device owner's service. A BYOD profile has no means for it.
     */
    private fun globalPut(key: String, value: String) {
        if (isDo) {
            PlatformHelper.getService()?.settingsGlobalPut(key, value)
        } else {
            BindDeviceAdminServiceHelper.createDeviceOwnerServiceHelper(appContext)
                ?.crossUserCall { it.settingsGlobalPut_Helper(key, value) }
        }
    }

    private fun applyAll(skyPolicy: PolicyModels.SkyPolicy, policy: PolicyModels.Policy) {
        val version = skyPolicy.policyVersion
        section("policy") {
            Config.info.policyId = version.id
            Config.info.policyName = version.name
            Config.info.policyVersion = version.version
        }
        section("mdmTypes") {
            Config.info.mdmType = skyPolicy.android.mdmTypes.mdmType
            Config.info.mainNetworkProfile = skyPolicy.android.mdmTypes.mainNetworkProfile
        }

        section("UserManager") {
            for (field in policy.userManager.fields.orEmpty()) section("UserManager ${field.key}") {
                if (field.value == "true") dpm.addUserRestriction(admin, field.key)
                else dpm.clearUserRestriction(admin, field.key)
            }
        }
        section("GlobalSetting") {
            for (field in policy.globalSetting.fields) section("GlobalSetting ${field.key}") {
                dpm.setGlobalSetting(admin, field.key, field.value)
            }
        }
        section("SecureSetting") {
            for (field in policy.secureSetting.fields.orEmpty()) section("SecureSetting ${field.key}") {
                dpm.setSecureSetting(admin, field.key, field.value)
            }
        }
        if (isDo) section("System") { applyGlobalProxy(policy.system) }
        section("password_policy") { applyPassword(policy.password) }
        section("AccountManagement") {
            for (field in policy.accountManagement.fields) section("AccountManagement ${field.key}") {
                dpm.setAccountManagementDisabled(admin, field.key, field.value == "disabled" || field.value == "true")
            }
        }
        section("RestrictPlayAccountSetting") {
            Config.info.restrictPlayAccountSetting = policy.restrictPlayAccountSetting
            Util.applyRestrictPlayAccount()
        }
        if (isDo) section("FactoryResetProtection") { applyFrp(policy.factoryResetProtection.FrpAccounts.orEmpty()) }
        section("Global") { dpm.setOrganizationName(admin, policy.global.companyName) }
        section("runtime_permissions") { ApplyAppPermissionWorker.enque() }

        applyAppLists(policy)
        section("oemconfig") { applyOemConfig(version, policy) }
        section("kiosk_config") { applyKiosk(policy.kioskConfig) }
        section("ca_cert") {
            for (ca in policy.caCert.ca_list.orEmpty()) {
                Util.getlogger().debug(TAG, "installCaCert: " + dpm.installCaCert(admin, Base64.decode(ca, Base64.DEFAULT)))
            }
        }
        section("key_pair") {
            for (keyPair in policy.keyPairs.keyPairList.orEmpty()) section("key_pair ${keyPair.alias}") { installKeyPair(keyPair) }
        }
        if (isDo && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) section("apn_policy") { applyApn(policy.apnPolicy) }
        section("managed_configurations") { applyManagedConfigurations(policy.managedConfiguration) }
        section("Location") { applyLocation(policy.location, true) }

        section("wallpaper") { policy.wallpaper.wallpaperList.orEmpty().forEach { GetWallpaperWorker.enque(it) } }
        Config.info.signInPolicyWallpaperSaved = true
        section("wifi_policy") { applyWifi(version, policy.wifiPolicy) }
        Config.info.signInPolicyEAapWiFiSaved = true
        section("auto_install_apps") { installPolicyApps(policy.autoInstallApps.apps.orEmpty()) }
        Config.info.signInPolicyInstallAppsListSaved = true

        Config.info.applyPolicyComplete = true
    }

    /**
     * Hidden, uninstall-blocked, installable, not-suspended, managed Play and launcher-invisible
     * apps: applied, and stored for the workers and receivers that enforce them later.
     */
    private fun applyAppLists(policy: PolicyModels.Policy) {
        section("hidden_apps") {
            val apps = policy.hiddenApps.apps.orEmpty()
            (Config.info.hidelistApps.split(";").filter { it.isNotEmpty() } - apps.toSet())
                .forEach { dpm.setApplicationHidden(admin, it, false) }
            apps.forEach { dpm.setApplicationHidden(admin, it, true) }
            Config.info.hidelistApps = apps.joinApps(ApplyHiddenAppItem)
        }
        section("uninstall_blocked_apps") {
            val apps = policy.uninstallBlockedApps.apps.orEmpty()
            (Config.info.uninstallBlockedApps.split(";").filter { it.isNotEmpty() } - apps.toSet())
                .forEach { dpm.setUninstallBlocked(admin, it, false) }
            apps.forEach { dpm.setUninstallBlocked(admin, it, true) }
            Config.info.uninstallBlockedApps = apps.joinApps(ApplyUninstallBlockedAppItem)
        }
        section("installable_whitelist_apps") {
            val apps = policy.installableWhitelistApps.apps
            Config.info.installableWhitelistApps = apps.joinApps(ApplyInstallableBlackOrWhitelistAppItem)
            Config.info.installableWhitelistDualApps = apps.joinApps(RecordInstallableWhitelistAppItem)
            globalPut("xcmdm_InstallableWhitelistApps" + (if (isDo) "_do" else ""), Config.info.installableWhitelistDualApps)
        }
        section("installable_blacklist_apps") {
            Config.info.installableBlacklistApps = policy.installableBlacklistApps.apps.joinApps(ApplyInstallableBlackOrWhitelistAppItem)
        }
        section("installable_sdk23_apps") {
            Config.info.installableSDK23Apps = policy.installableSDK23Apps.apps.joinApps(ApplyInstallableBlackOrWhitelistAppItem)
        }
        CheckWhitelistAppWorker.enque()

        section("not_suspend_apps") {
            val notSuspend = policy.notSuspendApps
            Config.info.notSuspendEnable = notSuspend.enable
            Config.info.notSuspendlistApps = notSuspend.apps.joinApps(ApplySuspendAppItem)
            // The listed apps are released and kept out of suspension (suspendApps,
            // reApplySuspendedApp); a BYOD profile has no store for the list.
            if (isDo || Util.isWorkProfileInManagedDevice()) {
                Util.setPackagesSuspended2(null, if (notSuspend.enable) notSuspend.apps.orEmpty().toTypedArray() else null)
            }
        }
        section("google_store_layout") {
            val apps = policy.googleStoreLayoutApps.apps
            if (Util.isWorkProfileInManagedDevice()) {
                globalPut("xcmdm_store_apps_work", apps.joinApps(ApplyManagedPlayStoreWorkItem))
            } else {
                globalPut("xcmdm_store_apps_personal", apps.joinApps(ApplyManagedPlayStorePersonalItem))
            }
        }
        section("launcher_invisible_apps") {
            globalPut("xcmdm_launcherInvisibleApps", policy.launcherInvisibleApps.apps.joinApps(ApplyLauncherInvisibleAppItem))
        }
    }

    private fun applyGlobalProxy(system: PolicyModels.System) {
        val proxy = system.recommendedGlobalProxy?.proxyInfo
        val pac = proxy?.pacProxy
        val direct = proxy?.directProxy
        val exclList = direct?.exclList
        dpm.setRecommendedGlobalProxy(admin, when {
            pac != null -> ProxyInfo.buildPacProxy(Uri.parse(pac))
            direct == null -> null
            exclList == null -> ProxyInfo.buildDirectProxy(direct.host, direct.port)
            else -> ProxyInfo.buildDirectProxy(direct.host, direct.port, exclList)
        })
    }

    /**
     * Applied only when the policy differs from the one last applied (passwordMD5), since each
     * call restarts the expiration timeout; a remote password reset clears the mark. The initial
     * password is set only on a device without a lock screen password.
     */
    private fun applyPassword(password: PolicyModels.Password) {
        val md5 = SkyUtil.md5(Gson().toJson(password))
        if (md5 == Config.info.passwordMD5) {
            return
        }
        dpm.setPasswordQuality(admin, password.minimumQuality)
        dpm.setPasswordMinimumLength(admin, password.minLength)
        dpm.setPasswordMinimumLetters(admin, password.minLetters)
        dpm.setPasswordMinimumNumeric(admin, password.minNumeric)
        dpm.setPasswordMinimumLowerCase(admin, password.minLowercase)
        dpm.setPasswordMinimumUpperCase(admin, password.minUppercase)
        dpm.setPasswordMinimumSymbols(admin, password.minSymbols)
        dpm.setPasswordMinimumNonLetter(admin, password.minNonletter)
        dpm.setPasswordHistoryLength(admin, password.historyLength)
        dpm.setPasswordExpirationTimeout(admin, password.expirationTime)
        dpm.setMaximumTimeToLock(admin, password.maximumInactivityTimeLock)
        dpm.setMaximumFailedPasswordsForWipe(admin, password.maximumFailedPasswordsForWipe)

        val initPassword: String? = password.initPassword
        if (!initPassword.isNullOrEmpty()
            && !(appContext.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isDeviceSecure) {
            val ok = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                dpm.resetPasswordWithToken(admin, initPassword, ResetPasswordUtil.loadPasswordResetTokenFromPreference(), 0)
            } else {
                dpm.resetPassword(initPassword, 0)
            }
            Util.getlogger().info(TAG, "init password set: $ok")
        }
        Config.info.passwordMD5 = md5
        Config.info.lastApplyPasswordTime = System.currentTimeMillis()
    }

    /**
     * From Android 11 through the FRP policy, before that through the restrictions of Google Play
     * services. No account restores the default protection.
     */
    private fun applyFrp(accounts: List<String>) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            dpm.setFactoryResetProtectionPolicy(admin, if (accounts.isEmpty()) null else
                FactoryResetProtectionPolicy.Builder()
                    .setFactoryResetProtectionAccounts(accounts)
                    .setFactoryResetProtectionEnabled(true)
                    .build())
        } else {
            dpm.setApplicationRestrictions(admin, "com.google.android.gms",
                Bundle().apply { putStringArray("factoryResetProtectionAdmin", accounts.toTypedArray()) })
            appContext.sendBroadcast(Intent("com.google.android.gms.auth.FRP_CONFIG_CHANGED").setPackage("com.google.android.gms"))
        }
    }

    /**
     * Persisted, clipboard, direct-share and battery-optimisation lists go through the OEM config
     * app, present only on a device owner of the supported models.
     */
    private fun applyOemConfig(version: PolicyModels.PolicyVersion, policy: PolicyModels.Policy) {
        section("battery_not_optimized_apps") {
            globalPut("xcmdm_batteryNotOptimizedList", policy.batteryNotOptimizedApps.apps.joinApps(ApplyBatteryNotOptimizedItem))
        }
        val oem = OemConfigBase.create() ?: return
        oem.lock()
        try {
            oem.getApplicationRestrictions()
            oem.setPolicyId("${version.id}_${version.version}")
            section("persisted_apps") {
                val apps = policy.persistedApps.apps
                Util.getlogger().debug(TAG, "persisted apps: " + apps.joinApps(ApplyPersistedAppItem))
                oem.setPersistedAppConfig(apps)
            }
            section("clipboard_not_restrict_apps") {
                val clipboard = policy.clipboardNotRestrictApps
                Util.getlogger().debug(TAG, "clipboard ${clipboard.enable}: " + clipboard.apps.joinApps(ApplyClipboardRestrictItem))
                oem.setClipboardConfig(clipboard.enable, clipboard.apps)
            }
            section("direct_share_not_restrict_apps") {
                val share = policy.directShareApps
                Util.getlogger().debug(TAG, "direct share ${share.enable}: " + share.apps.joinApps(ApplyDirectShareAppItem))
                oem.setShareDisable(share.enable, share.apps)
            }
            section("battery_not_optimized_apps") {
                oem.setBatteryOptimizedUi(policy.batteryNotOptimizedApps.enable)
                oem.setBatteryOptimizedApps(policy.batteryNotOptimizedApps.apps)
            }
            oem.save()
        } finally {
            oem.unlock()
        }
    }

    /**
     * "custom" and "single" lock the device to the kiosk apps with the kiosk launcher as home;
     * any other mode gives home back to the user.
     */
    private fun applyKiosk(kiosk: PolicyModels.KioskConfig) {
        val apps = kiosk.kioskAppInfos.orEmpty().map { it.pkgName }
        Config.info.kioskMode = kiosk.mode
        Config.info.kioskApps = apps.joinApps(ApplyKioskConfigItem)
        Config.info.kioskConfig = Gson().toJson(kiosk)
        if (!isDo) {
            return
        }
        if (kiosk.mode == "custom" || kiosk.mode == "single") {
            dpm.setLockTaskPackages(admin, (apps + appContext.packageName).toTypedArray())
            SkyUtil.startKioskLauncher()
            Util.startKioskLauncherFirstTime()
        } else {
            dpm.clearPackagePersistentPreferredActivities(admin, appContext.packageName)
            Config.info.kioskLauncherFirstTimeStart = false
        }
    }

    /**
     * The pfx is a Base64 PKCS#12 bundle; flag holds the installKeyPair flags of Android 9.
     */
    private fun installKeyPair(keyPair: PolicyModels.KeyPair) {
        keyPair.pcks12Info = CertificateUtil.parsePKCS12Certificate(
            Base64.decode(keyPair.pfx, Base64.DEFAULT).inputStream(), keyPair.password ?: "")
        val info = keyPair.pcks12Info
        val ok = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            dpm.installKeyPair(admin, info.privateKey, info.certChain, keyPair.alias, keyPair.flag)
        } else {
            dpm.installKeyPair(admin, info.privateKey, info.certChain, keyPair.alias, true)
        }
        Util.getlogger().debug(TAG, "installKeyPair ${keyPair.alias}: $ok")
    }

    /**
     * The policy's APNs replace the override APNs, unless the client API manages them. Android 9
     * and later.
     */
    private fun applyApn(apnPolicy: ApnPolicy) {
        if (Config.info.customApnApiEnabled) {
            Util.getlogger().info(TAG, "custom APN API enabled, apn_policy skipped")
            return
        }
        dpm.getOverrideApns(admin).forEach { dpm.removeOverrideApn(admin, it.id) }
        for (apn in apnPolicy.apnConfig.orEmpty()) section("apn_policy ${apn.entryName}") {
            dpm.addOverrideApn(admin, toApnSetting(apn))
        }
        dpm.setOverrideApnsEnabled(admin, apnPolicy.overrideEnabled)
    }

    @Suppress("DEPRECATION")
    private fun toApnSetting(apn: ApnConfig): ApnSetting {
        return ApnSetting.Builder()
            .setEntryName(apn.entryName)
            .setApnName(apn.apnName)
            .setApnTypeBitmask(apn.apnTypeBitmask)
            .setProxyAddress(Util.inetAddressFromString(apn.proxyAddress))
            .setProxyPort(apn.proxyPort)
            .setMmsc(if (apn.mmsc.isEmpty()) null else Uri.parse(apn.mmsc))
            .setMmsProxyAddress(Util.inetAddressFromString(apn.mmsProxyAddress))
            .setMmsProxyPort(apn.mmsProxyPort)
            .setUser(apn.user)
            .setPassword(apn.password)
            .setAuthType(apn.authType)
            .setOperatorNumeric(apn.operatorNumeric)
            .setProtocol(apn.protocol)
            .setRoamingProtocol(apn.roamingProtocol)
            .setCarrierEnabled(apn.carrierEnabled)
            .setNetworkTypeBitmask(apn.networkTypeBitmask)
            .setMvnoType(apn.mvnoType)
            .build() ?: throw IllegalArgumentException("invalid APN ${apn.entryName}")
    }

    /**
     * Each app gets its managed configuration under the keys the server sends.
     */
    private fun applyManagedConfigurations(managed: PolicyModels.ManagedConfiguration) {
        for (app in managed.apps.orEmpty()) section("managed_configurations ${app.packageName}") {
            dpm.setApplicationRestrictions(admin, app.packageName, Bundle().apply {
                putInt("permission_state", app.permissionState)
                putBoolean("enable_crop", app.enableCrop)
            })
        }
    }

    /**
     * Stores the tracking settings MyApplication.initLocationTrack reads; with tracking on, a
     * device owner turns location on (and asks for high accuracy when the policy wants it). The
     * whole policy also restarts the tracking.
     */
    private fun applyLocation(location: PolicyModels.Location, restartTrack: Boolean) {
        Config.info.locationTracking = location.tracking
        Config.info.locationDefaultTracking = location.tracking
        Config.info.locationTrackTime = location.gps_time_interval
        Config.info.locationTrackDistance = location.gps_distance_interval
        Config.info.locationUploadPeriod = location.upload_location_period
        if (!isDo || !location.tracking) {
            return
        }
        LocationService.openGPS(location.highAccuracy)
        if (location.highAccuracy) {
            CheckHighAccuracyWorker.enque()
        }
        if (restartTrack) {
            MyApplication.getInstance()?.initLocationTrack()
        }
    }

    /**
     * A device owner saves each network (GetWifiConfigWorker); a profile only installs the VPN
     * key pairs the configs carry, once. The SSIDs are kept for WifiStateReceiver and
     * deleteProvisionWifi.
     */
    private fun applyWifi(version: PolicyModels.PolicyVersion, wifiPolicy: PolicyModels.WifiPolicy) {
        val configs = wifiPolicy.wifiConfigList.orEmpty()
        Config.info.configuredSsidJson = Gson().toJson(PolicyModels.ConfiguredSsid(configs.mapNotNull { it.SSID }))
        if (isDo) {
            configs.forEach { GetWifiConfigWorker.enqueAll(version, it.uuid) }
        } else if (!Config.info.saveAsVpnKeyPairsChecked) {
            configs.forEach { GetVpnCertWorker.enque(it.uuid) }
        }
    }

    /**
     * The policy apps replace the pending policy installs; CheckUpdateAppWorkerV2 then downloads
     * each missing or newer one through AppInstallManager, and AppInstallerWorkerV2 installs it.
     */
    private fun installPolicyApps(apps: List<String>) {
        MyApplication.getInstance()?.appInstallManager?.deleteGroup(AppInstallManager.DOWNLOAD_GROUP_ID_POLICY_APP)
        val dao = SkyDatabase.getDatabase(appContext).pendingInstallAppDao()
        dao.deletePolicyApps()
        for (pkg in apps) {
            dao.insertApp(PendingInstallAppTable(pkgName = pkg, isPolicyApp = true,
                isDpc = pkg == appContext.packageName))
            CheckUpdateAppWorkerV2.enque(dao.getByPackageName(pkg, true))
        }
    }
}
