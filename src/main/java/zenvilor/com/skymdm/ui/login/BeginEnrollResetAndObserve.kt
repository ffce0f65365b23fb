/*
 * Extension on LoginViewModel that wipes local enrollment state before a new sign-in, then starts
 * the sign-in flow. It first unregisters networkConnectionReceiver. On Dispatchers.IO it then
 * cancels and prunes all WorkManager work, empties seven database DAOs and resets Config.info. The
 * reset is partly direct assignments and partly a bulk edit that also stores companyId and userId.
 * Back on the caller's dispatcher it sets dpm and admin, attaches the flow observer and puts both
 * progress values at BEGIN.
 */
package zenvilor.com.skymdm.ui.login

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.WorkManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.devicePolicyManager
import zenvilor.com.skymdm.DeviceAdminReceiver
import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.db.SkyDatabase
import zenvilor.com.skymdm.skyserver.Config
import zenvilor.com.skymdm.skyserver.SkyModels

internal suspend fun LoginViewModel.beginEnrollResetAndObserve(
    localTag: String,
    companyId: String,
    elog: Boolean,
    userId: String
) {
    Util.getlogger().debug(LoginViewModel.TAG, "${localTag}sign-info companyId: $companyId, serverUrl: ${Config.info.serverurl}," +
            " push: ${Config.info.adamPushEnabled}, push: ${Config.info.mqtturl}, " +
            "fota: ${Config.info.fotaUrl}, elog: $elog, sign-in: ${Config.info.signInVer}," +
            " connect-to-policy-wifi: ${Config.info.signInConnectToPolicyWifi}, " +
            "thread: ${Thread.currentThread().name}")

    // The receiver is detached before any data is cleared.
    LocalBroadcastManager.getInstance(appContext).unregisterReceiver(networkConnectionReceiver)

    withContext(Dispatchers.IO) {
        Util.getlogger().debug(LoginViewModel.TAG, "${localTag}reset data begin, thread: ${Thread.currentThread().name}")
        // cancelAllWork runs before pruneWork so the cancelled requests count as finished and are
        // removed by the prune.
        WorkManager.getInstance(appContext).let {
            it.cancelAllWork()
            it.pruneWork()
        }

        SkyDatabase.getDatabase(appContext).let {
            it.appInfoDao().deleteAll()
            it.deviceEventDao().deleteAll()
            it.locationDao().deleteAll()
            it.systemLogDao().deleteAll()
            it.policyDao().deleteAll()
            it.pendingInstallAppDao().deleteAll()
            it.commandDao().deleteAll()
        }

        // These fields are assigned outside the bulk edit below; enrollFullComplete is set to
        // false again inside it.
        Config.info.enrollFullComplete = false
        Config.info.isEnrolled = false
        Config.info.provisionWifiDeleted = false
        Config.info.post_prov_done = false
        Config.info.enrollResponse = SkyModels.EnrollResponse()
        Config.info.emmUser = null
        Config.info.afwAccountId = ""
        Config.info.workProfileReady = false

        with(Config.info) {
            beginBulkEdit()
            // Only the assignments are guarded. If one throws, the edit is cancelled and the
            // exception rethrown, so blockingCommitBulkEdit is never reached.
            try {
                this.companyId = companyId
                this.userId = userId
                this.enrollFullComplete = false
                this.signInPolicyInstallAppsListSaved = false
                this.signInPolicyEAapWiFiSaved = false
                this.signInPolicyWallpaperSaved = false
            } catch (e: Exception) {
                cancelBulkEdit()
                throw e
            }
            blockingCommitBulkEdit()
        }
        Util.getlogger().debug(LoginViewModel.TAG, "beginEnroll company: $companyId, serverUrl: ${Config.info.serverurl}, " +
                "ConnectToPolicyWifi: ${Config.info.signInConnectToPolicyWifi}, thread: ${Thread.currentThread().name}")
    }

    // Runs after the IO block has finished, so the flow starts only once every reset above is
    // done.
    dpm = MyApplication.applicationContext().devicePolicyManager
    admin = DeviceAdminReceiver.getComponentName(appContext)
    // observeForever has no lifecycle owner, so __observerSignInFlow stays attached until
    // removeObserver is called for it. It is attached before the BEGIN values are set.
    signInProgressFinished.observeForever(__observerSignInFlow)
    _signInProgress.value = SignInState.BEGIN
    _signInProgressFinished.value = SignInState.BEGIN
}
