package zenvilor.com.skymdm.skyserver.workers

import android.content.Context

import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.google.gson.Gson

import org.jetbrains.anko.devicePolicyManager

import zenvilor.com.skymdm.DeviceAdminReceiver
import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.db.SkyDatabase
import zenvilor.com.skymdm.skyserver.PolicyModels

/**
 * Applies the runtime permissions of the stored policy: the default permission policy, and the
 * grant state the policy sets for each permission of each listed app. With a package name only that
 * app is handled, as after an install.
 */
class ApplyAppPermissionWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    companion object {
        private val TAG = MyApplication.TAG + "ApplyAppPermissionWorker-->{}"
        val UNIQUE_WORK_NAME = "ApplyAppPermissionWorker"
        val KEY_PACKAGE_NAME = "package_name"

        /**
         * Without a package name every app of the policy is handled.
         */
        fun enque(packageName: String? = null) {
            Util.getlogger().debug(TAG, "enque $packageName")
            val data = Data.Builder()
            if (packageName != null) {
                data.putString(KEY_PACKAGE_NAME, packageName)
            }
            val request = OneTimeWorkRequestBuilder<ApplyAppPermissionWorker>()
                .setInputData(data.build())
                .build()
            val name = if (packageName == null) UNIQUE_WORK_NAME else "$UNIQUE_WORK_NAME:$packageName"
            WorkManager.getInstance().beginUniqueWork(name, ExistingWorkPolicy.REPLACE, request).enqueue()
        }
    }

    override fun doWork(): Result {
        val context = MyApplication.applicationContext()
        val packageName = inputData.getString(KEY_PACKAGE_NAME)
        Util.getlogger().debug(TAG, Util.getCurrentUserInfo() + "doWork $packageName")

        if (!Util.isDeviceOwner(context) && !Util.isProfileOwner(context)) {
            Util.getlogger().info(TAG, "not device or profile owner ... quit.")
            return Result.success()
        }

        val stored = SkyDatabase.getDatabase(context).policyDao().getMostRecentPolicies(1).firstOrNull()
        if (stored?.params == null) {
            Util.getlogger().info(TAG, "no policy stored ... quit.")
            return Result.success()
        }
        val skyPolicy = Gson().fromJson(stored.params, PolicyModels.SkyPolicy::class.java)
        // The policy section of this mode: device owner, work profile of a managed device, or BYOD.
        val policy = when {
            Util.isDeviceOwner(context) -> skyPolicy.android.deviceOwner
            Util.isWorkProfileInManagedDevice() -> skyPolicy.android.workProfile
            else -> skyPolicy.android.byod
        }
        val runtimePermission = policy.runtimePermission

        val dpm = context.devicePolicyManager
        val admin = DeviceAdminReceiver.getComponentName(context)
        if (packageName == null) {
            dpm.setPermissionPolicy(admin, runtimePermission.defaultPolicy)
        }

        for (app in runtimePermission.apps) {
            if (packageName != null && packageName != app.pkgName) {
                continue
            }
            if (!Util.isAppInstalled(app.pkgName)) {
                continue
            }
            for (permission in app.permissions) {
                // One permission the platform refuses does not stop the others.
                try {
                    val ok = dpm.setPermissionGrantState(admin, app.pkgName, permission.permissionName, permission.grantState)
                    Util.getlogger().debug(TAG, "${app.pkgName} ${permission.permissionName} ${permission.grantState}: $ok")
                } catch (e: Exception) {
                    Util.getlogger().error(TAG, "${app.pkgName} ${permission.permissionName}", e)
                }
            }
        }
        return Result.success()
    }
}
