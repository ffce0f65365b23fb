/*
 * Builds the restrictions bundle for the OEM config app on TC601-family models and hands it to
 * that app. getApplicationRestrictions reads the current bundle and strips WorkProfileConfig, each
 * setter then replaces one key or sub-bundle in rootBundle, and save starts the app's MainService
 * before writing the bundle back through the base class. prerequisiteAppCheck gates this on
 * installed packages, their version codes and the OS build number.
 */
package zenvilor.com.skymdm.skyserver.oenconfig

import android.content.ComponentName
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import org.jetbrains.anko.nfcManager
import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.PlatformHelper
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.skyserver.Config

class OemConfigTC601() : OemConfigBase() {
    private val TAG = MyApplication.TAG + "OemConfigTC601-->{}"

    init {
        // Set in init so the base class reads and writes restrictions for this package.
        oemConfigApp = "com.iwaylink.oemconfig"
    }

    override fun setNfcEnabled(state: Int) {
        Util.getlogger().debug(TAG, "setNfcEnabled: $state")
        val bundle = Bundle().apply {
            putString("dmiType", "nfc")
        }

        // 1 forces NFC on, -1 forces it off, and any other value drops the fix and reports the
        // adapter's current state; for example, 0 with NFC on gives dmiFix false and dmiValue
        // true, and no adapter counts as off.
        when (state) {
            1 -> {
                bundle.putBoolean("dmiValue", true)
                bundle.putBoolean("dmiFix", true)
            } -1 -> {
                bundle.putBoolean("dmiValue", false)
                bundle.putBoolean("dmiFix", true)
            } else -> {
                bundle.putBoolean("dmiFix", false)
                bundle.putBoolean("dmiValue", appContext.nfcManager.defaultAdapter?.isEnabled ?: false)
            }
        }

        // The whole dmi_array is replaced by this single entry, so other entries read back are
        // dropped.
        val dmiArray = listOf(bundle).toTypedArray()
        rootBundle?.putParcelableArray("dmi_array", dmiArray)
    }

    override fun setWorkProfileState(state: Int) {
        val currentState = Util.getWorkProfileState()
        Util.getlogger().debug(TAG, "setWorkProfileState: $state, state0: $currentState")
        // Returns before touching rootBundle when the requested state equals
        // Util.getWorkProfileState(), so no WorkProfileConfig is written for an unchanged state.
        if (currentState == state) {
            Util.getlogger().debug(TAG, "setWorkProfileState: not changed ... quit.")
            return
        }

        super.setWorkProfileState(state)
        val bundle = Bundle().apply {
            // Same tri-state mapping as NFC, except that any value other than 1 or -1 unfixes the
            // profile while still setting setWorkProfileState true.
            when (state) {
                1 -> {
                    putBoolean("fixWorkProfileState", true)
                    putBoolean("setWorkProfileState", true)
                }
                -1 -> {
                    putBoolean("fixWorkProfileState", true)
                    putBoolean("setWorkProfileState", false)
                }
                else -> {
                    putBoolean("fixWorkProfileState", false)
                    putBoolean("setWorkProfileState", true)
                }
            }
        }

        rootBundle?.putBundle("WorkProfileConfig", bundle)
    }

    override fun setPersistedAppConfig(apps: List<String>?) {
        Util.getlogger().debug(TAG, "setPersistedAppConfig begin")
        // A null or empty list becomes a single "fake" entry, so the key always gets at least one
        // bundle when rootBundle exists.
        val persistedApps = (apps?.takeIf { it.isNotEmpty() } ?: listOf("fake")).map {
                        Bundle().apply { putString("persisted_app", it) }
                    }.toTypedArray()
        rootBundle?.putParcelableArray("persisted_app_array", persistedApps)
    }

    override fun setClipboardConfig(disable: Boolean, apps: List<String>?) {
        Util.getlogger().debug(TAG, "setClipboardConfig: $disable")
        val bundle = Bundle()
        bundle.putBoolean("disable", disable)
        val appList = (apps ?: listOf()).map {
            Bundle().apply { putString("appString", it) }
        }.toTypedArray()
        bundle.putParcelableArray("appList", appList)
        rootBundle?.putBundle("ClipboardConfig", bundle)
    }

