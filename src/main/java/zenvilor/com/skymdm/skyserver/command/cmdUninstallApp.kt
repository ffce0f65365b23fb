/*
 * Runs a server uninstall command after checking that its mdmType matches how this app manages the
 * device, then hands the package to AppUninstallerWorker together with the message id.
 */
package zenvilor.com.skymdm.skyserver.command

import com.google.gson.annotations.SerializedName
import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.db.SkyDatabase
import zenvilor.com.skymdm.skyserver.workers.AppUninstallerWorker

class cmdUninstallApp : cmdBase() {
    companion object {
        private val TAG = MyApplication.TAG + cmdUninstallApp::class.java.simpleName + "-->{}"
    }


    override fun exec() {
        Util.getlogger().debug(TAG, Util.getCurrentUserInfo() + "exec ... mdmType:  $mdmType");
        val isDO = Util.isDeviceOwner(MyApplication.applicationContext());
        val isWorkProfile = Util.isWorkProfileInManagedDevice();

        val db = SkyDatabase.getDatabaseWithMainThread(MyApplication.applicationContext())
        val dao = db.commandDao();

        // A device owner accepts only mdmType 0 and a work profile only 1; a mismatch deletes the
        // stored command row and returns. When the app is neither, any mdmType goes on.
        if (isDO) {
            if (mdmType != 0/*DO*/) {
                Util.getlogger().debug(TAG, "not for DO ... quit.")
                dao.deleteCommandByMessageId(commandTable.messageId);
                return;
            }
        } else {
            if (isWorkProfile) { // WorkProfile
                if (mdmType != 1) {
                    Util.getlogger().debug(TAG, "not for WorkProfile ... quit.")
                    dao.deleteCommandByMessageId(commandTable.messageId);
                    return;
                }
            }
        }

        // An empty package_name does nothing and leaves the command row in place.
        if (!packageName.isNullOrEmpty()) {
            AppUninstallerWorker.uninstallApp(packageName, commandTable.messageId);
        }
    }


    /**
     * Defaults to 0, so a command without mdmType passes the device-owner check.
     */
    @SerializedName("mdmType")
    private var mdmType = 0;

    @SerializedName("package_name")
    private val packageName:String = "";

    /**
     * Left empty: AppUninstallerWorker reports the platform's answer for this messageId.
     */
    override fun uploadSuccess() {
    }
}
