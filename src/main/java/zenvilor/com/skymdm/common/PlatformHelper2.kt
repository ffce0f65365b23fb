package zenvilor.com.skymdm.common

import zenvilor.com.skymdm.MyApplication

/**
 * Rebinds the add-on service after its connection drops. The disconnect arrives on the main
 * thread, where PlatformHelper.getService() may not run its bind loop, so it runs on a thread.
 */
class PlatformHelper2 {
    companion object {
        private val TAG = MyApplication.TAG + "PlatformHelper2-->{}"

        fun restartService() {
            Thread {
                Util.getlogger().debug(TAG, "restartService")
                PlatformHelper.getService()
            }.start()
        }
    }
}
