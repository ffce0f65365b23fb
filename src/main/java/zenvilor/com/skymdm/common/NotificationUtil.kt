package zenvilor.com.skymdm.common

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import java.util.concurrent.atomic.AtomicInteger

import zenvilor.com.skymdm.MyApplication

/**
 * Notifications shown to the user. The caller picks the id, so a later notification with the same
 * id replaces the earlier one; remote messages get ids of their own from getRemoteMessageNumber.
 */
class NotificationUtil {
    companion object {
        private val TAG = MyApplication.TAG + "NotificationUtil-->{}"
        private const val CHANNEL_ID = "skymdm_notification"

        /**
         * Remote messages are numbered from 100 up, above the fixed ids the workers use.
         */
        private val remoteMessageNumber = AtomicInteger(100)

        fun getRemoteMessageNumber(): Int {
            return remoteMessageNumber.getAndIncrement()
        }

        fun showNotification(context: Context, @StringRes title: Int, message: String?, id: Int) {
            showNotification(context, context.getString(title), message, id)
        }

        fun showNotification(context: Context, title: String, message: String?, id: Int) {
            Util.getlogger().debug(TAG, "showNotification $id: $title")
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    context.applicationInfo.loadLabel(context.packageManager),
                    NotificationManager.IMPORTANCE_HIGH
                )
                manager.createNotificationChannel(channel)
            }
            // The app icon serves as the small icon; without one the platform rejects the
            // notification, so a framework icon stands in.
            val icon = context.applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.ic_dialog_info
            val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
            if (!message.isNullOrEmpty()) {
                builder.setContentText(message)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            }
            NotificationManagerCompat.from(context).notify(id, builder.build())
        }

        fun removeNotificationId(id: Int) {
            NotificationManagerCompat.from(MyApplication.applicationContext()).cancel(id)
        }
    }
}
