/*
 * Runs the device sign-in and enrollment screen, where the user enters a company id and user id
 * and a chain of EventBus events carries enrollment against the server one step at a time. Each
 * subscriber posts the next event on success: server CA, default key, enroll, access token,
 * self-update check, then policy. Most failures end in displayErrorMessage, which also hides the
 * progress bar. After policy, WorkManager LiveData observers watch the policy, managed account,
 * installer, Wi-Fi, upload and wallpaper jobs until isAutoInstallFinished reports them done, and
 * requiredTaskDone then runs the post-enrollment steps. Per-attempt state in this activity and in
 * Config.info is reset at the start of attemptSignin, and the activity pins itself with lock task
 * mode while resumed.
 */
package zenvilor.com.skymdm

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.PersistableBundle
import android.provider.Settings
import android.util.Base64
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.BuildCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.work.WorkInfo
import androidx.work.WorkManager

import com.afollestad.materialdialogs.MaterialDialog
import com.android.setupwizardlib.util.WizardManagerHelper
import com.google.android.apps.work.dpcsupport.AndroidForWorkAccountSupport
import com.google.android.apps.work.dpcsupport.WorkAccountsRemovedCallback

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_sky_sign_in.*
// Aliased: the host android.jar's hidden Context.getUserId() would shadow the synthetic userId.
import kotlinx.android.synthetic.main.activity_sky_sign_in.userId as userIdView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.devicePolicyManager
import org.jetbrains.anko.runOnUiThread
import org.slf4j.LoggerFactory

import retrofit2.HttpException

import zenvilor.com.skymdm.MyApplication.Companion.logger
import zenvilor.com.skymdm.common.PlatformHelper
import zenvilor.com.skymdm.common.ProvisioningStateUtil
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.db.SkyDatabase
import zenvilor.com.skymdm.provision.PostProvisioningTask
import zenvilor.com.skymdm.skyserver.Config
import zenvilor.com.skymdm.skyserver.SkyApiService
import zenvilor.com.skymdm.skyserver.SkyModels
import zenvilor.com.skymdm.skyserver.Util as SkyUtil
import zenvilor.com.skymdm.skyserver.oenconfig.OemConfigBase
import zenvilor.com.skymdm.skyserver.workers.AppInstallerWorker
import zenvilor.com.skymdm.skyserver.workers.ApplyAppPermissionWorker
import zenvilor.com.skymdm.skyserver.workers.ApplyPolicyWorker
import zenvilor.com.skymdm.skyserver.workers.CheckDeviceStatusWorker
import zenvilor.com.skymdm.skyserver.workers.CheckUpdateAppWorker
import zenvilor.com.skymdm.skyserver.workers.CheckWhitelistAppWorker
import zenvilor.com.skymdm.skyserver.workers.FileDownloadWorker
import zenvilor.com.skymdm.skyserver.workers.GetWallpaperWorker
import zenvilor.com.skymdm.skyserver.workers.GetWifiConfigWorker
import zenvilor.com.skymdm.skyserver.workers.UploadApplyPolicyResultWorker
import zenvilor.com.skymdm.skyserver.workers.UploadEnrollCompleteWorker
import zenvilor.com.skymdm.skyserver.workers.UploadEnrollResultWorker
import zenvilor.com.skymdm.skyserver.workers.UploadFcmTokenWorker
import zenvilor.com.skymdm.skyserver.workers.WorkerHelper
import zenvilor.com.skymdm.skyserver.workers.play.account.AddAFWAccountWorker

/**
 * Listens for editor actions on the company id field and for clicks on the two hidden tap targets.
 * All enrollment steps are EventBus subscribers on this instance, so they only fire between
 * registration in onCreate and unregistration in onDestroy.
 */
class SkySignInActivity : AppCompatActivity(), TextView.OnEditorActionListener, View.OnClickListener {
    class EBAttemptSignin
    class EBAttemptGetDefaultKey
    class EBAttemptEnroll
    class EBGetAccessToken
    class EBAttemptGetPolicy
    class EBAttemptCheckDpcUpdate
    class EBBecomeDeviceOwner
    class EBProvisionWorkProfile
    class EBInstallAppError(val pkgName: String)
    class EBWorkProfileStarted
    class EBPlatforEnv
    class EBEnrollFullCompleted

    /**
     * Obtained lazily through ViewModelProviders scoped to this activity, so the same
     * SkySignInViewModel is returned across configuration changes; first used in onCreate to
     * observe statusGetPolicyWorkers.
     */
    private val viewModel by lazy {
        ViewModelProviders.of(this).get(SkySignInViewModel::class.java)
    }

    /**
     * Throws if MyApplication.instance is not set yet. Serves as the lifecycle owner for the
     * auto-install observers, so those are not tied to this activity's lifecycle.
     */
    val myApp: MyApplication by lazy {
        MyApplication.instance!!
    }

    /**
     * Counters and window starts for the two hidden seven-tap gestures in onClick; each count
     * restarts at 1 once more than five seconds have passed since its window began.
     */
    private var exitCount = 0
    private var lastClickTime: Long = 0
    private var resetCount = 0
    private var lastExitClickTime: Long = 0
    /**
     * Work profile completion needs both the SetupManagementActivity result (request 3) and
     * EBWorkProfileStarted. These two flags let whichever arrives second call startMainActivity.
     */
    private var workProfileRequestDone = false
    private var workProfileStarted = false

    /**
     * Schedules lockTaskRun from onResume; created with the activity, so it posts to the main
     * thread.
     */
    private var handler = Handler()
    private lateinit var tvVersion: TextView
    private lateinit var tvExit: TextView

    /**
     * While true, isAutoInstallFinished returns false, so requiredTaskDone is never reached for
     * this attempt. attemptSignin resets it.
     */
    var signedFailed = false
    /**
     * True once monitorAutoInstallStatus has attached the shared observer; it stops a second
     * attach. Only this class can set it.
     */
    var autoInstallMonitoring = false
        private set
    /**
     * Once-only guard for requiredTaskDone within one sign-in attempt.
     */
    private var requiredTaskDone = false

    /**
     * Mirrors the progress bar's state so that onResume does not re-enable the inputs while a
     * request is running.
     */
    private var isShowProgress = false
    /**
     * Number of addAFWAccount calls in the current attempt; ObserverAddAFW gives up once it
     * exceeds 3.
     */
    private var afwErrorCount = 0

    /**
     * Set when EBProvisionWorkProfile arrives while paused, so onResume can start
     * SetupManagementActivity then. isonPause is true from onPause until the next onResume.
     */
    private var isSetWorkProfileReady = false
    private var isonPause = false

    /**
     * Reported through UploadEnrollResultWorker: the code becomes 1 when the apply-policy output
     * reports code 1, and the message holds the failure text shown to the user, or null.
     */
    var enrollResultCode = 0
    var enrollResultMsg: String? = null

    companion object {
        /**
         * Kept in the companion so a recreated activity still sees an attempt in progress. It is
         * set once attemptSignin passes its checks. In this class only the sign-in button clears
         * it, so editor actions and autoConnect cannot start a second chain.
         */
        private var startSignIning = false
        /**
         * Companion::class.java.simpleName is "Companion", so TAG is MyApplication.TAG followed by
         * "Companion-->{}". It is passed as the SLF4J format string, so each message lands at the
         * {} placeholder.
         */
        private val TAG = MyApplication.TAG + Companion::class.java.simpleName + "-->{}"
        /**
         * When false, ObserverAddAFW ignores changes, and isAutoInstallFinished skips its managed
         * account and upload-result checks. attemptSignin sets it back to true.
         */
        var afwChecking = true
    }

    /**
     * Package name from the latest EBInstallAppError; requiredTaskDone fails the attempt when it
     * is non-empty. attemptSignin clears it to null.
     */
    private var errorInstallApp : String? = ""

