/*
 * Completes sign-in on the view model when it receives a broadcast whose action is
 * ConnectionCheckWorker.ACTION_NETWORK_CONNECTED_ZENVILOR. It logs a null intent and ignores any
 * other action.
 */
package zenvilor.com.skymdm.ui.login

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.skyserver.workers.ConnectionCheckWorker

class NetworkConnectionReceiver(private val loginViewModel: LoginViewModel):
    BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null) {
            Util.getlogger().debug(LoginViewModel.TAG, "onReceive:networkConnectionReceiver: ${"intent is null"}")
            return
        }
        Util.getlogger().debug(LoginViewModel.TAG, "onReceive:networkConnectionReceiver: ${intent.action}")
        // equals on a null action returns false, so a missing action also returns early.
        if (!intent.action.equals(ConnectionCheckWorker.ACTION_NETWORK_CONNECTED_ZENVILOR))
            return
        loginViewModel.signInComplete()
    }
}
