/*
 * Holds no state; its companion only builds a logging tag from the shared application tag.
 */
package zenvilor.com.skymdm

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ViewModel

class AppInfoViewModel : ViewModel(), LifecycleObserver {
    companion object AppInfoViewModel {
        private val TAG = MyApplication.TAG + AppInfoViewModel.javaClass.simpleName + "-->{}"
    }
}
