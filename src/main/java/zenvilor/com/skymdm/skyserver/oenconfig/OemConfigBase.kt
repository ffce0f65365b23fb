/*
 * Defines the common shape of a per-model OEM configuration writer and picks the right one for the
 * running device. A caller reads the current restrictions bundle with getApplicationRestrictions,
 * edits it through the abstract setters, then writes it back with save, all against the package
 * named by oemConfigApp. The companion lock is shared by every instance, so lock and unlock can
 * serialize that read, edit and save sequence across writers.
 */
package zenvilor.com.skymdm.skyserver.oenconfig

import android.os.Build
import android.os.Bundle
import java.util.concurrent.locks.ReentrantLock
import org.jetbrains.anko.devicePolicyManager
import zenvilor.com.skymdm.DeviceAdminReceiver
import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.Util

abstract class OemConfigBase() {
    val appContext = MyApplication.applicationContext()
    private val admin = DeviceAdminReceiver.getComponentName(appContext)
    val dpm by lazy { appContext.devicePolicyManager }

    protected var oemConfigApp = ""

    open fun lock() = lock.lock()
    open fun unlock() = lock.unlock()

    /**
     * Only getApplicationRestrictions assigns this, so setters that write through rootBundle?.
     * change nothing until it has returned a non-null bundle.
     */
    var rootBundle: Bundle? = null
    private set

    abstract fun prerequisiteAppCheck(): Pair<Boolean, String?>

    abstract fun setNfcEnabled(state: Int)
    open fun setWorkProfileState(state: Int) {}
    abstract fun setPersistedAppConfig(apps: List<String>?)
    abstract fun setClipboardConfig(disable: Boolean, apps: List<String>?)
    abstract fun setBatteryOptimizedUi(disable: Boolean)
    abstract fun setBatteryOptimizedApps(apps: List<String>?)
    abstract fun setShareDisable(disable: Boolean, apps: List<String>?)
    abstract fun setPolicyId(id: String)

    open fun getApplicationRestrictions(): Bundle? {
        rootBundle = dpm.getApplicationRestrictions(admin, oemConfigApp)
        return rootBundle
    }
    /**
     * Writes back whatever rootBundle holds, which is null if no read has happened yet.
     */
    open fun save() {
        dpm.setApplicationRestrictions(admin, oemConfigApp, rootBundle)
    }

    companion object {
        private val TAG = MyApplication.TAG+"OemConfigBase-->{}"
        // Shared by all instances
        private val lock = ReentrantLock()

        /**
         * Returns null unless the app is device owner and Build.MODEL exactly equals one of the
         * listed strings.
         */
        fun create(): OemConfigBase? {
            val log = Util.getlogger()
            if (!Util.isDeviceOwner(MyApplication.applicationContext())) {
                log.debug(TAG, "not do ... quit")
                return null
            }

            val model = Build.MODEL
            if (arrayOf("TC601_GWL", "AOSP on sargo","TC601B_GWL").contains(model)) {
                return OemConfigTC601()
            }

            if (arrayOf("S988").contains(model)) {
                return OemConfigS988()
            }
            log.debug(TAG, "no oemconfig app found for $model")
            return null
        }
    }
}
