/*
 * Holds the names of Android runtime permissions and builds the subset that this code assigns to a
 * given API level. getSdkPemissions starts from an empty list and appends names in groups, each
 * group gated by the API level at which it is first added. A new ArrayList is built on each call,
 * so callers may change it without affecting later calls.
 */
package zenvilor.com.skymdm.common

import android.os.Build

class DangerousPermissionsUtil {
    companion object {
        /**
         * These are full permission strings as used in manifests and permission requests; they are
         * plain vals, not compile-time constants, so they cannot be used in annotations.
         */
        val READ_CALENDAR = "android.permission.READ_CALENDAR"
        val WRITE_CALENDAR = "android.permission.WRITE_CALENDAR"
        val READ_PHONE_STATE = "android.permission.READ_PHONE_STATE"
        val CALL_PHONE = "android.permission.CALL_PHONE"
        val READ_CALL_LOG = "android.permission.READ_CALL_LOG"
        val WRITE_CALL_LOG = "android.permission.WRITE_CALL_LOG"
        val ADD_VOICEMAIL = "android.permission.ADD_VOICEMAIL"
        val USE_SIP = "android.permission.USE_SIP"
        val PROCESS_OUTGOING_CALLS = "android.permission.PROCESS_OUTGOING_CALLS"
        val READ_CONTACTS = "android.permission.READ_CONTACTS"
        val WRITE_CONTACTS = "android.permission.WRITE_CONTACTS"
        val GET_ACCOUNTS = "android.permission.GET_ACCOUNTS"
        val BODY_SENSORS = "android.permission.BODY_SENSORS"
        val ACTIVITY_RECOGNITION = "android.permission.ACTIVITY_RECOGNITION"
        val ACCESS_FINE_LOCATION = "android.permission.ACCESS_FINE_LOCATION"
        val ACCESS_COARSE_LOCATION = "android.permission.ACCESS_COARSE_LOCATION"
        val ACCESS_BACKGROUND_LOCATION = "android.permission.ACCESS_BACKGROUND_LOCATION"
        val SEND_SMS = "android.permission.SEND_SMS"
        val RECEIVE_SMS = "android.permission.RECEIVE_SMS"
        val READ_SMS = "android.permission.READ_SMS"
        val RECEIVE_WAP_PUSH = "android.permission.RECEIVE_WAP_PUSH"
        val RECEIVE_MMS = "android.permission.RECEIVE_MMS"
        val READ_EXTERNAL_STORAGE = "android.permission.READ_EXTERNAL_STORAGE"
        val WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE"
        val ACCESS_MEDIA_LOCATION = "android.permission.ACCESS_MEDIA_LOCATION"
        val RECORD_AUDIO = "android.permission.RECORD_AUDIO"
        val CAMERA = "android.permission.CAMERA"
        val ANSWER_PHONE_CALLS = "android.permission.ANSWER_PHONE_CALLS"
        val READ_PHONE_NUMBERS = "android.permission.READ_PHONE_NUMBERS"
        val ACCEPT_HANDOVER = "android.permission.ACCEPT_HANDOVER"

        /**
         * Defaults to the running device's level, but any level can be passed to compute its list.
         * Groups are appended in order of ascending API threshold.
         */
        fun getSdkPemissions(sdkVersion: Int = Build.VERSION.SDK_INT): ArrayList<String> {
            val lst: ArrayList<String> = ArrayList<String>()

            // BASE is API 1, so any positive level gets these sixteen names, while zero or a
            // negative level yields an empty list.
            if (sdkVersion >= Build.VERSION_CODES.BASE) {
                lst.add(ACCESS_COARSE_LOCATION)
                lst.add(ACCESS_FINE_LOCATION)
                lst.add(CALL_PHONE)
                lst.add(CAMERA)
                lst.add(GET_ACCOUNTS)
                lst.add(READ_CALENDAR)
                lst.add(READ_CONTACTS)
                lst.add(READ_PHONE_STATE)
                lst.add(READ_SMS)
                lst.add(RECEIVE_MMS)
                lst.add(RECEIVE_SMS)
                lst.add(RECEIVE_WAP_PUSH)
                lst.add(RECORD_AUDIO)
                lst.add(SEND_SMS)
                lst.add(WRITE_CALENDAR)
                lst.add(WRITE_CONTACTS)
            }
            // Each check below sets only a lower bound, so a name once added stays for every
            // higher level; PROCESS_OUTGOING_CALLS is the one name with an upper bound.
            if (sdkVersion >= Build.VERSION_CODES.DONUT) {
                lst.add(WRITE_EXTERNAL_STORAGE)
            }
            if (sdkVersion >= Build.VERSION_CODES.GINGERBREAD) {
                lst.add(USE_SIP)
            }
            if (sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                lst.add(ADD_VOICEMAIL)
            }
            if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
                lst.add(READ_CALL_LOG)
                lst.add(READ_EXTERNAL_STORAGE)
                lst.add(WRITE_CALL_LOG)
            }
            if (sdkVersion >= Build.VERSION_CODES.KITKAT_WATCH) {
                lst.add(BODY_SENSORS)
            }
            if (sdkVersion >= Build.VERSION_CODES.O) {
                lst.add(ANSWER_PHONE_CALLS)
                lst.add(READ_PHONE_NUMBERS)
            }
            if (sdkVersion >= Build.VERSION_CODES.P) {
                lst.add(ACCEPT_HANDOVER)
            }
            if (sdkVersion >= Build.VERSION_CODES.Q) {
                lst.add(ACCESS_BACKGROUND_LOCATION)
                lst.add(ACCESS_MEDIA_LOCATION)
                lst.add(ACTIVITY_RECOGNITION)
            }
            // Only listed below API level 30
            if (sdkVersion >= Build.VERSION_CODES.BASE && sdkVersion < Build.VERSION_CODES.R) {
                lst.add(PROCESS_OUTGOING_CALLS)
            }
            // For example, level 28 returns 27 names: the 16 base names, one each at levels 4, 9,
            // 14, 20 and 28, three at 16, two at 26, plus PROCESS_OUTGOING_CALLS. Level 30 returns
            // 29, gaining the three level-29 names but dropping PROCESS_OUTGOING_CALLS.
            return lst
        }
    }
}
