/*
 * Fetches this device's policy from the server, stores it in the local policy table when its id or
 * version differs from the stored one, and reports the outcome as WorkManager result data. The
 * companion object builds chains of one-time requests under a unique work name: fetch policy,
 * device info, apply, upload the apply result, and optionally upload a command result. Each
 * enqueue function cancels the named work and then begins it with REPLACE, so a new chain
 * supersedes a running one. Config.info.applyPolicyComplete is shared state: it is reset to false
 * whenever a new policy row is inserted, and read to set THE_SAME_POLICY.
 */
package zenvilor.com.skymdm.skyserver.workers

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkContinuation
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.gson.Gson
import com.google.gson.JsonParseException
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.R
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.db.PolicyTable
import zenvilor.com.skymdm.db.SkyDatabase
import zenvilor.com.skymdm.skyserver.Config
import zenvilor.com.skymdm.skyserver.PolicyModels
import zenvilor.com.skymdm.skyserver.SkyApiService
import zenvilor.com.skymdm.skyserver.SkyModels
import zenvilor.com.skymdm.skyserver.Util as SkyUtil

class GetPolicyWorker(ctx: Context, params: WorkerParameters) : SkyWorker(ctx, params) {
    /**
     * Collects the THE_SAME_POLICY flag and becomes this worker's success output; each worker
     * instance gets its own builder, so the flag is only present when the unchanged-policy path
     * ran.
     */
    private var outputDataBuilder = Data.Builder()
    /**
     * blockingSubscribe holds this thread until the request finishes, so whichever callback ran
     * has already set myResult by the time it is returned.
     */
    override fun doWorkImpl(): ListenableWorker.Result {
        Util.getlogger().debug(TAG, Util.getCurrentUserInfo() + "saveAndExecCommands " + Config.info.serverurl)

        val apiInstance: SkyApiService = SkyApiService.instance

        // Falls back to an empty string when no enroll response is stored; the request is still
        // sent with it.
        val skyDeviceId = Config.info.enrollResponse?.skyDeviceId ?: ""
        // Retry is the default, and it is returned if neither callback replaces it.
        var myResult = ListenableWorker.Result.retry()

        apiInstance.getPolicy(skyDeviceId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .blockingSubscribe(
                { r ->
                    Util.getlogger().debug(TAG, "success")
                    // The body is read once and kept as raw JSON, because the same text is stored
                    // in the params column as well as parsed.
                    val responseBodyStr = r.string()

                    val skyPolicy = Gson().fromJson(responseBodyStr, PolicyModels.SkyPolicy::class.java)

                    // createdTime is in seconds (milliseconds divided by 1000); the false flag is
                    // passed for every row built here.
                    val policyTable = PolicyTable(
                        skyPolicy.policyVersion.id,
                        skyPolicy.policyVersion.version,
                        skyPolicy.policyVersion.templateVersion,
                        false,
                        responseBodyStr,
                        System.currentTimeMillis()/1000)
                    var policyDao = SkyDatabase.getDatabase(MyApplication.applicationContext()).policyDao()
                    // getPolicyId yields null when no policy is stored, which selects the
                    // first-insert path below.
                    val policyOldId = policyDao.getPolicyId()
                    // Looked up by the incoming id, so it is only meaningful in the same-id branch
                    // where it is compared with the incoming version.
                    val policyOldVerson = policyDao.getPolicyIdVersion(skyPolicy.policyVersion.id)
                    // Example: stored id 5 and incoming id 7 takes the first branch and inserts.
                    // Stored 5 v2 with incoming 5 v3 inserts as a version upgrade. Stored 5 v3
                    // with incoming 5 v3, or a lower incoming version, only refreshes the time and
                    // params.
                    when {
                        policyOldId!=null && (policyOldId != skyPolicy.policyVersion.id) -> {
                            Util.getlogger().debug(TAG, "change new policy id insertPolicy name = ${skyPolicy.policyVersion.name}")
                            policyDao.insertPolicy(policyTable)
                            // Marks the freshly stored policy as not yet applied, so a later
                            // identical fetch will not report THE_SAME_POLICY as true.
                            Config.info.applyPolicyComplete = false
                            myResult = ListenableWorker.Result.success(outputDataBuilder.build())
                        }

                        policyOldId == null || (policyOldId==skyPolicy.policyVersion.id) -> {
                            if(policyOldId == skyPolicy.policyVersion.id && policyOldVerson < skyPolicy.policyVersion.version) {
                                Util.getlogger().debug(TAG, "policyOldVersion = $policyOldVerson insertPolicy version = ${skyPolicy.policyVersion.version}")
                                policyDao.insertPolicy(policyTable)
                                Config.info.applyPolicyComplete = false
                            } else if (policyOldId==null) {
                                Util.getlogger().debug(TAG, "insert first policy id insertPolicy name = ${skyPolicy.policyVersion.name}")
                                policyDao.insertPolicy(policyTable)
                                Config.info.applyPolicyComplete = false
                            }
                            else {
                                // THE_SAME_POLICY is true only when the policy is unchanged and
                                // the previous apply completed.
                                if(Config.info.applyPolicyComplete) {
                                    outputDataBuilder.putBoolean(THE_SAME_POLICY, true)
                                } else {
                                    outputDataBuilder.putBoolean(THE_SAME_POLICY, false)
                                }
                                //update policy created time column
                                policyDao.updateCreatedTime(policyTable.createdTime, policyTable.params, skyPolicy.policyVersion.id, skyPolicy.policyVersion.version)
                                Util.getlogger().debug(TAG, "get the same policy version old version = $policyOldVerson new version = ${skyPolicy.policyVersion.version}")
                            }
                            myResult = ListenableWorker.Result.success(outputDataBuilder.build())
                        }
                    }
                },
                { error ->
                    if (isApiTokenExpired(SkyUtil.getSkyErrorResponse(error))) {
                        myResult =  ListenableWorker.Result.retry()
                        return@blockingSubscribe
                    }

                    val errorMsg = SkyUtil.convertSkyApiOnErrorObjectToStr(error)
                    Util.getlogger().error(TAG, "errorMsg: $errorMsg")

                    // A parsed server error becomes a failure carrying its code and message. In
                    // WorkManager, a failed request also fails every request chained after it.
                    val skyErrorResponser: SkyModels.ErrorResponse? = SkyUtil.getSkyErrorResponse(error)
                    if(skyErrorResponser!=null) {
                        //获取policy失败
                        val outputData = Data.Builder()
                                .putString(WorkerHelper.KEY_APPLY_POLICY_ERROR_CODE, skyErrorResponser.errorCode)
                                .putString(WorkerHelper.KEY_APPLY_POLICY_ERROR_MSG, skyErrorResponser.errorMesage)
                                .build()

                        myResult = ListenableWorker.Result.failure(outputData)
                    } else {
                        // A parse failure thrown inside the success callback is routed by RxJava
                        // to this error callback. Since retrying would not change the body, it
                        // fails the work. Other errors, such as network errors, retry.
                        if(error is JsonParseException) {
                            myResult = ListenableWorker.Result.failure()
                        } else {
                            myResult =  ListenableWorker.Result.retry()
                        }
                    }

                }
            )

        return myResult
    }

    companion object {
        private val TAG = MyApplication.TAG + "GetPolicyWorker-->{}"
        /**
         * Shared by enqueAll and enqueUpdate, so each replaces whichever chain either of them
         * started.
         */
        val UNIQUE_WORK_NAME = "policy_unique_work"
        val UNIQUE_WORK_NAME_WORKPROFILE = "apply_policy_work_profile"

        private val KEY_POLICY_DATA = "key_policy_data"
        val THE_SAME_POLICY = "the_same_policy"

        /**
         * With a non-blank cmdMsgId, the shared input data is preloaded with that id, a success
         * status and a message, so the trailing command-result upload can report success. Returns
         * the enqueued continuation, or null when the profile-owner check skips the work.
         */
        fun enqueAll(skipGetPolcy: Boolean = false, cmdMsgId: String = "") : WorkContinuation? {
            Util.getlogger().debug(TAG, "enqueAll getAndProcessPolicy: ${Util.getCurrentUserInfo()}")

            val outputDataBuilder = Data.Builder()
            if(cmdMsgId.isNotBlank()) {
                outputDataBuilder.putString(UploadCommandExecResultWorker.KEY_MSG_ID, cmdMsgId)
                outputDataBuilder.putInt(UploadCommandExecResultWorker.KEY_STATUS, UploadCommandExecResultWorker.STATUS_SUCCESS)
                outputDataBuilder.putString(UploadCommandExecResultWorker.KEY_ERROR_MESSAGE, "apply policy success")
            }
            val outputData = outputDataBuilder.build()
            // Every request here requires a connected network except the device-info request.
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

            val getPolicyWorker = OneTimeWorkRequest.Builder(GetPolicyWorker::class.java)
                    .setInputData(outputData)
                    .setConstraints(constraints)
                    .build()

            val deviceInfoWorker = OneTimeWorkRequest.Builder(GetDeviceInfoWorker::class.java)
                    .setInputData(outputData)
                    .build()

            val applyPolicyWorker = OneTimeWorkRequest.Builder(ApplyPolicyWorker::class.java)
                    .setInputData(outputData)
                    .setConstraints(constraints)
                    .build()

            val uploadApplyPolicyResultWorker = OneTimeWorkRequest.Builder(UploadApplyPolicyResultWorker::class.java)
                    .setConstraints(constraints)
                    .build()

            val uploadCommandExecResultWorker = OneTimeWorkRequest.Builder(UploadCommandExecResultWorker::class.java)
                    .setInputData(outputData)
                    .setConstraints(constraints)
                    .build()

            // Skip fetching the policy and apply the stored one
            if(skipGetPolcy) {
                //第一个worker
                val getDataBuilder = Data.Builder()
                // The option value 3 is passed to ApplyPolicyWorker. This request shadows the
                // outer applyPolicyWorker and carries none of the command input data.
                getDataBuilder.putInt(ApplyPolicyWorker.KEY_OPTION, 3)
                val applyPolicyWorker = OneTimeWorkRequest.Builder(ApplyPolicyWorker::class.java)
                        .setInputData(getDataBuilder.build())
                        .setConstraints(constraints)
                        .build()

                // Cancelling first and then beginning with REPLACE drops any queued or running
                // chain under this name before the new one starts.
                WorkManager.getInstance().cancelUniqueWork(GetPolicyWorker.UNIQUE_WORK_NAME)
                val operate = WorkManager.getInstance().beginUniqueWork(
                        GetPolicyWorker.UNIQUE_WORK_NAME,
                        ExistingWorkPolicy.REPLACE,
                        applyPolicyWorker)
                        .then(uploadApplyPolicyResultWorker)
                        .let { if (cmdMsgId.isNotBlank()) it.then(uploadCommandExecResultWorker) else it }
                operate.enqueue()
                return operate
            }

            // This check comes after the skip path, so a profile owner can still apply the stored
            // policy but never fetches one here; nothing is enqueued and null is returned.
            if(Util.isProfileOwner(MyApplication.applicationContext())) {
                Util.getlogger().debug(TAG, "enqueAll getAndProcessPolicy: ${Util.getCurrentUserInfo()} work profile skip.")
                return null
            }

            //正常启动流程
            WorkManager.getInstance().cancelUniqueWork(GetPolicyWorker.UNIQUE_WORK_NAME)
            val operate = WorkManager.getInstance().beginUniqueWork(
                    GetPolicyWorker.UNIQUE_WORK_NAME,
                    ExistingWorkPolicy.REPLACE,
                    getPolicyWorker)
                    .then(deviceInfoWorker)
                    .then(applyPolicyWorker)
                    .then(uploadApplyPolicyResultWorker)

            // The command result is uploaded only after the policy upload step, which finishes the
            // chain.
            if(cmdMsgId.isNotBlank()) {
                //立即回复执行结果
                val operateWithCmdResult = operate.then(uploadCommandExecResultWorker)
                operateWithCmdResult.enqueue()
                return operateWithCmdResult
            } else {
                //从数据库中查询当前状态为cmdSendPolicy的cmd状态：确保同时只有一个未执行的策略
                val unExecPolicyCmd = SkyDatabase.getDatabaseWithMainThread(MyApplication.applicationContext()).commandDao().getCommandByCmdType("cmdSendPolicy")
                if (unExecPolicyCmd.size > 0) {
                    for (cmd in unExecPolicyCmd) {
                        UploadCommandExecResultWorker.enque(cmd.messageId, UploadCommandExecResultWorker.STATUS_FAIL, MyApplication.applicationContext().getString(R.string.policy_apply_canceled))
                        Util.getlogger().debug(TAG, "${Util.getCurrentUserInfo()}old cmdSendPolicy found: ${cmd.messageId}")
                    }
                }
                operate.enqueue()
                return operate
            }
        }

        /**
         * Runs under its own unique name, so it never cancels or replaces the main chain. It skips
         * the fetch and passes no input data to ApplyPolicyWorker.
         */
        fun enqueAllForWorkProfile() : WorkContinuation {
            Util.getlogger().debug(TAG, "enqueAllForWorkProfile: ${Util.getCurrentUserInfo()}")
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

            val applyPolicyWorker = OneTimeWorkRequest.Builder(ApplyPolicyWorker::class.java)
                    .setConstraints(constraints)
                    .build()

            val uploadApplyPolicyResultWorker = OneTimeWorkRequest.Builder(UploadApplyPolicyResultWorker::class.java)
                    .setConstraints(constraints)
                    .build()

            WorkManager.getInstance().cancelUniqueWork(UNIQUE_WORK_NAME_WORKPROFILE)
            val operate = WorkManager.getInstance().beginUniqueWork(
                    UNIQUE_WORK_NAME_WORKPROFILE,
                    ExistingWorkPolicy.REPLACE,
                    applyPolicyWorker)
                    .then(uploadApplyPolicyResultWorker)

            operate.enqueue()
            return operate
        }

        /**
         * Applies the stored policy with option value 7 under the main unique name, replacing any
         * running fetch chain. Unlike the other functions, it returns nothing.
         */
        fun enqueUpdate() {
            val getDataBuilder = Data.Builder()
            getDataBuilder.putInt(ApplyPolicyWorker.KEY_OPTION, 7)
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val applyPolicyWorker = OneTimeWorkRequest.Builder(ApplyPolicyWorker::class.java)
                    .setInputData(getDataBuilder.build())
                    .setConstraints(constraints)
                    .build()

            val uploadApplyPolicyResultWorker = OneTimeWorkRequest.Builder(UploadApplyPolicyResultWorker::class.java)
                    .setConstraints(constraints)
                    .build()

            WorkManager.getInstance().cancelUniqueWork(GetPolicyWorker.UNIQUE_WORK_NAME)
            val operate = WorkManager.getInstance().beginUniqueWork(
                    GetPolicyWorker.UNIQUE_WORK_NAME,
                    ExistingWorkPolicy.REPLACE,
                    applyPolicyWorker)
                    .then(uploadApplyPolicyResultWorker)

            operate.enqueue()
        }
    }
}
