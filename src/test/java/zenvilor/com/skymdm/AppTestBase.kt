package zenvilor.com.skymdm

import android.app.admin.DevicePolicyManager
import android.content.Context
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.constraints.trackers.Trackers
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import zenvilor.com.skymdm.db.SkyDatabase
import zenvilor.com.skymdm.skyserver.SkyApiService

/**
 * Base of the Robolectric tests: the application is the manifest's MyApplication. WorkManager
 * keeps its instance in statics that outlive one test's application, so they are dropped after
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

    /** Sky.db as a fresh process has it: built again for this test's application. */
    protected fun freshDatabase() {
        for (name in listOf("INSTANCE", "INSTANCE2")) {
            SkyDatabase::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }

    /** SkyApiService keeps its first instance, with that server's URL, in a static lazy: built again. */
    protected fun freshSkyApiService() {
        val lazy = (listOf(SkyApiService::class.java) + SkyApiService::class.java.declaredClasses).firstNotNullOf { c ->
            c.declaredFields.firstOrNull { it.name == "instanceInit" }?.apply { isAccessible = true }?.get(null)
        }
        lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(lazy, SkyApiService.create())
    }

    @After
    fun resetWorkManager() {
        // initialize() keeps a default instance it finds, with the old application's database, and
        // the constraint trackers watch the old application's network: all are dropped, the old
        // instance's queued work cancelled.
        WorkManagerImpl.getInstance(app)?.cancelAllWork()
        WorkManagerImpl.setDelegate(null)
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        Trackers::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    }
}
