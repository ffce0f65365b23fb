/*
 * Downloads and installs APK files, either as a WorkManager chain or through a blocking call.
 * enque builds a chain of FileDownloadWorker, then this worker, then UploadCommandExecResultWorker
 * when a command message id is given, and all three share one input Data. doWork streams the
 * downloaded file into a PackageInstaller session. It then blocks on instanceLock until
 * installReceiver gets the session's status broadcast and finishTask sets installFinished and
 * notifies. installApp in the companion does the same with a static receiver, lock and result
 * code, and @Synchronized keeps two calls from sharing that state at once.
 */
package zenvilor.com.skymdm.skyserver.workers

import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.widget.Toast
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkContinuation
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.Fetch
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import kotlin.concurrent.thread
import org.jetbrains.anko.runOnUiThread
import zenvilor.com.skymdm.DeviceAdminReceiver
import zenvilor.com.skymdm.InHouseAppActivity
import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.skyserver.Config

/**
 * Each worker instance runs one install, and its receiver listens on an action that ends with this
 * work request's id.
 */
class AppInstallerWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    private val dpm: DevicePolicyManager by lazy {
        MyApplication.applicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    }
    private val admin: ComponentName = DeviceAdminReceiver.getComponentName(MyApplication.applicationContext())
    /**
     * Application context, used to register the receiver, create the installer session and show
     * toasts.
     */
    private val context = MyApplication.applicationContext()

    /**
     * Monitor shared by doWork, which waits on it, and finishTask, which sets installFinished and
     * notifies under it.
     */
    private val instanceLock = java.lang.Object()
    // Set under instanceLock by finishTask, so a result that comes before doWork waits is not lost
    private var installFinished = false
    // This worker's own status action, so it hears only its own session's result
    private val installAction = "$ACTION_INSTALL_COMPLETE.$id"

    /**
     * The built Data becomes this worker's output, which the next worker in the chain gets merged
     * into its input.
     */
    private var outputDataBuilder = Data.Builder() //failure 和 success 共用 Data.Builder ,因为:
    //failure也有download id ，所以AppInstallerWorker worker调用了success

    @Volatile
    var installResult: Int = 0

    /**
     * Written by doWork on the worker thread and by installReceiver on the main thread, so it is
     * volatile.
     */
    @Volatile
    var installedPackageName: String? = null

    @Volatile
    var installFailMsg: String? = null

    /**
     * A receiver registered without a handler runs onReceive on the main thread, while doWork
     * waits on a background thread.
     */
    private val installReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Util.getlogger().debug(TAG, Util.getCurrentUserInfo() + "onReceive0: " + intent.action)
            if (installAction != intent.action) return
            // A missing status extra counts as STATUS_FAILURE, so the broadcast falls into the
            // failure branch below.
            installResult = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE)
            val extraPackageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME)
            // The broadcast's package name is used only when doWork has not already set a
            // non-empty one.
            if (installedPackageName == null || (installedPackageName != null && installedPackageName!!.isEmpty())) {
                installedPackageName = extraPackageName
            }
            installFailMsg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)

            Util.getlogger().debug(TAG, "PackageInstallerCallback: result=" + installResult +
                    " packageName=" + (installedPackageName) +
                    " installFailMsg=" + installFailMsg)
            // -1 when absent, so finishTask then skips the Fetch delete.
            val downloadId = inputData.getInt(FileDownloadWorker.download_id, -1)
            when (installResult) {
                // This is not a final status, so finishTask is not called and doWork keeps waiting
                // for a later broadcast. The confirmation activity is started with
                // FLAG_ACTIVITY_NEW_TASK because the context here is not an activity.
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    Util.getlogger().debug(TAG, "STATUS_PENDING_USER_ACTION")
                    intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                }
                PackageInstaller.STATUS_SUCCESS -> {
                    finishTask(downloadId)
                }
                else -> {
                    // The failure is reported to InHouseAppActivity with -1, and with an empty
                    // name when no package name is known.
                    InHouseAppActivity.appInstalled(installedPackageName ?: "", -1)
                    Util.getlogger().error(TAG, "Install failed. msg:" + installFailMsg)
                    finishTask(downloadId)
                }
            }
        }
    }

    @Throws(InterruptedException::class)
    override fun doWork(): Result {
        // The download error code from FileDownloadWorker becomes a Fetch Error, and only
        // Error.NONE goes on to install.
        val downloadError = Error.valueOf(inputData.getInt(FileDownloadWorker.download_error, 0))

        // Download fields are copied to the output so the upload step still sees them after this
        // worker replaces its input.
        outputDataBuilder.putInt(FileDownloadWorker.download_id, inputData.getInt(
                    FileDownloadWorker.download_id, 0))
                .putInt(FileDownloadWorker.download_error, inputData.getInt(
                        FileDownloadWorker.download_error, 0))
                .putString(FileDownloadWorker.download_save_to, inputData.getString(
                        FileDownloadWorker.download_save_to))
                .putString(FileDownloadWorker.download_from, inputData.getString(
                        FileDownloadWorker.download_from))
                .putString(FileDownloadWorker.download_error_msg, downloadError.name)

        // A name already held by this instance wins; otherwise the input's package name is used,
        // and an empty string if none is given.
        var pkgname = this.installedPackageName
        if(pkgname == null) {
            pkgname = inputData.getString(FileDownloadWorker.package_name) ?: ""
        }
        Util.getlogger().info(TAG,"doWork $TAG, pkgname: $pkgname ,runAttemptCount: $runAttemptCount, download status: $downloadError")
        if (pkgname.isNotEmpty()) {
            installedPackageName = pkgname
        }

        //check msgId
        val msgId = inputData.getString(UploadCommandExecResultWorker.KEY_MSG_ID)
        // runAttemptCount starts at 0, so runs 0 to 3 try to install and the fifth run stops here.
        // With a message id it returns success carrying STATUS_FAIL, so the chained upload worker
        // still reports. Without one it returns failure.
        if(runAttemptCount > 3) { //重试应该以3次为限
            if (msgId != null && msgId.isNotEmpty()) {
                outputDataBuilder.putInt(UploadCommandExecResultWorker.KEY_STATUS,
                        UploadCommandExecResultWorker.STATUS_FAIL)
                outputDataBuilder.putString(UploadCommandExecResultWorker.KEY_ERROR_MESSAGE,
                        "install $pkgname count more than 3 times")
                return Result.success(outputDataBuilder.build())
            }
            return Result.failure(outputDataBuilder.build())
        }

        val saveTo = inputData.getString(FileDownloadWorker.download_save_to)?:""
        if (downloadError == Error.NONE  && File(saveTo).exists()) {
            // The receiver is registered before the session is committed, so a fast status
            // broadcast is not missed.
            registerReceiver(context, installReceiver, installAction)
            // The message id is saved only when the APK being installed is this app itself.
            if(context.packageName == pkgname && msgId != null && msgId.isNotEmpty()) {
                Config.info.cmdMsgInstallDPC = msgId //自更新时记录指令 msgId
            }
            try {
                installPackage(context, FileInputStream(File(saveTo)), pkgname)  //把文件内容写入到PackageInstaller中
            } catch (e: Exception) {
                // On an exception the status is set to failed, a toast is shown, and success is
                // returned so the upload step still runs.
                if (msgId != null && msgId.isNotEmpty()) {
                    outputDataBuilder.putInt(UploadCommandExecResultWorker.KEY_STATUS,
                            UploadCommandExecResultWorker.STATUS_FAIL)
                    outputDataBuilder.putString(UploadCommandExecResultWorker.KEY_ERROR_MESSAGE,
                                                                                e.message)
                }
                Util.getlogger().error(TAG,"installPackage pkgName: $pkgname exception $e")
                // Anko's runOnUiThread runs the block on the main thread with the Context as
                // receiver, so `this` is the Context that Toast needs.
                context.runOnUiThread {
                    Toast.makeText(this, "install $pkgname failed: ${e.message}", Toast.LENGTH_LONG).show()
                }
                return Result.success(outputDataBuilder.build())
            }
            Util.getlogger().info(TAG,"installPackage file $saveTo, pkgname: $pkgname")
            //通过lock 等待 installReceiver，onReceive 回调结果
            synchronized(instanceLock) {
                //lock.wait()在调用时释放锁,当起收到notify通知后,线程会尝试继续获得锁，成功后才能在wait()返回之前恢复运行
                Util.getlogger().debug(TAG, "lock waiting")
                // There is no timeout. The loop returns at once if finishTask already set the
                // flag, and it waits again after a wakeup while the flag is still false.
                while (!installFinished) instanceLock.wait()
            }
            // installResult is read after the synchronized block, so the receiver's last write is
            // visible here.
            if (installResult == PackageInstaller.STATUS_SUCCESS) {
                //安装成功后设置安装来源
                try {
                    // This app is recorded as the installer of the new package, and any exception
                    // from the call is only printed.
                    context.packageManager.setInstallerPackageName(installedPackageName ?: "", context.packageName)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                if (msgId != null && msgId.isNotEmpty()) {
                    outputDataBuilder.putInt(UploadCommandExecResultWorker.KEY_STATUS,
                            UploadCommandExecResultWorker.STATUS_SUCCESS)
                    // Clears any error message so the upload step sees a success with no message.
                    outputDataBuilder.putString(UploadCommandExecResultWorker.KEY_ERROR_MESSAGE, null)
                }
            } else {
                if (msgId != null && msgId.isNotEmpty()) {
                    outputDataBuilder.putInt(UploadCommandExecResultWorker.KEY_STATUS,
                            UploadCommandExecResultWorker.STATUS_FAIL)
                    outputDataBuilder.putString(UploadCommandExecResultWorker.KEY_ERROR_MESSAGE,
                                                                            installFailMsg.toString())
                }
            }

            Util.getlogger().debug(TAG, "lock released ... (finished.)")
        } else {
            // 文件不存在 说明下载失败 或 被删除过
            context.runOnUiThread {
                Toast.makeText(this, "install $pkgname failed: download failure", Toast.LENGTH_LONG).show()
            }
            if (msgId != null && msgId.isNotEmpty()) {
                outputDataBuilder.putInt(UploadCommandExecResultWorker.KEY_STATUS,
                        UploadCommandExecResultWorker.STATUS_FAIL)
                // Either the download failed or the file is missing. For example, Error.NONE with
                // no file gives "err_code:<value> NONE file not exist.".
                if(File(saveTo).exists()) {
                    outputDataBuilder.putString(UploadCommandExecResultWorker.KEY_ERROR_MESSAGE,
                            "err_code:${downloadError.value} ${downloadError.name}")
                } else {
                    outputDataBuilder.putString(UploadCommandExecResultWorker.KEY_ERROR_MESSAGE,
                            "err_code:${downloadError.value} ${downloadError.name} file not exist.")
                }
            }
            if(File(saveTo).exists()) {
                Util.getlogger().debug(TAG,
                        "packageName= " + inputData.getString(FileDownloadWorker.package_name) + " download failure.")
            } else {
                Util.getlogger().debug(TAG,
                        "packageName= " + inputData.getString(FileDownloadWorker.package_name) + " file not exist.")
            }
        }

        // Success is returned even after a failed install, so the chain goes on and the outcome
        // travels in KEY_STATUS.
        return Result.success(outputDataBuilder.build())
    }

    /**
     * Runs in the receiver for a final status only. Unregistering first means no later broadcast
     * reaches this worker.
     */
    private fun finishTask(downloadId: Int) {
        context.unregisterReceiver(installReceiver)
        //delete file
        if (downloadId != -1) {
            Fetch.getDefaultInstance().delete(downloadId)
        }

        //通知worker 线程退出等待
        synchronized(instanceLock) {
            installFinished = true
            instanceLock.notifyAll()
        }
    }


    /**
     * Copies the stream into a new full-install session in 64 KiB chunks, fsyncs and closes both
     * streams, then commits. It returns true once the commit call returns, and the real outcome
     * comes later as a broadcast.
     */
    @Throws(IOException::class)
    fun installPackage(context: Context, `in`: InputStream, packageName: String?): Boolean {
        val packageManager = context.packageManager
        val packageInstaller = packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        // When a name is given, the session is tied to that package name.
        if (packageName != null && !packageName.isEmpty())
            params.setAppPackageName(packageName)
        val sessionId = packageInstaller.createSession(params)
        val session = packageInstaller.openSession(sessionId)
        // Offset 0 and length -1 open the session entry with an unknown total size.
        val out = session.openWrite("COSU", 0, -1)
        val buffer = ByteArray(65536)
        var c: Int
        while (`in`.read(buffer).also { c = it } != -1) {
            out.write(buffer, 0, c)
        }
        session.fsync(out)
        `in`.close()
        out.close()
        session.commit(createIntentSender(context, sessionId))
        return true
    }

    /**
     * Using the session id as request code gives each session its own PendingIntent. setPackage
     * keeps the broadcast inside this app, and FLAG_MUTABLE lets the installer add the status
     * extras.
     */
    private fun createIntentSender(context: Context, sessionId: Int): IntentSender {
        val pendingIntent = PendingIntent.getBroadcast(
                context,
                sessionId,
                Intent(installAction).setPackage(context.packageName),
                PendingIntent.FLAG_MUTABLE)
        return pendingIntent.intentSender
    }

    companion object {
        internal val TAG = MyApplication.TAG + "AppInstallerWorker-->{}"
        /**
         * Base action. Worker instances add their id to it, while installApp listens on the bare
         * action.
         */
        val ACTION_INSTALL_COMPLETE = "zenvilor.com.skymdm.INSTALL_COMPLETE"
        val APK_INSTALLER_UNIQUE_NAME = "apk_installer"
        val DPC_SELF_INSTALLER_UNIQUE_NAME = "dpc_self_installer"
        /**
         * Last result of installApp. It is shared by every caller and read after the wait ends.
         */
        private var resultCode = -1
        // Set under lock by finishTask, so a result that comes before installApp waits is not lost
        private var installAppFinished = false
        private val mInstallReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                Util.getlogger().debug(TAG, Util.getCurrentUserInfo() + "install 0: "
                        + intent?.action + "  " + ACTION_INSTALL_COMPLETE)
                if (ACTION_INSTALL_COMPLETE != intent?.action) return
                val result = intent?.getIntExtra(PackageInstaller.EXTRA_STATUS,
                        PackageInstaller.STATUS_FAILURE)
                // A null intent gives -1.
                AppInstallerWorker.resultCode = result ?: -1
                when (AppInstallerWorker.resultCode) {
                    // Not final, so finishTask is not called yet and installApp keeps waiting.
                    PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                        Util.getlogger().debug(TAG, "STATUS_PENDING_USER_ACTION")
                        intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let { context?.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    }
                    PackageInstaller.STATUS_SUCCESS -> {
                        finishTask(PackageInstaller.STATUS_SUCCESS)
                    }
                    else -> {
                        Util.getlogger().debug(TAG, "Install failed. msg:" +
                                                        intent?.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE))
                        finishTask(PackageInstaller.STATUS_FAILURE)
                    }
                }
            }

        }
        /**
         * Same as the instance version but with the bare action, so only mInstallReceiver hears
         * the result.
         */
        private fun createIntentSender(context: Context, sessionId: Int): IntentSender {
            val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    sessionId,
                    Intent(ACTION_INSTALL_COMPLETE).setPackage(context.packageName),
                    PendingIntent.FLAG_MUTABLE)
            return pendingIntent.intentSender
        }

        //记录结果并唤醒 installApp 中等待的线程
        private fun finishTask(result: Int) {
            MyApplication.applicationContext().unregisterReceiver(mInstallReceiver)
            // The caller's value replaces the one the receiver stored. For example,
            // STATUS_FAILURE_CONFLICT is stored by the receiver and then overwritten with
            // STATUS_FAILURE.
            resultCode = result
            synchronized(lock) {
                installAppFinished = true
                lock.notifyAll()
                Util.getlogger().debug(TAG, "lock notifyAll")
            }
            Util.getlogger().debug(TAG, "finishTask")
        }

        // A status broadcast comes from this app's own PendingIntent (install or uninstall), so the receiver is not exported
        fun registerReceiver(context: Context, receiver: BroadcastReceiver, action: String) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(receiver, IntentFilter(action))
            }
        }

        /**
         * Builds and enqueues the download, install and optional upload chain. It returns without
         * enqueueing for a self-update that is not newer.
         */
        fun enque(sourceUrl: String, packageName: String?,
                  cmdInstallMsgId: String? = null, versionCode: Int = -1, versionString: String? = null) {
            val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()

            val inputDataBuilder = Data.Builder()
            inputDataBuilder.putString("sourceUrl", sourceUrl)
            // Both following workers get this same input Data.
            inputDataBuilder.putInt("APK_DOWNLOAD_GROUP_ID", FileDownloadWorker.APK_DOWNLOAD_GROUP_ID)

            if(cmdInstallMsgId != null && cmdInstallMsgId.isNotEmpty()) {
                inputDataBuilder.putString(UploadCommandExecResultWorker.KEY_MSG_ID, cmdInstallMsgId)
            }

            if(packageName != null && packageName.isNotEmpty()) {
                inputDataBuilder.putString(FileDownloadWorker.package_name, packageName)
            }
            Util.getlogger().debug(TAG, "packageName: $packageName, url: $sourceUrl")

            val inputData = inputDataBuilder.build()
            val downloadRequest = OneTimeWorkRequest
                    .Builder(FileDownloadWorker::class.java)
                    .setInputData(inputData)
                    .build()
            val installerRequest = OneTimeWorkRequest
                    .Builder(AppInstallerWorker::class.java)
                    .setInputData(inputData)
                    .addTag(APK_INSTALLER_UNIQUE_NAME)
                    .build()

            var apkInstallWork: WorkContinuation
            val uniqueWorkName: String
            val existingPolicy: ExistingWorkPolicy
            var cancelQueuedWork = false
            if(MyApplication.applicationContext().packageName == packageName) {
                //skymdm自更新不能并发更新
                if(cmdInstallMsgId != null && cmdInstallMsgId.isNotEmpty()) { // 来自平台安装，需要上报结果
                    // versionCode defaults to -1, so a self-update command without a version is
                    // rejected whenever currentVersion is -1 or more. The failure is reported
                    // through UploadCommandExecResultWorker directly.
                    if (Config.info.currentVersion >= versionCode) {
                        UploadCommandExecResultWorker.enque(cmdInstallMsgId,
                                UploadCommandExecResultWorker.STATUS_FAIL,
                                "the same or below current DPC version and not install")
                        Util.getlogger().info(TAG, "the same or below current DPC version: $versionCode and cancel install")
                        return
                    }
                }
                // Self-updates share one unique name, so a new request replaces any pending one.
                uniqueWorkName = DPC_SELF_INSTALLER_UNIQUE_NAME //dpc自更新为同一个worker，且替换
                existingPolicy = ExistingWorkPolicy.REPLACE
                cancelQueuedWork = true
                Util.getlogger().debug(TAG, "installDPC replace and cancelUniqueWork")
            } else {  //其他应用安装
                if(cmdInstallMsgId != null && cmdInstallMsgId.isNotEmpty()) {
                    //平台安装UniqueName 为：msgId
                    //每条指令都会安装，所以msgId 作为 UniqueName 不冲突
                    uniqueWorkName = APK_INSTALLER_UNIQUE_NAME +":$cmdInstallMsgId"
                    // Each message id gets its own name, and KEEP ignores a second enqueue of the
                    // same id while the first chain is still unfinished.
                    existingPolicy = ExistingWorkPolicy.KEEP
                } else { //静默安装
                    // A null packageName makes the name end in "null" through the string template.
                    uniqueWorkName = APK_INSTALLER_UNIQUE_NAME+":$packageName"
                    existingPolicy = ExistingWorkPolicy.REPLACE
                    cancelQueuedWork = true
                    Util.getlogger().debug(TAG, "install $packageName replace and cancelUniqueWork")
                }
            }

            val workManager = WorkManager.getInstance()
            // Cancels any chain already under this name before the new one starts.
            if(cancelQueuedWork) workManager.cancelUniqueWork(uniqueWorkName)

            // The installer runs only after the download worker succeeds, and gets that worker's
            // output merged into its input.
            apkInstallWork = workManager
                    .beginUniqueWork(uniqueWorkName, existingPolicy, downloadRequest)
                    .then(installerRequest)

            if(cmdInstallMsgId != null && cmdInstallMsgId.isNotEmpty()) {
                // Runs only with a network connection. WorkManager merges the installer's output
                // into its input, so it receives the KEY_STATUS set in doWork.
                val uploadResultRequest = OneTimeWorkRequest
                        .Builder(UploadCommandExecResultWorker::class.java)
                        .setInputData(inputData)
                        .setConstraints(constraints)
                        .build()
                apkInstallWork = apkInstallWork.then(uploadResultRequest)
            }

            apkInstallWork.enqueue()
            Util.getlogger().debug(TAG, "enque finished.")
        }
        /**
         * Guards installAppFinished between installApp and the static finishTask.
         */
        val lock = java.lang.Object()
        /*
         * 安装 path 处的 apk，阻塞等待安装结果并返回结果码
         */
        @Synchronized
        fun installApp(path: String, packageName: String?): Int {
            try{
                val context = MyApplication.applicationContext()
                if(packageName != null && packageName.isNotEmpty()) {
                    // Reset before the background thread starts, so a flag left over from the last
                    // call cannot end this wait early.
                    installAppFinished = false
                    // Registering and writing the session happen on a new thread. An exception
                    // there ends the wait with result -1.
                    thread {
                        try {
                            registerReceiver(context, mInstallReceiver, ACTION_INSTALL_COMPLETE)
                            installPackage(context, FileInputStream(File(path)), packageName)
                        } catch (e: Exception) {
                            Util.getlogger().error(TAG, "installApp exception $e")
                            finishTask(-1)
                        }
                    }
                    //通过lock 等待,installReceiver 回调结果
                    synchronized(lock) {
                        //lock.wait()在调用时释放锁,当起收到notify通知后,线程会尝试继续获得锁，成功后才能在wait()返回之前恢复运行
                        Util.getlogger().debug(TAG, "install lock wait")
                        while (!installAppFinished) lock.wait()
                    }
                } else{
                    // Without a package name nothing is installed, and -1 is returned.
                    resultCode = -1
                }
            } catch (e : Exception) {
                finishTask(-1)
            }
            Util.getlogger().debug(TAG, "resultCode = $resultCode")
            return resultCode
        }
        /**
         * Same session copy as the instance method. It also records this app as installer right
         * after commit, before the install result is known, and only logs an exception from that
         * step.
         */
        @Throws(IOException::class)
        fun installPackage(context: Context, `in`: InputStream, packageName: String?): Boolean {
            val packageManager = context.packageManager
            val packageInstaller = packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            if (packageName != null && !packageName.isEmpty())
                params.setAppPackageName(packageName)

            val sessionId = packageInstaller.createSession(params)
            val session = packageInstaller.openSession(sessionId)
            val out = session.openWrite("COSU", 0, -1)
            val buffer = ByteArray(65536)
            var c: Int
            while (`in`.read(buffer).also { c = it } != -1) {
                out.write(buffer, 0, c)
            }
            session.fsync(out)
            `in`.close()
            out.close()
            session.commit(createIntentSender(context, sessionId))

            //设置安装来源
            try{
                if (packageName != null && packageName.isNotEmpty()) {
                    context.packageManager.setInstallerPackageName(packageName, context.packageName)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Util.getlogger().info(TAG,"Exception= " + e + " ")
            }

            Util.getlogger().info(TAG,"installPackage end.")
            return true
        }
    }
}
