/*
 * Runs a server wipe command using the flags and reason from the command JSON. While the user is
 * unlocked, it queues FactoryResetWorker with the message id and a success status; otherwise it
 * wipes at once through dpm.
 */
package zenvilor.com.skymdm.skyserver.command

import android.os.Build
import com.google.gson.annotations.SerializedName
import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.skyserver.workers.FactoryResetWorker
import zenvilor.com.skymdm.skyserver.workers.UploadCommandExecResultWorker

class cmdRemoteWipe : cmdBase() {
    companion object {
        private val TAG = MyApplication.TAG + javaClass.simpleName + "-->{}"
    }

    @SerializedName("flags")
    private var flag: Int = 0;

    @SerializedName("reason")
    private val reason: String ="";

    override fun exec() {
        Util.getlogger().debug(TAG, "exec ...");

        if (Util.isUserUnlocked()) {
            FactoryResetWorker.enqueAll(commandTable.messageId, UploadCommandExecResultWorker.STATUS_SUCCESS, "", flag, reason);
        }else{
            // An empty reason becomes "Admin wipe."; the overload that takes a reason exists only
            // from Android P, so older versions pass the flags alone.
            val reason_final = if (reason.isNullOrEmpty()) "Admin wipe." else reason;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                dpm.wipeData(flag, reason_final);
            } else {
                dpm.wipeData(flag)
            }
        }
    }

    override fun uploadSuccess() {
    }
}
