/*
 * Sets up the device-management app when its process starts: onCreate calls initialize, which
 * moves preferences to device-protected storage, sets up Kotpref, picks the Config storage
 * provider and creates the logger. Only when the user is unlocked does it go on to configure push
 * hiding, WorkManager, one-time upgrade steps, downloads, broadcast listeners and location
 * tracking. The companion object holds the process-wide instance and logger0, which other code
 * reaches through getInstance, logger and applicationContext. isNormalBootInitialized limits the
 * full run to one per process; the early returns taken on a locked device leave it false, so a
 * later call can finish the work. Most listener setup runs only when the app is device owner.
 */
package zenvilor.com.skymdm

import android.accounts.Account
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.ActivityManager
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.content.AbstractThreadedSyncAdapter
import android.content.ComponentName
import android.content.ContentProviderClient
import android.content.Context
import android.content.IntentFilter
import android.content.SyncResult
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.util.Log

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager

import com.bumptech.glide.Glide
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import com.chibatching.kotpref.Kotpref
import com.chibatching.kotpref.gsonpref.gson
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.security.ProviderInstaller
import com.google.gson.Gson
import com.zalreto.kotpref.encrypt.support.SharedPrefCipherAdapter
import com.zalreto.kotpref.encrypt.support.cipherAdapter
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchConfiguration
import com.tonyodev.fetch2core.Downloader
import com.tonyodev.fetch2okhttp.OkHttpDownloader

import java.io.InputStream

import org.jetbrains.anko.devicePolicyManager
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.userManager
import org.slf4j.Logger
import org.slf4j.LoggerFactory

import zenvilor.com.skymdm.common.PlatformHelper
import zenvilor.com.skymdm.common.ResetPasswordUtil
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.provision.PostProvisioningTask
import zenvilor.com.skymdm.skyserver.AppInstallManager
import zenvilor.com.skymdm.skyserver.Config
import zenvilor.com.skymdm.skyserver.LocationService
import zenvilor.com.skymdm.skyserver.SkyApiService
import zenvilor.com.skymdm.skyserver.workers.AppInstallerWorker
import zenvilor.com.skymdm.skyserver.workers.CheckDatabaseSizeWorker
import zenvilor.com.skymdm.skyserver.workers.CheckDeviceStatusWorker
import zenvilor.com.skymdm.skyserver.workers.GetPolicyWorker
import zenvilor.com.skymdm.skyserver.workers.UploadCommandExecResultWorker
import zenvilor.com.skymdm.skyserver.workers.UploadDeviceEventWorker
import zenvilor.com.skymdm.skyserver.workers.UploadFcmTokenWorker
import zenvilor.com.skymdm.skyserver.workers.UploadLocationWorker

class MyApplication : Application(), LifecycleOwner {

    /**
     * Created only inside initialize, after the unlock checks pass, so getLifecycle must not be
     * called before initialize has reached that step.
     */
    private lateinit var lifecycleRegistry: LifecycleRegistry

    companion object {
        const val TAG = "skyemm:"

        /**
         * The trailing "{}" makes this an slf4j format string: logger0 calls pass it first, and
         * the message fills the placeholder, giving output such as "skyemm:MyApp-->configAdamPush:
         * q1". Log.d calls use the same text as a plain tag.
         */
        private val TAG_APP = TAG + "MyApp-->{}"

        /**
         * Set in the init block when the object is built, so it is non-null before onCreate runs.
         * applicationContext() dereferences it with !!, and it also needs the framework to have
         * attached the base context.
         */
        @JvmField var instance: MyApplication? = null

        /**
         * Assigned only in initialize, on the locked path or the normal path, so logger() throws
         * if it is called before initialize has run that far.
         */
        lateinit var logger0: Logger

        var autoInstallApps = ""
        var alreadyInstallApp = true
        /**
         * Captured once, when the class is first initialized.
         */
        val createApplicationTime = System.currentTimeMillis()
        var getWifiCertificate = true

        fun getInstance(): MyApplication? {
            return instance
        }

        fun logger(): Logger {
            return logger0
        }

        fun applicationContext(): Context {
            return getInstance()!!.applicationContext
        }
    }

