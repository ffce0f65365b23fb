/*
 * Turns install-progress broadcasts into a status line for an optional listener, naming the app
 * or, if the name extra is missing, its package. Broadcasts with any other action are ignored.
 */
package zenvilor.com.skymdm.ui.login

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.R
import zenvilor.com.skymdm.common.Util

class MyAppInstallReceiver(private val listener: OnMyAppInstallListener?) : BroadcastReceiver() {
    companion object {
        private val TAG: String = MyApplication.TAG + "MyAppInstallReceiver-->{}"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action.equals("zenvilor.com.skymdm.INSTALL_PROGRESS")) {

            val appName = intent?.getStringExtra("appname")
            val pkgName = intent?.getStringExtra("packagename")
            val progress = intent?.getIntExtra("progress", -1)
            Util.getlogger().debug(TAG, "appInstallReceiver: name: $appName, pkgName: $pkgName, progress: $progress")
            // Without a context no string resource can be read, so nothing is reported.
            context?.let {
                var msg = String.format(it.getString(R.string.sign_in_download_progress), appName?:pkgName)
                // Zero and the -1 default for a missing extra both leave the percentage off;
                // progress 40 appends " 40%".
                if (progress!! > 0) {
                    msg+= " $progress%"
                }
                listener?.onUpdateMessage(msg)
            }

        }
    }

}
