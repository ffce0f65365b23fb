package zenvilor.com.skymdm.common

/**
 * Names of the device events stored in the DeviceEvent table and uploaded by
 * UploadDeviceEventWorker, and the event class (eventType) each name belongs to.
 */
class DeviceEventUtil {
    companion object {
        val CHECK_WHITE_LIST_APP = "CHECK_WHITE_LIST_APP"

        val SERVER_ERROR = "SERVER_ERROR"
        val NETWORK_CUT = "NETWORK_CUT"

        val GPS_OPEN = "GPS_OPEN"
        val GPS_CLOSE = "GPS_CLOSE"
        val HIGH_ACCURACY_OPEN = "HIGH_HACCURACY_OPEN"
        val HIGH_ACCURACY_CLOSE = "HIGH_HACCURACY_CLOSE"

        val CAMERA_NEW_PICTURE = "CAMERA_NEW_PICTURE"
        val CAMERA_NEW_VIDEO = "CAMERA_NEW_VIDEO"

        val EVENT_TYPE_UNKNOWN = 0
        val EVENT_TYPE_APP = 1
        val EVENT_TYPE_NETWORK = 2
        val EVENT_TYPE_LOCATION = 3
        val EVENT_TYPE_CAMERA = 4

        /**
         * An unknown name gives EVENT_TYPE_UNKNOWN.
         */
        fun getEventType(name: String): Int {
            return when (name) {
                CHECK_WHITE_LIST_APP -> EVENT_TYPE_APP
                SERVER_ERROR, NETWORK_CUT -> EVENT_TYPE_NETWORK
                GPS_OPEN, GPS_CLOSE, HIGH_ACCURACY_OPEN, HIGH_ACCURACY_CLOSE -> EVENT_TYPE_LOCATION
                CAMERA_NEW_PICTURE, CAMERA_NEW_VIDEO -> EVENT_TYPE_CAMERA
                else -> EVENT_TYPE_UNKNOWN
            }
        }
    }
}
