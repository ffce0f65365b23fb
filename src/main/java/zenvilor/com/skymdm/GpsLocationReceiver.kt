/*
 * Records when the device's GPS and high-accuracy location providers are switched on or off, but
 * only while the device is enrolled. onReceive queues each broadcast under a lock and starts a
 * short-lived thread for it. Each thread sleeps, and only the thread that completes the burst
 * reads the providers' final state. That state is compared with lastGpsEnable and
 * lastNetworkEnable, and each change is written through insertEventData as a device event stamped
 * with the last known location, then queued for upload.
 */
package zenvilor.com.skymdm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import kotlin.concurrent.thread
import zenvilor.com.skymdm.common.DeviceEventUtil
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.db.DeviceEventTable
import zenvilor.com.skymdm.db.SkyDatabase
import zenvilor.com.skymdm.skyserver.Config
import zenvilor.com.skymdm.skyserver.LocationService
import zenvilor.com.skymdm.skyserver.workers.ApplyPolicyWorker
import zenvilor.com.skymdm.skyserver.workers.UploadDeviceEventWorker

class GpsLocationReceiver : BroadcastReceiver() {
    val TAG = MyApplication.TAG + GpsLocationReceiver::class.java.simpleName + "-->{}"
    /**
     * Last GPS state that was reported; it starts from the configured default, so the first
     * broadcast only logs a change if the real state differs from it.
     */
    var lastGpsEnable = Config.info.gpsDefaultState
    var lastNetworkEnable = Config.info.highAccuracuy
    /**
     * Time of the last queued intent, used to decide whether a new intent joins the current burst
     * or starts a new one.
     */
    private var lastTime:Long = 0
    /**
     * Intents of the current burst; only its size is read, to tell how many threads must finish
     * before one acts.
     */
    val intentList :MutableList<Intent> = mutableListOf()
    private val context = MyApplication.applicationContext()
    /**
     * Number of threads of this burst that have woken; guarded by the receiver's lock.
     */
    var count = 0
    /**
     * Position of the next intent within the burst; it sets how long that intent's thread sleeps.
     */
    var sleepCount = 0


