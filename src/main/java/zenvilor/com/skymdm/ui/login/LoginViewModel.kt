/*
 * Runs device enrollment sign-in as a chain of steps. Most call_ methods record the step they
 * start in _signInProgress and then run a server request, a WorkManager job or an account action.
 * On success they write the same step to _signInProgressFinished, and an observer on that value
 * picks the next call. Two observers hold the chains: one for the full device flow and one for the
 * work-profile flow. Any failure writes a failed SkyLoginResult, which both observers check first,
 * so the chain halts; several failure paths also detach observers through clearObserver. Policy
 * completion gathers named parts in policyBlockProgress until all four arrive, then emits
 * GET_POLICY_FULL_COMPLETE.
 */
package zenvilor.com.skymdm.ui.login

import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.provider.Settings
import android.util.Base64
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.chibatching.kotpref.blockingBulk
import com.google.android.apps.work.dpcsupport.AccountCallback
import com.google.android.apps.work.dpcsupport.AndroidForWorkAccountSupport
import com.skydoves.sandwich.StatusCode
import com.skydoves.sandwich.suspendOnError
import com.skydoves.sandwich.suspendOnException
import com.skydoves.sandwich.suspendOnSuccess
import com.tonyodev.fetch2.Fetch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.retry
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.jetbrains.anko.devicePolicyManager
import org.slf4j.LoggerFactory
import zenvilor.com.skymdm.DeviceAdminReceiver
import zenvilor.com.skymdm.IDeviceOwnerService
import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.R
import zenvilor.com.skymdm.common.PlatformHelper
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.comp.BindDeviceAdminServiceHelper
import zenvilor.com.skymdm.data.LoginRepository
import zenvilor.com.skymdm.data.Result
import zenvilor.com.skymdm.db.SkyDatabase
import zenvilor.com.skymdm.provision.ProvisioningUtil
import zenvilor.com.skymdm.skyserver.Config
import zenvilor.com.skymdm.skyserver.oenconfig.OemConfigBase
import zenvilor.com.skymdm.skyserver.workers.ApplyAppPermissionWorker
import zenvilor.com.skymdm.skyserver.workers.ApplyPolicyWorker
import zenvilor.com.skymdm.skyserver.workers.CheckDeviceStatusWorker
import zenvilor.com.skymdm.skyserver.workers.CheckWhitelistAppWorker
import zenvilor.com.skymdm.skyserver.workers.ConnectionCheckWorker
import zenvilor.com.skymdm.skyserver.workers.GetPolicyWorker
import zenvilor.com.skymdm.skyserver.workers.GetWallpaperWorker
import zenvilor.com.skymdm.skyserver.workers.GetWifiConfigWorker
import zenvilor.com.skymdm.skyserver.workers.UploadApplyPolicyResultWorker
import zenvilor.com.skymdm.skyserver.workers.UploadDeviceLogWorker
import zenvilor.com.skymdm.skyserver.workers.UploadEnrollCompleteWorker
import zenvilor.com.skymdm.skyserver.workers.UploadEnrollResultWorker
import zenvilor.com.skymdm.skyserver.workers.UploadFcmTokenWorker
import zenvilor.com.skymdm.skyserver.workers.UploadWifiConfigExecResultWorker
import zenvilor.com.skymdm.skyserver.workers.WorkerHelper
import zenvilor.com.skymdm.skyserver.workers.play.account.AddAFWAccountWorker
import zenvilor.com.skymdm.skyserver.workers.play.account.EnsureEnvironmentWorker

class LoginViewModel(private val loginRepository: LoginRepository) : ViewModel() {

    companion object {
        internal val TAG = MyApplication.TAG + "LoginViewModel-->{}"
        /**
         * Names of the policy parts that must all be marked through tryMoveToPolicyComplete before
         * GET_POLICY_FULL_COMPLETE is emitted. POLICY_AUTO_INSTALLED_APPS is not passed by any
         * call in this class, so it has to come from another caller of that internal method.
         */
        private val PolicyCompleteBlockSet = setOf(
            "POLICY_CORE", "POLICY_AUTO_INSTALLED_APPS",
            "POLICY_EAP_WIFI",
            "POLICY_WALL_PAPER"
        )
    }

    /**
     * Assigned in call_afw_RemoveAccounts, but call_GetServerCa also uses dpm and runs earlier in
     * the full flow. dpm must hold a value before then, or reading it throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var dpm: DevicePolicyManager
    internal lateinit var admin: ComponentName

    var inLockTaskMode = false

    /**
     * The WorkManager LiveData objects are kept in fields so that clearObserver and the observers
     * detach from exactly the instance they attached to. Null means that step has not been started
     * since this ViewModel was created.
     */
    var getPolicyLiveData: LiveData<List<WorkInfo>>? = null
        private set
    var policyWifiLiveData: LiveData<List<WorkInfo>>? = null
        private set
    var policyWallpaperLiveData: LiveData<List<WorkInfo>>? = null
        private set
    var uploadFcmTokenLiveData: LiveData<WorkInfo>? = null
        private set
    var uploadEnrollCompleteLiveData: LiveData<List<WorkInfo>>? = null
        private set
    var workApplyPolicyLiveData: LiveData<List<WorkInfo>>? = null
        private set

    /**
     * Policy parts marked as done during the current sign-in. It is cleared at the start of each
     * __beginEnroll and __beginWorkProfileEnroll, so every new attempt starts with no parts.
     */
    private val policyBlockProgress = emptySet<String>().toMutableSet()

    /**
     * Created on first use. Each reports true once that part of the policy has been saved, and the
     * matching observer turns that into the next step.
     */
    private val policyAppSavedLiveData: LiveData<Boolean> by lazy { PolicyAppSavedLiveData() }
    private val policyWiFiSavedLiveData: LiveData<Boolean> by lazy { PolicyWiFiSavedLiveData() }
    private val policyWallpaperSavedLiveData: LiveData<Boolean> by lazy {
        PolicyWallpaperSavedLiveData()
    }

    private val _loginForm = MutableLiveData<LoginFormState>()
    val loginFormState: LiveData<LoginFormState> = _loginForm

    /**
     * Holds the step currently started, while _signInProgressFinished holds the last step
     * completed; only the finished value drives the sign-in observers. Both start at STOP, and
     * this one is also exposed as mutable through signInProgress.
     */
    internal val _signInProgress = MutableLiveData(SignInState.STOP)
    val signInProgress: MutableLiveData<SignInState> = _signInProgress

    /*
        Current progress finished.
     */
    internal val _signInProgressFinished = MutableLiveData(SignInState.STOP)
    /**
     * Both sign-in observers attach here and branch on this value, so writing a step to
     * _signInProgressFinished is what advances either chain.
     */
    val signInProgressFinished: LiveData<SignInState> = _signInProgressFinished

    /**
     * The outcome shown to the user. A value with success == false stops both sign-in observers
     * from taking further steps until __beginEnroll or __beginWorkProfileEnroll resets it to a
     * default SkyLoginResult.
     */
    private val _skyLoginResult = MutableLiveData<SkyLoginResult>()
    val skyLoginResult: LiveData<SkyLoginResult> = _skyLoginResult
    val appContext: Context = MyApplication.applicationContext()

