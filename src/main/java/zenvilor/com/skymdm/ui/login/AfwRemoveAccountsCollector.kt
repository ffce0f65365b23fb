/*
 * Collects account-removal results and, for every value, including Result.Error, sets sign-in
 * progress to AFW_REMOVE_ACCOUNT and logs success without looking at the value.
 */
package zenvilor.com.skymdm.ui.login

import kotlinx.coroutines.flow.FlowCollector
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.data.Result

class AfwRemoveAccountsCollector(private val loginViewModel: LoginViewModel): FlowCollector<Result> {

    override suspend fun emit(value: Result) {
        loginViewModel._signInProgressFinished.value = SignInState.AFW_REMOVE_ACCOUNT
        Util.getlogger().debug(LoginViewModel.TAG, "call_afwRemoveAccounts success.")
    }
}
