/*
 * Forwards a server firmware-update command as a broadcast to a fixed receiver class in another
 * package. The three booleans from the command JSON go as extras with the same names, and each
 * defaults to false when the JSON omits it.
 */
package zenvilor.com.skymdm.skyserver.command

import android.content.Intent
import com.google.gson.annotations.SerializedName
import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.Util

class cmdTriggerFota : cmdBase() {
    companion object {
        private val TAG = MyApplication.TAG + javaClass.simpleName + "-->{}"
    }

    @SerializedName("auto")
    private var auto: Boolean = false;

    @SerializedName("auto_via_wifi")
    private var auto_via_wifi: Boolean = false;

    @SerializedName("auto_recovery")
    private var auto_recovery: Boolean = false;

    override fun exec() {
        Util.getlogger().debug(TAG, "exec ... auto: $auto, auto_via_wifi: $auto_via_wifi, auto_recovery: $auto_recovery");

        val intent = Intent("com.zenvilor.otaclient.push");

        intent.putExtra("auto", auto);
        intent.putExtra("auto_via_wifi", auto_via_wifi);
        intent.putExtra("auto_recovery", auto_recovery);
        // setClassName makes the broadcast explicit, so only that receiver gets it.
        intent.setClassName("com.zenvilor.otaclient.tphone", "com.zenvilor.otaclient.OTAReceiver");

        val context = MyApplication.applicationContext();
        context.sendBroadcast(intent);
    }
}
