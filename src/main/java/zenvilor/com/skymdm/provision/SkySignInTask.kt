/*
 * Turns the admin extras bundle carried by a provisioning intent into stored configuration before
 * sign-in. performPreSignInOperations reads each known key with a fallback, logs it, and sets the
 * sign-in launcher icon version. It then writes all values into Config.info in one bulk edit,
 * which is cancelled if any assignment throws. Afterwards it asks the application instance to
 * configure push. The DevicePolicyManager handle is fetched when the task is constructed.
 */
package zenvilor.com.skymdm.provision

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PersistableBundle
import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.skyserver.Config

class SkySignInTask(private val mContext: Context) {

        private val mDevicePolicyManager =
                mContext.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

        /**
         * Returns true when it finishes normally. If an assignment inside the bulk edit throws,
         * the edit is cancelled and the exception is rethrown. With no extras bundle every value
         * takes its default and nothing is written to Config.info.
         */
        fun performPreSignInOperations(intent: Intent) : Boolean {

            Util.getlogger().info(TAG, "performPreSignInOperations")

            val extras: PersistableBundle? = intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE)
            // The "none" fallback only appears in the log. The stored companyId below is read
            // again from the bundle with a null default.
            val cid: String = extras?.getString(Config.prefCID) ?: "none"
            Util.getlogger().info(TAG, "performPreSignInOperations extra CID: $cid")
            var myServerUrl = extras?.getString(Config.prefServerUrl) ?: ""
            Util.getlogger().info(TAG, "performPreSignInOperations extra myServerUrl: $myServerUrl")
            val myMqttUrl = extras?.getString("murl") ?: ""
            Util.getlogger().info(TAG, "performPreSignInOperations extra murl: $myMqttUrl")
            val fotaUrl = extras?.getString("furl") ?: ""
            Util.getlogger().info(TAG, "performPreSignInOperations extra fotaUrl: $fotaUrl")

            // PersistableBundle's boolean getters exist only from API 22. On older versions each
            // flag therefore falls back to its default without reading the bundle.
            val autoconnectEnabled =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 &&
                            extras != null)
                        extras.getBoolean(Config.prefAutoConnect, false)
                    else
                        false
            val adamPushEnabled =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 &&
                            extras != null)
                        extras.getBoolean("adam", false)
                    else
                        false
            Util.getlogger().info(TAG, "performPreSignInOperations extra adamPushEnabled: $adamPushEnabled")

            val enrollLogEnabled =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 &&
                            extras != null)
                        extras.getBoolean("elog", false)
                    else
                        false
            Util.getlogger().info(TAG, "performPreSignInOperations extra enrollLogEnabled: $enrollLogEnabled")

            val connectToPolicyWifi =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 &&
                            extras != null)
                        // Unlike the other flags, this one defaults to true, so the setting is on
                        // when the key is absent or the bundle is missing.
                        extras.getBoolean("ctpw", true)
                    else
                        true
            Util.getlogger().info(TAG, "performPreSignInOperations extra ctpw: $connectToPolicyWifi")

            val signInLauncherIconVer =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 &&
                            extras != null)
                        extras.getInt("signin", 2)
                    else
                        2
            Util.getlogger().info(TAG, "performPreSignInOperations extra signin: $signInLauncherIconVer")

            // This runs even when there are no extras, in which case the icon version is the
            // default 2.
            PostProvisioningTask.setSignInLauncherIcon(signInLauncherIconVer)

            if (extras != null) {
                val info = Config.info

                // Apply all values in one bulk edit; roll back on failure
                info.beginBulkEdit()
                try {
                    info.companyId = extras.getString(Config.prefCID, null)
                    info.userId = extras.getString(Config.prefUID, null)
                    info.autoConnect = autoconnectEnabled
                    info.elog = enrollLogEnabled
                    info.adamPushEnabled = adamPushEnabled
                    // An empty URL falls back to Config.defaultServer, and a trailing slash is
                    // appended when missing. For example, "host/api" becomes "host/api/", while
                    // "host/api/" is kept as is.
                    myServerUrl = if (myServerUrl.isEmpty()) Config.defaultServer else myServerUrl
                    info.serverurl = if (myServerUrl.endsWith("/")) myServerUrl else "$myServerUrl/"
                    info.mqtturl = myMqttUrl
                    info.fotaUrl = fotaUrl
                    info.signInVer = signInLauncherIconVer
                    info.signInConnectToPolicyWifi = connectToPolicyWifi
                } catch (e: Exception) {
                    info.cancelBulkEdit()
                    throw e
                }
                // Reached only when every assignment in the try block succeeded, so a partial set
                // of values is never committed.
                info.blockingCommitBulkEdit()
            }
            // Runs whether or not extras were present, and always passes true regardless of the
            // adam flag read above.
            MyApplication.instance?.configAdamPush(true)
            return true
        }


        companion object {
            private val TAG = MyApplication.TAG + javaClass.simpleName + "-->{}"
        }
}
