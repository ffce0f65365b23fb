/*
 * Blocks the calling thread for 3000 ms, then removes notification 14 through NotificationUtil.
 */
package zenvilor.com.skymdm.skyserver.workers

import zenvilor.com.skymdm.common.NotificationUtil

internal object RemoveNotificationAfterDelay : () -> Unit {
    override fun invoke() {
        Thread.sleep(3000)
        NotificationUtil.removeNotificationId(14)
    }
}
