/*
 * Starts dual-mode work-profile enrollment. It logs the server settings and runs the reset on the
 * IO dispatcher. It then stores the device policy manager and admin component on the view model,
 * starts observing signInProgressFinished and publishes BEGIN_DUAL_MODE.
 */
package zenvilor.com.skymdm.ui.login

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.devicePolicyManager
import zenvilor.com.skymdm.DeviceAdminReceiver
import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.skyserver.Config

suspend fun LoginViewModel.beginWorkProfileEnroll(localTag: String) {
    Util.getlogger().debug(LoginViewModel.TAG, "${localTag}serverUrl: ${Config.info.serverurl}, push: ${Config.info.adamPushEnabled}, push: ${Config.info.mqtturl}, " +
            "fota: ${Config.info.fotaUrl}, elog: ${Config.info.elog}, sign-in: ${Config.info.signInVer}, connect-to-policy-wifi: ${Config.info.signInConnectToPolicyWifi}, " +
            "thread: ${Thread.currentThread().name}")

    withContext(Dispatchers.IO) { beginWorkProfileEnrollReset(localTag) }

    // These must be set before the observer runs, because later steps such as the removal callback
    // read dpm and admin.
    dpm = MyApplication.applicationContext().devicePolicyManager
    admin = DeviceAdminReceiver.getComponentName(appContext)

    // The observer is registered before the values below are set, so it receives BEGIN_DUAL_MODE.
    signInProgressFinished.observeForever(__observerWorkSignInFlow)
    _signInProgress.value = SignInState.BEGIN_DUAL_MODE
    _signInProgressFinished.value = SignInState.BEGIN_DUAL_MODE
}
