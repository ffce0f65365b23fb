package zenvilor.com.skymdm

import android.app.Service
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.IBinder
import android.os.UserHandle
import android.os.UserManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.constraints.trackers.Trackers
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowUserManager
import zenvilor.com.skymdm.db.SkyDatabase
import zenvilor.com.skymdm.skyserver.Config
import zenvilor.com.skymdm.skyserver.SkyModels
import zenvilor.com.skymdm.skyserver.SkyApiService

/**
 * Base of the Robolectric tests: the application is the manifest's MyApplication. WorkManager
 * and LocalBroadcastManager keep their instances in statics that outlive one test's application,
 * so they are dropped after each test for the next MyApplication.onCreate to initialize again.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    protected val app: MyApplication
        get() = RuntimeEnvironment.getApplication() as MyApplication

    protected fun becomeDeviceOwner() {
        val dpm = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        shadowOf(dpm).setDeviceOwner(DeviceAdminReceiver.getComponentName(app))
    }

    /**
     * One process plays both users: from here the app owns a work profile, and its parent, user 10,
     * is the running, unlocked target of the cross-user binds.
     */
    protected fun becomeWorkProfileOwner() {
        val dpm = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        shadowOf(dpm).setDeviceOwner(null)
        shadowOf(dpm).setProfileOwner(DeviceAdminReceiver.getComponentName(app))
        val parent = UserHandle.of(10)
        shadowOf(dpm).setBindDeviceAdminTargetUsers(listOf(parent))
        shadowOf(app.getSystemService(UserManager::class.java)).setUserState(parent, ShadowUserManager.UserState.STATE_RUNNING_UNLOCKED)
    }

    /** A bind to this app's [service] reaches [binder]: the other user's side of a cross-user call. */
    protected fun otherUserServes(service: Class<out Service>, binder: IBinder?) {
        val name = ComponentName(app, service)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent().setComponent(name), name, binder)
    }

    /** The device is on a network Android has validated, which CONNECTED work waits for. */
    protected fun validatedNetwork() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Enrolled as device dev1 with an access token, its server (CA: [TEST_CA]) the one given. */
    protected fun enrolledWith(server: MockWebServer) {
        Config.info.serverurl = server.url("/").toString()
        Config.info.serverCa_enc = TEST_CA
        Config.info.apiAccessToken = "token"
        Config.info.isEnrolled = true
        Config.info.enrollResponse = SkyModels.EnrollResponse(skyDeviceId = "dev1")
        freshSkyApiService()
    }

    /** Sky.db as a fresh process has it: built again for this test's application. */
    protected fun freshDatabase() {
        for (name in listOf("INSTANCE", "MAIN_THREAD_INSTANCE")) {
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

    companion object {
        // A self-signed test certificate: the app's HTTP client is built from the server CA it stored.
        const val TEST_CA = "MIIBezCCASGgAwIBAgIUOzRkktHpJba6wHB33BeQRu59cTQwCgYIKoZIzj0EAwIwEjEQMA4GA1UEAwwHdGVzdC1jYTAgFw0yNjEyMTcwOTQzMzJaGA8yMTI2MTEyMzA5NDMzMlowEjEQMA4GA1UEAwwHdGVzdC1jYTBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABGjnI5xR1VjXXZLEFNpucW+RkXaudOO2ccB8pRxEQQPsUfc11BxvZBlUBwl9956Ic4muO0sHT6oxWrQGIRLZHhmjUzBRMB0GA1UdDgQWBBTRqUB+lPe75dGiHXouHT5qG1fLbjAfBgNVHSMEGDAWgBTRqUB+lPe75dGiHXouHT5qG1fLbjAPBgNVHRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0gAMEUCIQDiFN3y2uEK1QBl5IlqAVE25N+vpEBXX+F3ja262tatlwIgYWMBzmum2BIsqzRW4BmIu1IBXpd+VqZGtfv0V2feCOA="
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
        // The receivers a test's view models registered would hear the next test's broadcasts.
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
    }
}
