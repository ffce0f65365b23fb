/*
 * Handles the result of removing existing work accounts for the sign-in activity: success leads on
 * to adding the account, and failure flags the activity and shows the error.
 */
package zenvilor.com.skymdm

import android.app.admin.DevicePolicyManager
import android.content.ComponentName

import com.google.android.apps.work.dpcsupport.WorkAccountsRemovedCallback

import zenvilor.com.skymdm.skyserver.workers.play.account.AddAFWAccountWorker

internal class AddAFWAccountCallback
constructor(
        private val isDisable: Boolean,
        private val dpm: DevicePolicyManager,
        private val admin: ComponentName,
        private val localTag: String,
        private val activity: SkySignInActivity
) : WorkAccountsRemovedCallback() {
    override fun onSuccess() {
        if (isDisable) {
            // Runs only when isDisable is set, before the workers are enqueued, so the block is
            // already in place when the account is added.
            dpm.setAccountManagementDisabled(admin, "com.google.work", true)
        }
        MyApplication.logger().info(localTag, "removeAllAndroidForWorkAccounts OK")
        // The observer is tied to the application's lifecycle rather than the activity's.
        AddAFWAccountWorker.enqueAll().workInfosLiveData.observe(MyApplication.instance!!, activity.ObserverAddAFW())
    }

    override fun onFailure(error: Error?) {
        activity.signedFailed = true

        MyApplication.logger().info(localTag, error.toString())
        activity.displayErrorMessage(error.toString())
    }

}
