/*
 * Turns the work-account removal callback into results on a coroutine producer. A failure sends a
 * Result.Error whose message is the error's name and closes the channel. A success may turn
 * account management back off for the "com.google.work" account type, then sends
 * Result.Success(null).
 */
package zenvilor.com.skymdm.ui.login

import com.google.android.apps.work.dpcsupport.WorkAccountsRemovedCallback
import kotlinx.coroutines.channels.ProducerScope
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.data.Result

class AfwRemoveAccountsCallback(private val callbackFlow: ProducerScope<Result>, private val loginViewModel: LoginViewModel): WorkAccountsRemovedCallback() {

    override fun onFailure(error: WorkAccountsRemovedCallback.Error?) {
        // If error is null, the exception is built with a null message.
        callbackFlow.trySend(Result.Error(Exception(error?.name)))
        callbackFlow.close()
    }

    override fun onSuccess() {
        val isAFWManagedDisabled = loginViewModel.isAFWAccountManagedDisabled()
        if (isAFWManagedDisabled) {
            loginViewModel.dpm.setAccountManagementDisabled(loginViewModel.admin, "com.google.work", true)
        }
        Util.getlogger().debug(LoginViewModel.TAG, "removeAllAndroidForWorkAccounts OK ... isDisable: ${isAFWManagedDisabled}")
        // The channel stays open after success; only the failure path closes it.
        callbackFlow.trySend(Result.Success(null))
    }
}
