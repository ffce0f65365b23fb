/*
 * Prepares policy for the work side. It empties seven local tables, reads the newest policy
 * through the device-owner service, and stores it again as a new policy row through Gson. It then
 * posts DUAL_PREPARE_POLICY.
 */
package zenvilor.com.skymdm.ui.login

import com.google.gson.Gson
import zenvilor.com.skymdm.IDeviceOwnerService
import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.comp.CustomCursor
import zenvilor.com.skymdm.db.PolicyTable
import zenvilor.com.skymdm.db.SkyDatabase
import zenvilor.com.skymdm.skyserver.PolicyModels

fun LoginViewModel.callWorkPreparePolicy(localTag: String, service: IDeviceOwnerService) {
    val db: SkyDatabase = SkyDatabase.getDatabase(appContext)
    db.appInfoDao().deleteAll()
    db.deviceEventDao().deleteAll()
    db.locationDao().deleteAll()
    db.systemLogDao().deleteAll()
    db.policyDao().deleteAll()
    db.pendingInstallAppDao().deleteAll()
    db.commandDao().deleteAll()

    Util.getlogger().debug(LoginViewModel.TAG, "${localTag}B ${Thread.currentThread().name}")

    // Asks for at most one policy; if the cursor is empty, nothing is inserted but the state is
    // still posted.
    val customCursor: CustomCursor = service.getMostRecentPolicies(1)
    if (customCursor.moveToNext()) {
        val policyString: String = customCursor.getString("params")
        val context = MyApplication.applicationContext()
        val policy = Gson().fromJson(policyString, PolicyModels.SkyPolicy::class.java)
        val policyJson = Gson().toJson(policy)
        // The false flag is stored with a timestamp in whole seconds: 5999 ms becomes 5.
        val policyTable = PolicyTable(
            policy.policyVersion.id,
            policy.policyVersion.version,
            policy.policyVersion.templateVersion,
            false,
            policyJson,
            System.currentTimeMillis() / 1000
        )
        SkyDatabase.getDatabase(context).policyDao().insertPolicy(policyTable)
        Util.getlogger().debug(LoginViewModel.TAG, "${localTag}C ${Thread.currentThread().name}")
    }
    // postValue, unlike setting value, may be called from a background thread.
    _signInProgressFinished.postValue(SignInState.DUAL_PREPARE_POLICY)
}