    // One shared instance, so that it can also be removed again.
    private val observer = ObserverAutoInstallMonitor()

    /**
     * Wrapped in a Runnable so the Handler can run it 500 ms after each resume.
     */
    private val lockTaskRun = Runnable {
        startLockTaskMode(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sky_sign_in)

        Util.getlogger().debug(TAG, "MyonCreate.")

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Registered before any trigger can post here: the sign-in button, the editor action or
        // autoConnect in onResume.
        EventBus.getDefault().register(this)

        // Inputs are enabled here only when this app is already device owner. Otherwise enabling
        // waits for becomeDeviceOwner or a later onResume.
        if (Util.isDeviceOwner(this)) {
            enableSignIn()
        }

        Util.customNearByState(false)

        // reset
        tvVersion = findViewById(R.id.VersionTextView)
        tvVersion.setOnClickListener(this)

        val versionName = "1.5.3-public"

        tvVersion.text = versionName

        // touch screen 7 times for exit...
        tvExit = findViewById(R.id.tv_exit)
        tvExit.setOnClickListener(this)

        // Set up the login form.
        logger().debug(TAG,"version: $versionName")
        // Prefills both fields from the values saved in Config; a null or empty value leaves its
        // field untouched.
        val savedCompanyId = Config.info.companyId
        if (savedCompanyId != null && !savedCompanyId.isEmpty()) {
            companyId.setText(Config.info.companyId)
        }

        val savedUserId = Config.info.userId
        if (savedUserId != null && !savedUserId.isEmpty()) {
            userIdView.setText(Config.info.userId)
        }
        // Only the company id field triggers sign-in from the keyboard.
        companyId.setOnEditorActionListener(this)

        // The temporary ids are cleared only on a fresh start. After recreation from saved state
        // they survive, so a running attempt keeps its values.
        if (savedInstanceState == null) {
            Config.info.companyId_tmp = null
            Config.info.userId_tmp = null
        }

        // Nothing is observed when statusGetPolicyWorkers is null. attemptGetPolicy observes it
        // again after starting the policy work.
        viewModel.statusGetPolicyWorkers?.observe(this, ObserverGetPolicyResult())

        // pruneWork drops finished WorkInfo records from earlier runs, so the AFW observer
        // registered next does not start from a stale FAILED entry that would trigger a retry.
        WorkManager.getInstance().pruneWork()

        WorkManager.getInstance().getWorkInfosForUniqueWorkLiveData(AddAFWAccountWorker.UNIQUE_WORK_NAME)
                .observe(this, ObserverAddAFW())

        // A button click clears startSignIning first, so the user can always start a fresh attempt
        // this way.
        sign_in_button.setOnClickListener {
            startSignIning = false
            logger().debug(TAG, "sign in clicked ... onClicked")
            EventBus.getDefault().post(EBAttemptSignin())
        }

        // While managed-device provisioning is still allowed, the system flow is launched with
        // request code 2. onActivityResult then finishes this activity with that flow's result.
        if (ProvisioningStateUtil.isProvisioningAllowed(this, DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE)) {
            maybeLaunchProvisioning(DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE, 2)
        } else {
            logger().debug(TAG, "provision not allowed.")
        }
    }

    override fun onDestroy() {
        logger().debug(TAG, "MyonDestroy.")
        super.onDestroy()


        EventBus.getDefault().unregister(this)
    }

