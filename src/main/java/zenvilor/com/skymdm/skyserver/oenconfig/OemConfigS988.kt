/*
 * Applies S988 policy mostly through global settings keys passed to PlatformHelper's service, not
 * through a restrictions bundle. getApplicationRestrictions returns null without calling the base,
 * so rootBundle stays null here and every rootBundle?. write is skipped, while save only logs.
 * Only the settingsGlobalPut calls and the serial kept in Config.info take effect.
 */
package zenvilor.com.skymdm.skyserver.oenconfig

import android.os.Bundle
import android.provider.Settings
import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.PlatformHelper
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.skyserver.Config

class OemConfigS988 : OemConfigBase() {
    private val TAG = MyApplication.TAG + "OemConfigS988-->{}"

    override fun setNfcEnabled(state: Int) {
        Util.getlogger().debug(TAG, "setNfcEnabled: $state")
        // The state is sent as its decimal string, and nothing is sent when getService returns
        // null.
        PlatformHelper.getService()?.settingsGlobalPut("xcmdm_nfc", "$state")
    }

    override fun setWorkProfileState(state: Int) {
        val currentState = Util.getWorkProfileState()
        Util.getlogger().debug(TAG, "setWorkProfileState: $state, state0: $currentState")
        // Skips the write when the requested state already matches Util.getWorkProfileState().
        if (currentState == state) {
            Util.getlogger().debug(TAG, "setWorkProfileState: not changed ... quit.")
            return
        }

        PlatformHelper.getService()?.settingsGlobalPut("xcmdm_work_profile_state", "$state")
    }

    override fun setPersistedAppConfig(apps: List<String>?) {
        Util.getlogger().debug(TAG, "setPersistedAppConfig begin")
        // A null or empty list becomes a single "fake" entry, so [] gives one bundle with
        // persisted_app = "fake", while a non-empty list gives one bundle per package.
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
        //do nothing
    }

    override fun setBatteryOptimizedApps(apps: List<String>?) {
        //do nothing
    }

    override fun setShareDisable(disable: Boolean, apps: List<String>?) {
        Util.getlogger().debug(TAG, "setShareDisable: $disable")
    }

    override fun getApplicationRestrictions(): Bundle? {
        //do nothing
        return null
    }

    override fun save() {
        Util.getlogger().debug(TAG, "save")
    }

    override fun setPolicyId(id: String) {
        // The stored serial falls back to Config.info.oemconfig_serial; with id "p1" and serial 5
        // the profile id is "p1_5" and 6 is saved in both places, so the next call gives "p1_6".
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
        // Returns on the first package in this order that is absent, naming it in the message.
        for(pkg in arrayOf("com.android.launcher3", "com.zenvilor.skymdmaddon.s988", "com.android.dialer","com.android.mms")) {
            allApps.find { pkg == it.packageName } ?: return Pair(false, "$pkg not installed yet.")
        }

        return Pair(true, null)
    }
}
