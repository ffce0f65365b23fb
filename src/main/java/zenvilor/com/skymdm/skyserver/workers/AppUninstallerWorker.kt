/*
 * Uninstalls a package through PackageInstaller and blocks the calling thread until the system
 * broadcasts the outcome. Each uninstallApp variant checks that the package is installed, clears
 * finished and starts a background thread. That thread registers a receiver and calls uninstall
 * with an IntentSender aimed at ACTION_UNINSTALL_COMPLETE, while the caller waits on lock. The
 * receiver passes the status to a finishTask overload, which unregisters it, stores resultCode,
 * sets finished and notifies. The command variant also enqueues an UploadCommandExecResultWorker
 * carrying the message id, status and message; resultCode, finished and lock are companion state
 * shared by both variants.
 */
package zenvilor.com.skymdm.skyserver.workers

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import kotlin.concurrent.thread
import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.Util

class AppUninstallerWorker {
    companion object {
        private val TAG: String = MyApplication.TAG + "AppUninstallerWorker-->{}"

        /**
         * Unique work name under which result uploads are chained; with APPEND, each new upload
         * runs after any still pending under this name.
         */
        val APK_UNINSTALLER_UNIQUE_NAME = "apk_uninstaller"
        val ACTION_UNINSTALL_COMPLETE = "zenvilor.com.skymdm.UNINSTALL_COMPLETE"
        /**
         * Monitor shared by the waiting uninstallApp call and finishTask, which notifies on it.
         */
        val lock = Object()
        /**
         * Outcome returned by uninstallApp: 0 or -1 for the plain variant, and an
         * UploadCommandExecResultWorker status for the command variant.
         */
        private var resultCode: Int = 0
        // Set under lock by finishTask, so a result that comes before uninstallApp waits is not lost
        private var finished = false

        /**
         * Builds a broadcast restricted to this app's own package that the system fires when the
         * uninstall ends. FLAG_MUTABLE lets the system add EXTRA_STATUS and the package name.
         * Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
         * extras, so only the latest cmdUninstallMsgId is carried.
         */
        fun createIntentSender(context: Context, cmdUninstallMsgId: String? = ""): IntentSender {
            val intent = Intent(ACTION_UNINSTALL_COMPLETE).setPackage(context.packageName).apply {
                putExtra("cmdUninstallMsgId", cmdUninstallMsgId)
            }

            val pendingIntent = PendingIntent.getBroadcast(
                context, 0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
            return pendingIntent.intentSender
        }

        /**
         * Maps the system status for the plain variant: success gives 0, and any other final
         * status gives -1. A broadcast without EXTRA_STATUS is read as STATUS_FAILURE, so it also
         * gives -1.
         */
        private val uninstallReceiver = object : BroadcastReceiver() {
            var isRegistered = false
            override fun onReceive(context: Context, intent: Intent) {
                Util.getlogger().info(TAG, "uninstallReceiver.onReceive: intent=" + intent.action)
                // This is the only place the flag becomes true, and finishTask unregisters the
                // receiver only when it is true.
                isRegistered = true
                if (ACTION_UNINSTALL_COMPLETE == intent.action) {
                    val result =
                        intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                    val packageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME)
                    Util.getlogger().info(TAG, "PackageInstallerCallback: result=" + result + " packageName=" + packageName)
                    when (result) {
                        PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                            Util.getlogger().info(TAG, "STATUS_PENDING_USER_ACTION")
                            // Opens the system confirmation screen and leaves the waiter blocked;
                            // a later broadcast brings the final status. NEW_TASK is required
                            // because the context is not an Activity.
                            intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                        }
                        PackageInstaller.STATUS_SUCCESS -> {
                            Util.getlogger().info(TAG, "STATUS_SUCCESS")
                            finishTask(0)
                        }
                        else -> {
                            Util.getlogger().error(TAG, "Uninstall " + packageName + " failed.")
                            finishTask(-1)
                        }
                    }
                }
            }
        }

