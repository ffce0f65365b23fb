/*
 * Schedules and runs a one-off job that fetches out-of-band commands from the server once any
 * network is available, runs only lock, wipe and reboot commands, and reports each result back.
 * enque schedules the job, and onStartJob checks migration and device-owner status before starting
 * a thread. That thread calls peekCommand, which hands the response to processCommands, which
 * passes each allowed command to processCommand. The fetch and every feedback upload block that
 * thread, so commands run and report one after another, and jobFinished is called only after all
 * of them.
 */
package zenvilor.com.skymdm.skyserver

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context

import io.reactivex.schedulers.Schedulers

import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.db.CommandTable
import zenvilor.com.skymdm.skyserver.command.cmdRemoteLock
import zenvilor.com.skymdm.skyserver.workers.ExecCommandWorker
import zenvilor.com.skymdm.skyserver.workers.UploadCommandExecResultWorker

class SkyPeekCommandJobService: JobService() {

    /**
     * Kept so the worker thread can pass it to jobFinished after onStartJob has returned.
     */
    private var mParams: JobParameters? = null

    companion object {
        private val TAG = MyApplication.TAG + "SkyPeekCommandJobService-->{}"
        /**
         * A fixed id means scheduling again replaces a pending job instead of adding a second one.
         */
        val JOB_ID_OOB_COMMAND = 10

        fun enque() {
            val context = MyApplication.applicationContext()
            val jobScheduler = context.getSystemService(Context .JOB_SCHEDULER_SERVICE) as JobScheduler
            // setPersisted(false) keeps the job from surviving a reboot; the schedule result is
            // only logged, never acted on.
            val ret = jobScheduler.schedule(JobInfo.Builder(SkyPeekCommandJobService.JOB_ID_OOB_COMMAND,
                ComponentName(context, SkyPeekCommandJobService::class.java)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(false).build())
            Util.getlogger().info(TAG, "enque result: $ret")
        }

    }

    private fun peekCommand() {
        // A null device id is sent as an empty string; on a fetch error the error is logged and no
        // command runs.
        SkyApiService.instance.getCommand_oob(Config.info.enrollResponse.skyDeviceId?:"")
                .subscribeOn(Schedulers.io())
                .blockingSubscribe({
                    val json = it.string()

                    Util.getlogger().debug(TAG, "success: $json")
                    processCommands(json)
                }, {
                    e ->
                    Util.getlogger().error(TAG, e.message)
                    e.printStackTrace()

                })

    }

    private fun processCommand(command: SkyModels.SkyCommand) {
        // realizeCommandInstance builds cmdBase from this table; any exception from building, the
        // casts or exec is reported as STATUS_FAIL with its message.
        val table = CommandTable(command.messageId, command.order, command.commandVersion,
                command.createdTime, command.commandType, command.parameter)

        try {
            ExecCommandWorker.realizeCommandInstance(table)
            // done stops a second success report after exec for wipe and reboot.
            var done = false
            // wipe and reboot are reported before execution, since the device may not come back to report
            if (table.commandType!! == "cmdRemoteWipe" || table.commandType!! == "cmdRemoteReboot") {
                uploadFeedback(table.messageId!!, UploadCommandExecResultWorker.STATUS_SUCCESS, "")
                done = true
            }

            // A lock that sets a new password returns without executing and without uploading any
            // feedback.
            if (table.commandType!! == "cmdRemoteLock") {
                if ((table.cmdBase as cmdRemoteLock).set_new_password){
                    Util.getlogger().debug(TAG, "remote change password ... ignore")
                    return
                }
            }

            table.cmdBase!!.exec()
            if (!done) {
                uploadFeedback(table.messageId!!, UploadCommandExecResultWorker.STATUS_SUCCESS,"")
            }

        }catch (e: Exception) {
            e.printStackTrace()
            uploadFeedback(table.messageId!!, UploadCommandExecResultWorker.STATUS_FAIL, e.message?: "unknown error")
        }

    }

    private fun processCommands(jsonString: String) {
        val ret = SkyCommandsDeserializer.deserialize(jsonString)
        // commands!! throws if the parsed result has no list; an empty list ends the work with
        // nothing run.
        if (ret.commands!!.size == 0) {
            Util.getlogger().debug(TAG, "no incoming command .... quit.")
            return
        }

        for (command in ret.commands!!) {
            // Any other command type is skipped and gets no feedback from this job.
            if (!command.commandType.equals("cmdRemoteLock") &&
                    !command.commandType.equals("cmdRemoteWipe") &&
                    !command.commandType.equals("cmdRemoteReboot")
                    ) {
                Util.getlogger().debug(TAG, "${command.commandType} .... skipped.")
                continue
            }

            processCommand(command)
        }
    }

    private fun uploadFeedback(msgId: String, statusCode: Int, errorMsg: String) {
        // Each upload carries a list holding just this one entry.
        val command = SkyModels.SkyFeedbackCommand(msgId, statusCode, errorMsg, 0)
        val commands = SkyModels.SkyFeedbackCommands()
        commands.commands.add(command)
        // An upload failure is only logged; the result is not sent again.
        SkyApiService.instance.uploadCommandExecResult(Config.info.enrollResponse.skyDeviceId?:"", commands)
                .subscribeOn(Schedulers.io())
                .blockingSubscribe({
                    Util.getlogger().debug(TAG, "uploadFeedback success")
                }, {
                    e ->
                    Util.getlogger().error(TAG, "errorMsg: ${e.message}")
                    e.printStackTrace()

                })
    }

    override fun onStartJob(params: JobParameters?): Boolean {
        mParams = params

        // Returning false from either check tells the system no work is pending, so the job ends
        // at once.
        val bMigrated = Config.directBootStorageInfo.isMigrated
        Util.getlogger().debug(TAG, "onStartJob: ${Util.getCurrentUserInfo()}, isMigrated: $bMigrated")

        if (!bMigrated) {
            Util.getlogger().info(TAG, "not migrated yet ... quit.")
            return false
        }

        if (!Util.isDeviceOwner(MyApplication.applicationContext())) {
            Util.getlogger().info(TAG, "not DO ... quit")
            return false
        }

        // The system starts the job on the main thread: the fetch and the commands run on their
        // own thread, which ends the job when done.
        Thread {
            peekCommand()
            jobFinished(mParams, false)
        }.start()

        return true
    }

    /**
     * Returning false means a stopped job is not rescheduled; nothing here stops the worker
     * thread, which keeps running.
     */
    override fun onStopJob(params: JobParameters?): Boolean {
        Util.getlogger().debug(TAG, "onStopJob")
        // return true if job should be rescheduled

        return false
    }

}
