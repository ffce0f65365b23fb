/*
 * Reports the outcome of applying a policy to the server, or hands that report to the work profile
 * when this process is the device owner and the work profile is the main network profile. The
 * companion's enque stores the full request JSON in the work input, and doWorkImpl either writes a
 * forwarded command row and wakes ExecToWorkProfileCommandWorker, or parses the JSON and uploads
 * it. On a successful upload with sign-in version 1, it can finish work-profile post-provisioning
 * once and then schedule device-status checks. Any upload error leaves the result as retry, so
 * WorkManager runs the worker again later.
 */
package zenvilor.com.skymdm.skyserver.workers

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.os.Process
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkRequest
import androidx.work.WorkerParameters
import com.google.gson.Gson
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.Objects
import java.util.UUID
import okhttp3.ResponseBody
import zenvilor.com.skymdm.DeviceAdminReceiver
import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.comp.BindDeviceAdminServiceHelper
import zenvilor.com.skymdm.db.CommandTable
import zenvilor.com.skymdm.db.SkyDatabase
import zenvilor.com.skymdm.provision.ProvisioningUtil
import zenvilor.com.skymdm.skyserver.Config
import zenvilor.com.skymdm.skyserver.SkyApiService
import zenvilor.com.skymdm.skyserver.SkyModels
import zenvilor.com.skymdm.skyserver.workers.play.account.AddAFWAccountWorker

/**
 * Runs only on a network connection because enque sets the CONNECTED constraint; the decision and
 * upload all happen in doWorkImpl.
 */
class UploadApplyPolicyResultWorker(ctx : Context, params : WorkerParameters) : SkyWorker(ctx, params) {