    /**
     * Turns true only after the storage, logger and unlock checks have passed; it is the guard
     * that makes initialize return at once on later calls.
     */
    var isNormalBootInitialized = false
        private set

    private var mBTReceiver: BTStateReceiver? = null
    private var mWifiReceiver: WifiStateReceiver? = null

    init {
        Log.d(TAG_APP, "init application")
        instance = this
    }

    /**
     * Built on first access, from the companion's application context.
     */
    val appInstallManager: AppInstallManager by lazy {
        AppInstallManager(MyApplication.applicationContext())
    }

    @SuppressLint("MissingPermission")
    private fun checkDeviceState() {
        // Only a device owner may switch the radios, so other modes keep whatever Wi-Fi and
        // Bluetooth state the user has set.
        if (!Util.isDeviceOwner(this)) {
            return
        }
        Util.setWifiEnabled(Config.info.wifiState)
        Util.setBluetoothEnabled(Config.info.bluetoothState)
    }

    /**
     * A null context counts as the main process, so callers go on as usual; otherwise a process
     * counts only when both its name and its pid match this one.
     */
    private fun checkMainProcess(context: Context?): Boolean {
        if (context == null) {
            return true
        }

        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val pid = android.os.Process.myPid()
        for (appProcess in activityManager.runningAppProcesses) {
            // Only the process named exactly "zenvilor.com.skymdm" with this pid counts as main;
            // every other process of the app returns false.
            if ("zenvilor.com.skymdm" == appProcess.processName && pid == appProcess.pid) {
                return true
            }
        }
        return false
    }

    @TargetApi(Build.VERSION_CODES.N)
    private fun directBootMigration() {
        Log.d(TAG + "directBoot", "directBootMigration")
        // The annotation does not guard the call, so this runtime check is what keeps the N-only
        // storage APIs below from running on older releases.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return
        }

        val storageInfo = Config.directBootStorageInfo

        // The flag persists, so once a move has been recorded this method does nothing on later
        // starts.
        if (storageInfo.isMigrated) {
            Log.d(TAG + "directBoot", "already isMigrated ... quit")
            return
        }

        // The credential-encrypted preferences cannot be read before the first unlock, so the move
        // waits until the user has unlocked.
        if (!userManager.isUserUnlocked) {
            Log.d(TAG + "directBoot", "user is locked ... quit")
            return
        }

        // Moves the Config.PREF_FILE_NAME preferences file from credential storage into
        // device-protected storage, which can be read during direct boot; false means the move did
        // not succeed.
        val migrated: Boolean =
            applicationContext.createDeviceProtectedStorageContext().moveSharedPreferencesFrom(
                applicationContext,
                Config.PREF_FILE_NAME
            )

        // The flag is set whatever the result, so the move is tried only once, on the first start
        // that finds the user unlocked.
        storageInfo.isMigrated = true

