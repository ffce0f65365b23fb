/*
 * Runs the pending command rows from the command DAO in one WorkManager job that waits for a
 * network connection. doWork loads the rows and turns each one into a cmdBase instance through
 * realizeCommandInstance. It then executes the instance and reports success, or reports failure if
 * execution throws. Rows whose command class cannot be built are deleted instead, because there is
 * no instance to report through.
 */
package zenvilor.com.skymdm.skyserver.workers

import android.content.Context

import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.google.gson.Gson

import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.db.CommandTable
import zenvilor.com.skymdm.db.SkyDatabase
import zenvilor.com.skymdm.skyserver.command.cmdBase

class ExecCommandWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    companion object {
        private val TAG = MyApplication.TAG + javaClass.simpleName + "-->{}"
        private const val UNIQUE_WORK_NAME = "ExecCommandWorker"

        fun enque()
        {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val request = OneTimeWorkRequestBuilder<ExecCommandWorker>()
                .setConstraints(constraints)
                .build()
            val instance = WorkManager.getInstance()
            // Cancels any run queued under this name and prunes finished work before the new
            // request is enqueued, so the APPEND policy has no earlier run left to chain onto.
            instance.cancelUniqueWork(UNIQUE_WORK_NAME)
            instance.pruneWork()
            instance.beginUniqueWork(UNIQUE_WORK_NAME, ExistingWorkPolicy.APPEND, request).enqueue()
        }

        /**
         * commandType must be the simple name of a cmdBase class in the command package, e.g.
         * "cmdWorkUploadCommandExecResult" loads
         * zenvilor.com.skymdm.skyserver.command.cmdWorkUploadCommandExecResult. An unknown name, bad
         * JSON or a class that is not a cmdBase throws here.
         */
        fun realizeCommandInstance(commandTable: CommandTable) {

            // 按命令类型找到命令类，并用参数 JSON 反序列化出实例
            val instance = Gson().fromJson(
                commandTable.parameter,
                Class.forName("zenvilor.com.skymdm.skyserver.command." + commandTable.commandType)
            ) as cmdBase
            // The link goes both ways: the row holds the instance, and the instance holds its row,
            // which the upload calls later reach through it.
            commandTable.cmdBase = instance
            instance.commandTable = commandTable


        }

    }


    override fun doWork(): Result {
        Util.getlogger().debug(
            TAG, Util.getCurrentUserInfo()
                    + "ExecCommandWorker doWork"
        )

        val cd = SkyDatabase.getDatabaseWithMainThread(MyApplication.applicationContext()).commandDao()

        for (ct : CommandTable in  cd.getPendingCommands()) {
            try {
                realizeCommandInstance(ct)

                // realizeCommandInstance assigned cmdBase just above, so the non-null assertion
                // holds on this path.
                ct.cmdBase!!.exec()

                if ( !"cmdWorkUploadCommandExecResult".equals(ct.commandType) ) { //上传命令结果的命令本身不再上传成功结果
                    ct.cmdBase!!.uploadSuccess()
                }
            }
            catch(e:Exception)
            {
                e.printStackTrace()
                // A non-null cmdBase means the class was built and exec or uploadSuccess threw, so
                // the failure is reported with code -1 and the exception message. A null cmdBase
                // means realizeCommandInstance threw before assigning it, so the row is deleted
                // from the table.
                ct.cmdBase?.let {
                    it.uploadFailed(-1, "" + (e.message?:"unknown error"))
                } ?: let {
                    cd.deleteCommandByMessageId(ct.messageId)
                }


            }
        }



        // Returns success even when some commands failed, so WorkManager does not retry the whole
        // batch.
        return Result.success()
    }

}
