/*
 * Top-level suspend function that clears enrollment flags in Config.info for a work-profile
 * enrollment. Unlike beginEnrollResetAndObserve, it keeps companyId, userId, enrollResponse,
 * WorkManager work and database rows. It switches no dispatcher, so it runs on the caller's
 * thread.
 */
package zenvilor.com.skymdm.ui.login

import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.skyserver.Config

internal suspend fun beginWorkProfileEnrollReset(localTag: String) {
    Util.getlogger().debug(LoginViewModel.TAG, "${localTag}reset data begin, thread: ${Thread.currentThread().name}")

    // These fields are assigned before and outside the bulk edit.
    Config.info.isEnrolled = false
    Config.info.provisionWifiDeleted = false
    Config.info.post_prov_done = false
    Config.info.emmUser = null
    Config.info.afwAccountId = ""
    Config.info.workProfileReady = false

    with(Config.info) {
        beginBulkEdit()
        // An exception from an assignment cancels the edit and is rethrown. Otherwise
        // blockingCommitBulkEdit commits all four flags together.
        try {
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
    Util.getlogger().debug(LoginViewModel.TAG, "beginEnroll serverUrl: ${Config.info.serverurl}, "+
            "ConnectToPolicyWifi: ${Config.info.signInConnectToPolicyWifi}, thread: ${Thread.currentThread().name}")
}
