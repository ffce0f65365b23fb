/*
 * A ViewModel that only stores a KioskConfig for other code to set and read; it defines no methods
 * of its own.
 */
package zenvilor.com.skymdm.locktask

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ViewModel
import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.skyserver.PolicyModels.KioskConfig

class KioskModeViewModel : ViewModel(), LifecycleObserver{
    companion object {
        private val TAG = MyApplication.TAG + javaClass.simpleName + "-->{}"
    }

    /**
     * Starts as null until a caller assigns a config, so readers must handle the unset case.
     */
    var kioskConfig:KioskConfig? = null
}
