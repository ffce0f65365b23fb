/*
 * Handles connectivity broadcasts only when the app is device owner. On an active Wi-Fi connection
 * it prunes saved networks outside the stored SSID list. With no active network it tries to enable
 * every saved network. Until provisioning is done, it also posts a network-change event on the
 * EventBus.
 */
package zenvilor.com.skymdm

import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.UserManager

import com.google.gson.Gson

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.devicePolicyManager

import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.skyserver.Config
import zenvilor.com.skymdm.skyserver.PolicyModels

class WifiStateReceiver : BroadcastReceiver() {
    companion object {
        private val TAG = MyApplication.TAG + WifiStateReceiver::class.java.simpleName + "-->{}"

        /**
         * Companion fields are set once, when the class is first loaded, so the application
         * context must exist by then.
         */
        private val appContext = MyApplication.applicationContext()

        val dpm: DevicePolicyManager by lazy { MyApplication.applicationContext().devicePolicyManager }
        val admin: ComponentName = DeviceAdminReceiver.getComponentName(appContext)
        val wifiManager: WifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        // Removes configured networks not in the allowed SSID list while Wi-Fi configuration is restricted
        private fun wifiValidate() {
            // A missing restriction reads as false, so without it nothing is removed.
            val disallowConfigWifi = dpm.getUserRestrictions(admin).getBoolean(UserManager.DISALLOW_CONFIG_WIFI, false)
            if (!disallowConfigWifi) {
                Util.getlogger().info(TAG, "DisallowConfigWifi : $disallowConfigWifi")
                return
            }

            val networksJson = Config.info.configuredSsidJson
            // Config holds the allowed SSIDs as JSON; a null result or an empty list means no
            // network is removed.
            val networks = Gson().fromJson(networksJson, PolicyModels.ConfiguredSsid::class.java)

            if (null == networks || networks.list.isNullOrEmpty())
                return

            val wifiList = wifiManager.configuredNetworks
            for (configuration in wifiList) {
                // SSIDs are compared exactly as WifiConfiguration reports them, so stored entries
                // must match that form, including any surrounding quotes.
                if (configuration.SSID !in networks.list) {
                    Util.getlogger().info(TAG, "removeNetwork ${configuration.SSID}")
                    wifiManager.removeNetwork(configuration.networkId)
                }
            }
            Util.getlogger().info(TAG, "finished end.")
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        Util.getlogger().info(TAG, "onReceiveW: " + Util.getCurrentUserInfo() + ", " + intent!!.action)

        if (!Util.isDeviceOwner(appContext)) return

        if (intent.action == ConnectivityManager.CONNECTIVITY_ACTION) {
            val connManager = context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val netInfo = connManager.activeNetworkInfo

            // Pruning needs a connected Wi-Fi network and API level 24 or higher.
            if (netInfo != null && netInfo.type == ConnectivityManager.TYPE_WIFI && netInfo.isConnected &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
            )
                wifiValidate()

            // Passing true to enableNetwork asks the system to connect and disables the other
            // networks, so each call in the loop overrides the one before.
            if (netInfo == null) {
                Util.getlogger().info(TAG, "onReceiveW: try reconnect")

                for (configuration in wifiManager.configuredNetworks) {
                    wifiManager.enableNetwork(configuration.networkId, true)
                }
            }

            // The event is posted on every connectivity change, Wi-Fi or not, until provisioning
            // is marked done.
            if (!Config.info.post_prov_done) {
                EventBus.getDefault().post(EBNetworkChanged())
            }
        }
    }
}
