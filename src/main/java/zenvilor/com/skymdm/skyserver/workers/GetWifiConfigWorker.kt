/*
 * Fetches one Wi-Fi configuration for this device from the server in a background WorkManager job
 * and writes it into the system Wi-Fi settings. enqueAll schedules this worker, followed by
 * UploadWifiConfigExecResultWorker, on one unique queue that is appended to. It passes the policy
 * version as JSON and the config UUID as input data. doWorkImpl blocks on the API call, then hands
 * the result to addOrUpdateNetwork, which finds an existing network by SSID or creates one,
 * applies security, enterprise credentials, key management and proxy, and adds or updates it.
 * Exceptions on that path become a failure Result with an error code and message, while API errors
 * are split between retry and failure.
 */
package zenvilor.com.skymdm.skyserver.workers

import android.content.Context
import android.net.ProxyInfo
import android.net.Uri
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiEnterpriseConfig
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Base64

import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkContinuation
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.google.gson.Gson
import com.google.gson.JsonParseException

import io.reactivex.schedulers.Schedulers

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

import org.jetbrains.anko.devicePolicyManager
import org.jetbrains.anko.wifiManager

import zenvilor.com.skymdm.DeviceAdminReceiver
import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.skyserver.Config
import zenvilor.com.skymdm.skyserver.PolicyModels
import zenvilor.com.skymdm.skyserver.SkyApiService

/**
 * Runs as a WorkManager job whose input data carries KEY_WIFI_CONFIG_UUID and optionally
 * KEY_POLICY_VERSION; its output data repeats those keys together with the apply result code.
 */