        /**
         * Works like uninstallReceiver but reports through the three-argument finishTask with the
         * message id echoed back in the broadcast; a missing id becomes "".
         */
        private val cmdUninstallReceiver = object : BroadcastReceiver() {
            var isRegistered = false
            override fun onReceive(context: Context, intent: Intent) {
                Util.getlogger().info(TAG, "cmdUninstallReceiver.onReceive: intent=" + intent.action)
                isRegistered = true
                if (ACTION_UNINSTALL_COMPLETE == intent.action) {
                    val result =
                        intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                    val packageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME)
                    Util.getlogger().info(TAG, "PackageInstallerCallback: result=" + result + " packageName=" + packageName)
                    when (result) {
                        PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                            Util.getlogger().info(TAG, "STATUS_PENDING_USER_ACTION")
                            intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                        }
                        PackageInstaller.STATUS_SUCCESS -> {
                            Util.getlogger().info(TAG, "STATUS_SUCCESS")
                            // For example, removing com.example.app with id "42" uploads id "42",
                            // STATUS_SUCCESS and "uninstall com.example.app success".
                            finishTask(UploadCommandExecResultWorker.STATUS_SUCCESS, intent.getStringExtra("cmdUninstallMsgId") ?: "" , "uninstall " +
                                    packageName + " success")
                        }
                        else -> {
                            Util.getlogger().error(TAG, "Uninstall failed.")
                            finishTask(UploadCommandExecResultWorker.STATUS_FAIL, intent.getStringExtra("cmdUninstallMsgId") ?: "" , "Uninstall " +
                                    packageName + " failed.")
                        }
                    }
                }
            }
        }

        /**
         * Reports the plain variant's result and wakes the thread blocked in uninstallApp.
         */
        private fun finishTask(result: Int) {
            val context = MyApplication.applicationContext()
            if (uninstallReceiver.isRegistered) {
                try {
                    // The flag is cleared before unregistering so that a second call skips it; an
                    // unregister failure is only printed, and the wake-up still happens.
                    uninstallReceiver.isRegistered = false
                    context.unregisterReceiver(uninstallReceiver)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Written before the synchronized block; releasing the lock makes the value visible to
            // the waiter when it reacquires lock.
            resultCode = result
            synchronized(lock) {
                finished = true
                lock.notifyAll()
                Util.getlogger().info(TAG, "lock notifyAll")
            }
            Util.getlogger().info(TAG, "finishTask")

        }

        /**
         * Does the same wake-up as the one-argument overload, then queues an upload of the outcome
         * keyed by cmdUninstallMsgId.
         */
        private fun finishTask(result: Int, cmdUninstallMsgId: String?, errMsg: String?) {
            val context = MyApplication.applicationContext()
            if (cmdUninstallReceiver.isRegistered) {
                try {
                    cmdUninstallReceiver.isRegistered = false
                    context.unregisterReceiver(cmdUninstallReceiver)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            resultCode = result
            synchronized(lock) {
                finished = true
                lock.notifyAll()
                Util.getlogger().info(TAG, "lock notifyAll")
            }

            // For example, id "42", STATUS_FAIL and "Uninstall com.example.app failed." become the
            // worker's input data.
            val data = Data.Builder().putString(UploadCommandExecResultWorker.KEY_MSG_ID, cmdUninstallMsgId)
                .putInt(UploadCommandExecResultWorker.KEY_STATUS, result)
                .putString(UploadCommandExecResultWorker.KEY_ERROR_MESSAGE, errMsg)
                .build()

            // The upload is held until the device has a network connection.
            val constraint: Constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val uploadCmdResultWorker = OneTimeWorkRequest.Builder(UploadCommandExecResultWorker::class.java)
                .setConstraints(constraint)
                .setInputData(data)
                .build()
            WorkManager.getInstance().beginUniqueWork(APK_UNINSTALLER_UNIQUE_NAME, ExistingWorkPolicy.APPEND, uploadCmdResultWorker).enqueue()
            Util.getlogger().info(TAG, "uploadCmdResultWorker & finishTask")
        }

        /**
         * Scans every installed package linearly; a null packageName matches none of them, so it
         * returns false.
         */
        private fun isExistPackage(context: Context, packageName: String?): Boolean {
            val packageManager = context.packageManager
            val installedPackages = packageManager.getInstalledPackages(0)
            val dataCount = installedPackages.size
            for (i in 0 until dataCount) {
                if (installedPackages[i].packageName == packageName) {
                    Util.getlogger().info(TAG, "isExistPackage true")
                    return true
                }
            }
            Util.getlogger().info(TAG, "isExistPackage false")
            return false
        }

        /**
         * Returns 0 once the system reports success, and -1 when the package is absent, the
         * uninstall fails or an exception is thrown. It blocks until the broadcast or an error
         * calls finishTask.
         */
        fun uninstallApp(packageName: String?): Int {
            try {
                val context = MyApplication.applicationContext()
                if (isExistPackage(context, packageName)) {
                    // Reset before the worker thread starts, so a result that arrives before the
                    // wait begins is still seen.
                    finished = false
                    thread {
                        try {
                            AppInstallerWorker.registerReceiver(context, uninstallReceiver, ACTION_UNINSTALL_COMPLETE)

                            val packageInstaller = context.packageManager.packageInstaller
                            if (packageName != null) {
                                packageInstaller.uninstall(packageName, createIntentSender(context))
                            }

                            Util.getlogger().info(TAG, "uninstall")
                        } catch (e: Exception) {
                            Util.getlogger().error(TAG, "uninstall fail $e")
                            // Reporting -1 here releases the caller, which would otherwise wait
                            // with no broadcast coming.
                            finishTask(-1)
                        }
                    }

                    // Block until finishTask reports the uninstall result
                    synchronized(lock) {
                        Util.getlogger().info(TAG, "uninstall lock wait")
                        // The loop rechecks finished after each wake-up and skips waiting entirely
                        // if finishTask already ran.
                        while (!finished) lock.wait()
                    }
                } else {
                    // No broadcast is expected for a missing package, so the result is set
                    // directly without waiting.
                    resultCode = -1
                }
            } catch (e: Exception) {
                // Sets -1 through finishTask, which also unregisters the receiver if it is
                // registered.
                finishTask(-1)
            }

            Util.getlogger().info(TAG, "resultCode = $resultCode")
            return resultCode
        }

        /**
         * Returns an UploadCommandExecResultWorker status and always queues an upload of the
         * outcome. A null or empty id is reported as STATUS_FAIL with an empty id and no uninstall
         * attempt.
         */
        fun uninstallApp(packageName: String?, cmdUninstallMsgId: String?): Int {
            try {
                if (cmdUninstallMsgId == null || cmdUninstallMsgId.isEmpty()) {
                    finishTask(UploadCommandExecResultWorker.STATUS_FAIL, "", "cmdUninstallMsgId is null")
                } else {
                    val context = MyApplication.applicationContext()
                    if (isExistPackage(context, packageName)) {
                        finished = false
                        thread {
                            try {
                                AppInstallerWorker.registerReceiver(context, cmdUninstallReceiver, ACTION_UNINSTALL_COMPLETE)

                                val packageInstaller = context.packageManager.packageInstaller
                                if (packageName !== null) {
                                    packageInstaller.uninstall(packageName, createIntentSender(context, cmdUninstallMsgId))
                                }

                                Util.getlogger().info(TAG, "uninstall")
                            } catch (e: Exception) {
                                Util.getlogger().error(TAG, "uninstall fail $e")
                                // The exception text becomes the uploaded error message, and the
                                // call releases the waiting caller.
                                finishTask(UploadCommandExecResultWorker.STATUS_FAIL, cmdUninstallMsgId, e.toString())
                            }
                        }

                        // Block until finishTask reports the uninstall result
                        synchronized(lock) {
                            Util.getlogger().info(TAG, "uninstall lock wait")
                            while (!finished) lock.wait()
                        }
                    } else {
                        // For example, the missing package com.example.app uploads STATUS_FAIL
                        // with "com.example.app not install" and returns at once.
                        finishTask(UploadCommandExecResultWorker.STATUS_FAIL, cmdUninstallMsgId, packageName + " not install")
                    }
                }
            } catch (e: Exception) {
                // An empty id is sent as "" so the upload still runs with the exception text.
                if (cmdUninstallMsgId == null || cmdUninstallMsgId.isEmpty()) {
                    finishTask(UploadCommandExecResultWorker.STATUS_FAIL, "", e.toString())
                } else {
                    finishTask(UploadCommandExecResultWorker.STATUS_FAIL, cmdUninstallMsgId, e.toString())
                }
            }

            Util.getlogger().info(TAG, "resultCode = $resultCode")
            return resultCode
        }
    }
}
