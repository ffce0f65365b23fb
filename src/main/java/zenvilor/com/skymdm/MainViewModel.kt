/*
 * Keeps the selected drawer item id, starting at the status screen, across activity recreation.
 */
package zenvilor.com.skymdm

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ViewModel

class MainViewModel : ViewModel(), LifecycleObserver {
    var fragmentIndex = R.id.nav_status
    companion object {
        private val TAG = "${MyApplication.TAG}${javaClass.simpleName}-->{}"
    }
}
