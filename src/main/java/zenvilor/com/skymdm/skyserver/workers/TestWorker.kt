/*
 * Brings MainActivity to the front from background work by starting it with the application
 * context when the job runs, then reports success.
 */
package zenvilor.com.skymdm.skyserver.workers

import android.content.Context
import android.content.Intent

import androidx.work.Worker
import androidx.work.WorkerParameters

import org.jetbrains.anko.devicePolicyManager

import zenvilor.com.skymdm.DeviceAdminReceiver
import zenvilor.com.skymdm.MainActivity
import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.Util

class TestWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    private val dpm by lazy { MyApplication.applicationContext().devicePolicyManager }
    private val admin = DeviceAdminReceiver.getComponentName(MyApplication.applicationContext())

    companion object {
        private val TAG = "${MyApplication.TAG}TestWorker-->{}"
    }

    override fun doWork(): Result {
        Util.getlogger().debug(TAG, "start TestWorker")

        val context = MyApplication.applicationContext()

        val intent = Intent(context, MainActivity::class.java)
        // Android requires NEW_TASK when an activity is started from a context that is not an
        // Activity, as the application context here is.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)

        return Result.success()
    }
}
