/*
 * Extension on LoginViewModel for the work-profile path. It auto-grants permissions through
 * PostProvisioningTask and, on API 23 and later, reports a sign-in error when not all DPC
 * permissions are granted.
 */
package zenvilor.com.skymdm.ui.login

import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import zenvilor.com.skymdm.R
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.provision.PostProvisioningTask

internal suspend fun LoginViewModel.beginWorkProfileEnrollCheckPermissions(localTag:String) {
    Util.getlogger().debug(LoginViewModel.TAG, "${localTag}begin A${Util.getCurrentUserInfo()}")
    val postProvisioningTask = PostProvisioningTask(appContext)
    postProvisioningTask.autoGrantPermissions()
    // Below API 23 nothing is checked, and any failure is signalled only through
    // onErrorToLoginResult.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !postProvisioningTask.isAllPermissionGrantedForDpc()) {
        // The error is reported on the main dispatcher.
        withContext(Dispatchers.Main) {
            Util.getlogger().debug(LoginViewModel.TAG, "${localTag}begin E${Util.getCurrentUserInfo()}")
            onErrorToLoginResult(localTag, appContext.getString(R.string.sign_in_error_runtime_permission_not_granted))
        }
        return
    }
}
