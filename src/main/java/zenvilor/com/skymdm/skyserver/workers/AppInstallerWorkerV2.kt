/*
 * Installs a downloaded APK through a PackageInstaller session as a WorkManager job, and hands the
 * outcome on as output data to a chained result-upload job. The companion's enque picks a unique
 * work name and policy per package or per command. It refuses a self-update at or below the
 * current version, and appends an upload worker when a command message id is present. doWork reads
 * the serialized app row and download, then waits on a process-wide flag so installs in this
 * process run one after another. It registers a receiver for this worker's own status action,
 * commits the session, then blocks until the receiver's finishTask marks the result final. The
 * receiver and doWork share installResult, installedPackageName and installFailMsg, while the
 * static lock flag is cleared by finishTask or on the failure paths.
 */
package zenvilor.com.skymdm.skyserver.workers

import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.google.gson.Gson
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.database.DownloadInfo

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

import org.jetbrains.anko.devicePolicyManager
import org.jetbrains.anko.runOnUiThread

import zenvilor.com.skymdm.DeviceAdminReceiver
import zenvilor.com.skymdm.InHouseAppActivity
import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.R
import zenvilor.com.skymdm.common.Util.getCurrentUserInfo
import zenvilor.com.skymdm.common.Util.getlogger
import zenvilor.com.skymdm.db.PendingInstallAppTable
import zenvilor.com.skymdm.db.SkyDatabase
import zenvilor.com.skymdm.skyserver.Config

