/*
 * Watches the pending-install list once the policy app list is marked saved. An empty list then
 * counts as every app installed: it asks the view model to move toward policy completion and
 * cancels the collecting scope.
 */
package zenvilor.com.skymdm.ui.login

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.FlowCollector
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.db.PendingInstallAppTable
import zenvilor.com.skymdm.skyserver.Config

class ObserveAllAppInstalledCollector(private val loginViewModel: LoginViewModel, private val scope: CoroutineScope): FlowCollector<List<PendingInstallAppTable>> {

    override suspend fun emit(value: List<PendingInstallAppTable>) {
        Util.getlogger().debug(LoginViewModel.TAG, "call_observeAllAppInstalled: ${value.size}, signInPolicyInstallAppsListSaved: ${Config.info.signInPolicyInstallAppsListSaved}, " +
                "signInProgressFinished: ${loginViewModel.signInProgressFinished.value} ${Util.getCurrentUserInfo()}")

        // Emissions that come before the saved flag is set are dropped, even empty ones.
        if (!Config.info.signInPolicyInstallAppsListSaved) {
            return
        }

        if (value.isEmpty()) {
            loginViewModel.tryMoveToPolicyComplete("POLICY_AUTO_INSTALLED_APPS")
            Util.getlogger().debug(LoginViewModel.TAG, "call_observeAllAppInstalled quit.")
            // Cancelling stops further collection, so completion is attempted only once for this
            // scope.
            scope.cancel()
        }
    }
}