    /**
     * Turns an INSTALL_FAILED local broadcast into a failed SkyLoginResult, which also halts the
     * sign-in chains. Any other action falls through the when and is ignored.
     */
    private val appInstalledBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            when {
                intent == null -> {
                    Util.getlogger().debug(
                        TAG,
                        "onReceive:appInstalledBroadcastReceiver: " + "intent is null"
                    )
                    return
                }
            }
            val action = intent!!.action
            when (action) {
                "zenvilor.com.skymdm.INSTALL_FAILED" -> {

                    val packagename = intent.getStringExtra("packagename") ?: ""
                    Util.getlogger().debug(
                        TAG, "onReceive:appInstalledBroadcastReceiver: "
                                + intent.action + ", " + packagename + ", " + Util.getCurrentUserInfo()
                    )

                    var error_string: String? = null

                    // A positive message_id is read as a string resource and wins over the plain
                    // message extra. When the id is missing (fallback -1) or zero, the message
                    // extra is used instead, and that extra may be null.
                    if (intent.getIntExtra("message_id", -1) > 0) {
                        error_string =
                            appContext.resources.getString(
                                intent.getIntExtra(
                                    "message_id",
                                    -1
                                )
                            )
                    } else {
                        error_string = intent.getStringExtra("message")
                    }

                    var message = error_string
                    // With a package name the text becomes "<package>: <message>"; for example,
                    // package a.b and message disk full give "a.b: disk full". An empty name
                    // leaves the message bare.
                    if (packagename.isNotEmpty()) {
                        message = "$packagename: $error_string"
                    }
                    _skyLoginResult.value = SkyLoginResult(
                        success = false,
                        error = null,
                        null,
                        message
                    )
                }
            }
        }
    }

    /**
     * Registered for the ViewModel's lifetime and unregistered in onCleared. It listens only on
     * the in-process LocalBroadcastManager, not for system broadcasts.
     */
    init {
        LocalBroadcastManager.getInstance(appContext).registerReceiver(
            appInstalledBroadcastReceiver,
            IntentFilter("zenvilor.com.skymdm.INSTALL_FAILED")
        )
    }

    /*
        observe signInProgressFinished.
     */
    internal val __observerWorkSignInFlow = Observer<SignInState> { state ->
        Util.getlogger()
            .debug(TAG, "__observerWorkSignInFlow: " + state.name + ", " + Thread.currentThread().name)

        // Drives the work-profile chain. A failed result that is already present stops the chain
        // here, so a failed step is not followed by the next one even if a later state arrives.
        val value = _skyLoginResult.value
        if (value != null && value.success == false) {
            Util.getlogger().debug(TAG, "__observerWorkSignInFlow: " + state.name + ", but sign in error found.")
            return@Observer
        }

        // Branches on the current value of _signInProgressFinished rather than on the delivered
        // state. BEGIN_DUAL_MODE prepares policy and DUAL_PREPARE_POLICY applies it.
        // GET_POLICY_FULL_COMPLETE removes work accounts and AFW_REMOVE_ACCOUNT adds one.
        // AFW_ADD_ACCOUNT finishes only inside a work profile, and WORK_COMPLETE marks the profile
        // ready.
        when( _signInProgressFinished.value){
            SignInState.BEGIN_DUAL_MODE -> {
                callWorkPreparePolicy()
            }
            SignInState.DUAL_PREPARE_POLICY -> {
                callWorkApplyPolicy()
            }
            SignInState.GET_POLICY_FULL_COMPLETE -> {
                call_afw_RemoveAccounts()
            }

            SignInState.AFW_REMOVE_ACCOUNT -> {
                call_afw_addAccount()
            }

            SignInState.AFW_ADD_ACCOUNT -> {
                if( Util.isWorkProfileInManagedDevice() ){
                    workSignInComplete()
                }
            }

            SignInState.WORK_COMPLETE -> {
                Config.info.workProfileReady = true
            }

            else -> {
                Util.getlogger().debug(
                    TAG,
                    "__observerWorkSignInFlow: else " + _signInProgressFinished.value
                )
                return@Observer
            }
        }
    }


    /**
     * Drives the full device chain: BEGIN, an optional AFW_ENSURE_ENV, then GET_CA, GET_KEY,
     * ENROLL and GET_ACCESS_TOKEN. Next come the policy parts until GET_POLICY_FULL_COMPLETE,
     * followed by the FCM and work-account steps, completion and UPLOAD_ENROLL_COMPLETE. Like the
     * work-profile observer, it stops when a failed result is present.
     */
    internal val __observerSignInFlow = Observer<SignInState> { state ->
        Util.getlogger().debug(TAG, "__observerSignInFlow: " + state.name)

        val value = _skyLoginResult.value
        if (value != null && value.success == false) {
            Util.getlogger().debug(TAG, "__observerSignInFlow: " + state.name + ", but sign in error found.")
            return@Observer
        }

        when (_signInProgressFinished.value) {
            SignInState.GET_POLICY_FULL_COMPLETE -> {
                // Without the Play Store package, the FCM upload and both work-account steps are
                // skipped and sign-in goes straight to doSignInComplete.
                val hasGooglePlayStore = Util.isAppInstalled("com.android.vending")
                if( hasGooglePlayStore) {
                    call_UploadFcmToken()
                }else {
                    Util.getlogger()
                        .debug(TAG, "no GOOGLE_PLAY_APK ... skip create FCM and AFW account")
                    doSignInComplete()
                }
            }
            SignInState.AFW_REMOVE_ACCOUNT -> {
                call_afw_addAccount()
            }
            SignInState.AFW_ADD_ACCOUNT -> {
                doSignInComplete()
            }
            SignInState.WORK_COMPLETE -> {
                call_UploadEnrollComplete()
            }
            // The Play Store check here likewise decides whether the work environment step runs
            // before the server CA is fetched.
            SignInState.BEGIN -> {
                val hasGooglePlayStore = Util.isAppInstalled("com.android.vending")
                if( hasGooglePlayStore) {
                    call_afw_EnsureWorkingEnv()
                }else {
                    Util.getlogger()
                        .debug(TAG, "no GOOGLE_PLAY_APK ... skip ensure working env")
                    call_GetServerCa()
                }
            }
            SignInState.AFW_ENSURE_ENV -> {
                call_GetServerCa()
            }
            SignInState.GET_CA -> {
                call_defaultKey()
            }
            SignInState.GET_KEY -> {
                call_Enroll()
            }
            SignInState.ENROLL -> {
                call_GetAccessToken()
            }
            SignInState.GET_ACCESS_TOKEN -> {
                call_GetPolicy()
            }

            // No action here; the policy observers advance the chain through
            // tryMoveToPolicyComplete instead.
            SignInState.GET_POLICY -> {
            }
            SignInState.UPLOAD_FCM_TOKEN -> {
                call_afw_RemoveAccounts()
            }
            // doSignInComplete itself starts the enroll-complete upload when mdmType is 0, so
            // nothing is done here.
            SignInState.DO_COMPLETE -> {

            }
            // After enrollment completion is uploaded, the provisioning Wi-Fi is removed only when
            // Config.info.signInConnectToPolicyWifi is set. Then the permission, whitelist and
            // device-status jobs are queued.
            SignInState.UPLOAD_ENROLL_COMPLETE -> {
                val connectToPolicyWifi = Config.info.signInConnectToPolicyWifi
                Util.getlogger().debug(TAG, "UPLOAD_ENROLL_COMPLETE, signInConnectToPolicyWifi: ${connectToPolicyWifi}")
                if( connectToPolicyWifi) {
                    call_removeProvisionWifi()
                }

                ApplyAppPermissionWorker.enque()
                CheckWhitelistAppWorker.enque()
                CheckDeviceStatusWorker.enquePeriodicRequest(0 )

                // networkConnectionReceiver is registered before ConnectionCheckWorker is queued,
                // so it is already listening when the worker announces a connection. clearObserver
                // unregisters it.
                LocalBroadcastManager.getInstance(appContext).registerReceiver(
                    networkConnectionReceiver,
                    IntentFilter(ConnectionCheckWorker.ACTION_NETWORK_CONNECTED_ZENVILOR)
                )
                ConnectionCheckWorker.enqueue()
            }
            SignInState.REMOVE_PROVISION_WIFI -> {
            }
            SignInState.SIGNIN_FULLY_COMPLETE -> {
                Util.getlogger().debug(TAG,"SIGN-IN_FULLY_COMPLETE ***** no action")
            }
            else -> {
                Util.getlogger().debug(TAG,"observe sign-in: ${_signInProgress.value?.name}")
            }
        }
    }


    /**
     * Created on first use. crossUserCall on it runs a block against the device-owner service,
     * which the work-profile steps use to reach the other user.
     */
    val deviceOwnerServiceHelper: BindDeviceAdminServiceHelper<IDeviceOwnerService> by lazy {
        BindDeviceAdminServiceHelper.createDeviceOwnerServiceHelper(appContext)
    }

    /**
     * Shared by the full-device policy jobs (getPolicyLiveData) and the work-profile policy jobs
     * (workApplyPolicyLiveData). It waits until every job has succeeded, or fails at the first
     * FAILED job.
     */
    private val observerGetPolicy: Observer<List<WorkInfo>> by lazy {
        Observer<List<WorkInfo>> { workInfo ->
            Util.getlogger().debug(
                TAG,
                "ObserverGetPolicyResult: " + Thread.currentThread().name + Util.getCurrentUserInfo()
            )

            // A null or empty list is ignored, and the observer stays attached waiting for the
            // next update.
            if (workInfo == null || workInfo.isEmpty()) {
                MyApplication.logger().debug(TAG, "ObserverGetPolicyResult null or empty size.")
                return@Observer
            }

            val statusUploadPolicy = workInfo.firstOrNull {
                it.tags.contains(UploadApplyPolicyResultWorker::class.java.name)
            }

            // A single FAILED job fails the whole policy step. Result code 0 is queued for upload
            // with the failure text, all field-held sign-in observers are detached, and the
            // failure is shown.
            val statusError = workInfo.firstOrNull { it.state == WorkInfo.State.FAILED }
            if (statusError != null) {
                MyApplication.logger().debug(TAG, "ObserverGetPolicyResult error found.")
                UploadEnrollResultWorker.enque(
                    0, appContext.getString(R.string.policy_apply_failed))
                clearObserver()
                _skyLoginResult.value = SkyLoginResult(
                    success = false,
                    error = R.string.policy_apply_failed, null, null
                )
                return@Observer
            }

            // all() needs every job SUCCEEDED; for example, three jobs with one still RUNNING
            // leave finished false and the observer waits. On success, result code 1 is uploaded
            // only when this app is device owner.
            val finished = workInfo.all { it.state == WorkInfo.State.SUCCEEDED }
            if (finished) {
                MyApplication.logger().debug(TAG, "ObserverGetPolicyResult apply policy finished.")
                if (Util.isDeviceOwner(appContext) ) {
                    UploadEnrollResultWorker.enque(1, null)
                }

                // Detaching from both LiveData sources before marking POLICY_CORE keeps later
                // updates of the finished jobs from repeating the upload and the mark.
                getPolicyLiveData?.removeObserver(observerGetPolicy)
                workApplyPolicyLiveData?.removeObserver(observerGetPolicy)
                this@LoginViewModel.tryMoveToPolicyComplete("POLICY_CORE")

                return@Observer
            } else {
                // The upload job's own success is only logged; the step still waits for every job.
                if (statusUploadPolicy?.state == WorkInfo.State.SUCCEEDED) {
                    MyApplication.logger().debug(TAG, "ObserverGetPolicyResult statusUploadPolicy 3.")
                }
            }
        }
    }

    /**
     * Each saved-flag observer reacts only to true and detaches itself before starting its
     * follow-up, so the follow-up starts once per attachment. Saved apps lead to watching the
     * pending installs.
     */
    private val observerPolicyAppsSaved: Observer<Boolean> by lazy {
        Observer<Boolean> { result ->
            Util.getlogger().debug(TAG, "call_GetPolicy: observerPolicyAppsSaved: $result")
            if( result == true){
                policyAppSavedLiveData.removeObserver(observerPolicyAppsSaved)
                call_observeAllAppInstalled()
            }
        }
    }

    /**
     * Saved Wi-Fi settings lead to following the Wi-Fi config jobs.
     */
    private val observerPolicyWiFiSaved: Observer<Boolean> by lazy {
        Observer<Boolean> { result ->
            Util.getlogger().debug(TAG, "policyWifi:observerPolicyWiFiSaved: $result")
            if( result == true){
                policyWiFiSavedLiveData.removeObserver(observerPolicyWiFiSaved)
                call_EnsureEapWifiCreated()
            }
        }
    }

    /**
     * A saved wallpaper setting leads to following the wallpaper jobs.
     */
    private val observerPolicyWallpaperSaved: Observer<Boolean> by lazy {
        Observer<Boolean> { result ->
            Util.getlogger().debug(TAG, "policyWallpaper:observerPolicyWallpaperSaved: $result")
            if( result == true){
                policyWallpaperSavedLiveData.removeObserver(observerPolicyWallpaperSaved)
                call_EnsureWallpaperCreated()
            }
        }
    }

    /**
     * Watches the jobs queued by AddAFWAccountWorker.enqueAll. Any FAILED job fails sign-in, and
     * once all have succeeded it emits AFW_ADD_ACCOUNT. Unlike the policy observers, it does not
     * detach itself.
     */
    private val observerAfwAddAccount = Observer<List<WorkInfo>> { workInfo ->
        Util.getlogger()
            .debug(TAG, "observerAfwAddAccount:" + Thread.currentThread().name)

        if ((workInfo == null) || workInfo.isEmpty()) {
            Util.getlogger()
                .info(TAG, "observerAfwAddAccount: null or empty size.")
            return@Observer
        }
        /*
            encounter error, stop this flow.
         */
        val statusError = workInfo.firstOrNull { it.state == WorkInfo.State.FAILED }
        if (statusError != null) {
            Util.getlogger().info(TAG, "observerAfwAddAccount: error found.")

            _skyLoginResult.value = SkyLoginResult(
                success = false,
                error = R.string.afw_account_created_failed, null, null
            )
            return@Observer
        }

        val finished = workInfo.all {
            it.state == WorkInfo.State.SUCCEEDED
        }
        if (finished) {
            Util.getlogger()
                .info(TAG, "observerAfwAddAccount: created successfully.")

            _signInProgressFinished.value = SignInState.AFW_ADD_ACCOUNT
        }
    }

    private val observerEnsureEapWifiCreated: Observer<List<WorkInfo>> by lazy {
        Observer<List<WorkInfo>> { work ->
            if (work == null || work.isEmpty()) {
                Util.getlogger().debug(
                    TAG,
                    "policyWifi:observerEnsureEapWifiCreated: is null or empty size."
                )
                // An empty list is taken as no Wi-Fi work to wait for, so POLICY_EAP_WIFI is
                // marked done at once.
                Util.getlogger()
                    .debug(TAG, "policyWifi:observerEnsureEapWifiCreated:  finished ...")
                policyWifiLiveData?.removeObserver(observerEnsureEapWifiCreated)
                this@LoginViewModel.tryMoveToPolicyComplete("POLICY_EAP_WIFI")
                return@Observer
            }
            val statusUploadEapResult = work.firstOrNull {
                it.tags.contains(UploadWifiConfigExecResultWorker::class.java.name)
            }
            val statusError = work.firstOrNull { it.state == WorkInfo.State.FAILED }
            if (statusError != null) {
                Util.getlogger()
                    .debug(TAG, "policyWifi:observerEnsureEapWifiCreated:  error found.")
                clearObserver()
                with(this@LoginViewModel) {
                    // When the failed job carries the get-Wi-Fi tag, its output error message and
                    // code are shown, and a missing code appears as "-1". Without a message, or
                    // for any other failed job, the generic Wi-Fi error resource is used.
                    if (statusError.tags.contains(GetWifiConfigWorker.WORKER_TAG_GET_WIFI)) {
                        val output = statusError.outputData
                        val errorMsg = output
                            .getString(WorkerHelper.KEY_APPLY_POLICY_ERROR_MSG)
                        val errorCode = output.getInt(WorkerHelper.KEY_APPLY_POLICY_ERROR_CODE, -1)
                        if (errorMsg == null) {
                            _skyLoginResult.value =
                                SkyLoginResult(
                                    success = false,
                                    error = R.string.sign_in_error_get_wifi, null, null
                                )
                        } else {
                            _skyLoginResult.value =
                                SkyLoginResult(
                                    success = false,
                                    error = null, errorCode.toString(), errorMsg
                                )
                        }

                    } else {
                        _skyLoginResult.value =
                            SkyLoginResult(
                                success = false,
                                error = R.string.sign_in_error_get_wifi, null, null
                            )
                    }
                }

                return@Observer
            }

            // POLICY_EAP_WIFI is marked only when every job in the unique work has succeeded.
            val finished = work.all { it.state == WorkInfo.State.SUCCEEDED }
            if (finished) {
                Util.getlogger().debug(
                    TAG,
                    "policyWifi:observerEnsureEapWifiCreated:  finished ... all done and complete"
                )
                policyWifiLiveData?.removeObserver(observerEnsureEapWifiCreated)
                this@LoginViewModel.tryMoveToPolicyComplete("POLICY_EAP_WIFI")
            } else {
                if (statusUploadEapResult != null) {
                    if (statusUploadEapResult.state == WorkInfo.State.SUCCEEDED) {
                        Util.getlogger().debug(
                            TAG,
                            "policyWifi:observerEnsureEapWifiCreated:  statusUploadPolicy 3."
                        )
                    }
                }
            }
        }
    }

    /**
     * Follows the wallpaper jobs with the same rules as the Wi-Fi observer. An empty list counts
     * as done, any FAILED job fails sign-in, and all SUCCEEDED marks POLICY_WALL_PAPER.
     */
    private val observerEnsureWallpaperCreated: Observer<List<WorkInfo>> by lazy {
        Observer<List<WorkInfo>> { work ->
            Util.getlogger().debug(TAG, "policyWallpaper:observerEnsureWallpaperCreated:  finished ... status changed.")
            if (work == null || work.isEmpty()) {
                Util.getlogger().debug(
                    TAG,
                    "policyWallpaper:observerEnsureWallpaperCreated: is null or empty size."
                )
                policyWallpaperLiveData?.removeObserver(observerEnsureWallpaperCreated)
                this@LoginViewModel.tryMoveToPolicyComplete("POLICY_WALL_PAPER")
                return@Observer
            }

            val statusError = work.firstOrNull { it.state == WorkInfo.State.FAILED }
            if (statusError != null) {
                Util.getlogger().debug(
                    TAG,
                    "policyWallpaper:observerEnsureWallpaperCreated:  error found."
                )
                clearObserver()

                _skyLoginResult.value = SkyLoginResult(
                    false, error = R.string.error_download_wallpaper, null, null
                )
                return@Observer
            }

            val finished = work.all { it.state == WorkInfo.State.SUCCEEDED }
            if (finished) {
                Util.getlogger().debug(
                    TAG,
                    "policyWallpaper:observerEnsureWallpaperCreated:  finished ... all done and complete"
                )
                policyWallpaperLiveData?.removeObserver(observerEnsureWallpaperCreated)
                this@LoginViewModel.tryMoveToPolicyComplete("POLICY_WALL_PAPER")
            }
        }
    }

    /**
     * Watches the single FCM token upload job by its id. SUCCEEDED detaches the observer and emits
     * UPLOAD_FCM_TOKEN.
     */
    private val observerUploadFcmToken: Observer<WorkInfo> by lazy {
        Observer<WorkInfo> { workInfo ->
            val msg = "observerUploadFcmToken: "
            if (workInfo == null) {
                Util.getlogger().debug(TAG, msg + "workinfo: is null")
                return@Observer
            }
            Util.getlogger().debug(
                TAG,
                msg + "workinfo: " + workInfo.state + ", runAttemptCount: "
                        + workInfo.runAttemptCount + ", " + Thread.currentThread().name
            )
            if (workInfo.state == WorkInfo.State.SUCCEEDED) {
                uploadFcmTokenLiveData?.removeObserver(observerUploadFcmToken)
                _signInProgressFinished.value = SignInState.UPLOAD_FCM_TOKEN
                return@Observer

            } else if ( workInfo.runAttemptCount > 1 && workInfo.state == WorkInfo.State.ENQUEUED) {
                Util.getlogger().debug(
                    TAG,
                    msg + "workinfo: failed: " + workInfo.state + ", runAttemptCount: "
                            + workInfo.runAttemptCount
                )
                // A job back in ENQUEUED with runAttemptCount above 1 has run more than once and
                // is waiting to retry. For example, a count of 2 cancels the job and fails
                // sign-in, while a count of 1 keeps waiting.
                WorkManager.getInstance().cancelWorkById(workInfo.id)
                uploadFcmTokenLiveData?.removeObserver(observerUploadFcmToken)
                _skyLoginResult.value = SkyLoginResult(
                    success = false ,
                    error = R.string.sign_in_error_fcm_upload_failed, null, null
                )
            }
        }
    }

    /**
     * Watches the unique enroll-complete upload. Any FAILED job detaches the field-held observers
     * and fails sign-in, while all SUCCEEDED emits UPLOAD_ENROLL_COMPLETE.
     */
    private val observerUploadEnrollComplete: Observer<List<WorkInfo>> by lazy {
        Observer<List<WorkInfo>> { workInfo ->
            val msg = "observerUploadFcmToken: "
            Util.getlogger().debug(TAG, msg + Thread.currentThread().name)

            if (workInfo == null || workInfo.isEmpty()) {
                Util.getlogger().debug(TAG, msg + "null or empty size.")
                return@Observer
            }

            val statusError = workInfo.firstOrNull { it.state == WorkInfo.State.FAILED }
            if (statusError != null) {
                Util.getlogger().debug(TAG, msg + "error found.")
                clearObserver()
                _skyLoginResult.value = SkyLoginResult(
                    success = false,
                    error = R.string.sign_in_error_enroll_upload_failed, null, null
                )
                return@Observer
            }

            val finished = workInfo.all {
                it.state == WorkInfo.State.SUCCEEDED
            }
            if (finished) {
                Util.getlogger().debug(TAG, msg + "finished.")
                uploadEnrollCompleteLiveData?.removeObserver(observerUploadEnrollComplete)
                _signInProgressFinished.value = SignInState.UPLOAD_ENROLL_COMPLETE
            }
        }
    }

    /**
     * Receives this ViewModel. It is registered in the UPLOAD_ENROLL_COMPLETE branch and
     * unregistered in clearObserver.
     */
    internal val networkConnectionReceiver = NetworkConnectionReceiver(this)

    /*
        Removes all work accounts and emits the result.
     */
    private fun afwRemoveAccountsFlow(): Flow<Result> = callbackFlow {
        // Account management for the com.google.work account type is allowed again before removal
        // is requested.
        dpm.setAccountManagementDisabled(admin, "com.google.work", false)
        AndroidForWorkAccountSupport(appContext, admin).removeAllAndroidForWorkAccounts(
            AccountCallback { errorCode ->
                Util.getlogger().debug(
                    TAG, "afwRemoveAccountsFlow: " + errorCode + ", " + Thread.currentThread().name
                )
                // trySend is used because the callback is not a suspend context. A SUCCESS code
                // maps to ALL_ACCOUNTS_REMOVED, and any other code maps to ERROR_REMOVE_ACCOUNT.
                trySend(
                    if (errorCode == AccountCallback.ErrorCode.SUCCESS) {
                        Result.ALL_ACCOUNTS_REMOVED
                    } else {
                        Result.ERROR_REMOVE_ACCOUNT
                    }
                )
            }
        )
        // awaitClose keeps the flow open after the result is sent, so the collector in
        // call_afw_RemoveAccounts keeps running until viewModelScope is cancelled. There is no
        // cleanup to run on close.
        awaitClose()
    }

    /**
     * Removes all work accounts before one is added; both chains use this step.
     */
    private fun call_afw_RemoveAccounts() {
        _signInProgress.value = SignInState.AFW_REMOVE_ACCOUNT

        Util.getlogger().debug(TAG, "call_afw_RemoveAccounts")

        // dpm and admin are filled here because afwRemoveAccountsFlow reads both when it starts.
        dpm = MyApplication.applicationContext().devicePolicyManager
        admin = DeviceAdminReceiver.getComponentName(appContext)

        viewModelScope.launch{
            try {
                // retry(3) resubscribes, re-running the whole removal, up to three more times when
                // the upstream throws. An error code from the callback is a normal value and is
                // not retried. An exception still thrown after the retries reaches the catch, and
                // its message is shown.
                afwRemoveAccountsFlow()
                    .onEach { result ->
                        Util.getlogger().debug(
                            TAG, "AfwRemoveAccountsFlowPart0: " + result + ", " + Thread.currentThread().name
                        )
                    }
                    .retry(3)
                    .collect { result ->
                        Util.getlogger().debug(TAG, "AfwRemoveAccountsFlowPart2: " + Thread.currentThread().name)
                        when (result) {
                            Result.ALL_ACCOUNTS_REMOVED -> {
                                _signInProgressFinished.value = SignInState.AFW_REMOVE_ACCOUNT
                            }
                            Result.ERROR_REMOVE_ACCOUNT -> {
                                _skyLoginResult.value = SkyLoginResult(
                                    success = false, error = R.string.errorremove_google_account, null, null
                                )
                            }
                            else -> {
                            }
                        }
                    }

            }catch (ex: Throwable ){
                _skyLoginResult.value = SkyLoginResult(success = false, error = null, null, ex.message)
            }
        }


    }

    /**
     * Queues the add-account jobs and follows them with observerAfwAddAccount.
     */
    private fun call_afw_addAccount() {

        Util.getlogger().debug(TAG, "call_afw_addAccount:")

        _signInProgress.value = SignInState.AFW_ADD_ACCOUNT
        val apiCall = AddAFWAccountWorker.enqueAll(false)
        // Removing the observer first keeps it from being attached twice if the same LiveData is
        // returned again.
        apiCall.workInfosLiveData.removeObserver(observerAfwAddAccount)
        apiCall.workInfosLiveData.observeForever(observerAfwAddAccount)
    }

    /*
            get default key.
    */
    private fun call_defaultKey() {
        // Like the other server steps, it marks its step as started, then on success stores the
        // result and writes the same step to _signInProgressFinished. An HTTP error goes through
        // onErrorToLoginResult and a thrown exception through onExceptionToLoginResult; either one
        // ends the chain.
        _signInProgress.value = SignInState.GET_KEY
        Util.getlogger().debug(TAG, "call_defaultKey: ")
        val msg = "call_defaultKey: "
        viewModelScope.launch {
            val response = loginRepository.getDefaultKey()
            response.suspendOnSuccess {
                Util.getlogger().debug(TAG, msg + " suspendOnSuccess")

                Config.info.defaultKey = data.defaultKey

                _signInProgressFinished.value = SignInState.GET_KEY
            }
            response.suspendOnError {
                onErrorToLoginResult(msg, errorBody?.string(), statusCode)
            }
            response.suspendOnException {
                onExceptionToLoginResult(msg, exception)
            }
        }
    }

    /*
            get server ca.
    */
    private fun call_GetServerCa() {
        // The CA arrives Base64-encoded. The encoded form is stored in Config.info, and the
        // decoded bytes are installed as a CA certificate through the device admin component.
        _signInProgress.value = SignInState.GET_CA

        Util.getlogger().debug(TAG, "call_GetServerCa: ")
        val msg = "call_GetServerCa: "
        viewModelScope.launch {
            val response = loginRepository.getServerCa()
            response.suspendOnSuccess {
                Util.getlogger().debug(TAG, msg + " suspendOnSuccess")
                val server_ca_enc = data.server_ca_enc
                Config.info.serverCa_enc = server_ca_enc

                // The downloader is initialised and every existing download removed before the new
                // CA is installed.
                MyApplication.instance?.initFetchDownloader()
                Fetch.Impl.getDefaultInstance().deleteAll()


                val server_ca =
                    Base64.decode(server_ca_enc, Base64.DEFAULT)

                // This method does not set dpm, so dpm must already be assigned when this line
                // runs.
                dpm.installCaCert(DeviceAdminReceiver.getComponentName(appContext), server_ca)
                Util.getlogger().debug(TAG, msg + " suspendOnSuccess 2")
                _signInProgressFinished.value = SignInState.GET_CA
            }
            response.suspendOnError {
                onErrorToLoginResult(msg, errorBody?.string(), statusCode)
            }
            response.suspendOnException {
                onExceptionToLoginResult(msg, exception)
            }
        }
    }

    /*
            enrollment.
    */
    private fun call_Enroll() {

        _signInProgress.value = SignInState.ENROLL
        Util.getlogger().debug(TAG, "call_Enroll: ")
        val msg = "call_Enroll: "

        // companyId and userId are read with !!, so both must be set in Config.info before this
        // step; otherwise it throws NullPointerException.
        val enrollBody = zenvilor.com.skymdm.skyserver.Util.createEnrollBody(
            Config.info.companyId!!, Config.info.userId!!)

        viewModelScope.launch {
            val response = loginRepository.enroll(enrollBody)

            response.suspendOnSuccess {
                Util.getlogger().debug(TAG, msg + " suspendOnSuccess result: "+data )

                // The full enroll response is stored before the status check, so
                // call_GetAccessToken can read skyDeviceId from it.
                Config.info.enrollResponse = data
                Config.info.deviceStatus = data.deviceStatus

                // Only DEVICE_STATUS_APPROVED continues. Any other value ends sign-in with the server
                // message, or with the not-approved text when the message is empty.
                if (data.deviceStatus == Config.DEVICE_STATUS_APPROVED) {
                    _signInProgressFinished.value = SignInState.ENROLL
                } else {
                    clearObserver()
                    if( data.message.isNullOrEmpty() ) {
                        _skyLoginResult.value = SkyLoginResult(success = false, error = R.string.error_device_not_approved, null,null)
                    } else {
                        _skyLoginResult.value = SkyLoginResult(success = false, null,null,data.message)
                    }
                }
            }
            response.suspendOnError {
                onErrorToLoginResult(msg, errorBody?.string(), statusCode)
            }
            response.suspendOnException {
                onExceptionToLoginResult(msg, exception)
            }
        }
    }

    /**
     * Starts the work-profile chain by marking DUAL_PREPARE_POLICY as started. Once the
     * device-owner service is reachable across users, it runs the preparation on the IO dispatcher
     * with that service.
     */
    private fun callWorkPreparePolicy() {
        Util.getlogger().debug(TAG, "callWorkPreparePolicy: A " + Thread.currentThread().name)
        _signInProgress.value = SignInState.DUAL_PREPARE_POLICY
        deviceOwnerServiceHelper.crossUserCall { service ->

            viewModelScope.launch(Dispatchers.IO) {
                callWorkPreparePolicy("callWorkPreparePolicy: ", service)
            }
        }
    }

    private fun callWorkApplyPolicy() {
        _signInProgress.value = SignInState.DUAL_APPLY_POLICY

        Util.getlogger().debug(TAG, "callWorkApplyPolicy")

        // The work profile does not wait for Wi-Fi or wallpaper policy; those two parts are marked
        // at once, leaving POLICY_CORE and the auto-installed apps part to complete the set.
        tryMoveToPolicyComplete("POLICY_EAP_WIFI")
        tryMoveToPolicyComplete("POLICY_WALL_PAPER")

        policyAppSavedLiveData.observeForever(observerPolicyAppsSaved)

        // observerGetPolicy watches the work-profile policy jobs and marks POLICY_CORE once all of
        // them succeed.
        workApplyPolicyLiveData = GetPolicyWorker.enqueAllForWorkProfile().workInfosLiveData
        workApplyPolicyLiveData?.observeForever(observerGetPolicy)
    }



    /**
     * Full-device policy step: attaches the three saved-flag observers, then queues the policy
     * jobs. enqueAll may return null, and in that case no job observer is attached.
     */
    private fun call_GetPolicy() {

        _signInProgress.value = SignInState.GET_POLICY

        Util.getlogger().debug(TAG, "call_GetPolicy")

        policyAppSavedLiveData.observeForever(observerPolicyAppsSaved)
        policyWiFiSavedLiveData.observeForever(observerPolicyWiFiSaved)
        policyWallpaperSavedLiveData.observeForever(observerPolicyWallpaperSaved)
        getPolicyLiveData = GetPolicyWorker.enqueAll()?.workInfosLiveData
        getPolicyLiveData?.observeForever(observerGetPolicy)
    }

    private fun call_EnsureWallpaperCreated() {
        _signInProgress.value = SignInState.ENSURE_EAP_WALLPAPER_CREATED

        Util.getlogger().debug(TAG, "policyWallpaper:call_EnsureWallpaperCreated: ")

        // The jobs are looked up by tag, so every job carrying that tag is included in each
        // update.
        policyWallpaperLiveData = WorkManager.getInstance().getWorkInfosByTagLiveData(
            GetWallpaperWorker.WORK_TAG_NAME
        )
        policyWallpaperLiveData?.observeForever(observerEnsureWallpaperCreated)
    }

    private fun call_EnsureEapWifiCreated() {
        _signInProgress.value = SignInState.ENSURE_EAP_WIFI_CREATED

        Util.getlogger().debug(TAG, "policyWifi:call_EnsureEapWifiCreated: ")
        // The Wi-Fi jobs are followed through their unique work name.
        policyWifiLiveData = WorkManager.getInstance().getWorkInfosForUniqueWorkLiveData(
            GetWifiConfigWorker.UNIQUE_WORK_NAME
        )
        policyWifiLiveData?.observeForever(observerEnsureEapWifiCreated)
    }

    /*
            Get access token.
    */
    private fun call_GetAccessToken() {
        _signInProgress.value = SignInState.GET_ACCESS_TOKEN
        Util.getlogger().debug(TAG, "call_GetAccessToken: ")
        val msg = "call_GetAccessToken: "
        viewModelScope.launch {

            // Uses the skyDeviceId from the enroll response stored by call_Enroll.
            val response =
                loginRepository.getAccessKey_sus(skyDeviceId = Config.info.enrollResponse.skyDeviceId)
            response.suspendOnSuccess {
                Util.getlogger().debug(TAG, msg + " suspendOnSuccess")
                val accessKey = data
                // blockingBulk writes both values together and returns after the write, so both
                // are present before GET_ACCESS_TOKEN triggers the policy step.
                Config.info.blockingBulk {
                    deviceKey = accessKey.deviceKey
                    apiAccessToken = accessKey.accessToken
                }

                _signInProgressFinished.value = SignInState.GET_ACCESS_TOKEN
            }
            response.suspendOnError {
                onErrorToLoginResult(msg, errorBody?.string(), statusCode)
            }
            response.suspendOnException {
                onExceptionToLoginResult(msg, exception)
            }
        }
    }

    private fun call_UploadFcmToken() {
        _signInProgress.value = SignInState.UPLOAD_FCM_TOKEN
        Util.getlogger().debug(TAG, "call_UploadFcmToekn: ")
        val apiCall = UploadFcmTokenWorker.enqueRequest()

        // The LiveData is looked up by the request id and kept in uploadFcmTokenLiveData, so the
        // observer and clearObserver can detach from it.
        uploadFcmTokenLiveData = WorkManager.getInstance().getWorkInfoByIdLiveData(apiCall.id)
        uploadFcmTokenLiveData!!.observeForever(observerUploadFcmToken)
    }

    private fun call_UploadEnrollComplete() {

        _signInProgress.value = SignInState.UPLOAD_ENROLL_COMPLETE
        Util.getlogger().debug(TAG, "call_UploadEnrollComplete: ")
        // The job is queued before the unique work is looked up, so the LiveData includes this
        // job.
        UploadEnrollCompleteWorker.enque(1)
        uploadEnrollCompleteLiveData =
            WorkManager.getInstance().getWorkInfosForUniqueWorkLiveData(
                UploadEnrollCompleteWorker.UNIQUE_WORK_NAME
            )
        uploadEnrollCompleteLiveData!!.observeForever(observerUploadEnrollComplete)

    }

    private fun call_afw_EnsureWorkingEnv() {
        Util.getlogger().debug(TAG, "call_afw_EnsureWorkingEnv begin")
        _signInProgress.value = SignInState.AFW_ENSURE_ENV
        val apiCall = EnsureEnvironmentWorker.enque()
        val workInfoLiveData = WorkManager.getInstance(appContext).getWorkInfoByIdLiveData(apiCall.id)
        // This observer is an anonymous lambda that is not kept in any field, so clearObserver
        // does not detach it. SUCCEEDED emits AFW_ENSURE_ENV, FAILED shows a fixed text, and other
        // states are ignored.
        workInfoLiveData.observeForever {
            it?.let {
                when (it.state) {
                    WorkInfo.State.SUCCEEDED -> {
                        Util.getlogger()
                            .debug(TAG, "call_afw_EnsureWorkingEnv success.")

                        _signInProgressFinished.value =
                            SignInState.AFW_ENSURE_ENV
                    }
                    WorkInfo.State.FAILED -> {
                        _skyLoginResult.value =
                            SkyLoginResult(success = false, error = null, null, "EnsureEnvironmentWorker failed.")
                    }
                    else -> {
                    }
                }
            }
        }
    }

    private fun call_removeProvisionWifi() {
        _signInProgress.value = SignInState.REMOVE_PROVISION_WIFI
        val mdmType = Config.info.mdmType
        val signInConnectToPolicyWifi = Config.info.signInConnectToPolicyWifi
        Util.getlogger().debug(
            TAG,
            "call_removeProvisionWifi: state: ${_signInProgressFinished.value?.name}"
                    + ", signInConnectToPolicyWifi: $signInConnectToPolicyWifi, mdmType: $mdmType"
        )
        // runBlocking holds the calling thread until the provisioning Wi-Fi is deleted. postValue
        // is used because the block runs on an IO thread, so the REMOVE_PROVISION_WIFI update
        // reaches observers later, on the main thread.
        runBlocking(Dispatchers.IO) {
            ApplyPolicyWorker.deleteProvisionWifi()
            _signInProgressFinished.postValue(SignInState.REMOVE_PROVISION_WIFI)
        }
    }

    /**
     * Marks DO_COMPLETE as both started and finished. Only when Config.info.mdmType is 0 does it
     * continue with the enroll-complete upload; for other values the chain rests at DO_COMPLETE
     * here.
     */
    private fun doSignInComplete() {
        _signInProgress.value = SignInState.DO_COMPLETE
        val mdmType = Config.info.mdmType
        val signInConnectToPolicyWifi = Config.info.signInConnectToPolicyWifi
        Util.getlogger().debug(
            TAG,
            "doSignInComplete: ${_signInProgressFinished.value?.name}"
                    + ", signInConnectToPolicyWifi: $signInConnectToPolicyWifi, mdmType: $mdmType "
                    + Util.getCurrentUserInfo()
        )
        _signInProgressFinished.value = SignInState.DO_COMPLETE
        if (Config.info.mdmType == 0) {
            call_UploadEnrollComplete()
        }
    }

    /**
     * Starts push on every call, but the rest runs once. Config.info.post_prov_done gates the
     * device tweaks, the finished SIGNIN_FULLY_COMPLETE state and the success result; when the
     * flag is already set, none of these three happen.
     */
    internal fun signInComplete() {
        Util.getlogger().debug(TAG, "signInComplete")
        _signInProgress.value = SignInState.SIGNIN_FULLY_COMPLETE
        Util.startPush()
        if (Config.info.post_prov_done) {
            Util.getlogger().debug(TAG, "signInComplete: A0, skip ...")
            return
        }
        Config.info.post_prov_done = true
        postConfigDevice()
        _signInProgressFinished.value = SignInState.SIGNIN_FULLY_COMPLETE
        _skyLoginResult.value = SkyLoginResult(success = true)
    }

    /**
     * Finishes work-profile sign-in, and only inside a work profile of a managed device. It
     * enables the profile, sets post_prov_done and tells the device-owner side in the other user
     * that provisioning finished for this user's handle. Then it emits WORK_COMPLETE.
     */
    private fun workSignInComplete() {
        if (!Util.isWorkProfileInManagedDevice()) {
            Util.getlogger().debug(TAG, "workSignInComplete:  not work profile ... error.")
            return
        }
        ProvisioningUtil.enableProfile(appContext)
        _signInProgress.value = SignInState.WORK_COMPLETE
        Config.info.post_prov_done = true
        deviceOwnerServiceHelper.crossUserCall { service ->
            service.notifyWorkProfileProvisioningComplete(android.os.Process.myUserHandle())
        }
        _signInProgressFinished.value = SignInState.WORK_COMPLETE
    }

    /*
        Marks one policy part as done; moves on once all parts are done.
     */
    internal fun tryMoveToPolicyComplete(newState: String) {
        // Once all parts are present, further calls return early, so GET_POLICY_FULL_COMPLETE is
        // emitted at most once per sign-in attempt.
        val already = policyBlockProgress.containsAll(PolicyCompleteBlockSet)
        if (already) {
            Util.getlogger().debug(
                TAG,
                "tryMoveToPolicyComplete: already: $already, newState: $newState" + Util.getCurrentUserInfo()
            )
            return
        }
        // A set ignores repeats, so marking POLICY_CORE twice still counts once. For example, with
        // POLICY_CORE and POLICY_EAP_WIFI present, adding POLICY_WALL_PAPER gives three of four
        // and the step keeps waiting; the auto-installed apps part then completes it.
        policyBlockProgress.add(newState)
        val finished = policyBlockProgress.containsAll(PolicyCompleteBlockSet)
        Util.getlogger().debug(
            TAG,
            "tryMoveToPolicyComplete finished: $finished, newState: $newState, $policyBlockProgress"
                    + Util.getCurrentUserInfo()
        )
        if (finished) {
            _signInProgressFinished.value = SignInState.GET_POLICY_FULL_COMPLETE
        }
    }

    /**
     * Accepts only digits; an empty string also passes because all() is true when there are no
     * characters. For example, 0042 passes and 12a fails.
     */
    private fun isCompanyIdValid(companyId: String): Boolean {
        return companyId.all { Character.isDigit(it) }
    }

    /**
     * Picks the most specific text available. A JSON error body parsed by the server Util supplies
     * its code and message. Otherwise, with no status code, the raw text is the message, so local
     * errors passed with null show their text as is. Failing both, the HTTP code and its enum name
     * are shown, such as 404 and NotFound.
     */
    internal fun onErrorToLoginResult(localTag: String? = null, errorStr: String?, statusCode: StatusCode? = null) {
        val errorResponse = zenvilor.com.skymdm.skyserver.Util.errorJsonFromString(errorStr)
        _skyLoginResult.value = when {
            errorResponse != null ->
                SkyLoginResult(success = false, error = null, errorResponse.errorCode, errorResponse.errorMesage)
            statusCode == null ->
                SkyLoginResult(success = false, error = null, null, errorStr)
            else ->
                SkyLoginResult(success = false, error = null, statusCode.code.toString(), statusCode.name)
        }
        Util.getlogger().debug(
            TAG,
            "onError: $localTag $statusCode, ${errorResponse?.errorCode}, ${errorResponse?.errorMesage}"
        )
    }

    /**
     * Shows only the exception message, which can be null.
     */
    private fun onExceptionToLoginResult(localTag: String, t: Throwable) {
        _skyLoginResult.value = SkyLoginResult(success = false, error = null, null, t.message)
        Util.getlogger().debug(TAG, "onException $localTag ${t.message}")
    }

    /**
     * For two specific device models, sets the stock dialer as the default through the platform
     * service when the dialer is installed. The work profile id is read only for the log, and it
     * is -1 below API 26.
     */
    private fun postConfigDevice() {
        val model = Build.MODEL
        if (model == "TC601B_GWL" || model == "S988") {
            val dialerApp = "com.android.dialer"
            if (Util.isAppInstalled(dialerApp)) {
                PlatformHelper.getService()?.setDefaultDialerApplication(dialerApp, 0)
                val workId = if (Build.VERSION.SDK_INT >= 26) Util.workProfileId() else -1
                MyApplication.logger().debug(TAG, "postConfigDevice: $model, workId: $workId")
            }
        }
    }

    /**
     * Writes device identifiers and push settings into system settings through the platform
     * service; when that service is null, every write is skipped. Missing identifiers are written
     * as empty strings.
     */
    private fun setPlatformEnvV2() {
        Util.getlogger().debug(TAG, "setPlatformEnv begin")
        val service = PlatformHelper.getService()
        val info = Util.createDeviceInfo()
        service?.settingsGlobalPut("xcmdm_sn", info.SN ?: "")
        service?.settingsGlobalPut("xcmdm_imei", info.IMEI ?: "")
        service?.settingsGlobalPut("xcmdm_imei2", info.IMEI2 ?: "")
        service?.settingsGlobalPut("xcmdm_mac", info.MAC ?: "")

        val adamPush = if (Config.info.adamPushEnabled) "1" else "0"
        service?.settingsGlobalPut("xcmdm_adam_push", adamPush)

        // An empty mqtturl is replaced by the built-in default and saved to Config.info.
        val defaultMqttUrl = "adam://203.0.113.10:443"
        if (Config.info.mqtturl.isEmpty() && defaultMqttUrl.isNotEmpty()) {
            Config.info.mqtturl = defaultMqttUrl
        }
        Settings.Secure.getString(
            MyApplication.instance?.applicationContext?.contentResolver,
            "xcmdm_push_server_url"
        )
        val murl = Config.info.mqtturl
        if (murl.startsWith("adam://")) {
            service?.settingsSecurePut("xcmdm_push_server_url", murl.removePrefix("adam://"))
        }
        val fotaUrl = Config.info.fotaUrl
        // The FOTA URL is written only when it is set.
        if (fotaUrl.isNotEmpty()) {
            service?.settingsGlobalPut("xcmdm_fota_server_url", fotaUrl)
        }
        Util.getlogger().debug(TAG, "setPlatformEnv end")
    }

    /*
        BeginEnroll
    */
    suspend fun __beginEnroll(aCompanyId: String, aUserId: String) {
        // Entry point for full-device sign-in. It resets the result, the observers, the policy
        // parts and both states to STOP, then checks prerequisites before starting the chain.
        // Every failed check sets a failed result and returns without starting it.
        Util.getlogger().debug(TAG, "beginEnroll: "
                + "begin" + Util.getCurrentUserInfo() + ", " + Thread.currentThread().name)

        // A default SkyLoginResult replaces any earlier failure, so the observers will act again.
        _skyLoginResult.value = SkyLoginResult()

        clearObserver()
        policyBlockProgress.clear()

        _signInProgress.value = SignInState.STOP
        _signInProgressFinished.value = SignInState.STOP

        // The permission check runs on the IO dispatcher and must finish before the checks below.
        withContext(Dispatchers.IO) {
            beginEnrollCheckPermissions("beginEnroll: ")
        }

        val msg = "beginEnroll: "
        Util.getlogger().debug(TAG, msg + "begin Z" + Util.getCurrentUserInfo()
                + ", autoGrantPermissions passed, " + Thread.currentThread().name
        )

        // Without an FCM token, sign-in stops here. A token fetch is started so that a later
        // attempt can succeed.
        if (Config.info.fcmToken.isNullOrEmpty()) {
            onErrorToLoginResult(msg,
                appContext.getString(R.string.sign_in_error_fcm_not_ready), null)
            UploadFcmTokenWorker.getFcmToken(false)
            return
        }

        // With elog set, logback is reloaded and the shared logger is switched to the enroll log
        // for the rest of sign-in.
        val elog = Config.info.elog
        if ( elog ) {
            Util.reloadLogback()
            Config.info.logConfig = Config.info.LOG_ENROLL
            val logger = LoggerFactory.getLogger(Config.info.LOG_ENROLL)
            MyApplication.logger0 = logger
        }

        // On this model, the platform settings are written before the OEM check, and again below
        // as for every model.
        if (Build.MODEL == "TC601B_GWL") {
            setPlatformEnvV2()
        }
        // create() may return null, which skips the check. A pair whose first value is false fails
        // sign-in with its second value as the message, or with an empty text.
        val deviceOem = OemConfigBase.create()
        val appCheckError =  deviceOem?.prerequisiteAppCheck()
        if( appCheckError != null && !appCheckError.first) {

            onErrorToLoginResult(msg, appCheckError.second ?: "", null)
            return
        }
        Config.info.deviceHashId = Util.getDeviceHashId()

        setPlatformEnvV2()
        val imei = Settings.Global.getString( appContext.contentResolver, "xcmdm_imei")

        // When platform IMEI loading is on (xcmdm_enable is 1), the IMEI written by
        // setPlatformEnvV2 must be present; any other value skips this check.
        val loadPlatformImei = Settings.Global.getInt(appContext.contentResolver,"xcmdm_enable", 0 )
        if( loadPlatformImei == 1 && imei.isNullOrEmpty() ) {

            onErrorToLoginResult(msg, appContext.getString(R.string.error_imei_not_found), null)
            return
        }


        // The chain is launched rather than awaited, so __beginEnroll returns once it has handed
        // off to beginEnrollResetAndObserve.
        viewModelScope.launch {
            beginEnrollResetAndObserve(msg, aCompanyId, elog, aUserId)
        }
    }





    /**
     * Entry point for work-profile sign-in. It does the same reset, permission check and log
     * switch as __beginEnroll, without the FCM, OEM or IMEI checks, then hands off to
     * beginWorkProfileEnroll.
     */
    suspend fun __beginWorkProfileEnroll() {
        Util.getlogger().debug(TAG, "beginEnrollWork: begin" + Util.getCurrentUserInfo() )

        _skyLoginResult.value = SkyLoginResult()

        clearObserver()
        policyBlockProgress.clear()

        _signInProgress.value = SignInState.STOP
        _signInProgressFinished.value = SignInState.STOP

        withContext(Dispatchers.IO) {
            beginWorkProfileEnrollCheckPermissions("beginEnrollWork: ")
        }

        val msg = "beginEnrollWork: "
        Util.getlogger().debug(TAG, msg + "begin Z" + Util.getCurrentUserInfo()
                + ", autoGrantPermissions passed, " + Thread.currentThread().name)

        if ( Config.info.elog ) {
            Util.reloadLogback()
            Config.info.logConfig = Config.info.LOG_ENROLL
            val logger = LoggerFactory.getLogger(Config.info.LOG_ENROLL)
            MyApplication.logger0 = logger
        }

        viewModelScope.launch {
            beginWorkProfileEnroll(msg)
        }
    }

    /**
     * Collects the pending-install table for as long as viewModelScope lives. The collector is
     * built with this ViewModel and the coroutine scope, and it gets each list the flow emits.
     */
    fun call_observeAllAppInstalled() {
        Util.getlogger().debug(TAG, "call_observeAllAppInstalled set up" )


        viewModelScope.launch {
            SkyDatabase.getDatabase(appContext).pendingInstallAppDao()
                .getAllAppsFlow()
                .collect(ObserveAllAppInstalledCollector(this@LoginViewModel, this) )
        }
    }

    /**
     * Detaches the full-device sign-in observer and every job and saved-apps observer kept in a
     * field, and unregisters networkConnectionReceiver. __observerWorkSignInFlow, the Wi-Fi and
     * wallpaper saved observers and observerAfwAddAccount stay attached.
     */
    fun clearObserver() {

        Util.getlogger().debug(TAG, "clearObserver begin")

        signInProgressFinished.removeObserver(__observerSignInFlow)

        getPolicyLiveData?.removeObserver(observerGetPolicy)
        policyWifiLiveData?.removeObserver(observerEnsureEapWifiCreated)
        policyWallpaperLiveData?.removeObserver(observerEnsureWallpaperCreated)
        policyAppSavedLiveData.removeObserver(observerPolicyAppsSaved)

        uploadFcmTokenLiveData?.removeObserver(observerUploadFcmToken)
        uploadEnrollCompleteLiveData?.removeObserver(observerUploadEnrollComplete)

        workApplyPolicyLiveData?.removeObserver(observerGetPolicy)

        LocalBroadcastManager.getInstance(appContext)
            .unregisterReceiver(networkConnectionReceiver)

        Util.getlogger().debug(TAG, "clearObserver end")
    }

    /*
        AFW management disabled.
    */
    fun isAFWAccountManagedDisabled(): Boolean {
        // Reads the account types with management disabled, treating a null array as empty. The
        // result is true only when com.google.work is in that list.
        val dpmAccountArray =
            (MyApplication.applicationContext()
                .getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager).accountTypesWithManagementDisabled
                ?: emptyArray()
        for (i in dpmAccountArray.indices) {
            if ("com.google.work" == dpmAccountArray[i]) return true
        }

        return false
    }

    /*
        check login valid.
    */
    fun loginDataChanged(companyId: String, userId: String) {
        // Replaces the whole form state each time, with either the company-id error or a valid
        // state.
        if (!isCompanyIdValid(companyId)) {
            _loginForm.value = LoginFormState(companyIdError = R.string.invalid_company_id)
        } else {
            _loginForm.value = LoginFormState(isDataValid = true)
        }
    }

    /**
     * Unregisters the install-failure receiver registered in init, then detaches the sign-in
     * observers through clearObserver.
     */
    override fun onCleared() {
        super.onCleared()

        Util.getlogger().debug(TAG, "onCleared")
        LocalBroadcastManager.getInstance(appContext)
            .unregisterReceiver(appInstalledBroadcastReceiver)

        clearObserver()
    }

    /**
     * Writes the same state as both started and finished. The finished write re-enters whichever
     * sign-in observer is attached, so passing BEGIN, for example, starts the full chain from its
     * first step.
     */
    fun setSignInProgressState(newState: SignInState) {
        Util.getlogger().debug(TAG, "update state to: $newState")
        _signInProgress.value = newState
        _signInProgressFinished.value = newState
    }

    /**
     * A failed result also stops both sign-in observers from advancing.
     */
    fun setLoginFailed(message: String) {
        _skyLoginResult.value = SkyLoginResult(false, null, null, message)
    }

    /**
     * Queues the device log upload job.
     */
    fun uploadLog() {
        UploadDeviceLogWorker.enqueV2()
    }
}
