/*
 * Installs an app pushed by the server. exec drops the command when its mdmType doesn't match how
 * the app is managed, and fails it when the URL is empty or the installed version is higher.
 * Otherwise it stores a PendingInstallAppTable row keyed by messageId and hands the row read back
 * from the database to appInstallManager.requestDownload. uploadSuccess is emptied, so no success
 * result is queued here.
 */
package zenvilor.com.skymdm.skyserver.command

import android.content.Context

import com.google.gson.annotations.SerializedName

import java.io.IOException

import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.db.CommandDao
import zenvilor.com.skymdm.db.PendingInstallAppTable
import zenvilor.com.skymdm.db.SkyDatabase
import zenvilor.com.skymdm.skyserver.AppInstallManager
import zenvilor.com.skymdm.skyserver.workers.UploadCommandExecResultWorker

class cmdInstallApp : cmdBase() {

    companion object {

        private val TAG = MyApplication.TAG + "cmdInstallApp-->{}"
    }

    @SerializedName("mdmType")
    private var mdmType: Int = 0
    @SerializedName("package_name")
    private val packageName: String = ""
    @SerializedName("download_url")
    private val downloadUrl: String = ""

    @SerializedName("versionCode")
    private val versionCode: Int = -1
    @SerializedName("versionString")
    private val versionString: String = ""

    @Throws(IOException::class)
    override fun exec() {

        Util.getlogger().debug(
            TAG,  Util.getCurrentUserInfo() + "exec ... mdmType: "
                    + " " + mdmType + "pkg: " + packageName + ", url: " + downloadUrl
        )

        val context: Context = MyApplication.applicationContext()

        // A device owner takes only mdmType 0; otherwise a work profile takes only 1, and any
        // other setup goes on for every mdmType. Example: mdmType 1 on a device owner deletes the
        // command and returns without uploading a result.
        val isDeviceOwner: Boolean = Util.isDeviceOwner(context)
        val isWorkProfile: Boolean = Util.isWorkProfileInManagedDevice()
        var dao: CommandDao = SkyDatabase.getDatabaseWithMainThread(MyApplication.applicationContext()).commandDao()
        // mdmType 0 targets a device owner, 1 a work profile
        if (isDeviceOwner) {
            if (mdmType != 0) {
                Util.getlogger().debug(TAG, "not for DO ... quit.")
                dao.deleteCommandByMessageId(commandTable.messageId)
                return
            }
        } else if (isWorkProfile && mdmType != 1) {
            Util.getlogger().debug(TAG, "not for WorkProfile ... quit.")
            dao.deleteCommandByMessageId(commandTable.messageId)
            return
        }


        // An empty URL is reported as STATUS_FAIL straight away, before any database row is
        // written.
        if (downloadUrl.isEmpty()) {
            UploadCommandExecResultWorker.enque(commandTable.messageId,
                UploadCommandExecResultWorker.STATUS_FAIL, "downloadUrl is empty"
            )
            return
        }

        // True when the target package is this app itself; kept in the record.
        val isMyself = context.packageName == packageName

        val filePath = AppInstallManager.getTempFile(context, downloadUrl)

        var record = PendingInstallAppTable(
            packageName,
            null,
            false,
            isMyself,
            versionCode,
            downloadUrl,
            filePath,
            false,
            false,
            false,
            commandTable.messageId
        )

        // An app that isn't installed counts as version -1, so any versionCode from 0 upward
        // passes the check below, and so does the default of -1.
        var pkgInfo = Util.getPackageInfo(packageName)
        val localVersionCode =  if(pkgInfo != null) pkgInfo.versionCode else -1

        Util.getlogger().debug(
            TAG, "exec downloadUrl: " + downloadUrl + " packageName: " + packageName + " cmdId: " +
                    commandTable.messageId + " versionCode: " + versionCode + " versionString: " + versionString +
                    " currentVer: " + localVersionCode + Util.getCurrentUserInfo()
        )


        // version check
        if (localVersionCode > versionCode)
        {
            // Reached only when the installed version is strictly higher; for example, installed 5
            // with versionCode 5 goes on to the download.
            UploadCommandExecResultWorker.enque(commandTable.messageId,
                UploadCommandExecResultWorker.STATUS_FAIL, "version ($versionCode)" +
                        " is not greater than installed version ($localVersionCode)"
            )
            return
        }


        var pendingInstallAppDao = SkyDatabase.getDatabase(context).pendingInstallAppDao()



        pendingInstallAppDao.insertApp(record)

        // The row is read back by messageId and passed to requestDownload; the !! throws if no row
        // comes back.
        val insertItem = pendingInstallAppDao.getByMsgId(commandTable.messageId)

        // pend the installation
        MyApplication.instance?.appInstallManager?.requestDownload(insertItem!!)
    }

    override fun uploadSuccess() {

    }
}