    /**
     * Builds the system provisioning intent with this app as admin: by component name from Android
     * M, by package name before that. Util.saveSystemApps runs before provisioning starts. If no
     * activity handles the action, only a toast is shown.
     */
    private fun maybeLaunchProvisioning(intentAction: String, requestCode: Int) {
        logger().debug(TAG, "maybeLaunchProvisioning")
        Util.saveSystemApps()

        val intent = Intent(intentAction)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intent.putExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME,
                DeviceAdminReceiver.getComponentName(this)
            )
        } else {
            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME, packageName)
        }

        if (!maybeSpecifyNExtras(intent)) {
            return
        }

        val adminExtras = PersistableBundle()
        if (adminExtras.size() > 0) {
            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, adminExtras)
        }

        // resolveActivity guards against devices without a provisioning activity, where
        // startActivityForResult would throw ActivityNotFoundException.
        if (intent.resolveActivity(packageManager) != null) {
            startActivityForResult(intent, requestCode)
        } else {
            Toast.makeText(this, R.string.provisioning_not_supported, Toast.LENGTH_SHORT).show()
        }
    }

    // No N-specific provisioning extras are added.
    private fun maybeSpecifyNExtras(intent: Intent): Boolean {
        BuildCompat.isAtLeastN()
        return true
    }

    /**
     * Re-enables the three inputs. Called when the app is device owner at creation or resume, and
     * on EBBecomeDeviceOwner.
     */
    private fun enableSignIn() {
        logger().debug(TAG, "enableSignIn")
        companyId.setEnabled(true)
        userIdView.setEnabled(true)
        sign_in_button.setEnabled(true)


    }

    /**
     * Accepts any error shape from the enrollment chain. It always hides the progress bar first,
     * which re-enables the inputs for another attempt. It must run on the main thread, so the
     * ASYNC and BACKGROUND subscribers wrap their calls in runOnUiThread.
     */
    internal fun displayErrorMessage(error: Any) {
        showProgressBar(false)

        // HttpException bodies are read from a clone of the buffer, so the response body is not
        // consumed, then parsed and formatted. ErrorResponse becomes "message (code).}". Other
        // exceptions give their message, strings pass through, and anything else yields null.
        val msg: CharSequence? = when (error) {
            is HttpException -> SkyUtil.formatErrorResponseStr(
                SkyUtil.errorJsonFromString(
                    error.response()?.errorBody()?.source()?.buffer()?.clone()?.readUtf8()
                )
            )
            is SkyModels.ErrorResponse -> {
                error.errorCode.equals("CAE0008")
                error.errorMesage + " (" + error.errorCode + ").}"
            }
            is Exception -> error.message
            is String -> error
            else -> null
        }

        // Null or empty text, for example an exception without a message, falls back to
        // error_unknown.
        val message: CharSequence? = if (msg.isNullOrEmpty()) getString(R.string.error_unknown) else msg

        val dlg = MaterialDialog(this)
            .title(res = R.string.error_title)
            .message(text = message)
            .positiveButton(android.R.string.ok, click = { dialog -> dialog.dismiss() })
        // Taps outside the dialog do not dismiss it.
        dlg.setCanceledOnTouchOutside(false)
        dlg.show()
    }

    /**
     * Watches the unique AddAFWAccountWorker work observed in onCreate, retrying or failing the
     * managed account step while afwChecking is true.
     */
    inner class ObserverAddAFW() : Observer<List<WorkInfo>> {
        private val localTag = "ObserverAddAFW-->{}"

        override fun onChanged(list: List<WorkInfo>?) {
            if (list == null) {
                logger().info(localTag, "list null")
                return
            }

            if (!afwChecking) return

            // The first FAILED entry decides. afwErrorCount counts addAFWAccount calls, so when
            // the first call came from ObserverGetPolicyResult, failures seen at counts 1, 2 and 3
            // retry. A failure seen at count 4 sets signedFailed and shows the error.
            for (workInfo in list) {
                if (workInfo.state == WorkInfo.State.FAILED) {
                    logger().info(localTag, "work failed ... retry : " + afwErrorCount)

                    if (afwErrorCount > 3) {
                        signedFailed = true
                        logger().info(localTag, "add manged play accout failed: " + afwErrorCount)
                        displayErrorMessage("add manged play accout failed: " + afwErrorCount)
                        return
                    }

                    addAFWAccount()
                    return

                }
            }

            // With no failures, every entry must be SUCCEEDED before success is logged; an empty
            // list logs success straight away.
            for (workInfo in list) {
                if (workInfo.state != WorkInfo.State.SUCCEEDED) {
                    logger().info(localTag, "still working ... ")
                    return
                }
            }

            logger().info(localTag, "AFW OK")
        }
    }

    /**
     * Runs on an EventBus background thread and publishes device identifiers and server endpoints
     * into system settings through PlatformHelper's service. When getService returns null, every
     * write is skipped. Null identifiers are written as empty strings, and the push flag as "1" or
     * "0".
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun setPlatformEnv(ebPlatforEnv: EBPlatforEnv) {
        logger().debug(TAG, "setPlatformEnv")
        val service = PlatformHelper.getService()
        val deviceInfo = Util.createDeviceInfo()

        service?.settingsGlobalPut("xcmdm_sn", deviceInfo.SN ?: "")
        service?.settingsGlobalPut("xcmdm_imei", deviceInfo.IMEI ?: "")
        service?.settingsGlobalPut("xcmdm_imei2", deviceInfo.IMEI2 ?: "")
        service?.settingsGlobalPut("xcmdm_mac", deviceInfo.MAC ?: "")

        val adamPush = if (Config.info.adamPushEnabled) "1" else "0"
        service?.settingsGlobalPut("xcmdm_adam_push", adamPush)

        // A default push server is filled in only when none is configured.
        if (Config.info.mqtturl.isEmpty() && "adam://203.0.113.2:443".isNotEmpty()) {
            Config.info.mqtturl = "adam://203.0.113.2:443"
        }

        val cResolver = MyApplication.instance?.applicationContext?.contentResolver
        val xcmdmPushUrl = Settings.Secure.getString(
            cResolver,
            "xcmdm_push_server_url"
        )
        val adamServer = Config.info.mqtturl
        if (adamServer.startsWith("adam://")) {
            val adamServerIP = adamServer.removePrefix("adam://")
            service?.settingsSecurePut("xcmdm_push_server_url", adamServerIP)
        }

        var serverUrl = Config.info.fotaUrl
        // An empty fotaUrl leaves the existing global setting untouched.
        if (serverUrl.length > 0) {
            service?.settingsGlobalPut("xcmdm_fota_server_url", serverUrl)
        }

    }

    /**
     * Starts the enrollment chain, on the main thread. Preconditions are checked before
     * startSignIning is set: the DPC runtime permissions from Android M, and the OEM prerequisite
     * check, whose Pair gives success first and the message second. After that, per-attempt flags,
     * stored commands and policies, and all WorkManager work are cleared, so results from an
     * earlier attempt cannot leak into this one.
     */
    @SuppressLint("CheckResult")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun attemptSignin(ebAttemptSignin: EBAttemptSignin) {
        // Drops duplicate triggers while an attempt is running.
        if (startSignIning) {
            logger().debug(TAG, "startSignIning already ... quit")
            return
        }

        val postProvision = PostProvisioningTask(applicationContext)
        // autoGrantPermissions runs before the check so that the check sees the granted state.
        postProvision.autoGrantPermissions()

        // check DPC permission requirements...
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            if (!postProvision.isAllPermissionGrantedForDpc()) {
                displayErrorMessage("Acme runtime permissions not been granted. ")
                return
            }

        var elog: Boolean = Config.info.elog

        logger().debug(TAG, "elog : " + elog)

        // With elog on, Logback is reloaded and MyApplication.logger0 switches to the enrollment
        // logger; enrollFullCompleted later sets logConfig to LOG_SOCKET.
        if (elog) {
            Util.reloadLogback()
            // Initialize logger...
            val logenroll = Config.info.LOG_ENROLL
            Config.info.logConfig = logenroll
            MyApplication.logger0 = LoggerFactory.getLogger(logenroll)
        }

        // This model also gets its platform settings written before the prerequisite check. Every
        // attempt that passes the checks posts EBPlatforEnv again further down.
        if (Build.MODEL.equals("TC601B_GWL")) {
            EventBus.getDefault().post(EBPlatforEnv())
        }

        val platformOem = OemConfigBase.create()
        val checkResult = platformOem?.prerequisiteAppCheck()

        // A null checkResult counts as passing; a missing message falls back to " not installed
        // yet.".
        if (checkResult != null && !checkResult.first) {
            displayErrorMessage(checkResult.second ?: " not installed yet.")
            return
        }

        // get hash Id first.
        val id = Util.getDeviceHashId()

        Config.info.deviceHashId = id


        startSignIning = true

        EventBus.getDefault().post(EBPlatforEnv())
        val skyDb = SkyDatabase.getDatabaseWithMainThread(MyApplication.applicationContext())
        // Commands and policies from an earlier enrollment are removed on the calling main thread
        // through getDatabaseWithMainThread.
        skyDb.commandDao().deleteAll()
        skyDb.policyDao().deleteAll()
        Config.info.enrollFullComplete = false
        Config.info.isEnrolled = false
        Config.info.provisionWifiDeleted = false
        Config.info.post_prov_done = false

        autoInstallMonitoring = false
        signedFailed = false
        requiredTaskDone = false
        afwErrorCount = 0
        afwChecking = true
        Config.info.emmUser = null
        Config.info.afwAccountId = ""
        MyApplication.alreadyInstallApp = false

        enrollResultMsg = null
        Config.info.workProfileReady = false
        workProfileRequestDone = false
        workProfileStarted = false
        errorInstallApp = null

        // cancelAllWork marks every job CANCELLED, and pruneWork then removes those finished
        // records, so the observers and isAutoInstallFinished start from an empty work state.
        WorkManager.getInstance().cancelAllWork()
        WorkManager.getInstance().pruneWork()

        // An empty company id is rejected only here, after the reset above.
        if (companyId.text == null || companyId.text.isEmpty()) {
            val msg = getString(R.string.error_companyId_empty)
            displayErrorMessage(msg)
            return
        }

        val skyAddr = Config.crackServerUrlByCompanyId(companyId.text.toString())

        showProgressBar(true)

        logger().debug(TAG, "attemptSignin")

        // The CA request goes through instanceHostNotVarifier, while later steps use
        // SkyApiService.instance. Results are delivered on the main thread.
        SkyApiService
            .instanceHostNotVarifier
            .getServerCa()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { serverCa ->
                    Util.getlogger().debug(TAG, "success get server CA")
                    try {
                        // The encoded CA is kept in Config, and initFetchDownloader runs before
                        // the certificate is installed.
                        Config.info.serverCa_enc = serverCa.server_ca_enc

                        MyApplication.instance?.initFetchDownloader()

                        // The CA arrives Base64-encoded, and installCaCert takes the decoded bytes
                        // plus the device admin component. Only a true result continues with
                        // EBAttemptGetDefaultKey.
                        val decoded = Base64.decode(serverCa.server_ca_enc, Base64.DEFAULT)
                        val ok = devicePolicyManager.installCaCert(
                            DeviceAdminReceiver.getComponentName(applicationContext),
                            decoded
                        )
                        if (ok) {
                            EventBus.getDefault().post(EBAttemptGetDefaultKey())
                        }
                    } catch (e: Exception) {
                        // An invalid Base64 string (IllegalArgumentException) or a
                        // SecurityException from installCaCert ends up here.
                        displayErrorMessage(e)
                    }
                },
                { e ->
                    displayErrorMessage(e);
                }
            )
    }

    /**
     * Second step: stores the server's default key in Config and posts EBAttemptEnroll. An error
     * is shown and ends the chain.
     */
    @SuppressLint("CheckResult")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun attemptGetDefaultKey(ebAttemptGetDefaultKey: EBAttemptGetDefaultKey) {
        SkyApiService
            .instance
            .getDefaultKey()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { defaultKey ->
                    Util.getlogger().debug(TAG, "success getDefaultKey")
                    Config.info.defaultKey = defaultKey.defaultKey
                    EventBus.getDefault().post(EBAttemptEnroll())
                },
                { e -> displayErrorMessage(e) }
            )
    }

    /**
     * Runs on an EventBus pool thread (ASYNC), so the IMEI error is shown through runOnUiThread,
     * while observeOn already moves the Rx callbacks to the main thread. The temporary ids are
     * cleared on every failure path, so only an approved enrollment leaves them set.
     */
    @SuppressLint("CheckResult")
    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun attemptEnroll(ebAttemptEnroll: EBAttemptEnroll) {
        logger().debug(TAG, "attemptEnroll")

        // Cancels any work enqueued since attemptSignin before enrolling.
        WorkManager.getInstance().cancelAllWork()

        val apiService = SkyApiService.instance

        // The company id goes through Config.crackServerUrlByCompanyId, and that result, not the
        // raw text, is stored and sent in the enroll body.
        val cid = Config.crackServerUrlByCompanyId(companyId.text.toString())
        Config.info.companyId_tmp = cid

        // The user id is trimmed; the company id text is not.
        val uid = userIdView.text.toString().trim()
        Config.info.userId_tmp = uid

        val body = SkyUtil.createEnrollBody(cid, uid)

        // Sign-in fails when the IMEI override is enabled but no IMEI is set.
        val xcomFakeImeiFromLocal = Settings.Global.getString(applicationContext.contentResolver, "xcmdm_imei")

        val xcomFakeImeiSettingFromLocal = Settings.Global.getInt(applicationContext.contentResolver, "xcmdm_enable", 0)

        if (xcomFakeImeiSettingFromLocal == 1 && xcomFakeImeiFromLocal.isNullOrEmpty()) {

            Config.info.companyId_tmp = null
            Config.info.userId_tmp = null
            applicationContext.runOnUiThread {
                displayErrorMessage(getString(R.string.error_imei_not_found))
            }
            return
        }

        apiService.enroll(body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response ->
                    logger().debug(TAG, "success enroll, status: " + response.deviceStatus)

                    Config.info.enrollResponse = response
                    Config.info.deviceStatus = response.deviceStatus

                    // Only DEVICE_STATUS_APPROVED continues. Any other status shows the server's
                    // message, or error_device_not_approved when that is null or empty.
                    if (response.deviceStatus == Config.DEVICE_STATUS_APPROVED) {
                        EventBus.getDefault().post(EBGetAccessToken())
                    } else {
                        Config.info.companyId_tmp = null
                        Config.info.userId_tmp = null
                        val msg = if (response.message.isNullOrEmpty()) {
                            getString(R.string.error_device_not_approved)
                        } else {
                            response.message
                        }
                        displayErrorMessage(msg!!)
                    }
                },
                { e ->
                    run {
                        Config.info.companyId_tmp = null
                        Config.info.userId_tmp = null
                        displayErrorMessage(e)
                    }
                }
            )
    }

    /**
     * Exchanges skyDeviceId from the enroll response for a device key and an API access token,
     * both kept in Config. An empty string is sent when no enroll response is stored.
     */
    @SuppressLint("CheckResult")
    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun attemptGetAccessToken(ebGetAccessToken: EBGetAccessToken) {
        logger().debug(TAG, "attemptGetAccessToken")
        SkyApiService
            .instance
            .getAccessKey(Config.info.enrollResponse?.skyDeviceId ?: "")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { key ->
                    run {
                        logger().debug(TAG, "success getAccessKey")

                        Config.info.deviceKey = key.deviceKey
                        Config.info.apiAccessToken = key.accessToken

                        /* upload token */
                        if (!Config.info.fcmToken.isNullOrEmpty()) {
                            // With a cached FCM token the upload is enqueued at once; otherwise
                            // getFcmToken fetches one first.
                            UploadFcmTokenWorker.enqueRequest()
                        } else {
                            UploadFcmTokenWorker.getFcmToken()
                        }

                        /* go to next step */
                        EventBus.getDefault().post(EBAttemptCheckDpcUpdate())
                    }
                },
                { e -> displayErrorMessage(e) }
            )
    }

    /**
     * Runs on an EventBus background thread and blocks it with blockingSubscribe until the server
     * answers. blockingSubscribe runs its callbacks on this calling thread, which is why the error
     * dialog goes through runOnUiThread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun attemptCheckDpcUpdate(ebAttemptCheckDpcUpdate: EBAttemptCheckDpcUpdate) {
        logger().debug(TAG, "attemptCheckDpcUpdate")

        SkyApiService
            .instance
            .getAppInfo(Config.info.enrollResponse.skyDeviceId, null, packageName)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .blockingSubscribe(
                {
                    Util.getlogger().debug(TAG, "check for update: 10503, ${it.app_version.versionCode}")
                    // Example: a server versionCode of 10504 hands the download to
                    // AppInstallerWorker and posts no EBAttemptGetPolicy, so the chain stops here.
                    // A versionCode of 10503 or lower moves on to policy.
                    if (10503 < it.app_version.versionCode) {
                        AppInstallerWorker.enque(it.download_url, packageName)
                    } else {
                        Util.getlogger().debug(TAG, "check for update: " + getString(R.string.app_up_to_date))
                        EventBus.getDefault().post(EBAttemptGetPolicy())
                    }
                },
                {
                    val skyErrorResponse = SkyUtil.getSkyErrorResponse(it)
                    SkyUtil.isApiTokenExpired(skyErrorResponse)
                    // An expired API token reposts this same event after one second, with no retry
                    // limit. Any other error shows dpc_check_update_error.
                    val apiTokenExpired = SkyUtil.isApiTokenExpired(skyErrorResponse)

                    val gsonStr = SkyUtil.convertSkyApiOnErrorObjectToStr(it)

                    Util.getlogger().error(TAG, "check for update: $gsonStr")

                    if (apiTokenExpired) {
                        // Sleeping here holds this background thread for one second before the
                        // repost.
                        Thread.sleep(1000)
                        EventBus.getDefault().post(EBAttemptCheckDpcUpdate())
                    } else {
                        Util.getlogger().debug(TAG, "check for update: " + getString(R.string.dpc_check_update_error))
                        runOnUiThread { displayErrorMessage(getString(R.string.dpc_check_update_error)) }
                    }
                }
            )
    }

    /**
     * Starts the policy work through the view model and attaches a new ObserverGetPolicyResult,
     * which carries enrollment forward from the policy workers' states.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun attemptGetPolicy(ebAttemptGetPolicy: EBAttemptGetPolicy) {
        logger().debug(TAG, "attemptGetPolicy")

        viewModel.getAndProcessPolicy()

        viewModel.statusGetPolicyWorkers?.observe(this, ObserverGetPolicyResult())
    }

    /**
     * Enables the sign-in inputs once this app has become device owner.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun becomeDeviceOwner(ebBecomeDeviceOwner: EBBecomeDeviceOwner) {
        logger().debug(TAG, "becomeDeviceOwner")

        enableSignIn()
    }

    /**
     * Resets workProfileReady and starts SetupManagementActivity with request code 3. While this
     * activity is paused, the start waits for onResume through isSetWorkProfileReady.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun provisionWorkProfile(ebProvisionWorkProfile: EBProvisionWorkProfile) {
        Config.info.workProfileReady = false

        logger().debug(TAG, "isSetWorkProfileReady")

        if (isonPause) {
            isSetWorkProfileReady = true
            logger().debug(
                TAG,
                "provisiionWorkProfile not start wait SkySignInActivity onResume"
            )
        } else {
            logger().debug(TAG, "provisiionWorkProfile")
            val intent = Intent(this, SetupManagementActivity::class.java)
            startActivityForResult(intent, 3)
        }
    }

    /**
     * One half of the work profile handshake: marks the profile started and, if the request-3
     * result has already arrived, sets workProfileReady and calls startMainActivity. Otherwise
     * onActivityResult does this when the result comes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun workProfileStarted(ebWorkProfileStarted: EBWorkProfileStarted) {
        logger().debug(TAG, "workProfileStarted")

        workProfileStarted = true

        if (workProfileRequestDone) {
            Config.info.workProfileReady = true
            startMainActivity()
        }
    }

    /**
     * Closes sign-in and starts the main screen through DeviceAdminReceiver using the application
     * context, then switches logConfig to LOG_SOCKET.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun enrollFullCompleted(ebEnrollFullCompleted: EBEnrollFullCompleted) {
        logger().debug(TAG, "EBEnrollFullCompleted ... request start main activity")
        finish()
        DeviceAdminReceiver.startMainActivity(MyApplication.applicationContext())
        Config.info.logConfig = Config.info.LOG_SOCKET
    }

    /**
     * IME_NULL (an Enter key event), Next and Done each post EBAttemptSignin. True is returned for
     * every action, so the editor never handles one itself. Unlike the button, this does not clear
     * startSignIning.
     */
    override fun onEditorAction(tv: TextView?, i: Int, keyEvent: KeyEvent?): Boolean {
        if (i == EditorInfo.IME_NULL || i == EditorInfo.IME_ACTION_NEXT || i == EditorInfo.IME_ACTION_DONE) {
            logger().debug(TAG, "sign in clicked ... onEditorAction")
            EventBus.getDefault().post(EBAttemptSignin())
        }
        return true;
    }

    /**
     * Disables all three inputs while a request runs and re-enables them when the bar is hidden.
     * INVISIBLE keeps the bar's layout space.
     */
    fun showProgressBar(show: Boolean) {
        isShowProgress = show
        logger().debug(TAG, "showProgressBar: $show")
        companyId.isEnabled = !show
        userIdView.isEnabled = !show
        sign_in_button.isEnabled = !show

        login_progress.visibility = if (show) android.view.View.VISIBLE else android.view.View.INVISIBLE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        logger().debug(TAG, "onActivityResult requestCode: $requestCode , resultCode: $resultCode")
        super.onActivityResult(requestCode, resultCode, data)

        // 1, 2: device provisioning, 3: work profile setup
        when (requestCode) {
            // Either provisioning result finishes this activity, passing RESULT_OK or
            // RESULT_CANCELED back to its caller.
            1, 2 -> if (resultCode == android.app.Activity.RESULT_OK) {
                logger().debug(TAG, "onActivityResult RESULT_OK")
                setResult(android.app.Activity.RESULT_OK)
                finish()
            } else {
                logger().debug(TAG, "onActivityResult RESULT NOT OK")
                Toast.makeText(
                    this,
                    R.string.provisioning_failed_or_cancelled, Toast.LENGTH_SHORT
                ).show()
                setResult(android.app.Activity.RESULT_CANCELED)
                finish()
            }

            3 -> {
                logger().debug(
                    TAG,
                    "onActivityResult REQUEST_PROVISION_WORK_PROFILE, workProfileStarted: $workProfileStarted"
                )
                // Second half of the work profile handshake; see workProfileStarted.
                workProfileRequestDone = true
                if (workProfileStarted) {
                    Config.info.workProfileReady = true
                    startMainActivity()
                }
            }
        }
    }

    /**
     * Until setup has marked the device provisioned, the back key is consumed so it cannot leave
     * sign-in. Every other key, and every key afterwards, gets default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        Util.getlogger().debug(TAG, "onKeyDown: " + keyCode)

        if (!WizardManagerHelper.isDeviceProvisioned(this)) {
            if (KeyEvent.KEYCODE_BACK == keyCode) {
                return true
            }
        } else {
            Util.getlogger().debug(TAG, "onKeyDown: isDeviceProvisioned")
            return super.onKeyDown(keyCode, event)
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Handles two hidden gestures: seven taps on the version label within five seconds of the
     * first open the reset dialog, and seven taps on the exit label open the exit dialog. Example:
     * the first tap at 0 s sets the count to 1 and starts the window, taps 2 to 7 before 5 s raise
     * it to 7, and 7 > 6 shows the dialog. A tap after 5 s restarts the count at 1.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.VersionTextView -> {
                resetCount += 1
                val currentTimeMillis = System.currentTimeMillis()
                if (currentTimeMillis - lastClickTime > 5 * 1000) {
                    resetCount = 1
                    lastClickTime = currentTimeMillis
                } else if (resetCount > 6) {
                    val builder = AlertDialog.Builder(this);
                    builder.setTitle(R.string.reset_phone);
                    builder.setMessage(R.string.reset_phone_confirmation);
                    builder.setView(R.layout.dialog_reset);

                    builder.setPositiveButton(
                        android.R.string.ok,
                        { dialog, which ->
                            resetCount = 0
                            lastClickTime = currentTimeMillis

                            val dpm = MyApplication.applicationContext().devicePolicyManager
                            // OK erases the device through DevicePolicyManager.wipeData with no
                            // flags.
                            dpm.wipeData(0)

                        })

                    // Cancel does not wipe. It writes default server settings and turns
                    // autoConnect off.
                    builder.setNegativeButton(R.string.cancel) { dialog, which ->
                        resetCount = 0
                        lastClickTime = currentTimeMillis
                        
                        val info = Config.info

                        // The three settings are written as one bulk edit. A throwing setter
                        // cancels the edit and rethrows; otherwise the edit is committed, blocking
                        // this main thread.
                        info.beginBulkEdit()
                        try {
                            info.autoConnect = false
                            info.serverurl = "https://portal.example/"
                            info.mqtturl = "adam://203.0.113.1:80"
                        } catch (e: Exception) {
                            info.cancelBulkEdit()
                            throw e
                        }

                        info.blockingCommitBulkEdit()
                    }

                    // getButton only returns the buttons once the dialog is shown, so the case
                    // change has to follow show().
                    val alertDialog = builder.create();
                    alertDialog.show();

                    // keep the button text case
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false)
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false)
                }

                logger().debug(TAG, "VersionTextView " + resetCount)
            }
            R.id.tv_exit -> {
                exitCount += 1
                val currentTimeMillis = System.currentTimeMillis()

                if (currentTimeMillis - lastExitClickTime > 5 * 1000) {
                    exitCount = 1
                    lastExitClickTime = currentTimeMillis
                } else if (exitCount > 6) {
                    val builder = AlertDialog.Builder(this);
                    builder.setTitle(R.string.exit_phone);
                    builder.setMessage(R.string.exit_phone_confirmation);
                    builder.setView(R.layout.dialog_reset);

                    builder.setPositiveButton(
                        R.string.yes,
                        { dialog, which ->
                            exitCount = 0
                            lastExitClickTime = currentTimeMillis

                            // Yes leaves lock task mode; onResume starts it again 500 ms after
                            // this activity next resumes.
                            stopLockTask()
                        })

                    builder.setNegativeButton(R.string.no) { dialog, which ->
                        exitCount = 0
                        lastExitClickTime = currentTimeMillis
                    }

                    val alertDialog = builder.create();
                    alertDialog.show();

                    // keep the button text case
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false)
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false)
                }

                Util.getlogger().debug(TAG, "tv_exit " + exitCount)
            }
        }
    }

    /**
     * Leaves lock task mode whenever the activity is paused, for example while a started activity
     * is on top, and records isonPause for provisionWorkProfile.
     */
    override fun onPause() {
        super.onPause()
        logger().debug(TAG, "onPause.")
        isonPause = true
        stopLockTask()
    }

    override fun onResume() {
        super.onResume()

        logger().debug(TAG, "onResume.")

        // A work profile request that was deferred while paused is launched now.
        if (isonPause) {
            if (isSetWorkProfileReady) {
                isonPause = false
                val intent = Intent(this, SetupManagementActivity::class.java)
                startActivityForResult(intent, 3)
                isSetWorkProfileReady = false
            } else {
                isonPause = false
            }
        }
        if (Util.isDeviceOwner(this) && !isShowProgress) {
            enableSignIn()
        }

        // Lock task mode is entered half a second after each resume.
        handler.postDelayed(lockTaskRun, 500)

        // autoConnect is a one-shot flag, cleared before posting so that the next resume does not
        // sign in again.
        if (Config.info.autoConnect) {
            logger().debug(TAG, "sign in clicked ... onResume autoConnect")
            Config.info.autoConnect = false
            EventBus.getDefault().post(EBAttemptSignin())
        }
    }

    /**
     * Pins only once the device is provisioned. It first allowlists this package for lock task
     * through the admin component. It then starts lock task only if that is permitted and lock
     * task is not already active: before Android M this is judged by isInLockTaskMode, from M by
     * lockTaskModeState being NONE.
     */
    private fun startLockTaskMode(activity: Activity) {
        logger().debug(TAG, "startLockTaskMode ... start")

        if (!ProvisioningStateUtil.isDeviceProvisioned(MyApplication.applicationContext())) {
            logger().debug(TAG, "startLockTaskMode device not provisioned yet.")
            return
        }

        devicePolicyManager.setLockTaskPackages(
            DeviceAdminReceiver.getComponentName(applicationContext),
            arrayOf(applicationContext.packageName)
        )

        if (!devicePolicyManager.isLockTaskPermitted(packageName)) {
            logger().debug(TAG, "startLockTaskMode is not LockTaskPermitted ... quit")
            return
        }

        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (!activityManager.isInLockTaskMode) {
                activity.startLockTask()
            }
        } else if (activityManager.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_NONE) {
            activity.startLockTask()
        }

        logger().debug(TAG, "startLockTaskMode ... end")
    }

    /**
     * Reports whether management of the com.google.work account type is currently disabled. A null
     * array from getAccountTypesWithManagementDisabled counts as none.
     */
    fun isAFWAccountManagedDisabled() : Boolean {
        var dpm = MyApplication.applicationContext().devicePolicyManager
        val componentName = DeviceAdminReceiver.getComponentName(applicationContext)
        val disabledTypes = dpm.getAccountTypesWithManagementDisabled() ?: arrayOf<String>()

        for (accountType in disabledTypes) {
            if ("com.google.work".equals(accountType)) {
                return true
            }
        }
        return false;
    }

    /**
     * Restarts the managed account step: existing work accounts are removed, then
     * AddAFWAccountWorker.enqueAll runs, whose unique work ObserverAddAFW watches. Management of
     * com.google.work accounts is enabled for the removal and set back to its earlier state in
     * both callbacks, so the device ends as it started.
     */
    fun addAFWAccount() {
        // Counted before anything else, so every call, the first included, counts towards the
        // limit in ObserverAddAFW.
        afwErrorCount += 1

        var dpm = MyApplication.applicationContext().devicePolicyManager
        val componentName = DeviceAdminReceiver.getComponentName(applicationContext)

        var afwIsDisabled = isAFWAccountManagedDisabled()

        val localTag = "ObserverAddAFW-->{}"

        logger().info(localTag, "removeAllAndroidForWorkAccounts ... isDisable: " + afwIsDisabled)
        dpm.setAccountManagementDisabled(
            componentName,
            "com.google.work",
            false
        )

        val afwSupport = AndroidForWorkAccountSupport(applicationContext, componentName)

        afwSupport.removeAllAndroidForWorkAccounts(object : WorkAccountsRemovedCallback() {
            override fun onSuccess() {
                logger().info(localTag, "removeAllAndroidForWorkAccounts ... done")
                dpm.setAccountManagementDisabled(componentName, "com.google.work", afwIsDisabled)
                AddAFWAccountWorker.enqueAll()
            }

            override fun onFailure(error: WorkAccountsRemovedCallback.Error?) {
                logger().info(localTag, "removeAllAndroidForWorkAccounts ... failed: $error")
                dpm.setAccountManagementDisabled(componentName, "com.google.work", afwIsDisabled)
                displayErrorMessage("removeAllAndroidForWorkAccounts failed: $error")
            }
        })
    }

    /**
     * Called from requiredTaskDone at the end of enrollment. Push starts on every call, but the
     * rest runs once per attempt through Config.info.post_prov_done, which attemptSignin resets.
     * mdmType 1 goes on to the work profile. Any other type calls startMainActivity, and on a
     * device still in setup it also finishes this activity with RESULT_OK.
     */
    private fun performPostEnrolledOperations() {
        logger().debug(TAG, "performPostEnrolledOperations A0")

        Util.startPush()

        if (Config.info.post_prov_done) {
            logger().debug(TAG, "performPostEnrolledOperations A0, skip ...")
            return
        }

        Config.info.post_prov_done = true

        if (ProvisioningStateUtil.isDeviceProvisioned(this)) {
            logger().debug(TAG, "performPostEnrolledOperations A1")

            if (Config.info.deviceStatus == Config.DEVICE_STATUS_APPROVED) {
                // Sign in succeed
                logger().debug(TAG, "performPostEnrolledOperations B")
            }
        } else {
            logger().debug(
                TAG,
                "performPostEnrolledOperations A2 mdmType: " + Config.info.mdmType
            )
            if (Config.info.mdmType != 1) {
                // finish does not stop this method, so startMainActivity below still runs.
                runOnUiThread {
                    logger().debug(TAG, "finish RESULT_OK.")

                    setResult(RESULT_OK)
                    finish()
                }
            }
        }
        val isProvisioned = ProvisioningStateUtil.isDeviceProvisioned(this)
        logger().debug(TAG, "isProvisioned : " + isProvisioned + ", mdmType: " + Config.info.mdmType)
        if (Config.info.mdmType == 1) {
            EventBus.getDefault().post(EBProvisionWorkProfile())
        } else {
            startMainActivity()
        }
    }

    /**
     * Only for two device models, and only when com.android.dialer is installed: sets it as the
     * default dialer for user 0 through the platform service. The work profile id, read from API
     * 26, is only logged.
     */
    private fun postConfigDevice() {
        if (Build.MODEL.equals("TC601B_GWL") || Build.MODEL.equals("S988")) {
            val isDialer = Util.isAppInstalled("com.android.dialer")

            if (isDialer) {
                val service = PlatformHelper.getService()

                service?.setDefaultDialerApplication("com.android.dialer", 0)

                var workProfileId = -1;

                if (Build.VERSION.SDK_INT >= 26) {
                    workProfileId = Util.workProfileId()
                }

                logger().debug(TAG, "postConfigDevice: " + Build.MODEL + ", workId: " + workProfileId)
            }

        }
    }

    /**
     * Final device steps: records the current version, applies model-specific setup, leaves lock
     * task and hides the sign-in launcher icon, then enqueues the permission, whitelist, periodic
     * status and enroll-complete workers. It starts no activity itself; enrollFullCompleted does
     * that on EBEnrollFullCompleted.
     */
    private fun startMainActivity() {
        Config.info.currentVersion = 10503

        postConfigDevice()

        logger().debug(TAG, "performPostEnrolledOperations C1")

        stopLockTask()

        logger().info(TAG, "sign in hideSignInLauncherIcon")
        PostProvisioningTask.hideSignInLauncherIcon(true)

        logger().debug(TAG, "performPostEnrolledOperations C2")

        ApplyAppPermissionWorker.enque()
        CheckWhitelistAppWorker.enque()

        CheckDeviceStatusWorker.enquePeriodicRequest()
        UploadEnrollCompleteWorker.enque(1)
    }

    /**
     * Reacts to the policy workers' states, finding them by their class-name tags. Any FAILED job
     * ends the attempt with an error upload. A SUCCEEDED upload job starts the managed account,
     * install monitoring and completion steps.
     */
    inner class ObserverGetPolicyResult() : Observer<List<WorkInfo>> {
        override fun onChanged(statusList: List<WorkInfo>?) {
            if (statusList == null) {
                logger().info(TAG, "ObserverGetPolicyResult onChanged null.")
                return
            }

            logger().info(TAG, "ObserverGetPolicyResult onChanged.")

            val statusUploadPolicy = statusList.find { it -> it.tags.contains(
                UploadApplyPolicyResultWorker::class.java.getName()) }
            val statusApplyPolicy = statusList.find { it -> it.tags.contains(
                ApplyPolicyWorker::class.java.getName()) }

            val failedWorker = statusList.find { it -> it.state == WorkInfo.State.FAILED }

            if (failedWorker != null) {
                logger().info(TAG, "ObserverGetPolicyResult onChanged 1.")

                var errorStatus: SkyModels.ErrorResponse? = null
                // The first job whose output carries an apply-policy error message supplies the
                // code and text. Without one, a generic failure text is stored in enrollResultMsg
                // and shown.
                for (status in statusList) {
                    val dataApplyPlicyFailed = status.outputData

                    if (dataApplyPlicyFailed.getString(WorkerHelper.KEY_APPLY_POLICY_ERROR_MSG) != null) {
                        errorStatus = SkyModels.ErrorResponse(
                            dataApplyPlicyFailed.getString(WorkerHelper.KEY_APPLY_POLICY_ERROR_CODE),
                            dataApplyPlicyFailed.getString(WorkerHelper.KEY_APPLY_POLICY_ERROR_MSG)
                        )
                        break
                    }
                }

                if (errorStatus != null) {
                    displayErrorMessage(errorStatus)
                } else {
                    enrollResultMsg = getString(R.string.SIGN_IN_FAILED_RESPONSE_ERROR);
                    displayErrorMessage(enrollResultMsg!!)
                }

                // The upload sends whatever code and message stand now; when a worker error was
                // shown, enrollResultMsg is still null.
                UploadEnrollResultWorker.enque(enrollResultCode, enrollResultMsg)

                return
            }

            if (statusApplyPolicy?.state == WorkInfo.State.SUCCEEDED) {
                logger().info(TAG, "ObserverGetPolicyResult onChanged 2.")
            }

            if (statusUploadPolicy?.state == WorkInfo.State.SUCCEEDED) {
                logger().info(TAG, "ObserverGetPolicyResult statusUploadPolicy 3.")

                val data = statusApplyPolicy?.outputData
                // Example: an apply-policy output code of 1 sets enrollResultCode to 1 and shows
                // no dialog. A missing or different code (getInt defaults to -1) stores and shows
                // SIGN_IN_FAILED_RESPONSE_ERROR. The steps below run in both cases.
                if (data != null && data.getInt(WorkerHelper.KEY_APPLY_POLICY_ERROR_CODE, -1) == 1) {
                    enrollResultCode = 1
                } else {
                    enrollResultMsg = getString(R.string.SIGN_IN_FAILED_RESPONSE_ERROR)
                }

                if (enrollResultMsg != null) {
                    displayErrorMessage(enrollResultMsg!!)
                }

                // The managed account step runs only when com.android.vending is installed;
                // isAutoInstallFinished applies the same condition.
                if (Util.isAppInstalled("com.android.vending")) {
                    addAFWAccount()
                }

                UploadEnrollResultWorker.enque(enrollResultCode, enrollResultMsg)

                if (!autoInstallMonitoring) {
                    monitorAutoInstallStatus()
                }

                // If every watched job is already done, no further LiveData change may arrive, so
                // completion is checked at once here.
                if (isAutoInstallFinished()) {
                    requiredTaskDone()
                }
            }
        }
    }


    /**
     * Shared by every LiveData attached in monitorAutoInstallStatus. A change in any of them
     * rechecks the whole finish condition, not just the list that changed.
     */
    inner class ObserverAutoInstallMonitor() : Observer<List<WorkInfo>> {
        override fun onChanged(worksList: List<WorkInfo>?) {
            // An empty list, such as a tag with no jobs yet, is ignored.
            if (worksList!!.isEmpty()) {
                return
            }

            var finished = isAutoInstallFinished()

            logger().debug(TAG, "ObserverAutoInstallMonitor finished: " + finished)

            if (finished) {
                requiredTaskDone()
            }
        }
    }

    /**
     * Answers whether every job that sign-in waits for has left the busy states. It checks, in
     * order, the managed account, the app update check, each auto-install package, the Wi-Fi
     * config, the enroll result upload and the wallpaper, and each get() waits on its WorkManager
     * future on the calling thread. The managed account check also treats FAILED and CANCELLED as
     * unfinished, so it passes only when all its jobs succeeded.
     */
    private fun isAutoInstallFinished(): Boolean {
        logger().info(TAG, "isAutoInstallFinished signedFailed: " + signedFailed)
        if (signedFailed) {
            // Sign-in already failed, nothing left to wait for.
            return false
        }

        if (Util.isAppInstalled("com.android.vending")) {
            val addAFWWork = WorkManager.getInstance().getWorkInfosForUniqueWork(AddAFWAccountWorker.UNIQUE_WORK_NAME)
            val statuses = addAFWWork.get()
            if (afwChecking) {
                if (statuses?.any {
                        it.state == WorkInfo.State.BLOCKED
                            || it.state == WorkInfo.State.ENQUEUED
                            || it.state == WorkInfo.State.RUNNING
                            || it.state == WorkInfo.State.FAILED
                            || it.state == WorkInfo.State.CANCELLED
                    } == true) {
                    // Still busy, keep monitoring.
                    return false
                }
            }
        }
        logger().info(TAG, "isAutoInstallFinished 1")

        val checkupdateWork = WorkManager.getInstance().getWorkInfosForUniqueWork(CheckUpdateAppWorker.APK_CHECK_UPDATE_UNIQUE_NAME)
        val checkupdateStatuses = checkupdateWork.get()
        if (checkupdateStatuses?.any {
                it.state == WorkInfo.State.BLOCKED
                    || it.state == WorkInfo.State.ENQUEUED
                    || it.state == WorkInfo.State.RUNNING
            } == true) {
            // Still busy, keep monitoring.
            return false
        }
        logger().info(TAG, "isAutoInstallFinished 2")

        var installApps = MyApplication.autoInstallApps

        logger().debug(TAG, "installApps = " + installApps)

        // autoInstallApps is a semicolon list: with NAME for APK_INSTALLER_UNIQUE_NAME, "a;b"
        // gives the tags NAME:a and NAME:b. An empty string still splits into one element, giving
        // the tag "NAME:".
        for (pkg in installApps.split(";")) {
            var key = AppInstallerWorker.APK_INSTALLER_UNIQUE_NAME + ":" + pkg

            val installers = WorkManager.getInstance().getWorkInfosByTag(key)
            val instWorkersStatus = installers.get()

            if (instWorkersStatus?.any {
                    it.state == WorkInfo.State.BLOCKED
                        || it.state == WorkInfo.State.ENQUEUED
                        || it.state == WorkInfo.State.RUNNING
                } == true) {
                // Still busy, keep monitoring.
                return false
            }
        }

        logger().info(TAG, "isAutoInstallFinished 3")

        val getWifiConfig = WorkManager.getInstance().getWorkInfosForUniqueWork(GetWifiConfigWorker.UNIQUE_WORK_NAME)
        val getWifiWorkersStatus = getWifiConfig.get()

        if (getWifiWorkersStatus?.any {
                it.state == WorkInfo.State.BLOCKED
                    || it.state == WorkInfo.State.ENQUEUED
                    || it.state == WorkInfo.State.RUNNING
            } == true) {
            // Still busy, keep monitoring.
            return false
        }

        logger().info(TAG, "isAutoInstallFinished 4")

        if (afwChecking) {
            val uploadEnroll = WorkManager.getInstance().getWorkInfosForUniqueWork(UploadEnrollResultWorker.UNIQUE_WORK_NAME)
            val uploadWorkersStatus = uploadEnroll.get()

            if (uploadWorkersStatus?.any {
                    it.state == WorkInfo.State.BLOCKED
                        || it.state == WorkInfo.State.ENQUEUED
                        || it.state == WorkInfo.State.RUNNING
                } == true) {
                // Still busy, keep monitoring.
                return false
            }
        }
        logger().info(TAG, "isAutoInstallFinished 5")

        val getWallpaperWorkers = WorkManager.getInstance().getWorkInfosByTag(GetWallpaperWorker.WORK_TAG_NAME)
        val worksStatus = getWallpaperWorkers.get()

        if (worksStatus?.any {
                it.state == WorkInfo.State.BLOCKED
                    || it.state == WorkInfo.State.ENQUEUED
                    || it.state == WorkInfo.State.RUNNING

            } == true) {
            // Still busy, keep monitoring.
            return false
        }

        // mdm wallpaper is general optional
        val failStatus = worksStatus?.any {
            it.state == WorkInfo.State.FAILED
        }

        // A FAILED wallpaper job still counts as finished here; requiredTaskDone then reports it
        // as an error.
        if (failStatus == true) {
            return true
        }
        logger().info(TAG, "isAutoInstallFinished 6")

        return true
    }

    /**
     * Runs once per attempt after every watched job has finished. It detaches the monitor, then
     * fails the attempt on the first problem found, in this order: an EBInstallAppError package,
     * an installer download_error, a failed wallpaper job, a missing Wi-Fi certificate. The guard
     * is set before these checks, so a failed attempt does not run them again until attemptSignin
     * resets it.
     */
    private fun requiredTaskDone() {
        if (requiredTaskDone) {
            return
        }

        requiredTaskDone = true

        // The observers are removed while autoInstallApps still lists the packages, because their
        // tags are rebuilt from it; the list is cleared further down.
        removeMonitorAutoInstallStatus()

        logger().debug(TAG, "postEnrollReady")

        val installers = WorkManager.getInstance().getWorkInfosByTag(AppInstallerWorker.APK_INSTALLER_UNIQUE_NAME)

        if (!errorInstallApp.isNullOrEmpty()) {
            val msg = errorInstallApp + " install failed."
            displayErrorMessage(msg)
            return
        }

        var installApps = MyApplication.autoInstallApps

        logger().debug(TAG, "installApps = " + installApps)

        for (pkg in installApps.split(";")) {
            var key = AppInstallerWorker.APK_INSTALLER_UNIQUE_NAME + ":" + pkg

            val installers = WorkManager.getInstance().getWorkInfosByTag(key).get()

            for (workinfo in installers) {
                val outputData = workinfo.outputData
                // A non-zero download_error in any installer output sets signedFailed and names
                // the package, or "unknown app" when the output lacks one.
                val errorcode = outputData.getInt(FileDownloadWorker.download_error, 0)
                if (errorcode != 0) {
                    signedFailed = true
                    val msg =  workinfo.outputData.getString(FileDownloadWorker.package_name) ?: "unknown app"

                    displayErrorMessage(msg + " install failed.")
                    return
                }
            }
        }

        // Clearing the list and setting alreadyInstallApp record that auto-install is done.
        MyApplication.autoInstallApps = ""
        MyApplication.alreadyInstallApp = true

        val getWallpaperWorkers = WorkManager.getInstance().getWorkInfosByTag(GetWallpaperWorker.WORK_TAG_NAME)
        val worksStatus = getWallpaperWorkers.get()

        for (workinfo in worksStatus) {
            if (workinfo.state == WorkInfo.State.FAILED) {
                val msg = getString(R.string.error_download_wallpaper)
                displayErrorMessage(msg)
                return
            }
        }

        if (!MyApplication.getWifiCertificate) {
            displayErrorMessage("getWifiCertificate failed.")
            return
        }

        // The provisioning Wi-Fi is deleted off the main thread. The Config flag is set first, so
        // a second pass in the same attempt does not schedule the deletion again.
        if (!Config.info.provisionWifiDeleted) {
            Config.info.provisionWifiDeleted = true

            Observable.just("").subscribeOn(Schedulers.io())
                .subscribe {
                    ApplyPolicyWorker.deleteProvisionWifi()
                }
        }

        if (!MyApplication.getWifiCertificate) {
            displayErrorMessage("getWifiCertificate failed.")
            return
        }


        performPostEnrolledOperations()
    }

    /**
     * Attaches the one shared observer to every job list that isAutoInstallFinished checks, with
     * the application as lifecycle owner. removeMonitorAutoInstallStatus mirrors this set and has
     * to stay in step with it.
     */
    private fun monitorAutoInstallStatus() {

        if (autoInstallMonitoring) {
            return
        }

        logger().info(TAG, "monitorAutoInstallStatus")
        autoInstallMonitoring = true

        WorkManager.getInstance().getWorkInfosForUniqueWorkLiveData(CheckUpdateAppWorker.APK_CHECK_UPDATE_UNIQUE_NAME).observe(myApp, observer)

        var installApps = MyApplication.autoInstallApps

        logger().debug(TAG, "installApps = " + installApps)

        for (pkg in installApps.split(";")) {
            var key = AppInstallerWorker.APK_INSTALLER_UNIQUE_NAME + ":" + pkg

            WorkManager.getInstance().getWorkInfosByTagLiveData(key).observe(myApp, observer)
        }

        WorkManager.getInstance().getWorkInfosForUniqueWorkLiveData(GetWifiConfigWorker.UNIQUE_WORK_NAME).observe(myApp, observer)

        WorkManager.getInstance().getWorkInfosForUniqueWorkLiveData(UploadEnrollResultWorker.UNIQUE_WORK_NAME).observe(myApp, observer)

        WorkManager.getInstance().getWorkInfosForUniqueWorkLiveData(AddAFWAccountWorker.UNIQUE_WORK_NAME).observe(myApp, observer)

        WorkManager.getInstance().getWorkInfosByTagLiveData(GetWallpaperWorker.WORK_TAG_NAME).observe(myApp, observer)
    }

    /**
     * Detaches the shared observer from the same LiveData set, rebuilding the per-package tags
     * from autoInstallApps, so it must run before that list is cleared.
     */
    private fun removeMonitorAutoInstallStatus() {
        WorkManager.getInstance().getWorkInfosForUniqueWorkLiveData(CheckUpdateAppWorker.APK_CHECK_UPDATE_UNIQUE_NAME).removeObserver(observer)

        var installApps = MyApplication.autoInstallApps

        for (pkg in installApps.split(";")) {
            var key = AppInstallerWorker.APK_INSTALLER_UNIQUE_NAME + ":" + pkg

            WorkManager.getInstance().getWorkInfosByTagLiveData(key).removeObserver(observer)
        }

        WorkManager.getInstance().getWorkInfosForUniqueWorkLiveData(GetWifiConfigWorker.UNIQUE_WORK_NAME).removeObserver(observer)

        WorkManager.getInstance().getWorkInfosForUniqueWorkLiveData(UploadEnrollResultWorker.UNIQUE_WORK_NAME).removeObserver(observer)

        WorkManager.getInstance().getWorkInfosForUniqueWorkLiveData(AddAFWAccountWorker.UNIQUE_WORK_NAME).removeObserver(observer)

        WorkManager.getInstance().getWorkInfosByTagLiveData(GetWallpaperWorker.WORK_TAG_NAME).removeObserver(observer)
    }

    inner class ObserverAddAFWAccountResult() : Observer<List<WorkInfo>> {
        override fun onChanged(statusList: List<WorkInfo>?) {
        }
    }

    /**
     * Only records the package. The failure is reported when requiredTaskDone runs, and a later
     * event replaces an earlier one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onInstallAppError(ebInstallAppError: EBInstallAppError) {
        errorInstallApp = ebInstallAppError.pkgName
        logger().info(TAG, "install app failed: " + ebInstallAppError.pkgName)
    }

}