class AppInstallerWorkerV2(ctx: Context, params: WorkerParameters) :
    Worker(ctx, params) {
    companion object {
        private val TAG = MyApplication.TAG + "MyAppInstallerWorkerV2-->{}"
        private val TAG_INSTALL = MyApplication.TAG + "MyAppInstallerWorkerInstall-->{}"

        /**
         * Process-wide flag that is true from the moment a worker takes its turn until its session
         * reaches a final status. It is set in doWork under the class monitor, and cleared by
         * finishTask, the retry cap or the exception path. It is volatile so the waiting loop sees
         * a clear made on the receiver thread.
         */
        @Volatile
        private var lock = false

        /**
         * A null download stores id -1 and error 0, and Gson writes the object as JSON null, which
         * doWork reads back as no download. Example: another package without a command id is
         * queued under the package-keyed name with REPLACE, while the same package with command id
         * m1 is queued under the m1-keyed name with KEEP.
         */
        fun enque(app: PendingInstallAppTable, download: Download?) {
            val pkgName = app.pkgName
            val cmdMessageId = app.cmdMessageId

            val constraints = androidx.work.Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val dataBuilder = androidx.work.Data.Builder()
            dataBuilder.putInt(FileDownloadWorker.download_id, download?.id ?: -1)
            dataBuilder.putInt(FileDownloadWorker.download_error, download?.error?.value ?: 0)
            dataBuilder.putString(CheckUpdateAppWorkerV2.KEY_APP_OBJECT, Gson().toJson(app))
            dataBuilder.putString(CheckUpdateAppWorkerV2.KEY_DOWNLOAD_OBJECT, Gson().toJson(download))
            if (!cmdMessageId.isNullOrEmpty()) {
                dataBuilder.putString(UploadCommandExecResultWorker.KEY_MSG_ID, cmdMessageId)
            }
            if (!pkgName.isNullOrEmpty()) {
                dataBuilder.putString(CheckUpdateAppWorkerV2.KEY_PACKAGE_NAME, pkgName)
            }

            val inputData = dataBuilder.build()
            val installerRequest = OneTimeWorkRequest.Builder(AppInstallerWorkerV2::class.java)
                .setInputData(inputData).build()

            // These defaults survive only in part: the self-package branch either returns or
            // switches to REPLACE, so KEEP is used only for other packages that come with a
            // command id.
            var uniqueWorkName = AppInstallerWorker.DPC_SELF_INSTALLER_UNIQUE_NAME
            var existingWorkPolicy: ExistingWorkPolicy = ExistingWorkPolicy.KEEP

            // A null pkgName never equals the app's package, so it takes the else branch and ends
            // up in a name ending in ":null" or in the message id.
            if (MyApplication.applicationContext().packageName == pkgName) {
                // Any self-update whose version code is at or below this fixed floor is refused
                // before the current version is even compared, and a command, if present, is
                // reported as failed.
                if (app.versionCode <= 10503) {
                    if (!cmdMessageId.isNullOrEmpty()) {
                        UploadCommandExecResultWorker.enque(
                            cmdMessageId,
                            UploadCommandExecResultWorker.STATUS_FAIL,
                            "the same or below current DPC version and not install"
                        )
                    }
                    return
                }
                if (cmdMessageId.isNullOrEmpty()) {
                    existingWorkPolicy = ExistingWorkPolicy.REPLACE
                    // Cancels any queued or running self-install under the same name, so only the
                    // newest request for this app's own package remains.
                    WorkManager.getInstance().cancelUniqueWork(uniqueWorkName)
                    getlogger().debug(TAG, "installDPC replace and cancelUniqueWork")
                } else {
                    // With a command, only a strictly newer version replaces the current one; for
                    // example, currentVersion 10600 with versionCode 10600 is reported as failed
                    // and dropped.
                    if (Config.info.currentVersion < app.versionCode) {
                        existingWorkPolicy = ExistingWorkPolicy.REPLACE
                        WorkManager.getInstance().cancelUniqueWork(uniqueWorkName)
                        getlogger().debug(TAG, "installDPC replace and cancelUniqueWork")
                    } else {
                        UploadCommandExecResultWorker.enque(
                            cmdMessageId,
                            UploadCommandExecResultWorker.STATUS_FAIL,
                            "the same or below current DPC version and not install"
                        )
                        getlogger().info(
                            TAG,
                            "the same or below current DPC version: ${app.versionCode} and cancel install"
                        )
                        return
                    }
                }
            } else {
                if(cmdMessageId.isNullOrEmpty()){
                    // Without a command id the work is keyed by package, so a later request for
                    // the same package replaces an earlier queued one.
                    uniqueWorkName = "${AppInstallerWorker.APK_INSTALLER_UNIQUE_NAME}:$pkgName"
                    existingWorkPolicy = ExistingWorkPolicy.REPLACE
                    WorkManager.getInstance().cancelUniqueWork(uniqueWorkName)
                    getlogger().debug(TAG, "install $pkgName replace and cancelUniqueWork")
                }else{
                    // With a command id the work is keyed per command and kept with KEEP, so
                    // re-enqueuing the same command while it is pending starts no second install,
                    // while different commands for one package run separately.
                    uniqueWorkName = "${AppInstallerWorker.APK_INSTALLER_UNIQUE_NAME}:$cmdMessageId"
                }
            }

            var continuation = WorkManager.getInstance().beginUniqueWork(
                uniqueWorkName,
                existingWorkPolicy,
                installerRequest
            )

            // WorkManager runs a chained request only after its parent succeeds and passes the
            // parent's output data on to it. That is why doWork returns success even for failed
            // installs that carry a command id, so the upload still reports the outcome.
            if(!cmdMessageId.isNullOrEmpty()) {
                // 然后再追加一个非唯一工作，这个工作要处理uploading res
                val uploadResultRequest = OneTimeWorkRequest.Builder(UploadCommandExecResultWorker::class.java)
                    .setInputData(inputData)
                    .setConstraints(constraints) // 一定要联网
                    .build()
                // Only the upload step needs the network; the install step runs without
                // constraints.
                continuation = continuation.then(uploadResultRequest)
            }
            continuation.enqueue()
            getlogger().debug(TAG, "enque finished.")
        }

        /**
         * Posts a process-local broadcast; a null name is logged as "unknown" and left out of the
         * intent, and progress is sent as given.
         */
        fun sendAppInstallProgressBroadcast(
            appName: String?,
            packageName: String?,
            progress: Int
        ) {
            getlogger().debug(
                TAG_INSTALL,
                String.format(
                    "sendAppInstallProgressBroadcast appName:%s, packageName:%s, progress:%d",
                    appName ?: "unknown",
                    packageName ?: "unknown",
                    progress
                )
            )

            val localBroadcastManager =
                LocalBroadcastManager.getInstance(MyApplication.applicationContext())
            val intent = Intent("zenvilor.com.skymdm.INSTALL_PROGRESS")
            packageName?.run { intent.putExtra("packagename", packageName) }
            appName?.run { intent.putExtra("appname", appName) }
            intent.putExtra("progress", progress)
            localBroadcastManager.sendBroadcast(intent)
        }

        /**
         * Every argument is optional, so callers pass only what they know; a formatting or logging
         * error is printed and does not stop the broadcast.
         */
        fun sendAppInstalledFailedBroadcast(
            appName: String? = null,
            packageName: String? = null,
            messageResId: Int? = null,
            message: String? = null
        ) {
            try {
                getlogger().debug(
                    TAG_INSTALL,
                    String.format(
                        "sendAppInstalledFailedBroadcast appName:%s, packageName:%s, messageResId:%d, message:%s",
                        appName ?: "unknown",
                        packageName ?: "unknown",
                        messageResId ?: -1,
                        message ?: "unknown"
                    )
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }

            val localBroadcastManager =
                LocalBroadcastManager.getInstance(MyApplication.applicationContext())
            val intent = Intent("zenvilor.com.skymdm.INSTALL_FAILED")
            // Only one of message_id (a string resource) and message is sent, and message_id takes precedence.
            if (messageResId != null)
                intent.putExtra("message_id", messageResId)
            else if (message != null) {
                intent.putExtra("message", message)
            }
            packageName?.run { intent.putExtra("packagename", packageName) }
            appName?.run { intent.putExtra("appname", appName) }

            localBroadcastManager.sendBroadcast(intent)
        }

    }

    private val dpm: DevicePolicyManager by lazy {
        MyApplication.applicationContext().devicePolicyManager
    }
    private val admin = DeviceAdminReceiver.getComponentName(MyApplication.applicationContext())
    private val appContext: Context = MyApplication.applicationContext()
    /**
     * Collects the download details and, when a command id exists, the status and error message
     * for the upload step; every return path builds it once.
     */
    private var outputDataBuilder = androidx.work.Data.Builder()
    /**
     * Starts at 0, which equals PackageInstaller.STATUS_SUCCESS, so it is only meaningful as a
     * result once installFinished is true.
     */
    @Volatile
    var installResult = 0

    @Volatile
    var installFailMsg: String? = null

    /**
     * doWork fills this from its input first, and the receiver only fills it when it is still
     * empty, so the package name carried by the session broadcast serves as a fallback.
     */
    @Volatile
    var installedPackageName: String? = null

    /**
     * Monitor that pairs doWork's wait with finishTask's notifyAll; the installFinished flag keeps
     * the wait correct even if the notify happens before doWork starts waiting.
     */
    private val installLock = java.lang.Object()
    // Set under installLock by finishTask, so doWork reads installResult only once the final status is in
    private var installFinished = false
    // This worker's own status action, so it hears only its own session's result
    private val installAction = "${AppInstallerWorker.ACTION_INSTALL_COMPLETE}.$id"

    /**
     * The session id is used as the request code so each session gets its own pending intent, and
     * setPackage turns the status broadcast into an explicit one aimed at this app.
     */
    private fun createIntentSender(context: Context, sessionId: Int): IntentSender {
        // FLAG_MUTABLE is necessary to be able to fill in the extras
        // EXTRA_STATUS etc.
        val pendingIntent = PendingIntent.getBroadcast(
            context, sessionId,
            Intent(installAction).setPackage(context.packageName),
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                PendingIntent.FLAG_MUTABLE
            } else {
                0
            }
        )
        return pendingIntent.intentSender

    }

    /**
     * Registered on the application context without a handler, so onReceive runs on the main
     * thread while doWork blocks on the worker thread.
     */
    private val mInstallReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            getlogger().debug(TAG, "onReceive0: ${getCurrentUserInfo()}${intent.action}")

            if (installAction != intent.action) {
                return
            }
            val extraFound = intent.hasExtra(PackageInstaller.EXTRA_STATUS)

            // A broadcast without EXTRA_STATUS counts as STATUS_FAILURE, so it ends the wait
            // through the failure branch.
            installResult = intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE
            )
            //in case the packageName is null
            val newPackageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME)
            if (installedPackageName.isNullOrEmpty()) {
                //in case the packageName is null
                installedPackageName = newPackageName
            }
            installFailMsg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)

            getlogger().debug(
                TAG,
                "PackageInstallerCallback: result=$installResult packageName=" + installedPackageName + " installFailMsg=$installFailMsg, extraFound:$extraFound"
            )

            // -1 means enque was given no download, in which case finishTask deletes nothing from
            // Fetch.
            val downloadId = inputData.getInt(FileDownloadWorker.download_id, -1)
            when (installResult) {
                // Not final: the user is asked to confirm, and the receiver stays registered and the
                // lock stays held until a later broadcast for this session brings success or failure.
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    getlogger().debug(TAG, "STATUS_PENDING_USER_ACTION")
                    // The confirmation screen is started from a non-activity context, which
                    // requires FLAG_ACTIVITY_NEW_TASK.
                    intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                }
                PackageInstaller.STATUS_SUCCESS -> {
                    finishTask(downloadId)
                }
                else -> {
                    sendAppInstalledFailedBroadcast(
                        packageName = installedPackageName,
                        message = installFailMsg
                    )
                    // An empty string is passed when no package name is known at all.
                    InHouseAppActivity.appInstalled(installedPackageName ?: "", -1)
                    getlogger().error(TAG, "Install failed. msg:$installFailMsg")
                    finishTask(downloadId)
                }
            }

        }
    }

    /**
     * Order matters: unregistering first stops later broadcasts from changing the shared fields,
     * clearing lock lets the next waiting worker proceed, and setting installFinished under the
     * monitor wakes this worker's doWork last.
     */
    private fun finishTask(downloadId: Int) {
        appContext.unregisterReceiver(mInstallReceiver)

        if (downloadId != -1) {
            Fetch.getDefaultInstance().delete(downloadId)
        }
        lock = false
        synchronized(installLock) {
            installFinished = true
            installLock.notifyAll()
        }
    }

    /**
     * Returns failure only when the retry cap is hit without a command id; every other handled
     * path returns success, so a chained upload always reports a status.
     */
    override fun doWork(): Result {
        val downloadError = Error.valueOf(inputData.getInt(FileDownloadWorker.download_error, 0))

        val appTableJson = inputData.getString(CheckUpdateAppWorkerV2.KEY_APP_OBJECT)
        val app =
            if (!appTableJson.isNullOrEmpty()) Gson().fromJson(appTableJson, PendingInstallAppTable::class.java) else null
        val appId = app?.id ?: -1

        val downloadJson = inputData.getString(CheckUpdateAppWorkerV2.KEY_DOWNLOAD_OBJECT)
        val download = if (!downloadJson.isNullOrEmpty()) Gson().fromJson(downloadJson, DownloadInfo::class.java) else null

        // Here a missing download is written with id 0, unlike the -1 that enque stores in the
        // input.
        outputDataBuilder.putInt(FileDownloadWorker.download_id, download?.id ?: 0)
            .putInt(FileDownloadWorker.download_error, download?.error?.value ?: 0)
            .putString(FileDownloadWorker.download_save_to, download?.file ?: "")
            .putString(FileDownloadWorker.download_from, download?.url ?: "")
            .putString(FileDownloadWorker.download_error_msg, downloadError.name)

        // A new worker instance starts with installedPackageName null, so the input package name
        // is used, or an empty string when neither exists.
        var packageName = installedPackageName ?: inputData.getString(CheckUpdateAppWorkerV2.KEY_PACKAGE_NAME) ?: ""

        var logDetails = " - pkgname: $packageName, appId:$appId, installResult: $installResult, " +
                "download status: $downloadError," +
                "runAttemptCount: $runAttemptCount, id=$id, tags=$tags${getCurrentUserInfo()}"
        getlogger().debug(TAG, "doWork start$logDetails")

        if (packageName.isNotEmpty()) {
            installedPackageName = packageName
        }
        val messageId = inputData.getString(UploadCommandExecResultWorker.KEY_MSG_ID)
        // runAttemptCount counts from 0, so the install is abandoned from the fifth run of the
        // same request onward, and the shared flag is cleared so others are not left waiting.
        if (runAttemptCount > 3) {
            lock = false
            if (!messageId.isNullOrEmpty()) {
                outputDataBuilder.putInt(
                    UploadCommandExecResultWorker.KEY_STATUS,
                    UploadCommandExecResultWorker.STATUS_FAIL
                )
                outputDataBuilder.putString(
                    UploadCommandExecResultWorker.KEY_ERROR_MESSAGE,
                    "install $packageName count more than 3 times"
                )
                return Result.success(outputDataBuilder.build())
            } else {
                return Result.failure(outputDataBuilder.build())
            }
        }

        // The app row and its cached path are required; if either is missing, the !! throws and
        // WorkManager records this run as failed.
        val filePath: String = app?.download_url_cached!!

        if (downloadError == Error.NONE && File(filePath).exists()) {
            // Busy-waits in 3 s steps instead of failing, so queued installs run one after
            // another. A status of STATUS_PENDING_USER_ACTION does not clear the flag, so waiting
            // continues until a final status arrives.
            // Checking and taking the flag under one monitor keeps two workers from both taking it.
            synchronized(AppInstallerWorkerV2::class.java) {
                while (lock) {
                    try {
                        getlogger().debug(TAG, "doWork sleep$logDetails")

                        Thread.sleep(3000)
                    } catch (e: InterruptedException) {
                    }
                }
                lock = true
            }
            getlogger().debug(TAG, "doWork lock acquire$logDetails")

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                // The export flag can be passed from API 33; the status intent is explicitly
                // addressed to this app, so it still arrives at a receiver that is not exported.
                appContext.registerReceiver(
                    mInstallReceiver,
                    IntentFilter(installAction),
                    Context.RECEIVER_NOT_EXPORTED
                )
            } else {
                appContext.registerReceiver(
                    mInstallReceiver,
                    IntentFilter(installAction)
                )
            }

            // Recorded before commit, because replacing this app's own package stops its process,
            // so the wait below may never return to report the result.
            if (appContext.packageName == packageName && !messageId.isNullOrEmpty()) {
                Config.info.cmdMsgInstallDPC = messageId
            }
            try {
                // The receiver is already registered at this point, so even a status that arrives
                // immediately after commit is caught.
                installPackage(appContext, FileInputStream(File(filePath)), packageName)

                val pendingInstallAppDao = SkyDatabase.getDatabase(appContext).pendingInstallAppDao()
                getlogger().debug(TAG, "doWork installPackage$logDetails")

                // The pending row is removed once the session is committed, before the final
                // status is known, so a failed install also drops it.
                pendingInstallAppDao.deleteById(appId)
                synchronized(installLock) {
                    // The loop guards against spurious wakeups and returns at once if finishTask
                    // already ran.
                    while (!installFinished) installLock.wait()
                }
            } catch (e: Exception) {
                // release the receiver and the lock taken above
                try {
                    // finishTask may already have unregistered the receiver, in which case this
                    // call throws IllegalArgumentException, which is ignored.
                    appContext.unregisterReceiver(mInstallReceiver)
                } catch (ignored: IllegalArgumentException) {
                }
                lock = false
                if (!messageId.isNullOrEmpty()) {
                    outputDataBuilder.putInt(
                        UploadCommandExecResultWorker.KEY_STATUS,
                        UploadCommandExecResultWorker.STATUS_FAIL
                    )
                    outputDataBuilder.putString(
                        UploadCommandExecResultWorker.KEY_ERROR_MESSAGE,
                        e.message
                    )
                }

                getlogger().debug(TAG, "doWork install error$logDetails $packageName exception $e")
                // Toasts must be shown on the main thread; inside this block, this refers to the
                // application context.
                appContext.runOnUiThread {
                    run {
                        InHouseAppActivity.appInstalled(packageName, -1)

                        // Chooses the message by searching the exception's text, so only an
                        // exception whose text contains this phrase gets the restriction message.
                        if (e.toString().contains("User restriction prevents installing")) {
                            Toast.makeText(
                                this,
                                this.getString(R.string.app_install_restriction),
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            Toast.makeText(
                                this,
                                this.getString(R.string.app_not_install_title) + ": " + e,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
                // Success is returned so the chained upload can report the failure written above.
                return Result.success(outputDataBuilder.build())
            }

            getlogger().debug(TAG, "doWork lock released$logDetails")


            // By now finishTask has run, so installResult holds the final status and not its
            // initial value.
            if (installResult == PackageInstaller.STATUS_SUCCESS) {
                try {
                    // Records this app as the installer of the new package; if the name is empty
                    // or the call is refused, the exception is only printed.
                    appContext.packageManager.setInstallerPackageName(
                        installedPackageName ?: "",
                        appContext.packageName
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                if (!messageId.isNullOrEmpty()) {
                    outputDataBuilder.putInt(
                        UploadCommandExecResultWorker.KEY_STATUS,
                        UploadCommandExecResultWorker.STATUS_SUCCESS
                    )
                    outputDataBuilder.putString(
                        UploadCommandExecResultWorker.KEY_ERROR_MESSAGE,
                        null
                    )
                }
            } else {
                if (!messageId.isNullOrEmpty()) {
                    outputDataBuilder.putInt(
                        UploadCommandExecResultWorker.KEY_STATUS,
                        UploadCommandExecResultWorker.STATUS_FAIL
                    )
                    outputDataBuilder.putString(
                        UploadCommandExecResultWorker.KEY_ERROR_MESSAGE,
                        installFailMsg.toString()
                    )
                }
            }
        } else {
            // Reached when the download reported an error or the cached file is missing; no
            // session is created and lock is not touched.
            getlogger().debug(TAG, "doWork download error$logDetails")
            appContext.runOnUiThread {
                run {
                    InHouseAppActivity.appInstalled(packageName, -1)

                    Toast.makeText(
                        this,
                        this.getString(R.string.install_url_error),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            if (!messageId.isNullOrEmpty()) {
                outputDataBuilder.putInt(
                    UploadCommandExecResultWorker.KEY_STATUS,
                    UploadCommandExecResultWorker.STATUS_FAIL
                )
                // Example: error value 5 with name X gives "err_code:5 X", with " file not exist."
                // appended when the file is absent.
                if (File(filePath).exists()) {
                    outputDataBuilder.putString(
                        UploadCommandExecResultWorker.KEY_ERROR_MESSAGE,
                        "err_code:${downloadError.value} ${downloadError.name}"
                    )
                } else
                    outputDataBuilder.putString(
                        UploadCommandExecResultWorker.KEY_ERROR_MESSAGE,
                        "err_code:${downloadError.value} ${downloadError.name} file not exist."
                    )
            }

            if (File(filePath).exists()) {
                getlogger().debug(
                    TAG,
                    "packageName= ${inputData.getString(CheckUpdateAppWorkerV2.KEY_PACKAGE_NAME)} download failure."
                )
            } else
                getlogger().debug(
                    TAG,
                    "packageName= ${inputData.getString(CheckUpdateAppWorkerV2.KEY_PACKAGE_NAME)} file not exist."
                )
        }
        return Result.success(outputDataBuilder.build())
    }

    /**
     * Streams the file into a full-install session in 64 KiB chunks, then commits it. It returns
     * true as soon as commit is called, and the real result arrives later through the status
     * broadcast. The package name, when given, is passed to the session as a hint.
     */
    @Throws(IOException::class)
    fun installPackage(
        context: Context, inputStream: InputStream,
        packageName: String?
    ): Boolean {
        val packageInstaller = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL
        )
        if (!packageName.isNullOrEmpty())
            params.setAppPackageName(packageName)

        val sessionId = packageInstaller.createSession(params)
        val session = packageInstaller.openSession(sessionId)
        // Opens a session entry named "COSU" at offset 0 with length -1, meaning the size is not
        // known in advance.
        val out = session.openWrite("COSU", 0, -1)
        val buffer = ByteArray(65536)
        var c: Int
        while (inputStream.read(buffer).also { c = it } != -1) {
            out.write(buffer, 0, c)
        }
        // fsync must come before the stream is closed so that all written bytes are persisted
        // before the session commits.
        session.fsync(out)
        inputStream.close()
        out.close()
        session.commit(createIntentSender(context, sessionId))
        return true
    }
}
