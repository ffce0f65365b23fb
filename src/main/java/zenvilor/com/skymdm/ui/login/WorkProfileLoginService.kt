/*
 * Runs work-profile enrollment in the background and relays its progress and failures through the
 * view model's service helper. The view model is built when the service is constructed. onCreate
 * attaches its two observers and the install-progress receiver, and onStartCommand starts
 * enrollment on the main thread. Progress comes from sign-in state changes and install broadcasts.
 * The service stops itself once WORK_COMPLETE arrives, and onDestroy detaches everything.
 */
package zenvilor.com.skymdm.ui.login

import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder

import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.data.LoginRepository

class WorkProfileLoginService : Service() {
    companion object {
        private val TAG = MyApplication.TAG + "WorkLogin-->{}"
    }

    private val loginViewModel: LoginViewModel

    init {
        Util.getlogger().debug(TAG, "init" + Util.getCurrentUserInfo())
        loginViewModel = LoginViewModel(
            loginRepository = LoginRepository()
        )
        Util.getlogger().debug(TAG, "init end." + Util.getCurrentUserInfo())

    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    private val signInProgressFinishedObserver = Observer<SignInState> { signInState ->
        Util.getlogger().debug(TAG, "signInProgressFinishedObserver ${signInState}" + Util.getCurrentUserInfo())
        // States with resId -1 send their enum name instead of a string resource.
        val msg = if (signInState.resId > 0) getString(signInState.resId) else signInState.name
        sendStatusMessageToDo(msg)
        // stopSelf leads to onDestroy, which removes the observers and the receiver.
        if (signInState == SignInState.WORK_COMPLETE) {
            stopSelf()
        }
    }

    private fun sendStatusMessageToDo(msg: String) {
        Util.getlogger().debug(TAG, "sendStatusMessageToDo: $msg" + Util.getCurrentUserInfo())
        loginViewModel.deviceOwnerServiceHelper.crossUserCall { service ->
            service.workProfileSignInProgress(msg)
        }
    }

    private val appInstallReceiver: MyAppInstallReceiver = MyAppInstallReceiver { msg ->
        sendStatusMessageToDo(msg)
    }
    private val loginResultObserver = Observer<SkyLoginResult> { loginResult ->
        loginResult.success ?: return@Observer
        // Only a result with a non-null success flag and a non-empty errorMsg is reported as a
        // failure; results with no message are dropped.
        if (loginResult.errorMsg?.isEmpty() != false)
            return@Observer

        Util.getlogger().debug(TAG, "loginResultObserver $loginResult" + Util.getCurrentUserInfo())
        loginViewModel.deviceOwnerServiceHelper.crossUserCall { service ->
            service.notifyWorkProfileProvisioningFailed(loginResult.errorMsg ?: "failed")
        }
    }

    override fun onCreate() {
        super.onCreate()
        Util.getlogger().debug(TAG, "state:--->onCreate" + Util.getCurrentUserInfo())

        // observeForever has no lifecycle owner, so these observers stay attached until onDestroy
        // removes them.
        loginViewModel.signInProgressFinished.observeForever(signInProgressFinishedObserver)
        loginViewModel.skyLoginResult.observeForever(loginResultObserver)
        LocalBroadcastManager.getInstance(this).registerReceiver(
            appInstallReceiver, IntentFilter("zenvilor.com.skymdm.INSTALL_PROGRESS")
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        Util.getlogger().debug(TAG, "state:--->onDestroy" + Util.getCurrentUserInfo())
        loginViewModel.signInProgressFinished.removeObserver(signInProgressFinishedObserver)
        loginViewModel.skyLoginResult.removeObserver(loginResultObserver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(appInstallReceiver)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Util.getlogger().debug(
            TAG,
            "state:--->onStartCommand" + Util.getCurrentUserInfo() + ",1 " + Thread.currentThread().name
        )
        // Enrollment runs on the main dispatcher rather than on the calling thread, and because it
        // is in GlobalScope it is not cancelled when the service is destroyed.
        GlobalScope.launch(Dispatchers.Main) {
            Util.getlogger().debug(
                TAG,
                "onStartCommand" + Util.getCurrentUserInfo() + ",2 " + Thread.currentThread().name
            )
            loginViewModel.__beginWorkProfileEnroll()
        }
        // If the process is killed, the system will not restart the service to resume enrollment.
        return START_NOT_STICKY
    }

}