    /**
     * Called from a worker thread. The first column is 0 when this app is device owner and 1
     * otherwise, and the record carries the current policy id and version.
     */
    private fun insertEventData(name: String,eventType:Int, message: String, messageId: String = "", param: String="") {
        val dao = SkyDatabase.getDatabaseWithMainThread(context).deviceEventDao()
        val isOwner = Util.isDeviceOwner(context)
        val loc = LocationService.lastLocationData

        val currentTime = System.currentTimeMillis()
        if (loc != null) {
            // The provider tag is "g" for a GPS fix and "n" for any other provider; the fix's own
            // time is stored beside the event time.
            if (loc.provider == LocationManager.GPS_PROVIDER) {
                dao.insertDeviceEvent(DeviceEventTable(
                        if(isOwner) 0 else 1,
                        currentTime,
                        messageId,
                        name,
                        eventType,
                        message,
                        param,
                        zenvilor.com.skymdm.skyserver.Util.getIp(context),
                        Config.info.policyId,
                        Config.info.policyVersion,
                        loc.longitude,
                        loc.latitude,
                        "g",
                        loc.time))
            }
            else {
                dao.insertDeviceEvent(DeviceEventTable(
                        if(isOwner) 0 else 1,
                        currentTime,
                        messageId,
                        name,
                        eventType,
                        message,
                        param,
                        zenvilor.com.skymdm.skyserver.Util.getIp(context),
                        Config.info.policyId,
                        Config.info.policyVersion,
                        loc.longitude,
                        loc.latitude,
                        "n",
                        loc.time))
            }
        }
        else {
            // With no known location, the record gets coordinates 0.0, 0.0, the tag "null" and fix
            // time -1.
            dao.insertDeviceEvent(DeviceEventTable(
                    if(isOwner) 0 else 1,
                    currentTime,
                    messageId,
                    name,
                    eventType,
                    message,
                    param,
                    zenvilor.com.skymdm.skyserver.Util.getIp(context),
                    Config.info.policyId,
                    Config.info.policyVersion,
                    0.0,
                    0.0,
                    "null",
                    -1))
        }
        // Upload is queued after each insert, so every reported change triggers the upload worker.
        UploadDeviceEventWorker.enque()


    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if(!Config.info.isEnrolled) {
            return
        }
        if(intent == null)
            return
        // Intents arriving within 300 ms form one burst; only the last worker thread of a burst handles it.
        // The burst's counters and list are shared with those threads, so both sides take this lock.
        val sleep = synchronized(this) {
            // A gap of more than 300 ms since the previous intent starts a new burst, so the old
            // list and counters are dropped.
            if(System.currentTimeMillis() - lastTime > 300) {
                intentList.clear()
                count = 0
                sleepCount = 0
            }
            lastTime = System.currentTimeMillis()
            intentList.add(intent)
            // Postfix increment yields the value before the increment, so the first intent of a
            // burst gets 0, the second 1, and so on.
            sleepCount++
        }

        thread {
            // The delay is 300 ms plus 10 ms per earlier intent: the third intent of a burst
            // sleeps 320 ms, so later intents wake later.
            Thread.sleep((sleep * 10+ 300).toLong())
            synchronized(this) {
                // Only the thread whose wake-up brings count up to the list size goes on, and it
                // resets the counters. For example, with 3 queued intents, the first two threads
                // return.
                count ++
                if(count == intentList.size) {
                    count = 0
                    sleepCount = 0
                } else
                    return@thread
            }
            // Only provider-change broadcasts are acted on; any other action ends the thread after
            // the delay.
            when (intent.action) {
                LocationManager.PROVIDERS_CHANGED_ACTION -> {
                    val locationManager = context?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                    val gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    val network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

                    // Providers are read after the burst settles, so an off-and-on toggle inside
                    // one burst reports nothing.
                    if(gps) {
                        if(!lastGpsEnable) {
                            Util.getlogger().debug(TAG, "Open GPS")
                            this.insertEventData(DeviceEventUtil.GPS_OPEN,DeviceEventUtil.getEventType(DeviceEventUtil.GPS_OPEN), "Open GPS")
                            lastGpsEnable = true
                        }
                        // High accuracy is compared only while GPS is on.
                        if(network) {
                            if(!lastNetworkEnable) {
                                Util.getlogger().debug(TAG, "Open High Accuracy")
                                this.insertEventData(DeviceEventUtil.HIGH_ACCURACY_OPEN,DeviceEventUtil.getEventType(DeviceEventUtil.HIGH_ACCURACY_OPEN),"Open High Accuracy")
                                lastNetworkEnable = true
                            }
                        }
                        else {
                            if(lastNetworkEnable) {
                                Util.getlogger().debug(TAG, "Close High Accuracy")
                                this.insertEventData(DeviceEventUtil.HIGH_ACCURACY_CLOSE,DeviceEventUtil.getEventType(DeviceEventUtil.HIGH_ACCURACY_CLOSE), "Close High Accuracy")
                                // Losing high accuracy also queues a policy check limited to the
                                // location option.
                                ApplyPolicyWorker.enque_check_specific_policy(ApplyPolicyWorker.OPTION_LOCATION)
                                lastNetworkEnable = false
                            }
                        }
                    }
                    else {
                        // Turning GPS off leaves lastNetworkEnable as it was, so the high-accuracy
                        // state is next compared when GPS comes back on.
                        if(lastGpsEnable) {
                            Util.getlogger().debug(TAG, "Close GPS")
                            this.insertEventData(DeviceEventUtil.GPS_CLOSE,DeviceEventUtil.getEventType(DeviceEventUtil.GPS_CLOSE), "Close GPS")
                            lastGpsEnable = false
                        }
                    }
                }
            }
        }

    }
}