class GetWifiConfigWorker(ctx: Context, params: WorkerParameters) : SkyWorker(ctx, params)
{
    companion object
    {
        private val TAG = MyApplication.TAG + "GetWifiConfigWorker-->{}"
        // Every chain built by enqueAll uses this unique name with APPEND, so a new chain waits
        // behind the pending one instead of running alongside it.
        val UNIQUE_WORK_NAME = "get_wifi_unique_work"
        val WORKER_TAG_GET_WIFI = "GetWifiConfigWorker"
        // KEY_POLICY_VERSION holds the PolicyVersion serialized with Gson; KEY_WIFI_CONFIG_UUID
        // holds the id passed to getWifiConfig.
        val KEY_POLICY_VERSION = "POLICY_VERSION"
        val KEY_WIFI_CONFIG_UUID = "WIFI_CONFIG_UUID"
        // Alias used with DevicePolicyManager when saveAsVPNCert is set; the pair already under
        // this alias is removed before each install.
        val tsmc_vpn_name = "tsmc-standard-client"

        /**
         * 依 enterpriseConfig 建立 WifiEnterpriseConfig (CA 憑證、用戶端金鑰與憑證鏈),
         * 並視設定另外安裝為 VPN 用的金鑰組, 最後寫入 targetNetwork.
         */
        private fun doEnterpriseConfig(newConfig: PolicyModels.WifiConfig, targetNetwork: WifiConfiguration) {

            val enterpriseConfig = newConfig.enterpriseConfig

            // With no enterpriseConfig the method returns without touching targetNetwork.
            if (enterpriseConfig != null) {
                val wifiEnterpriseConfig = WifiEnterpriseConfig()
                // eapMethod is always copied. Phase 2 method, password, identity and anonymous
                // identity are copied only when present, otherwise the WifiEnterpriseConfig
                // defaults stay.
                wifiEnterpriseConfig.eapMethod = enterpriseConfig.eapMethod

                if (enterpriseConfig.phase2Method != null) {
                    wifiEnterpriseConfig.phase2Method = enterpriseConfig.phase2Method
                }

                if (enterpriseConfig.password != null) {
                    wifiEnterpriseConfig.password = enterpriseConfig.password
                }

                if (enterpriseConfig.ca_list != null) {
                    // getX509Cert returns null if any entry fails to parse, in which case no CA
                    // certificate is set at all.
                    var ca_cert = getX509Cert(enterpriseConfig.ca_list)

                    if (ca_cert != null) {
                        // Example: one entry sets caCertificate. Three entries on API 24+ set
                        // caCertificates. More than one entry below API 24 throws, which
                        // doWorkImpl turns into a failure Result.
                        when {
                            ca_cert.size == 1 -> wifiEnterpriseConfig.caCertificate = ca_cert[0]  // 一張憑證
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> wifiEnterpriseConfig.caCertificates = ca_cert.toTypedArray()  // 以 API >= 24 起才允許用 caCertificates, 一次給多張憑證
                            else -> throw Exception("sdk version ${Build.VERSION.SDK_INT} below than 24.")
                        }
                    }
                }

                // These device admin handles are used only to store the client key pair for VPN
                // use further down.
                val appContext: Context = MyApplication.applicationContext()
                val devicePolicyManager = appContext.devicePolicyManager
                val deviceAdmin = DeviceAdminReceiver.getComponentName(appContext)

                // Client credentials come from a base64 PKCS#12 bundle when client_pfx is present,
                // otherwise from a separate private key plus a base64 certificate list.
                if (enterpriseConfig.client_pfx != null) {
                    val inputStream = ByteArrayInputStream(Base64.decode(enterpriseConfig.client_pfx, Base64.DEFAULT))
                    val pfxTSMC = CertificateUtil.parsePKCS12Certificate(inputStream, enterpriseConfig.pfx_password ?: "") // 允許密碼空白
                    inputStream.close()

                    // Below API 26 only the first certificate of the chain is set with the key;
                    // API 26+ passes the whole chain.
                    if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                        wifiEnterpriseConfig.setClientKeyEntry(pfxTSMC.privateKey, pfxTSMC.certChain[0])
                    }else{
                        wifiEnterpriseConfig.setClientKeyEntryWithCertificateChain(pfxTSMC.privateKey, pfxTSMC.certChain)
                    }

                    if(pfxTSMC.certChain == null) {
                        Util.getlogger().debug(TAG, "installedkey A")
                    } else {
                        Util.getlogger().debug(TAG, "installedkey A : ${newConfig.SSID}")
                        // Installing the key pair needs API 24+ here; on older versions only a log
                        // line is written.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                            if(newConfig.saveAsVPNCert) {
                                // Removing first leaves only the new pair under the alias. Both
                                // results are only logged, and the Wi-Fi setup goes on whatever
                                // they return. The final true asks that this app be granted access
                                // to the installed key right away.
                                val removeKeyPairResult = devicePolicyManager.removeKeyPair(deviceAdmin, tsmc_vpn_name)
                                val installKeyResult = devicePolicyManager.installKeyPair(deviceAdmin, pfxTSMC.privateKey, pfxTSMC.certChain, tsmc_vpn_name, true)
                                Util.getlogger().debug(TAG, "installedkey B : ${removeKeyPairResult}, ${installKeyResult}")
                            }

                        } else {
                            Util.getlogger().debug(TAG, "installedkey C")
                        }
                    }
                }else if (enterpriseConfig.client_private_key != null) {
                    // With a missing or empty certificate list, no client key is set on the
                    // config.
                    if(enterpriseConfig.client_cert_list!=null&&enterpriseConfig.client_cert_list.isNotEmpty()) {

                        // CertificateUtil.getPrivateKey decodes client_private_key. The first
                        // certificate of the parsed list is used as the client certificate.
                        val clientPrivateKey =
                            CertificateUtil.getPrivateKey(enterpriseConfig.client_private_key)
                        val keystoreCertChain = getX509Cert(enterpriseConfig.client_cert_list)
                        wifiEnterpriseConfig.setClientKeyEntry(
                            clientPrivateKey,
                            keystoreCertChain?.get(0)
                        )

                        if (keystoreCertChain?.size == 0) {
                            Util.getlogger().debug(TAG, "installedkey D")
                        } else {
                            // The full list becomes the chain for installKeyPair, with the same
                            // alias and remove-then-install order as the PFX branch.
                            val certificates = keystoreCertChain!!.toTypedArray()
                            val installKeyResult: Boolean

                            val removeKeyPairResult:Boolean
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                if(newConfig.saveAsVPNCert) {
                                    removeKeyPairResult = devicePolicyManager.removeKeyPair(
                                        deviceAdmin,
                                        tsmc_vpn_name
                                    )
                                    installKeyResult = devicePolicyManager.installKeyPair(
                                        deviceAdmin,
                                        clientPrivateKey,
                                        certificates,
                                        tsmc_vpn_name,
                                        true
                                    )
                                }else{
                                    // Both vals must be assigned before the log line; false here
                                    // means nothing was attempted.
                                    removeKeyPairResult = false
                                    installKeyResult = false
                                }
                                Util.getlogger()
                                    .debug(TAG, "installedkey E : ${removeKeyPairResult}, ${installKeyResult}")


                            } else {
                                Util.getlogger().debug(TAG, "installedkey F")
                            }
                        }
                    }
                }

                if(enterpriseConfig.identity != null) {
                    wifiEnterpriseConfig.identity = enterpriseConfig.identity
                }

                if(enterpriseConfig.anonymousIdentity != null) {
                    wifiEnterpriseConfig.anonymousIdentity = enterpriseConfig.anonymousIdentity
                }

                // Assigning the built object replaces whatever enterprise settings an existing
                // network had.
                targetNetwork.enterpriseConfig = wifiEnterpriseConfig
            }
        }

        // Only CertificateException is caught and turned into null.
        private fun parseX509Certificate(base64Str: String?): X509Certificate? {
            var retVal: X509Certificate? = null
            var inputStream: InputStream? = null

            try {
                // The string is decoded with Base64.DEFAULT, and one X.509 certificate is read
                // from the bytes.
                inputStream = ByteArrayInputStream(Base64.decode(base64Str, Base64.DEFAULT))
                val cf = CertificateFactory.getInstance("X.509")
                retVal = cf.generateCertificate(inputStream) as X509Certificate
            } catch (ce: CertificateException) {
                Util.getlogger().error(TAG, ce)
            } finally {
                inputStream?.close()
            }

            return retVal
        }

        // Merges newConfig into the matching configured network, or into a fresh one, and saves it
        // through WifiManager. Problems are thrown as exceptions for the caller to report. It
        // returns without saving when an EAP-TLS config lacks a PFX.
        fun addOrUpdateNetwork(
            policyVersion: PolicyModels.PolicyVersion?,
            wifiManager: WifiManager,
            newConfig: PolicyModels.WifiConfig,
            list: List<WifiConfiguration>
        ) {
            // Matching is by SSID only; an existing network keeps its networkId and every field
            // this method does not set.
            var found = isInCurrentConfiguredNetworks(newConfig, list)

            if (found == null) {
                // A new WifiConfiguration has networkId -1, which later selects addNetwork instead
                // of updateNetwork.
                found = WifiConfiguration()
                found.SSID = newConfig.SSID
            }

            // securityType codes: 0 open, 1 WEP, 2 PSK, 3 EAP. Any other value throws.
            when (newConfig.securityType) {
                0 -> {
                    // open
                }

                1 -> {
                    // WEP
                }

                2 -> {
                    // The pre-shared key is copied as given, with no quoting or checking here.
                    found.preSharedKey = newConfig.preSharedKey
                }

                3 -> {
                    // Example: eapMethod TLS with client_pfx null or empty takes this branch. When
                    // reached from doWorkImpl, this case was already turned into a failure before
                    // the call.
                    if (
                            newConfig.enterpriseConfig != null
                            && newConfig.enterpriseConfig.eapMethod == WifiEnterpriseConfig.Eap.TLS
                            &&(null == newConfig.enterpriseConfig.client_pfx ||newConfig.enterpriseConfig.client_pfx.isEmpty()  )

                        ) {
                        // 憑證還沒準備好, 重新排程取得
                        enqueAll(policyVersion, newConfig.uuid)

                        if (newConfig.enterpriseConfig.client_pfx == null || newConfig.enterpriseConfig.client_pfx.isEmpty() ) {
                            MyApplication.getWifiCertificate = false
                        }

                        // Returning here skips the save entirely, so nothing is added or updated
                        // until the rescheduled work gets a PFX.
                        return
                    }

                    // WPA/WPA2 EAP
                    doEnterpriseConfig(newConfig, found)
                    // Set only after doEnterpriseConfig returns without throwing.
                    MyApplication.getWifiCertificate = true
                }

                else -> {
                    throw Exception("securityType incorrect")
                }
            }

            // hiddenSSID is always overwritten, whereas the key management bits below are only
            // added.
            found.hiddenSSID = newConfig.hiddenSSID

            if (newConfig.allowedKeyManagement != null) {
                // Each integer is a WifiConfiguration.KeyMgmt bit index; bits already set on an
                // existing network are never cleared.
                for (k in newConfig.allowedKeyManagement) {
                    found.allowedKeyManagement.set(k)
                }
            }

            // -------- update proxy. API LEVEL >= 26 -------- //

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // A PAC URL wins over a direct proxy. With neither, or with no proxyInfo at all,
                // any existing proxy is cleared by passing null. Below API 26 the proxy settings
                // are left as they were.
                val proxyInfo = newConfig.proxyInfo

                if (proxyInfo != null) {
                    val pac = proxyInfo.pacProxy
                    val proxyData = proxyInfo.directProxy

                    if (pac != null) {
                        found.setHttpProxy(ProxyInfo.buildPacProxy(Uri.parse(pac)))
                    } else if (proxyData != null) {
                        if (proxyData.exclList == null) {
                            // Example: host and port with exclList null build a plain direct
                            // proxy; a non-null exclList adds the bypass list.
                            found.setHttpProxy(ProxyInfo.buildDirectProxy(proxyData.host, proxyData.port))
                        } else {
                            found.setHttpProxy(ProxyInfo.buildDirectProxy(proxyData.host, proxyData.port, proxyData.exclList))
                        }
                    } else {
                        found.setHttpProxy(null)
                    }
                } else {
                    found.setHttpProxy(null)
                }
            }

            // ---------------------------------------------- //
            var result = 0

            // networkId -1 means WifiManager does not know the network yet.
            if (found.networkId == -1) {
                result = wifiManager.addNetwork(found)
            } else {
                result = wifiManager.updateNetwork(found)
            }

            // Both WifiManager calls return -1 on failure. The exception reaches doWorkImpl's
            // catch and becomes a failure Result.
            if (result == -1) {
                throw Exception("add or update failed: ${found.SSID}")
            }

        }

        // Returns the first configured network whose SSID string equals config.SSID exactly, or
        // null. Later duplicates are ignored, and an empty list yields null.
        fun isInCurrentConfiguredNetworks(config: PolicyModels.WifiConfig, list: List<WifiConfiguration>): WifiConfiguration? {
            var retVal: WifiConfiguration? = null

            for (c in list) {
                if (c.SSID == config.SSID) {
                    retVal = c
                    break
                }
            }

            return retVal
        }

        /**
         * 呼叫 GetWifiConfigWorker & UploadWifiConfigExecResultWorker
         */
        fun enqueAll(policyVersion: PolicyModels.PolicyVersion?, wifiConfigUUID: String?): WorkContinuation {
            Util.getlogger().debug(TAG, "GetWifiConfigWorker")

            // Both requests wait for a connected network before they run.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val dataBuilder = androidx.work.Data.Builder()

            // The PolicyVersion is stored as Gson JSON because work Data holds only simple values;
            // doWorkImpl parses it back.
            if (policyVersion != null) {
                val policyVersionStr = Gson().toJson(policyVersion)
                dataBuilder.putString(KEY_POLICY_VERSION, policyVersionStr)
            }

            val data = dataBuilder.putString(KEY_WIFI_CONFIG_UUID, wifiConfigUUID).build()
            // The tag lets runs of this worker be looked up or cancelled by WORKER_TAG_GET_WIFI.
            val getWifiConfigRequest = OneTimeWorkRequest.Builder(GetWifiConfigWorker::class.java)
                .setConstraints(constraints)
                .setInputData(data)
                .addTag(WORKER_TAG_GET_WIFI)
                .build()
            // The upload request gets no explicit input; in a WorkManager chain it receives the
            // output data of the request before it.
            val uploadResultRequest = OneTimeWorkRequest.Builder(UploadWifiConfigExecResultWorker::class.java)
                .setConstraints(constraints)
                .build()

            // APPEND queues this pair behind any pending work under the same unique name instead
            // of replacing it, and uploadResultRequest runs only after getWifiConfigRequest succeeds.
            val continuation = WorkManager.getInstance()
                .beginUniqueWork(UNIQUE_WORK_NAME, ExistingWorkPolicy.APPEND, getWifiConfigRequest)
                .then(uploadResultRequest)

            continuation.enqueue()

            // Returning the continuation lets callers observe or extend the chain that is already
            // enqueued.
            return continuation
        }

        // Returns null for a null list or when any entry fails to parse, so callers get all
        // certificates or none; an empty list gives an empty ArrayList. Example: with three
        // strings whose second is unparseable, it returns null after parsing two.
        fun getX509Cert(cert_list: List<String>?): ArrayList<X509Certificate>? {
            if (cert_list == null) {
                return null
            }

            var retVal = ArrayList<X509Certificate>(cert_list.size)

            for (c in cert_list) {
                val cert = parseX509Certificate(c)

                if (cert == null) {
                    return null
                }

                retVal.add(cert)
            }

            return retVal
        }


    }

    /**
     * Returns only after the API call finishes, since blockingSubscribe blocks this worker thread.
     * retVal starts as retry and is overwritten by whichever callback runs.
     */
    override fun doWorkImpl(): Result {
        var retVal: Result = Result.retry()

        val apiService = SkyApiService.instance
        val skyDeviceId = Config.info.enrollResponse?.skyDeviceId ?: ""
        val dataBuilder = androidx.work.Data.Builder()
        // Copying the input first means every output built from dataBuilder keeps the UUID and
        // policy version next to the result code.
        dataBuilder.putAll(inputData)

        val wifiConfigUUID = inputData.getString(KEY_WIFI_CONFIG_UUID)
        val policyVersionStr = inputData.getString(KEY_POLICY_VERSION)
        var policyVersion: PolicyModels.PolicyVersion? = null

        if (policyVersionStr != null) {
            policyVersion = Gson().fromJson(policyVersionStr, PolicyModels.PolicyVersion::class.java)
        }

        apiService
            .getWifiConfig(skyDeviceId, wifiConfigUUID)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .blockingSubscribe(
                { result ->
                Util.getlogger().debug(TAG, "success")

                try {
                    val appCtx = MyApplication.applicationContext()
                    val wifiManager = appCtx.wifiManager
                    // configuredNetworks is read once and used only to find a network with the
                    // same SSID.
                    val currentConfiguredNetworks = wifiManager.configuredNetworks

                    when {
                        // An EAP-TLS config without a client PFX; open, WEP, PSK and password-based
                        // EAP configs, which need none, go on to addOrUpdateNetwork.
                        result.enterpriseConfig != null && result.enterpriseConfig.eapMethod == WifiEnterpriseConfig.Eap.TLS
                                && result.enterpriseConfig.client_pfx.isNullOrEmpty() -> {
                            // Code -1 with a message marks the config as not applied; no network
                            // is changed.
                            val data = dataBuilder
                                .putInt(
                                    WorkerHelper.KEY_APPLY_POLICY_ERROR_CODE, -1
                                )
                                .putString(
                                    WorkerHelper.KEY_APPLY_POLICY_ERROR_MSG,
                                    "No Client credential."
                                )
                                .build()

                            retVal = Result.failure(data)
                        }
                        else -> {
                            // Exceptions thrown here are caught below and become a failure
                            // carrying the exception's message.
                            addOrUpdateNetwork(policyVersion, wifiManager, result, currentConfiguredNetworks)

                            // Code 1 marks the config as applied.
                            val data = dataBuilder
                                .putInt(
                                    WorkerHelper.KEY_APPLY_POLICY_ERROR_CODE, 1
                                )
                                .build()
                            retVal = Result.success(data)
                        }
                    }
                }
                catch(exception: Exception) {
                    Util.getlogger().error("wifi-exception: " + exception.message, exception)
                    val data  = dataBuilder
                        .putInt(
                            WorkerHelper.KEY_APPLY_POLICY_ERROR_CODE, -1
                        )
                        .putString(
                            WorkerHelper.KEY_APPLY_POLICY_ERROR_MSG, exception.message
                        )
                        .build()
                    retVal = Result.failure(data)
                }
            },
                {
                    throwable ->
                    when {
                        // An expired token gives retry, so the work runs again later instead of
                        // failing.
                        isApiTokenExpired(zenvilor.com.skymdm.skyserver.Util.getSkyErrorResponse(throwable)) -> retVal = Result.retry()
                        else -> {
                            val errorMsg = zenvilor.com.skymdm.skyserver.Util.convertSkyApiOnErrorObjectToStr(throwable)
                            Util.getlogger().error(TAG, "errorMsg: $errorMsg")
                            val errObj = zenvilor.com.skymdm.skyserver.Util.getSkyErrorResponse(throwable)

                            // A server error body becomes a failure with code -1 and its message. A
                            // JsonParseException fails, since retrying would parse the same
                            // response. Any other error is retried.
                            if (errObj != null) {
                                // A fresh builder is used here, so this failure output lacks the
                                // input keys, unlike the outputs built from dataBuilder.
                                val data = androidx.work.Data.Builder()
                                    .putInt(
                                        WorkerHelper.KEY_APPLY_POLICY_ERROR_CODE, -1
                                    )
                                    .putString(
                                        WorkerHelper.KEY_APPLY_POLICY_ERROR_MSG, errObj.errorMesage
                                    )
                                    .build()
                                retVal = Result.failure(data)
                            } else if (throwable is JsonParseException) {
                                retVal = Result.failure()
                            } else {
                                retVal = Result.retry()
                            }
                        }
                    }
                }
            )

        // Holds whatever the last callback assigned; if neither ran, it is still retry.
        return retVal
    }
}