        Log.d(TAG + "directBoot", "moveSharedPreferencesFrom: migrated: $migrated")
    }

    private fun getOkHttpDownloader(): OkHttpDownloader {
        // Downloads go through the same OkHttp client factory that SkyApiService uses, with
        // Fetch's parallel downloader type.
        return OkHttpDownloader(SkyApiService.createHttpClientWithSelfSignedHostVerified(), Downloader.FileDownloaderType.PARALLEL)
    }

    private fun initBTStateListener() {
        if (!Util.isDeviceOwner(this)) {
            return
        }
        // The null check means the receiver is registered at most once per process, however often
        // initialize reaches this point.
        if (null == mBTReceiver) {
            mBTReceiver = BTStateReceiver()
            val filter = IntentFilter()
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED) //绑定状态
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED)  //连接状态
            registerReceiver(mBTReceiver, filter)
        }
    }

    // 摄像头监听数据
    private var cameraReceiver: CameraReceiver? = null
    /**
     * Unlike the other listeners, this one is not limited to device owner mode.
     */
    private fun initCameraListener() {
        if (null == cameraReceiver) {
            cameraReceiver = CameraReceiver()
            val filter = IntentFilter("android.hardware.action.NEW_PICTURE")
            filter.addAction("android.hardware.action.NEW_VIDEO")
            filter.priority = IntentFilter.SYSTEM_HIGH_PRIORITY
            try {
                // These camera broadcasts carry a typed content URI, and an intent with a MIME
                // type only matches a filter that declares that type. If addDataType throws, the
                // filter is still registered, but without types.
                filter.addDataType("image/*") //设置接收数据的类型
                filter.addDataType("video/*") //设置接收数据的类型
            } catch (e: IntentFilter.MalformedMimeTypeException) {
                e.printStackTrace()
            }
            registerReceiver(cameraReceiver, filter)
        }
    }

    private fun initWifiStateListener() {
        if (!Util.isDeviceOwner(this)) {
            return
        }
        if (null == mWifiReceiver) {
            mWifiReceiver = WifiStateReceiver()
            val filter = IntentFilter()
            // Every connectivity change reaches WifiStateReceiver; the filter does not narrow it
            // to Wi-Fi.
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
            registerReceiver(mWifiReceiver, filter)
        }
    }

    /**
     * Marks adamPushConfigured once the target package has been dealt with, so later calls return
     * early. Every path that does not set the flag leaves it open for the next call to try again.
     */
    fun configAdamPush(inProvisioning: Boolean = false) {
        logger0.info(
            TAG_APP, "configAdamPush: inProvisioning: " + inProvisioning +
                    ", enrolled: " + Config.info.isEnrolled + " adamPushEnabled: " + Config.info.adamPushEnabled +
                    ", adamPushConfigured " + Config.info.adamPushConfigured + Util.getCurrentUserInfo()
        )

        // Runs only for an enrolled device, or during provisioning when the caller passes true.
        if (!Config.info.isEnrolled && !inProvisioning) {
            logger0.info(TAG_APP, "configAdamPush: q1")
            return
        }

        if (Config.info.adamPushConfigured) {
            logger0.info(TAG_APP, "configAdamPush: q2")
            return
        }

        // Device owner path: for one app package the flag is set without hiding anything. When
        // adamPushEnabled is set, the package is left visible and the flag is set. Otherwise the
        // package is hidden, and the flag is set only if hiding succeeds.
        if (Util.isDeviceOwner(this)) {
            if (packageName == "com.zenvilor.tphone") {
                logger0.info(TAG_APP, "configAdamPush: Do: tphone-lite q3")
                Config.info.adamPushConfigured = true
                return
            }

            if (Config.info.adamPushEnabled) {
                //直接启用
                logger0.info(TAG_APP, "configAdamPush: q4")
                Config.info.adamPushConfigured = true
                return
            }

            val setApplicationHideResult = devicePolicyManager.setApplicationHidden(
                DeviceAdminReceiver.getComponentName(applicationContext),
                "com.zenvilor.adam", true
            )
            logger0.info(TAG_APP, "configAdamPush: Do A: $setApplicationHideResult")

            if (setApplicationHideResult) {
                Config.info.adamPushConfigured = true
            }
        } else if (Util.isProfileOwner(this)) {
            // Profile owner path: the package is hidden only if it is installed, and any exception
            // is logged, not thrown. A missing package or a failed hide leaves the flag false.
            var setApplicationHideResult = false
            val componentName = DeviceAdminReceiver.getComponentName(applicationContext)

            try {
                val adamExists = Util.isAppInstalled("com.zenvilor.adam")
                if (adamExists) {
                    setApplicationHideResult =
                        devicePolicyManager.setApplicationHidden(
                            componentName,
                            "com.zenvilor.adam",
                            true
                        )
                } else {
                    logger0.info(TAG_APP, "adam not found")
                }
            } catch (e: Exception) {
                logger0.info(TAG_APP, "setApplicationHidden exception: " + e.message)
            }

            logger0.info(TAG_APP, "configAdamPush: Work: $setApplicationHideResult")
            if (setApplicationHideResult) {
                Config.info.adamPushConfigured = true
            }
        } else {
            logger0.info(TAG_APP, "configAdamPush: not device admin")
        }

    }

    fun glideReplaceConnect() {
        val serverCaEnc = Config.info.serverCa_enc
        // With no stored server CA, Glide keeps its default network stack.
        if (serverCaEnc.isNullOrEmpty()) {
            logger0.debug(TAG + "-->{}", Util.getCurrentUserInfo() + " glideReplaceConnect skip.")
            return
        }

        val okHttpClient =
            SkyApiService.createHttpClientWithSelfSignedHostVerified()

        // Replaces Glide's GlideUrl-to-InputStream loader, so image loads use the client built by
        // SkyApiService instead of Glide's default connection.
        Glide.get(applicationContext).registry.replace(GlideUrl::class.java, InputStream::class.java,
            OkHttpUrlLoader.Factory(okHttpClient)
        )
    }

    val REQUEST_CHECK_SETTINGS = 1

    private var gpsLocationReceiver: GpsLocationReceiver? = null
    private fun initGpsListener() {
        // Only a device owner listens for location provider changes.
        if (!Util.isDeviceOwner(applicationContext)) {
            return
        }
        if (null == gpsLocationReceiver) {
            gpsLocationReceiver = GpsLocationReceiver()
            val filter = IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION)
            filter.addAction("android.intent.action.PROVIDER_CHANGED")
            registerReceiver(gpsLocationReceiver, filter)
        }
    }

    fun initFetchDownloader() {
        val serverCaEnc = Config.info.serverCa_enc
        // Like glideReplaceConnect, this is skipped until a server CA has been stored.
        if (serverCaEnc.isNullOrEmpty()) {
            logger0.debug(TAG + "-->{}", Util.getCurrentUserInfo() + " initFetchDownloader skip.")
            return
        }

        // At most one download runs at a time, with up to two automatic retries, and a download
        // resumes when the network comes back.
        val fetchConfiguration = FetchConfiguration.Builder(this)
            .enableRetryOnNetworkGain(true)
            .setDownloadConcurrentLimit(1)
            .setAutoRetryMaxAttempts(2)
            .setHttpDownloader(getOkHttpDownloader())
            .build()

        // Must come before getDefaultInstance below, so that the default instance is built with
        // this configuration.
        Fetch.setDefaultInstanceConfiguration(fetchConfiguration)

        var hasPendingDownloadJob = false

        val infosList =
            WorkManager.getInstance().getWorkInfosByTagLiveData(AppInstallerWorker.APK_INSTALLER_UNIQUE_NAME)
        // The LiveData is read without an observer, so it may hold no value yet; isNullOrEmpty
        // covers that case.
        val workInfos = infosList.value
        if (!workInfos.isNullOrEmpty()) {
            for (info in workInfos) {
                if (info.state == WorkInfo.State.BLOCKED || info.state == WorkInfo.State.ENQUEUED || info.state == WorkInfo.State.RUNNING) {
                    hasPendingDownloadJob = true
                    break
                }
            }
        }

        // Removing the listener before adding it means repeated calls leave exactly one
        // registration.
        Fetch.getDefaultInstance().removeListener(AppInstallManager.fetchListener)
        Fetch.getDefaultInstance().addListener(AppInstallManager.fetchListener)

        logger0.debug(TAG + "-->{}", "hasPendingDownloadJob: " + hasPendingDownloadJob)
    }

    /**
     * Runs only for a device owner with locationTracking on. When the GPS state differs from
     * gpsDefaultState, each branch calls openGPS(false) before tracking starts.
     */
    fun initLocationTrack() {
        if (!Util.isDeviceOwner(applicationContext)) {
            return
        }

        if (!Config.info.locationTracking) {
            return
        }

        // Default tracking starts continuous tracking with the configured time and distance, adds
        // timed tracking if locationOnTimeTracking is set, and schedules periodic uploads. The
        // other branch only starts timed tracking and schedules no uploads.
        if (Config.info.locationDefaultTracking) {
            if (Config.info.gpsDefaultState == LocationService.checkGPS()) {
                LocationService.startTrack(
                    Config.info.locationTrackTime, Config.info.locationTrackDistance
                )
                if (Config.info.locationOnTimeTracking) {
                    LocationService.onTimeTrack(1000L, 0.0f, 60L)
                }
            } else {
                LocationService.openGPS(false)
                LocationService.startTrack(
                    Config.info.locationTrackTime,
                    Config.info.locationTrackDistance
                )
                if (Config.info.locationOnTimeTracking) {
                    LocationService.onTimeTrack(1000L, 0.0f, 60L)
                }
            }

            UploadLocationWorker.enquePeriodUploadLocation(Config.info.locationUploadPeriod)
        } else {
            if (Config.info.gpsDefaultState == LocationService.checkGPS()) {
                LocationService.onTimeTrack(1000L, 0.0f, 60L)
            } else {
                LocationService.openGPS(false)
                LocationService.onTimeTrack(1000L, 0.0f, 60L)
            }
        }
    }

    private var workManagerInitialized = false

    fun initWorkManager() {
        // WorkManager keeps its data in credential storage, so it is not set up while the user is
        // locked.
        if (!Util.isUserUnlocked()) {
            Log.d(TAG_APP, "initWorkManager device is locked ...quit")
            return
        }

        // The flag keeps the manual WorkManager.initialize call to one per process.
        // WorkManager.getInstance calls in initialize depend on this having run first.
        if (!workManagerInitialized) {
            val configuration =
                Configuration.Builder().setMinimumLoggingLevel(android.util.Log.INFO).build()

            WorkManager.initialize(this, configuration)

            workManagerInitialized = true
        }
    }

    /**
     * Synchronized, so concurrent callers run one at a time and only the first to get past the
     * flag does the work. A locked-device return leaves the flag false, so the steps run again on
     * the next call.
     */
    @Synchronized
    fun initialize() {
        Log.d(TAG_APP, "initialize " + Util.getCurrentUserInfo() + " isNormalBootInitialized: " + isNormalBootInitialized)

        if (isNormalBootInitialized) {
            return
        }

        // Runs on its own thread and is not waited for. It sits before every return, so each call
        // that gets past the flag starts a new thread, even on a locked device.
        Thread {
            Log.d(TAG_APP, "PlatformHelper.getService A, thread: " + Thread.currentThread().name)
            PlatformHelper.getService()
            Log.d(TAG_APP, "PlatformHelper.getService B, thread: " + Thread.currentThread().name)
        }.start()

        // Must run before the isMigrated read below, so the choice of storage provider reflects a
        // move made on this start.
        directBootMigration()

        Kotpref.init(applicationContext)
        Kotpref.gson = Gson()
        Kotpref.cipherAdapter = SharedPrefCipherAdapter(applicationContext)

        val migrated = Config.directBootStorageInfo.isMigrated
        Log.d(TAG_APP, "Kotpref init : $migrated")

        // Example: on a locked device after an earlier move, the device-encrypted provider is
        // used. Unlocked and not yet moved, the credential-encrypted one is used. Locked and not
        // moved, nothing readable exists, so only a fixed "logback" logger is set up before
        // returning.
        if (migrated) {
            Config.setInfo(Config.InfoModel(Config.DeviceEncryptedPreferencesProvider))
        } else if (Util.isUserUnlocked()) {
            Config.setInfo(Config.InfoModel(Config.CredentialEncryptedPreferencesProvider))
        } else {
            logger0 = LoggerFactory.getLogger("logback")
            logger0.info(TAG_APP, "initialized device is locked but not migrated yet ... quit")
            return
        }

        // If reading logConfig throws, the logger falls back to LOG_CONSOLE.
        var logConfigFile = Config.info.LOG_CONSOLE
        try {
            logConfigFile = Config.info.logConfig
        } catch (e: Exception) {
            e.printStackTrace()
        }

        logger0 = LoggerFactory.getLogger(logConfigFile)

        // Device-protected storage can let the steps above run while locked, but the rest needs
        // the user unlocked, and returning here leaves the flag false.
        if (!Util.isUserUnlocked()) {
            logger0.info(TAG_APP, "initialize device is locked, work manager not supported...quit")
            return
        }

        configAdamPush()

        // Set before the remaining steps, so an exception further down does not cause a rerun on
        // the next call.
        isNormalBootInitialized = true

        val isInMainThread = Looper.myLooper() == Looper.getMainLooper()
        // The registry is always created on the main thread. Off the main thread the creation is
        // posted, so it may not exist yet when initialize returns.
        if (isInMainThread) {
            lifecycleRegistry = LifecycleRegistry(this)
            lifecycleRegistry.currentState = Lifecycle.State.STARTED
        } else {
            runOnUiThread {
                logger0.info(TAG_APP, "initialize runOnUiThread")
                lifecycleRegistry = LifecycleRegistry(instance!!)
                lifecycleRegistry.currentState = Lifecycle.State.STARTED
            }
        }

        initWorkManager()

        var currentVersion = Config.info.currentVersion
        // A stored version of zero or less is treated as a fresh install: the sign-in component is
        // enabled and the version is stamped at once. Example: 0 becomes 10503, so the upgrade
        // block below is skipped.
        if (currentVersion <= 0) {
            logger0.info(
                TAG_APP, "MyApplication initialize" +
                        " version0: " + currentVersion +
                        ", version1: " + 10503 + " enrollFullComplete: " + Config.info.enrollFullComplete +
                        ", isEnrolled: " + Config.info.isEnrolled
            )

            PostProvisioningTask.enableSignInV2Comp()

            Config.info.currentVersion = 10503
            currentVersion = 10503
        }

        // skip other process where push message receive
        if (!checkMainProcess(applicationContext)) {
            // Other processes of the app stop here, after storage, logger, WorkManager and the
            // version stamp, without running the upgrade steps, downloads or listeners.
            logger0.info(
                TAG_APP, "MyApplication:remote initialize" +
                        " currentVersion: " + currentVersion +
                        ", isEnrolled: " + Config.info.isEnrolled + " finished"
            )
            return
        }

        val fcmToken = Config.info.fcmToken
        // A token is requested only when none is stored.
        if (fcmToken.isNullOrEmpty()) {
            UploadFcmTokenWorker.getFcmToken(false)
        }

        logger0.info(
            TAG_APP, "MyApplication initialize" +
                    " version0: " + currentVersion +
                    ", version1: " + 10503 + " enrollFullComplete: " + Config.info.enrollFullComplete +
                    ", isEnrolled: " + Config.info.isEnrolled
        )

        // Upgrade block. It stamps the version only at its end, so if a step throws before that,
        // the next start runs the whole block again.
        if (10503 != currentVersion) {
            val pm = packageManager
            val componentName = ComponentName(applicationContext, "zenvilor.com.skymdm.MainInLaunchActivity")

            pm.getComponentEnabledSetting(componentName)

            try {
                // run time grant permissions
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                  val task = PostProvisioningTask(applicationContext)
                  task.autoGrantPermissions()
                  // Grant failures are only logged, and the catch below keeps a failure here from
                  // stopping the rest of the upgrade.
                  if (!task.isAllPermissionGrantedForDpc) {
                    logger0.info(
                      TAG_APP,
                      "runtime permissions not been granted after version upgraded."
                    )
                  }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            Util.customNearByState(false)


            var hasInstallDpc = false
            // get() waits for the query result on the calling thread. Any install work for this
            // unique name that is still blocked, enqueued or running is cancelled below.
            val workInfos = WorkManager.getInstance().getWorkInfosForUniqueWork(
                AppInstallerWorker.DPC_SELF_INSTALLER_UNIQUE_NAME
            ).get()
            if (!workInfos.isNullOrEmpty()) {
                for (workInfo in workInfos) {
                    if (workInfo.state == WorkInfo.State.BLOCKED || workInfo.state == WorkInfo.State.ENQUEUED || workInfo.state == WorkInfo.State.RUNNING) {
                        hasInstallDpc = true
                        break
                    }
                }
            }

            logger0.info(
                TAG_APP, "MyApplication hasInstallDpc: $hasInstallDpc, msgId: " + Config.info.cmdMsgInstallDPC.isNullOrEmpty() +
                        ", enrollFullComplete: " + Config.info.enrollFullComplete + ", isDo: " + Util.isDeviceOwner(applicationContext)
            )

            if (hasInstallDpc) {
                WorkManager.getInstance().cancelUniqueWork(AppInstallerWorker.DPC_SELF_INSTALLER_UNIQUE_NAME)
            }

            // The saved command id is reported as a success and then cleared, so the result is
            // sent only once.
            if (!Config.info.cmdMsgInstallDPC.isNullOrEmpty()) {
                UploadCommandExecResultWorker.enque(
                    Config.info.cmdMsgInstallDPC,
                    UploadCommandExecResultWorker.STATUS_SUCCESS,
                    ""
                )
                Config.info.cmdMsgInstallDPC = ""
            }

            if (Util.isDeviceOwner(applicationContext) && !Config.info.enrollFullComplete) {
                // Example: a device owner not yet fully enrolled with stored version 410600 is
                // marked enrollFullComplete. With 420000 it is set to auto-connect and the sign-in
                // activity is opened instead.
                if (currentVersion in 410001..410659) {
                    logger0.info(TAG_APP, "previous version check: $currentVersion")
                    Config.info.enrollFullComplete = true
                } else {
                    Config.info.autoConnect = true
                    Util.startSignInActivity()
                }
            }

            // An enrolled device refreshes its policy and uploads a device event; a device owner
            // also queues a status check.
            if (Config.info.isEnrolled) {
                GetPolicyWorker.enqueUpdate()

                // update device status
                UploadDeviceEventWorker.enque()

                if (devicePolicyManager.isDeviceOwnerApp(packageName)) {
                    CheckDeviceStatusWorker.enque()
                }
            }

            Config.info.currentVersion = 10503
        }

        // A device owner on Android O or later gets a reset-password token created when none is
        // stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && devicePolicyManager.isDeviceOwnerApp(
                packageName
            ) && Config.info.resetPwdToken.isEmpty()
        ) {
            ResetPasswordUtil.createNewPasswordToken()
        }

        // These steps run on every main-process start, not only after an upgrade; each helper
        // applies its own device-owner or configuration checks.
        initFetchDownloader()

        initBTStateListener()

        initWifiStateListener()

        checkDeviceState()

        initLocationTrack()

        initCameraListener()

        initGpsListener()

        CheckDatabaseSizeWorker.enqueCheckSize()

        logger0.debug(TAG_APP, "MyApplication initialize finished")

        SyncAdapter(applicationContext)
    }

    /**
     * Each sync updates the security provider through ProviderInstaller. A repairable error shows
     * the Play services notification and counts as an I/O error, which SyncResult treats as soft.
     * An unavailable provider counts as an auth error, which it treats as hard.
     */
    class SyncAdapter(context: Context) : AbstractThreadedSyncAdapter(context, true) {
        override fun onPerformSync(
            account: Account, extras: Bundle,
            authority: String,
            provider: ContentProviderClient,
            syncResult: SyncResult
        ) {
            try {
                ProviderInstaller.installIfNeeded(context)
            } catch (e: GooglePlayServicesRepairableException) {

                // Indicates that Google Play services is out of date, disabled, etc.

                // Prompt the user to install/update/enable Google Play services.
                GoogleApiAvailability.getInstance()
                    .showErrorNotification(context, e.connectionStatusCode)
                syncResult.stats.numIoExceptions++
            } catch (e: GooglePlayServicesNotAvailableException) {
                // Indicates a non-recoverable error; the ProviderInstaller is not able
                // to install an up-to-date Provider.

                syncResult.stats.numAuthExceptions++
            }
        }
    }

    override fun onCreate() {
        super.onCreate()

        Log.d(TAG_APP, "onCreate")

        // onCreate runs on the main thread, so on this path the registry is created directly
        // rather than posted.
        initialize()
    }

    override fun getLifecycle(): Lifecycle {
        // Requires lifecycleRegistry to have been set by initialize; before that, reading the
        // lateinit field throws.
        return lifecycleRegistry
    }
}
