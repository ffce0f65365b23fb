/*
 * Sends one command's execution status and error text to the server and deletes the local command
 * row once the server accepts it. The companion builds a network-constrained one-time request
 * holding the message id, status and error message; doWorkImpl reads them back. When this process
 * is the device owner and the work profile is the main network profile, the report is stored as a
 * forwarded command row and ExecToWorkProfileCommandWorker is queued instead of uploading.
 * Otherwise it wraps a single SkyFeedbackCommand in SkyFeedbackCommands, waits on the upload, and
 * returns success or retry.
 */
package zenvilor.com.skymdm.skyserver.workers

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.db.CommandTable
import zenvilor.com.skymdm.db.SkyDatabase
import zenvilor.com.skymdm.skyserver.Config
import zenvilor.com.skymdm.skyserver.SkyApiService
import zenvilor.com.skymdm.skyserver.SkyModels

open class UploadCommandExecResultWorker(ctx : Context, params : WorkerParameters) : SkyWorker(ctx, params) {

    override fun doWorkImpl(): Result {
        val service = SkyApiService.instance
        val skyDeviceId = Config.info.enrollResponse?.skyDeviceId ?: ""

        val msgId = inputData.getString(KEY_MSG_ID)
        // A missing status reads as STATUS_FAIL (0), so a request without it is reported as a
        // failure.
        val status = inputData.getInt(KEY_STATUS, STATUS_FAIL)
        val errorMsg = inputData.getString(KEY_ERROR_MESSAGE)

        val commandDao = SkyDatabase.getDatabase(MyApplication.applicationContext()).commandDao()

        Util.getlogger().debug(TAG, "${Util.getCurrentUserInfo()}doWorkImpl msgId $msgId")

        /**
         * When the main network profile is the work profile, the device owner forwards the upload to the managed profile.
         */
        if (Util.isDeviceOwner(MyApplication.applicationContext()) && Config.info.mainNetworkProfile == 1) {

            // The status goes in intParam and the error text in raw_json, keeping the original
            // message id for the forwarded row.
            val commandTable = CommandTable(msgId, 1, 1, System.currentTimeMillis(), "cmdWorkUploadCommandExecResult", "{}")
            commandTable.to_work_profile = 1                // forward command to work profile
            commandTable.intParam = status
            commandTable.raw_json = errorMsg
            commandDao.insertCommand(commandTable)
            // The work profile reports it from here on: the command itself is done on this side.
            commandDao.deleteCommandByMessageId(msgId)

            // notify work profile command exec
            ExecToWorkProfileCommandWorker.enque()

            return Result.success()
        }

        // A null error message is sent as an empty string, since SkyFeedbackCommand takes a
        // non-null String.
        var msg = errorMsg
        if (msg == null) {
            msg = ""
        }

        // Tells the server which side sent the report: 0 from the device owner, 1 otherwise, e.g.
        // from the work profile after forwarding.
        val profileType: Int = if (Util.isDeviceOwner(MyApplication.applicationContext())) 0 else 1
        val realMsgId:String = msgId ?: ""
        val realMsg:String = msg

        val feedbackCommand = SkyModels.SkyFeedbackCommand(realMsgId, status, realMsg, profileType)
        val uploadCommandExecResultReq = SkyModels.SkyFeedbackCommands()
        // One command per request; each command result gets its own worker run.
        uploadCommandExecResultReq.commands.add(feedbackCommand)

        var result: Result = Result.retry()
        service.uploadCommandExecResult(skyDeviceId, uploadCommandExecResultReq)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .blockingSubscribe(object : Consumer<ResponseBody> {
                @Throws(Throwable::class)
                override fun accept(stringResponse: ResponseBody) {
                    Util.getlogger().debug(TAG, "success")

                    // The local command row is removed only after the server accepts the report;
                    // on error it stays and the worker retries with the same input.
                    commandDao.deleteCommandByMessageId(msgId)
                    result = Result.success()


                }
            }, object : Consumer<Throwable> {
                @Throws(Throwable::class)
                override fun accept(throwable: Throwable) {
                    var skyErrorResponse = zenvilor.com.skymdm.skyserver.Util.getSkyErrorResponse(throwable)

                    // check whether the api token has expired
                    isApiTokenExpired(skyErrorResponse)

                    // convert to string
                    var errorMsg = zenvilor.com.skymdm.skyserver.Util.convertSkyApiOnErrorObjectToStr(throwable)

                    Util.getlogger().error(TAG, "errorMsg: $errorMsg")
                    // Any upload error, token expiry included, ends in retry; isApiTokenExpired
                    // only gets the parsed error response first.
                    result = Result.retry()
                }
            })
        return result
    }

    companion object {
        private val TAG = MyApplication.TAG + "UploadCommandExecResultWorker-->{}"

        val KEY_MSG_ID = "msg_id"
        val KEY_STATUS = "status"
        val KEY_ERROR_MESSAGE = "error_message"

        /**
         * Values stored under KEY_STATUS; doWorkImpl falls back to STATUS_FAIL when the key is
         * absent.
         */
        val STATUS_FAIL = 0;
        val STATUS_SUCCESS = 1;

        /**
         * Builds the request without enqueuing it; enque wraps this and submits it to WorkManager.
         * The CONNECTED constraint delays the run until a network is available.
         */
        fun createRequest(msgId:String, statusCode: Int, errorMsg: String): OneTimeWorkRequest {
            Util.getlogger().debug(TAG, "${Util.getCurrentUserInfo()}createRequest")

            val data = Data.Builder().putString(KEY_MSG_ID, msgId).putInt(KEY_STATUS, statusCode).putString(KEY_ERROR_MESSAGE, errorMsg).build()

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            return OneTimeWorkRequest.Builder(UploadCommandExecResultWorker::class.java)
                .setConstraints(constraints)
                .setInputData(data)
                .build()
        }


        fun enque(msgId: String, statusCode: Int, errorMsg: String) {
            val myWorkRequest = createRequest(msgId, statusCode, errorMsg)

            WorkManager.getInstance().enqueue(myWorkRequest)
        }
    }
}
