/*
 * Fetches the commands queued on the server for this enrolled device and, on a device owner only,
 * saves them to the local command table before scheduling the workers that run them. doWorkImpl
 * blocks on the getCommand request and hands the raw JSON to saveAndExecCommands. That method
 * writes every command inside one database transaction, reports older policy commands as canceled,
 * skips message ids that are already stored and adds extra rows flagged for the work profile. Each
 * call to enque replaces any fetch still pending under the same unique name.
 */
package zenvilor.com.skymdm.skyserver.workers

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.gson.Gson
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Random
import java.util.concurrent.TimeUnit
import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.R
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.db.CommandTable
import zenvilor.com.skymdm.db.SkyDatabase
import zenvilor.com.skymdm.skyserver.Config
import zenvilor.com.skymdm.skyserver.SkyApiService
import zenvilor.com.skymdm.skyserver.SkyCommandsDeserializer
import zenvilor.com.skymdm.skyserver.Util.Companion.convertSkyApiOnErrorObjectToStr
import zenvilor.com.skymdm.skyserver.Util.Companion.getSkyErrorResponse

class GetCommandWorker(ctx: Context, params: WorkerParameters) : SkyWorker(ctx, params) {

    override fun doWorkImpl(): Result {
        val apiService = SkyApiService.instance
        // If there is no enrollment response, the request is still sent with an empty device id.
        val skyDeviceId = Config.info.enrollResponse?.skyDeviceId ?: ""

        // Stays as retry if the request finishes without emitting a response.
        var result: Result = Result.retry()

        // blockingSubscribe holds the worker thread until the request succeeds or fails, so result
        // is set before it is returned.
        apiService.getCommand(skyDeviceId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .blockingSubscribe({resp ->
                    var strJson = resp.string()
                    Util.getlogger().debug(TAG, "success: $strJson")

                    // Only the device-owner branch saves anything; work profiles and BYOD profiles
                    // just log, so the fetched commands are dropped there while success is still
                    // reported.
                    if (Util.isWorkProfileInManagedDevice()) {
                        Util.getlogger().debug(TAG, "isWorkProfileInManagedDevice work profile is ... ignored ${Util.getCurrentUserInfo()} ... impossible")
                    } else if (Util.isBYODProfile()) {
                        Util.getlogger().debug(TAG, "isBYODProfile")
                    } else if (Util.isDeviceOwner(applicationContext)) {
                        Util.getlogger().debug(TAG, "isDeviceOwner")
                        saveAndExecCommands(strJson)
                    }

                    result = Result.success()
                }, {e ->
                    val respObj = getSkyErrorResponse(e)
                    isApiTokenExpired(respObj)

                    val errorMsg = convertSkyApiOnErrorObjectToStr(e)
                    Util.getlogger().error(TAG, "errorMsg: $errorMsg")
                    // Every error leads to a retry, including errors that carry a parsed server
                    // error body.
                    result = Result.retry()
                })

        return result
    }

    companion object {
        private val TAG = MyApplication.TAG + "GetCommandWorker-->{}"
        /**
         * The same name is used by both the cancel call and the REPLACE call in enque.
         */
        private val UNIQUE_WORK_NAME = "GetCommandWorker"

        fun enque() {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()


            val builder = OneTimeWorkRequest.Builder(GetCommandWorker::class.java)

            // Device owners start after a random delay of 2 to 21 seconds
            if (Util.isDeviceOwner(MyApplication.applicationContext())) {
                // Other profiles start with no delay; for example, if nextInt returns 7, a device
                // owner waits 9 seconds.
                builder.setInitialDelay(Random().nextInt(20) + 2L, TimeUnit.SECONDS)
            }

            val oneTime = builder.setConstraints(constraints)
                    .build()

            // Any fetch queued or running under this name is dropped before the new request is
            // enqueued.
            WorkManager.getInstance().cancelUniqueWork(UNIQUE_WORK_NAME)

            WorkManager.getInstance()
                .beginUniqueWork(UNIQUE_WORK_NAME, ExistingWorkPolicy.REPLACE, oneTime).enqueue()

            Util.getlogger().info(TAG, "enque. ${Util.getCurrentUserInfo()}" )
        }

        /**
         * Any exception thrown inside the try block skips setTransactionSuccessful, so
         * endTransaction rolls back every insert. Cancellation uploads that were already enqueued
         * are not undone.
         */
        fun saveAndExecCommands(jsonString: String) {
            Util.getlogger().debug(TAG, "${Util.getCurrentUserInfo()}saveAndExecCommands")

            var skyCommands = SkyCommandsDeserializer.deserialize(jsonString)

            val db = SkyDatabase.getDatabaseWithMainThread(MyApplication.applicationContext())

            db.beginTransaction()

            try {

                var ctx: Context = MyApplication.applicationContext()
                val isDeviceOwner = Util.isDeviceOwner(ctx)
                val hasWorkProfile = Util.hasWorkProfileInManagedDevice()

                // commands!! throws if the deserializer gave no list. An empty list returns from
                // inside the try, so the transaction ends without being marked successful and
                // neither executor worker is enqueued.
                if (skyCommands.commands!!.size == 0) {
                    Util.getlogger().debug(TAG, "${Util.getCurrentUserInfo()}saveAndExecCommands no incoming command .... quit.")
                    return
                }

                for (cmd in skyCommands.commands!!) {
                    val dao = db.commandDao()

                    var cmdTable = CommandTable(
                            cmd.messageId, cmd.order, cmd.commandVersion, cmd.createdTime, cmd.commandType, cmd.parameter
                        )

                    // When mainNetworkProfile is 1, a policy command only gets the work-profile
                    // flag and its full JSON here. It is then stored once, through the common
                    // insert below.
                    if (Config.info.mainNetworkProfile  == 1  &&  cmd.commandType == "cmdSendPolicy") {
                        cmdTable.to_work_profile = 1
                        cmdTable.raw_json = Gson().toJson(cmd)
                    }
                    else if (cmd.commandType == "cmdSendPolicy" ) {
                        val olderCommand = dao.getCommandByCmdType(cmd.commandType)

                        // Older policy commands are reported as canceled
                        if (olderCommand.size > 0) {
                            // Each older policy row, not a stored copy of this one, gets a result
                            // with code 0 and the canceled text. The rows themselves are not
                            // deleted here.
                            for(historyCommand in olderCommand.filter { it.messageId != cmd.messageId }) {
                                UploadCommandExecResultWorker.enque(historyCommand.messageId, UploadCommandExecResultWorker.STATUS_FAIL, ctx.getString(R.string.policy_apply_canceled))
                                Util.getlogger().debug(TAG, "${Util.getCurrentUserInfo()}old cmdSendPolicy found: ${historyCommand.messageId}")
                            }
                        }

                        // A new policy command is inserted here. The lookup that follows then
                        // finds it, so the common path logs it as a duplicate instead of inserting
                        // it a second time.
                        val exist =  dao.getCommandByMsgId(cmd.messageId)

                        if (exist.size <= 0) {
                            dao.insertCommand(cmdTable)
                        }
                    }

                    // The message id is the duplicate key, so fetching the same list again inserts
                    // nothing new.
                    val exist =  dao.getCommandByMsgId(cmd.messageId)

                    Util.getlogger().debug(TAG, "${Util.getCurrentUserInfo()}saveAndExecCommands messageId: ${cmd.messageId}, size: ${exist.size}")

                    if (exist.size <= 0) {
                        dao.insertCommand(cmdTable)
                        // On a device owner with a work profile, app and device status commands are also queued for the work profile
                        if (isDeviceOwner && hasWorkProfile &&
                            ("cmdInstallApp" == cmd.commandType || "cmdUninstallApp" == cmd.commandType || "cmdGetDeviceStatus" == cmd.commandType)) {

                            // The same CommandTable object is flagged and given the command JSON,
                            // then inserted again after the normal row.
                            cmdTable.to_work_profile = 1
                            cmdTable.raw_json = Gson().toJson(cmd)
                            db.commandDao().insertCommand(cmdTable)
                        }
                    } else {
                        Util.getlogger().debug(TAG, "${Util.getCurrentUserInfo()}saveAndExecCommands duplicated command found: ${cmd.messageId}")
                    }
                }

                // Reached only after every command has been handled without an exception.
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }

            // Both executors are scheduled after commit, even when every command was a duplicate.
            ExecCommandWorker.enque()
            ExecToWorkProfileCommandWorker.enque()
        }
    }

}