    override fun doWorkImpl(): Result {
        Util.getlogger().debug(TAG, "${Util.getCurrentUserInfo()}doWorkImpl")

        val service = SkyApiService.instance
        // With no enroll response yet, the upload goes out with an empty device id rather than
        // stopping here.
        val skyDeviceId = Config.info.enrollResponse?.skyDeviceId ?: ""

        val reqJson = inputData.getString(WorkerHelper.KEY_APPLY_POLICY_ERROR_MSG)

        // Stays retry unless a callback below changes it; blockingSubscribe makes doWorkImpl wait
        // for the callbacks, so the value returned is the one they set.
        var result: Result = Result.retry()

        Util.getlogger().debug(TAG, "${Util.getCurrentUserInfo()}doWorkImpl mainNetworkProfile: ${Config.info.mainNetworkProfile}")

        /**
         * When the main network profile is the work profile, the device owner forwards the upload to the managed profile.
         */
        if (Util.isDeviceOwner(MyApplication.applicationContext()) && Config.info.mainNetworkProfile == 1) {
            Util.getlogger().debug(TAG, "${Util.getCurrentUserInfo()}doWorkImpl A2")

            val commandDao = SkyDatabase.getDatabase(MyApplication.applicationContext()).commandDao()
            // A fresh random UUID is the message id of the forwarded command, and the request JSON
            // travels unchanged in raw_json.
            val commandTable =
                CommandTable(UUID.randomUUID().toString(), 1, 1, System.currentTimeMillis(), "cmdWorkProfileUploadApplyPolicyResult", "{}")
            commandTable.to_work_profile = 1   // forward command to work profile
            commandTable.raw_json = reqJson
            commandDao.insertCommand(commandTable)

            // notify work profile command exec
            ExecToWorkProfileCommandWorker.enque()

            // Success here only means the command was stored and the work profile worker was
            // queued; whether the server upload works is not known at this point.
            return Result.success()
        }

        // convert reqJson to UploadApplyPolicyResultReq
        // The input under KEY_APPLY_POLICY_ERROR_MSG is the whole request JSON, not just an error
        // text.
        val uploadApplyPolicyResultReq: SkyModels.UploadApplyPolicyResultReq = Gson().fromJson(reqJson, SkyModels.UploadApplyPolicyResultReq::class.java)

        // The request passed to the service is the parsed JSON from the work input; the device id
        // is the path parameter.
        service.uploadApplyPolicyResult(skyDeviceId, uploadApplyPolicyResultReq)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .blockingSubscribe(object : Consumer<ResponseBody> {
                @Throws(Throwable::class)
                override fun accept(stringResponse: ResponseBody) {
                    Util.getlogger().debug(TAG, "success: ${Config.info.post_prov_done}, ${Util.isWorkProfileInManagedDevice()}")

                    // post-provisioning steps only run for sign-in version 1
                    if (Config.info.signInVer == 1) {

                        // The block runs only while post_prov_done is false; the flag is set
                        // inside the cross-user call, so once that call has run, later successful
                        // uploads skip this block.
                        if (!Config.info.post_prov_done && Util.isWorkProfileInManagedDevice()) {
                            Util.getlogger().debug(TAG, "success 2")

                            // bind to device owner service, to notify work profile provisioning is complete
                            val helper = BindDeviceAdminServiceHelper.createDeviceOwnerServiceHelper(applicationContext)
                            // Fails fast with NullPointerException if the device owner service
                            // helper could not be created.
                            Objects.requireNonNull(helper)
                            helper.crossUserCall {
                                Config.info.post_prov_done = true

                                // enable work profile
                                ProvisioningUtil.enableProfile(applicationContext)

                                // Play Store presence is checked first, since AddAFWAccountWorker
                                // jobs are only queued when com.android.vending is installed.
                                val isInstalled = Util.isAppInstalled("com.android.vending")
                                if (isInstalled) {
                                    AddAFWAccountWorker.enqueAll()
                                }

                                it.notifyWorkProfileProvisioningComplete(Process.myUserHandle());
                            }

                            Util.getlogger().debug(TAG, "onProfileProvisioningCompleteImpl C2 ")
                            // enable app in parent domain
                            val dpm = applicationContext.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                            val adminComponentName = DeviceAdminReceiver.getComponentName(applicationContext)
                            // A launcher MAIN intent makes enableSystemApp enable the system apps
                            // that resolve it, not one named package.
                            val launchIntent = Intent(Intent.ACTION_MAIN)
                            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER)
                            try {
                                dpm.enableSystemApp(adminComponentName, launchIntent)
                                Util.getlogger().debug(TAG, "onProfileProvisioningCompleteImpl enableSystemApp C2 end")
                            } catch (e: SecurityException) {
                                // A SecurityException is only logged; the upload still ends as
                                // success.
                                Util.getlogger().error(TAG, e.toString())
                            }
                        }


                        // enque check device status request
                        if (!inputData.getBoolean(GetPolicyWorker.THE_SAME_POLICY, false)) {
                            // Skipped when the work input marks the policy as THE_SAME_POLICY; a
                            // missing flag counts as false, so the check is scheduled with a 0
                            // argument.
                            CheckDeviceStatusWorker.enquePeriodicRequest(0L)
                            Util.getlogger().debug(TAG, "CheckDeviceStatusWorker enque")
                        }

                        Util.getlogger().debug(TAG, "success 3")
                    }

                    // Set for every sign-in version once the server answers, not just version 1.
                    result = Result.success()
                }
            }, object : Consumer<Throwable> {
                @Throws(Throwable::class)
                override fun accept(throwable: Throwable) {
                    var errorMsg: String
                    var skyErrorResponse = zenvilor.com.skymdm.skyserver.Util.getSkyErrorResponse(throwable)

                    // check whether the api token has expired
                    isApiTokenExpired(skyErrorResponse)

                    // convert to string
                    errorMsg = zenvilor.com.skymdm.skyserver.Util.convertSkyApiOnErrorObjectToStr(throwable)

                    Util.getlogger().error(TAG, "errorMsg: $errorMsg")
                    // Every failure, including an expired token, retries; isApiTokenExpired is
                    // only told about the error first.
                    result = Result.retry()
                }
            })
        return result
    }

    companion object {
        private val TAG = MyApplication.TAG + "UploadApplyPolicyResultWorker-->{}"


        /**
         * Returns the request so the caller can follow it; the argument must be the whole
         * UploadApplyPolicyResultReq JSON, because doWorkImpl parses it with Gson.
         */
        fun enque(result: String): WorkRequest {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val data = Data.Builder().putString(WorkerHelper.KEY_APPLY_POLICY_ERROR_MSG, result).build()

            val myWorkRequest: WorkRequest = OneTimeWorkRequest.Builder(UploadApplyPolicyResultWorker::class.java)
                .setConstraints(constraints)
                .setInputData(data)
                .build()

            WorkManager.getInstance().enqueue(myWorkRequest)

            return myWorkRequest
        }
    }
}
