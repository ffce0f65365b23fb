/*
 * Base for server commands: a subclass implements exec, and the default uploadSuccess and
 * uploadFailed queue the result for the command's messageId through UploadCommandExecResultWorker.
 */
package zenvilor.com.skymdm.skyserver.command

import java.io.IOException

import org.jetbrains.anko.devicePolicyManager

import zenvilor.com.skymdm.DeviceAdminReceiver
import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.db.CommandTable
import zenvilor.com.skymdm.skyserver.workers.UploadCommandExecResultWorker

abstract class cmdBase {
    /**
     * Must be set before exec or either upload method runs, since each reads messageId from it;
     * reading it earlier throws.
     */
    lateinit var commandTable: CommandTable
    val dpm by lazy { MyApplication.applicationContext().devicePolicyManager }
    private val admin by lazy { DeviceAdminReceiver.getComponentName(MyApplication.applicationContext()) }
    @Throws(IOException::class)
    abstract fun exec()

    open fun uploadSuccess()
    {
        UploadCommandExecResultWorker.enque(commandTable.messageId,UploadCommandExecResultWorker.STATUS_SUCCESS, "")
    }
    open fun uploadFailed(errCode: Int, errMsg: String)
    {
        UploadCommandExecResultWorker.enque(commandTable.messageId,errCode, errMsg)
    }
}
