/*
 * Fetches one Wi-Fi configuration from the Sky server in the background and, when that
 * configuration is marked to be saved as a VPN certificate, installs its client key pair through
 * DevicePolicyManager. The companion's enque queues each job under a single unique name with
 * APPEND, so calls run one after another instead of replacing each other, and each job waits for a
 * connected network. doWorkImpl blocks on the API call and picks a WorkManager Result in the
 * success or error callback. It also records in Config.info.saveAsVpnKeyPairsChecked whether the
 * key-pair step is settled.
 */
package zenvilor.com.skymdm.skyserver.workers

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.util.Base64

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkContinuation
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.google.gson.JsonParseException

import io.reactivex.schedulers.Schedulers

import org.jetbrains.anko.devicePolicyManager

import zenvilor.com.skymdm.DeviceAdminReceiver
import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.skyserver.Config
import zenvilor.com.skymdm.skyserver.SkyApiService
import zenvilor.com.skymdm.skyserver.Util.Companion.convertSkyApiOnErrorObjectToStr
import zenvilor.com.skymdm.skyserver.Util.Companion.getSkyErrorResponse

class GetVpnCertWorker(ctx: Context, params: WorkerParameters) : SkyWorker(ctx, params) {
    companion object {
        private val TAG = "${MyApplication.TAG}GetVpnCertWorker-->{}"
        val UNIQUE_WORK_NAME = "get_vpn_cert_unique_work"

        val KEY_WIFI_CONFIG_UUID = "WIFI_CONFIG_UUID"

        /**
         * The UUID may be null and is stored as it is, for doWorkImpl to read back with getString.
         * The continuation is returned after it has already been enqueued.
         */
        fun enque(wifiConfigUUID: String?): WorkContinuation {
            Util.getlogger().debug(TAG, "GetVpnCertWorker")
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val workData = Data.Builder()
                .putString(KEY_WIFI_CONFIG_UUID, wifiConfigUUID)
                .build()

            val request = OneTimeWorkRequestBuilder<GetVpnCertWorker>()
                .setConstraints(constraints)
                .setInputData(workData)
                .build()

            val contination = WorkManager.getInstance()
                .beginUniqueWork(UNIQUE_WORK_NAME, ExistingWorkPolicy.APPEND, request)
            contination.enqueue()
            return contination
        }
    }

    override fun doWorkImpl(): Result {
        val dpm: DevicePolicyManager = MyApplication.applicationContext().devicePolicyManager
        val admin = DeviceAdminReceiver.getComponentName(MyApplication.applicationContext())
        // With no enrollment response the device id is an empty string, and the request is still
        // sent.
        val skyDeviceId: String = Config.info.enrollResponse?.skyDeviceId ?: ""
        // blockingSubscribe runs its callbacks on this thread before returning, so whatever a
        // callback assigns here is the value returned at the end.
        var myResult: Result = Result.retry()

        SkyApiService.instance.getWifiConfig(skyDeviceId, inputData.getString(KEY_WIFI_CONFIG_UUID))
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .blockingSubscribe({
                Util.getlogger().debug(TAG, "success")
                try {
                    val wifiConfig = it
                    // A config that is not flagged for VPN, or that has no enterprise settings,
                    // counts as handled: the flag is set and the job succeeds without installing
                    // anything.
                    if (!wifiConfig.saveAsVPNCert) {
                        Util.getlogger().debug(TAG, "success 2")
                        Config.info.saveAsVpnKeyPairsChecked = true
                        myResult = Result.success()
                        return@blockingSubscribe
                    }

                    val enterpriseConfig = wifiConfig.enterpriseConfig
                    if (enterpriseConfig == null) {
                        Util.getlogger().debug(TAG, "success 3")
                        Config.info.saveAsVpnKeyPairsChecked = true
                        myResult = Result.success()
                        return@blockingSubscribe
                    }

                    var result: Boolean = false
                    // A PKCS#12 bundle wins over the other form. The separate private key and
                    // certificate list are used only when there is no pfx. If neither form is
                    // present, nothing is installed and the job still ends as success below.
                    if (enterpriseConfig.client_pfx != null) {
                        val pfx = Base64.decode(enterpriseConfig.client_pfx, Base64.DEFAULT)
                        val pfxStream = pfx.inputStream()

                        // A missing password is tried as an empty string.
                        val info = CertificateUtil.parsePKCS12Certificate(pfxStream, enterpriseConfig.pfx_password ?: "")
                        pfxStream.close()
                        // The pair is installed under the alias GetWifiConfigWorker.tsmc_vpn_name.
                        // The final true asks that this app be granted access to the installed
                        // key.
                        result = dpm.installKeyPair(admin, info.privateKey, info.certChain, GetWifiConfigWorker.tsmc_vpn_name, true)
                    } else if (enterpriseConfig.client_private_key != null && !enterpriseConfig.client_cert_list.isNullOrEmpty()) {
                        val key = CertificateUtil.getPrivateKey(enterpriseConfig.client_private_key)
                        // The !! makes a null result from getX509Cert throw, and the catch below
                        // turns that into failure.
                        val certs = GetWifiConfigWorker.getX509Cert(enterpriseConfig.client_cert_list)!!.toTypedArray()
                        result = dpm.installKeyPair(admin, key, certs, GetWifiConfigWorker.tsmc_vpn_name, true)
                    }
                    // This boolean is only logged. Success or failure below depends only on
                    // whether an exception was thrown.
                    Util.getlogger().error(TAG, "installKeyPair: $result")
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Not installed: the check stays open, so the next policy applied tries again.
                    Config.info.saveAsVpnKeyPairsChecked = false
                    myResult = Result.failure()
                    return@blockingSubscribe
                }
                Config.info.saveAsVpnKeyPairsChecked = true
                myResult = Result.success()
            }, {
                // An expired API token leads to a retry rather than a failure.
                if (isApiTokenExpired(getSkyErrorResponse(it))) {
                    myResult = Result.retry()
                    return@blockingSubscribe
                }

                val errorMsg = convertSkyApiOnErrorObjectToStr(it)
                Util.getlogger().error(TAG, "errorMsg: $errorMsg")

                // A parsed server error response or a JSON parse error makes the job fail. Any
                // other error is retried.
                myResult = if (getSkyErrorResponse(it) != null) {
                    Result.failure()
                } else if (it is JsonParseException) {
                    Result.failure()
                } else {
                    Result.retry()
                }
            })

        return myResult
    }
}