    override fun setBatteryOptimizedUi(disable: Boolean) {
        // When not disabled, an empty array is written, replacing any earlier hidden entry.
        val hideSettingPrefs = if (disable) arrayOf("battery_optimization") else arrayOf<String>()
        rootBundle?.putStringArray("hideSettingPrefs", hideSettingPrefs)
    }

    override fun setBatteryOptimizedApps(apps: List<String>?) {
        val batteryWhitelistApps = (apps ?: listOf()).map {
            Bundle().apply { putString("battery_wlist_app", it) }
        }.toTypedArray()
        rootBundle?.putParcelableArray("battery_wlist_array", batteryWhitelistApps)
    }

    override fun setShareDisable(disable: Boolean, apps: List<String>?) {
        Util.getlogger().debug(TAG, "setShareDisable: $disable")
        val bundle = Bundle()
        bundle.putBoolean("directShareDisable", disable)
        val appList = (apps ?: listOf()).map {
            Bundle().apply { putString("directShareAppString", it) }
        }.toTypedArray()
        bundle.putParcelableArray("directShareAppList", appList)
        rootBundle?.putBundle("DirectShareConfig", bundle)
    }


    override fun getApplicationRestrictions(): Bundle? {
        super.getApplicationRestrictions()

        // profileId is read only for the log, which shows "empty" when the key is absent.
        val policyId = rootBundle?.getString("profileId", "empty")
        Util.getlogger().debug(TAG, "getApplicationRestrictions policyId: $policyId")

        // Drop the work profile config from the restrictions read back.
        rootBundle?.remove("WorkProfileConfig")

        // Because the key was removed, a later save carries WorkProfileConfig only if
        // setWorkProfileState writes it after this read.
        return rootBundle
    }

    override fun save() {
        val intent = Intent()
        intent.component = ComponentName(oemConfigApp, "$oemConfigApp.MainService")
        // startForegroundService exists only from API 26, so on older releases only the
        // restrictions are written.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            appContext.startForegroundService(intent)
        }

        super.save()
        Util.getlogger().debug(TAG, "save")
    }

    override fun setPolicyId(id: String) {
        // With id "p1" and stored serial 5, profileId becomes "p1_5" and 6 goes to the global
        // setting and Config.info; with no stored setting, the Config.info value is the starting
        // serial.
        val serial = Settings.Global.getInt(appContext.contentResolver, "xcmdm_oemconfig_serial", Config.info.oemconfig_serial)
        val nextSerial = serial + 1

        var profileId = "${id}_${serial}"
        PlatformHelper.getService()?.settingsGlobalPut("xcmdm_oemconfig_serial", nextSerial.toString())

        Util.getlogger().debug(TAG, "setPolicyId: $profileId")
        rootBundle?.putString("profileId", profileId)
        Config.info.oemconfig_serial = nextSerial
    }

    override fun prerequisiteAppCheck(): Pair<Boolean, String?> {
        val allApps = appContext.packageManager.getInstalledPackages(0)
        // Checks run in this order and return at the first failure; the add-on, the launcher and
        // the OEM config app (with minimum version codes) get their own messages, and the rest get
        // the generic one.
        for(pkg in arrayOf("com.zenvilor.skymdmaddon.tc601b", "com.android.launcher3", "com.android.dialer","com.android.messaging", "com.iwaylink.oemconfig")) {
            val app = allApps.find { pkg == it.packageName }
            if (app == null && pkg == "com.zenvilor.skymdmaddon.tc601b") {
                return Pair(false, "SkyAddOn not installed yet ...")
            }

            if (pkg == "com.android.launcher3" && ( app == null || app.longVersionCode < 10000L )) {
                return Pair(false, "$pkg not installed yet.")
            }
            if (pkg == "com.iwaylink.oemconfig" && ( app == null || app.longVersionCode < 103000002L)) {
                return Pair(false, "please FOTA to V77 or later or wait a moment.")
            }

            app ?: return Pair(false, "$pkg not installed yet.")
        }

        val version = Build.VERSION.INCREMENTAL
        val versionParts = version.split(".")
        // Third dot-separated part of the build number is the OS version
        val osVersion = versionParts.getOrNull(2)?.toIntOrNull() ?: -1
        Util.getlogger().debug(TAG, "prerequisiteAppCheck: $osVersion")
        if (osVersion < 77) {
            return Pair(false, "OS version $osVersion not satisfied.")
        }
        return Pair(true, null)
    }
}
