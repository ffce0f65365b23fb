/*
 * Passes commands and policies that are marked for the work profile across to the work profile's
 * device-admin service, then removes the local copies. On Android O and later, doWork first checks
 * that the work profile is on. If it is not, the worker re-enqueues itself to wait for a change on
 * the work-profile-present content URI. Otherwise, each command row is flattened into a map for
 * saveCommandEx, and each policy row has its params written to a temporary file whose descriptor
 * goes to savePolicyEx. Each row is deleted inside its cross-user callback after the save call,
 * and the worker re-arms itself when it finishes.
 */
package zenvilor.com.skymdm.skyserver.workers

import android.content.Context
import android.net.Uri
import android.os.Build

import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter

import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.comp.BindDeviceAdminServiceHelper
import zenvilor.com.skymdm.db.CommandTable
import zenvilor.com.skymdm.db.PolicyTable
import zenvilor.com.skymdm.db.SkyDatabase
import zenvilor.com.skymdm.provider.MyContentProvider
import zenvilor.com.skymdm.skyserver.Config

class ExecToWorkProfileCommandWorker(ctx: Context, params: WorkerParameters) :
    Worker(ctx, params) {
    companion object {

        private val TAG =
            MyApplication.TAG + javaClass.simpleName + "-->{}"
        private const val UNIQUE_WORK_NAME = "ExecToWorkProfileCommandWorker"

        /**
         * When waitProfileOnline is false, the request has no constraints and runs as soon as
         * WorkManager schedules it. When it is true, the request waits for a content change
         * notification on MyContentProvider.WORKPROFILE_PRESENT_URI, and changes to descendants of
         * that URI do not count.
         */
        fun enque(waitProfileOnline: Boolean = false) {
            Util.getlogger().debug(
                TAG, Util.getCurrentUserInfo()
                        + "ExecToWorkProfileCommandWorker->enque, waitProfileOnline: " + waitProfileOnline
            )
            val constraints = Constraints.Builder()
                .addContentUriTrigger(MyContentProvider.WORKPROFILE_PRESENT_URI, false)
                .build()
            val builder = OneTimeWorkRequestBuilder<ExecToWorkProfileCommandWorker>()
            if (waitProfileOnline) {
                builder.setConstraints(constraints)
            }
            val request = builder.build()
            val instance = WorkManager.getInstance()
            // Cancels the run queued under this name and prunes finished work before enqueuing, so
            // each call leaves one fresh request under the unique name.
            instance.cancelUniqueWork(UNIQUE_WORK_NAME)
            instance.pruneWork()
            val continuation = instance.beginUniqueWork(
                UNIQUE_WORK_NAME,
                ExistingWorkPolicy.APPEND,
                request
            )
            continuation.enqueue()
        }
    }

    override fun doWork(): Result {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!Util.isWorkProfileInManagedDeviceOn()) {
                Util.getlogger().debug(
                    TAG, Util.getCurrentUserInfo()
                            + "ExecToWorkProfileCommandWorker doWork - work profile is suspended"
                )
                // Defers all forwarding until the profile-present URI changes. Returning success
                // keeps WorkManager from retrying on its own backoff schedule.
                enque(true)
                return Result.success()
            }
        }
        Util.getlogger().debug(
            TAG, Util.getCurrentUserInfo()
                    + "ExecToWorkProfileCommandWorker doWork"
        )
        val db = SkyDatabase.getDatabaseWithMainThread(MyApplication.applicationContext())
        val cd = db.commandDao()
        for (ct: CommandTable in cd.getToWorkProfileCommands()) {
            // A new helper is created for every row, and the non-null assertion relies on the
            // factory returning one.
            var bindDeviceAdminServiceHelper =
                BindDeviceAdminServiceHelper.createWorkProfileServiceHelper(MyApplication.applicationContext())
            bindDeviceAdminServiceHelper!!.crossUserCall {
                // The map is HashMap<String, Any>, which cannot hold null. The nullable string
                // fields are therefore added only when they are set, and the receiving side sees a
                // missing key instead of a null value.
                var params = HashMap<String, Any>()
                params["order"] = ct.order
                params["commandVersion"] = ct.commandVersion
                params["createdTime"] = ct.createdTime
                params["execution_status"] = ct.execution_status
                params["intParam"] = ct.intParam
                params["to_work_profile"] = ct.to_work_profile
                if (ct.commandType != null) params["commandType"] = ct.commandType!!
                if (ct.parameter != null) params["parameter"] = ct.parameter!!
                if (ct.raw_json != null) params["raw_json"] = ct.raw_json!!
                if (ct.messageId != null) params["messageId"] = ct.messageId!!
                it.saveCommandEx(params)
                // The deletion sits inside the callback, so a row whose cross-user call never
                // reaches this lambda stays in the table for the next run.
                cd.deleteToWorkCommandByMessageId(ct.messageId)
            }
        }
        val pd = db.policyDao()
        for (pt: PolicyTable in pd.getToWorkProfilePolicies()) {
            var bindDeviceAdminServiceHelper =
                BindDeviceAdminServiceHelper.createWorkProfileServiceHelper(MyApplication.applicationContext())
            bindDeviceAdminServiceHelper!!.crossUserCall {
                val params = HashMap<String, Any>()
                Util.getlogger().debug(
                    TAG, Util.getCurrentUserInfo()
                            + "ExecToWorkProfileCommandWorker A"
                )
                params["id"] = pt.id
                params["version"] = pt.version
                params["templateVersion"] = pt.templateVersion
                params["applied"] = pt.applied
                params["to_work_profile"] = pt.to_work_profile
                params["createdTime"] = pt.createdTime
                // groupName comes from the global Config, not from the policy row.
                params["groupName"] = Config.info.groupName
                val context = MyApplication.applicationContext()
                // The policy body travels as a file descriptor rather than as a map value. The
                // same policy.txt path in filesDir is rewritten for every policy row.
                val file = File(context.filesDir, "policy.txt")
                val printWriter = BufferedWriter(FileWriter(file))
                printWriter.write(pt.params)
                printWriter.flush()
                printWriter.close()
                Util.getlogger().debug(
                    TAG, Util.getCurrentUserInfo()
                            + "ExecToWorkProfileCommandWorker B: "
                )
                val uri = Uri.fromFile(file)
                // The descriptor is opened read-only and closed after savePolicyEx returns, and
                // only then is the file deleted.
                val pfd = context.contentResolver.openFileDescriptor(uri, "r")
                params["policy_file"] = pfd!!
                it.savePolicyEx(params)
                pfd.close()
                Util.getlogger().debug(
                    TAG, Util.getCurrentUserInfo()
                            + "ExecToWorkProfileCommandWorker delete Policy C"
                )
                file.delete()
                Util.getlogger().debug(
                    TAG, Util.getCurrentUserInfo()
                            + "ExecToWorkProfileCommandWorker delete Policy D"
                )
                // Policies are removed by autoId, while commands above are removed by messageId.
                pd.deleteToWorkPolicy(pt.autoId)
            }
        }
        val successResult = Result.success()
        // Re-arms the run with the URI trigger, so rows queued later are forwarded when the
        // profile-present URI next changes.
        enque(true)
        return successResult
    }
}
