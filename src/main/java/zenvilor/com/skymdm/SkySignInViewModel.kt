/*
 * Exposes policy-fetch progress to the sign-in screen: getAndProcessPolicy enqueues the policy
 * workers and stores their status, which stays null until then or if enqueuing returns null.
 */
package zenvilor.com.skymdm

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.work.WorkInfo

import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.skyserver.workers.GetPolicyWorker

class SkySignInViewModel : ViewModel(), LifecycleObserver {
    companion object {
        private val TAG = MyApplication.TAG + SkySignInViewModel::class.java.simpleName + "-->{}"
    }

    private var _statusGetPolicyWorkers: LiveData<List<WorkInfo>>? = null

    val statusGetPolicyWorkers get() = _statusGetPolicyWorkers

    fun getAndProcessPolicy() {
        Util.getlogger().debug(TAG, "getAndProcessPolicy")
        // Each call replaces the held LiveData, so observers of an earlier value do not follow the
        // new one.
        _statusGetPolicyWorkers = GetPolicyWorker.enqueAll()?.workInfosLiveData
    }
}
