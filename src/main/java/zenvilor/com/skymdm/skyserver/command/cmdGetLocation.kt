/*
 * Starts location tracking through LocationService.onTimeTrack with the minTime, minDistance and
 * request_delay sent by the server, and passes the messageId along; uploadSuccess keeps the base
 * class behaviour.
 */
package zenvilor.com.skymdm.skyserver.command

import com.google.gson.annotations.SerializedName

import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.skyserver.LocationService

class cmdGetLocation : cmdBase() {

    companion object {
        private val TAG = MyApplication.TAG + "cmdGetLocation-->{}"
    }
    /**
     * The initial values 1000, 1.0f and 60 hold only when the JSON omits the matching key.
     */
    @SerializedName("minTime")
    private val minTime : Long = 1000
    @SerializedName("minDistance")
    private val minDistance : Float = 1.0f
    @SerializedName("request_delay")
    private val requestDelay : Long = 60

    override fun exec() {

        Util.getlogger().info(TAG, "cmdGetLocation start period = $minTime distance = $minDistance"
                + " requestDelay = $requestDelay")
        LocationService.onTimeTrack(minTime, minDistance, requestDelay, commandTable.messageId)
    }

}
