package zenvilor.com.skymdm

import android.app.admin.DevicePolicyManager
import android.content.Context
import androidx.work.impl.WorkManagerImpl
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Base of the Robolectric tests: the application is the manifest's MyApplication. WorkManager
 * keeps its instance in a static that outlives one test's application, so it is dropped after
 * each test for the next MyApplication.onCreate to initialize it again.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    protected val app: MyApplication
        get() = RuntimeEnvironment.getApplication() as MyApplication

    protected fun becomeDeviceOwner() {
        val dpm = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        shadowOf(dpm).setDeviceOwner(DeviceAdminReceiver.getComponentName(app))
    }

    @After
    fun resetWorkManager() {
        WorkManagerImpl.setDelegate(null)
    }
}
