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
import zenvilor.com.skymdm.skyserver.workers.UploadDeviceEventWorker

/**
 * Records each new picture or video the camera takes as a device event, with the media's URI as
 * message and the last known location. It acts only on enrolled devices.
 */
class CameraReceiver : BroadcastReceiver() {
    val TAG = MyApplication.TAG + CameraReceiver::class.java.simpleName + "-->{}"

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null || !Config.info.isEnrolled) {
            return
        }
        val name = when (intent.action) {
            "android.hardware.action.NEW_PICTURE" -> DeviceEventUtil.CAMERA_NEW_PICTURE
            "android.hardware.action.NEW_VIDEO" -> DeviceEventUtil.CAMERA_NEW_VIDEO
            else -> return
        }
        val uri = intent.data?.toString() ?: ""
        Util.getlogger().debug(TAG, "$name $uri")
        // Room refuses queries on the main thread, where receivers run.
        thread {
            insertEventData(name, DeviceEventUtil.getEventType(name), uri)
        }
    }

    /**
     * As in GpsLocationReceiver: "g" marks a GPS fix, "n" any other; without a fix the coordinates
     * are 0.0, the provider "null" and the time -1. The owner flag is 0 for device owner, else 1.
     */
    private fun insertEventData(name: String, eventType: Int, message: String) {
        val context = MyApplication.applicationContext()
        val dao = SkyDatabase.getDatabase(context).deviceEventDao()
        val loc = LocationService.lastLocationData
        val provider = if (loc == null) "null" else if (loc.provider == LocationManager.GPS_PROVIDER) "g" else "n"
        dao.insertDeviceEvent(DeviceEventTable(
                if (Util.isDeviceOwner(context)) 0 else 1,
                System.currentTimeMillis(),
                "",
                name,
                eventType,
                message,
                "",
                zenvilor.com.skymdm.skyserver.Util.getIp(context),
                Config.info.policyId,
                Config.info.policyVersion,
                loc?.longitude ?: 0.0,
                loc?.latitude ?: 0.0,
                provider,
                loc?.time ?: -1))
        UploadDeviceEventWorker.enque()
    }
}
