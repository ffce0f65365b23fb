/*
 * Applies a device status sent by the server to the shared Config. When that status is approved
 * and no AFW account id is stored yet, it also queues the account-adding work.
 */
package zenvilor.com.skymdm.skyserver.command

import com.google.gson.annotations.SerializedName

import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.skyserver.Config
import zenvilor.com.skymdm.skyserver.workers.play.account.AddAFWAccountWorker

class cmdDeviceEnroll : cmdBase() {
    companion object {
        private val TAG = MyApplication.TAG + javaClass.simpleName + "-->{}"
    }

    /**
     * Stays 0 unless the JSON carries device_status.
     */
    @SerializedName("device_status")
    private var device_status = 0

    override fun exec() {
        Util.getlogger().debug(TAG, "new device status: $device_status")
        Config.info.deviceStatus = device_status
        if (device_status == Config.DEVICE_STATUS_APPROVED &&
            Config.info.afwAccountId.isNullOrEmpty()
        ) {
            AddAFWAccountWorker.enqueAll()
        }
    }
}
