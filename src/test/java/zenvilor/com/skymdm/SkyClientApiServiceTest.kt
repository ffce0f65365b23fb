/*
 * Drives SkyClientApiService over raw Binder transactions under Robolectric, the way a client app
 * would. Each test goes through call, which writes the interface token and arguments, transacts on
 * the Binder that onBind returned, and rethrows any exception the reply carries. Messages the
 * service pushes back are collected by Callback, which each call passes as its last argument. Work
 * that finishes off the test thread is waited for with await, which idles the main looper between
 * polls; answered adds a thread for calls that block until the installer reports a status.
 */
package zenvilor.com.skymdm

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.content.IntentSender
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.database.ContentObserver
import android.net.Uri
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.provider.Settings
import android.telephony.data.ApnSetting
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.FutureTask
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDevicePolicyManager
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.util.ReflectionHelpers
import zenvilor.com.skymdm.ISkyClientApiService.Stub.*
import zenvilor.com.skymdm.common.PlatformHelper
import zenvilor.com.skymdm.db.PolicyTable
import zenvilor.com.skymdm.db.SkyDatabase
import zenvilor.com.skymdm.provider.MyContentProvider
import zenvilor.com.skymdm.skyserver.workers.ApplyPolicyWorker

/**
 * SkyClientApiService as another app reaches it: bound by its action, every call written into a
 * Parcel with the interface token and sent through the service's Binder, with a callback Binder
 * of the caller's own that receives handleMsg through ISkyClientApiServiceCallback's proxy.
 */
class SkyClientApiServiceTest : AppTestBase() {
    /**
     * Must match the token the Stub checks; refusedCalls shows that another interface's token
     * raises SecurityException instead of running the call.
     */
    private val descriptor = "zenvilor.com.skymdm.ISkyClientApiService"
    /**
     * Used both to build the service and, in refusedCalls, to resolve its manifest entry.
     */
    private val bindIntent = Intent(descriptor).setPackage("zenvilor.com.skymdm")
    /**
     * Assigned anew in bind before every test, so each test talks to a freshly created service.
     */
    private lateinit var binder: IBinder
    /**
     * JUnit makes a new test instance per test method, so msgs starts empty in each test; this
     * lets currentUserAndWorkProfileState and refusedCalls compare the whole list.
     */
    private val cb = Callback()

    /** The calling app's ISkyClientApiServiceCallback stub. */
    class Callback : Binder() {
        // Thread-safe because handleMsg can arrive on the thread answered starts while assertions
        // read the list on the test thread.
        val msgs = CopyOnWriteArrayList<String>()
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            // Any other code, such as the Binder's own interface queries, goes to the base class
            // and is not recorded.
            if (code != ISkyClientApiServiceCallback.Stub.TRANSACTION_handleMsg) return super.onTransact(code, data, reply, flags)
            // Reading the token first leaves the Parcel at the string argument; a wrong token
            // throws SecurityException.
            data.enforceInterface("zenvilor.com.skymdm.ISkyClientApiServiceCallback")
            // The non-null assertion makes a null message fail the transaction instead of
            // recording null.
            msgs += data.readString()!!
            reply?.writeNoException()
            return true
        }
    }

    /** Stand-in for the vendor add-on, which writes Settings.Global for the app. */
    private val addon = java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader,
        arrayOf(IPaltformHelperService::class.java)) { _, m, a ->
        when (m.name) {
            "settingsGlobalPut" -> Settings.Global.putString(app.contentResolver, a[0] as String, a[1] as String).let { null }
            "settingsGlobalGet" -> Settings.Global.getString(app.contentResolver, a[0] as String)
            else -> throw UnsupportedOperationException(m.name)
        }
    } as IPaltformHelperService

    @Before
    fun bind() {
        // Creates the service through Robolectric and keeps only the Binder its onBind returns, so
        // every test reaches the service through that Binder alone.
        binder = Robolectric.buildService(SkyClientApiService::class.java, bindIntent).create().get().onBind(bindIntent)
        // After this, settingsGlobalPut and settingsGlobalGet on the add-on land in this app's
        // Settings.Global, and any other add-on method throws UnsupportedOperationException.
        PlatformHelper.iPaltformHelperService = addon
    }

    @After
    fun dropAddon() {
        // PlatformHelper holds the add-on statically, so it is cleared to keep it out of the next
        // test.
        PlatformHelper.iPaltformHelperService = null
    }

    /**
     * Marshals a call as a generated proxy would: the token, then whatever args writes, in the
     * order of the method's parameters.
     */
    private fun call(code: Int, token: String = descriptor, args: Parcel.() -> Unit = {}): Parcel {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        data.writeInterfaceToken(token)
        data.args()
        // transact returns false when the Stub does not know the code, which fails the test here.
        assertTrue(binder.transact(code, data, reply, 0))
        // Rethrows an exception the service wrote into the reply; otherwise the reply is left at
        // the return value, so callers read it directly with readInt or createStringArray.
        reply.readException()
        return reply
    }

    /**
     * Polls get until it yields non-null, idling the main looper before each poll so posted work
     * and broadcasts run. The ten-second limit is checked only after a failed poll, so a value
     * ready on the first poll is returned at once.
     */
    private fun <T : Any> await(get: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /**
     * Registers each name with the shadow package manager, replacing an earlier entry of the same
     * name; packageSuspensionCalls reinstalls com.example.a with FLAG_SUSPENDED this way.
     */
    private fun install(vararg names: String, flags: Int = 0) = names.forEach {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = it
            applicationInfo = ApplicationInfo().apply { packageName = it; this.flags = flags }
        })
    }

    /**
     * Returns null for a key never written, which refusedCalls relies on.
     */
    private fun global(key: String) = Settings.Global.getString(app.contentResolver, key)

    /**
     * Runs a blocking call on its own thread, as on a binder thread, and once it waits gives the
     * platform's answer: EXTRA_STATUS filled into the IntentSender the app handed the installer.
     */
    private fun answered(status: Int, sender: () -> IntentSender?, block: () -> Int): Int {
        // FutureTask keeps the call's return value or exception for the test thread to collect.
        val task = FutureTask(block)
        val thread = Thread(task).apply { start() }
        val s = await(sender)
        // Sends the status only once the call's thread is parked waiting, not before it starts to
        // wait.
        await { thread.state.takeIf { it == Thread.State.WAITING } }
        s.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status), null, null)
        // task.get() rethrows, wrapped in ExecutionException, anything the call threw.
        return await { if (task.isDone) task.get() else null }
    }

    /** An installer session that answers a commit only when the test does, as the platform. */
    @Implements(PackageInstaller.Session::class)
    class HeldSession : ShadowPackageInstaller.ShadowSession() {
        @Implementation
        override fun commit(sender: IntentSender) { committed = sender }
        /**
         * Volatile because it is written on the call's thread and polled on the test thread.
         */
        companion object { @Volatile var committed: IntentSender? = null }
    }

    @Test
    @Config(shadows = [HeldSession::class])
    fun installAndUninstallReportThePackageInstallerResult() {
        // A hundred bytes counting 0 to 99 give installApp a non-empty file at a real path.
        val apk = File(app.cacheDir, "a.apk").apply { writeBytes(ByteArray(100) { it.toByte() }) }
        // Failure first, then success, so the returned int is shown to follow the installer's
        // status each time rather than being fixed.
        for (status in listOf(PackageInstaller.STATUS_FAILURE, PackageInstaller.STATUS_SUCCESS)) {
            // Cleared so await waits for this round's commit instead of picking up the previous
            // round's sender.
            HeldSession.committed = null
            assertEquals(status, answered(status, { HeldSession.committed }) {
                call(TRANSACTION_installApp) { writeString(apk.path); writeString("com.example.a"); writeStrongBinder(cb) }.readInt()
            })
        }
        // The first message names the path and package passed to installApp.
        assertEquals("\ninstallApp path= ${apk.path}\npackageName= com.example.a", cb.msgs[0])

        install("com.example.b")
        val installer = shadowOf(app.packageManager.packageInstaller)
        // The shadow installer keeps the uninstall receiver per package; answered sends success
        // through it and the call returns 0.
        assertEquals(0, answered(PackageInstaller.STATUS_SUCCESS, { installer.getLastUninstalledStatusReceiver("com.example.b") }) {
            call(TRANSACTION_uninstallApp) { writeString("com.example.b"); writeStrongBinder(cb) }.readInt()
        })
        // A package that is not installed fails at once.
        assertEquals(-1, call(TRANSACTION_uninstallApp) { writeString("com.example.none"); writeStrongBinder(cb) }.readInt())
        // For a package that is not installed, the callback gets only the package name.
        assertEquals("uninstallApp packageName= com.example.none", cb.msgs.last())
    }

    @Test
    fun packageSuspensionCalls() {
        becomeDeviceOwner()
        install("com.example.a", "com.example.b")
        // The reply's int is read as a boolean, non-zero meaning suspended.
        fun suspended(pkg: String) = call(TRANSACTION_isPackageSuspended) { writeString(pkg); writeStrongBinder(cb) }.readInt() != 0

        // Takes one array to suspend and one to unsuspend and returns the names it could not
        // suspend; com.example.none is not installed, so it is the only failure while
        // com.example.a is suspended.
        val failed = call(TRANSACTION_setPackagesSuspended2) {
            writeStringArray(arrayOf("com.example.a", "com.example.none")); writeStringArray(arrayOf("com.example.b")); writeStrongBinder(cb)
        }.createStringArray()
        assertArrayEquals(arrayOf("com.example.none"), failed)
        assertTrue(suspended("com.example.a"))
        assertFalse(suspended("com.example.b"))
        // Both arrays are also stored as semicolon-terminated lists, and the suspend list keeps
        // the failed name. It is awaited because it may be written after the call returns; once it
        // appears, the unsuspend list is read without waiting.
        assertEquals("com.example.a;com.example.none;", await { global("xcmdm_suspend_names_do") })
        assertEquals("com.example.b;", global("xcmdm_unsuspend_names_do"))

        // The single-array form returns null and reports through the callback that it is not
        // supported.
        assertNull(call(TRANSACTION_setPackagesSuspended) {
            writeStringArray(arrayOf("com.example.b")); writeInt(1); writeStrongBinder(cb)
        }.createStringArray())
        assertEquals("setPackagesSuspended not supported", cb.msgs.last())

        call(TRANSACTION_setDefaultPackagesSuspended) {
            writeString("com.example.a/.BootReceiver"); writeStringArray(arrayOf("com.example.a", "com.example.b")); writeStrongBinder(cb)
        }
        // The first argument is stored as given, and getDefaultPackagesSuspended returns the
        // package list unchanged.
        assertEquals("com.example.a/.BootReceiver", global("xcmdm_dpcBootedCompletedReceiver_do"))
        assertArrayEquals(arrayOf("com.example.a", "com.example.b"),
            call(TRANSACTION_getDefaultPackagesSuspended) { writeStrongBinder(cb) }.createStringArray())

        // Makes the package manager itself report com.example.a as suspended before
        // unSuspendedAllApps runs; afterwards isPackageSuspended must report it unsuspended.
        install("com.example.a", flags = ApplicationInfo.FLAG_SUSPENDED) // as the platform marks it
        call(TRANSACTION_unSuspendedAllApps) { writeStrongBinder(cb) }
        assertEquals("unSuspendedAllApps", cb.msgs.last())
        assertFalse(suspended("com.example.a"))
    }

    /** The platform's store of override APNs, which Robolectric's DevicePolicyManager lacks. */
    @Implements(DevicePolicyManager::class)
    class ApnDpm : ShadowDevicePolicyManager() {
        /**
         * Insertion-ordered, so getOverrideApns lists APNs in the order they were added.
         */
        private val apns = LinkedHashMap<Int, ApnSetting>()
        private var enabled = false
        /**
         * The id is the size plus one, so the first APN added gets 1.
         */
        @Implementation fun addOverrideApn(a: ComponentName, apn: ApnSetting) = (apns.size + 1).also { apns[it] = apn }
        @Implementation fun getOverrideApns(a: ComponentName): List<ApnSetting> = apns.values.toList()
        /**
         * Returns false for an unknown id, because replace only replaces an existing key.
         */
        @Implementation fun updateOverrideApn(a: ComponentName, id: Int, apn: ApnSetting) = apns.replace(id, apn) != null
        @Implementation fun removeOverrideApn(a: ComponentName, id: Int) = apns.remove(id) != null
        @Implementation fun setOverrideApnsEnabled(a: ComponentName, on: Boolean) { enabled = on }
        @Implementation fun isOverrideApnEnabled(a: ComponentName) = enabled
    }

    @Test
    @Config(shadows = [ApnDpm::class])
    fun overrideApnCalls() {
        becomeDeviceOwner()
        // ApplyPolicyWorker's companion keeps the DevicePolicyManager of the first application.
        ReflectionHelpers.setField(ReflectionHelpers.getStaticField<Any>(ApplyPolicyWorker::class.java, "dpm\$delegate"),
            "_value", app.getSystemService(DevicePolicyManager::class.java))
        // A minimal APN: name, entry name and the default type.
        fun apn(name: String) = ApnSetting.Builder().setApnName(name).setEntryName(name).setApnTypeBitmask(ApnSetting.TYPE_DEFAULT).build()
        // Reads the reply as a typed list of ApnSetting and compares the names only.
        fun apns() = call(TRANSACTION_getOverrideApns) { writeStrongBinder(cb) }.createTypedArrayList(ApnSetting.CREATOR)!!.map { it.apnName }

        // The leading 1 marks a non-null parcelable ahead of the APN's fields, as generated AIDL
        // code writes it.
        val id = call(TRANSACTION_addOverrideApn) { writeInt(1); apn("internet").writeToParcel(this, 0); writeStrongBinder(cb) }.readInt()
        assertEquals(listOf("internet"), apns())
        // Boolean results come back as ints, 1 meaning true.
        assertEquals(1, call(TRANSACTION_updateOverrideApn) { writeInt(id); writeInt(1); apn("wap").writeToParcel(this, 0); writeStrongBinder(cb) }.readInt())
        assertEquals(listOf("wap"), apns())
        call(TRANSACTION_setOverrideApnsEnabled) { writeInt(1); writeStrongBinder(cb) }
        assertEquals(1, call(TRANSACTION_isOverrideApnEnabled) { writeStrongBinder(cb) }.readInt())
        assertEquals(1, call(TRANSACTION_removeOverrideApn) { writeInt(id); writeStrongBinder(cb) }.readInt())
        assertEquals(emptyList<String>(), apns())
        // The callback messages call this pair setCustomApnApiEnabled and isCustomApnApiEnabled.
        call(TRANSACTION_setCustomApnEanbled) { writeInt(1); writeStrongBinder(cb) }
        assertEquals(1, call(TRANSACTION_isCustomApnEanbled) { writeStrongBinder(cb) }.readInt())
        // Only the last four messages are compared; earlier ones are not pinned.
        assertEquals(listOf("removeOverrideApn apnId= $id", "getOverrideApns", "setCustomApnApiEnabled= true", "isCustomApnApiEnabled"), cb.msgs.takeLast(4))
    }

    @Test
    fun contentProviderServesPoliciesAndSignalsTheWorkProfile() {
        val uri = MyContentProvider.WORKPROFILE_PRESENT_URI
        var changes = 0
        // With a null Handler the observer is called directly, so the count can be checked right
        // after update.
        app.contentResolver.registerContentObserver(uri, false, object : ContentObserver(null) {
            override fun onChange(selfChange: Boolean) { changes++ }
        })
        assertEquals(1, app.contentResolver.update(uri, ContentValues(), null, null))
        assertEquals(1, changes)

        val policies = Uri.parse("content://zenvilor.com.skymdm.MyContentProvider/policy")
        // getType gives the directory MIME type for the policy path.
        assertEquals("vnd.android.cursor.dir/zenvilor.com.skymdm.MyContentProvider.policy", app.contentResolver.getType(policies))
        // Drops the cached database instance so getDatabase builds one for this test's
        // application.
        ReflectionHelpers.setStaticField(SkyDatabase::class.java, "INSTANCE", null)
        // Inserts one policy and counts the query's rows on a separate thread; get() waits for it
        // and rethrows its failure.
        val rows = FutureTask {
            SkyDatabase.getDatabase(app).policyDao().insertPolicy(PolicyTable(7, 3, 1, false, "{}", 1L))
            app.contentResolver.query(policies, null, null, null, null)!!.use { it.count }
        }.also { Thread(it).start() }.get()
        assertEquals(1, rows)
        // A single-row path is not served: the provider throws IllegalArgumentException.
        try {
            app.contentResolver.query(Uri.withAppendedPath(policies, "7"), null, null, null, null)
            throw AssertionError("served")
        } catch (e: IllegalArgumentException) {
        }
    }

    @Test
    fun launcherIconAndManagedPlayStoreLayout() {
        // Arguments: package, class, then four ints. The broadcast carries container -100 for the
        // first int's 0, while 2, 3 and 4 pass through as screenId, cellX and cellY.
        call(TRANSACTION_addLauncherIcon) {
            writeString("com.example.a"); writeString("com.example.a.Main"); writeInt(0); writeInt(2); writeInt(3); writeInt(4); writeStrongBinder(cb)
        }
        // Takes the last broadcast with the shortcut action; its shortcutInfo extra is JSON
        // holding a data array.
        val sent = shadowOf(app).broadcastIntents.last { it.action == "xcmdm.launcher.action.CREATE_SHORTCUT" }
        val info = JSONObject(sent.getStringExtra("shortcutInfo")!!).getJSONArray("data").getJSONObject(0)
        assertEquals("com.example.a.Main", info.getString("cls"))
        assertEquals(listOf(-100, 2, 3, 4), listOf("container", "screenId", "cellX", "cellY").map { info.getInt(it) })

        // With 1, the semicolon list stored under this key comes back split into an array; with 0,
        // the result is a single empty string.
        Settings.Global.putString(app.contentResolver, "xcmdm_store_apps_work", "com.example.a;com.example.b")
        assertArrayEquals(arrayOf("com.example.a", "com.example.b"),
            call(TRANSACTION_getManagedPlayStoreLayout) { writeInt(1); writeStrongBinder(cb) }.createStringArray())
        assertArrayEquals(arrayOf(""), call(TRANSACTION_getManagedPlayStoreLayout) { writeInt(0); writeStrongBinder(cb) }.createStringArray())
        assertEquals("getManagedPlayStoreLayout 0", cb.msgs.last())
    }

    @Test
    fun currentUserAndWorkProfileState() {
        becomeDeviceOwner()
        // getCurrentUser reports 1 once the app is device owner; refusedCalls shows 0 otherwise.
        assertEquals(1, call(TRANSACTION_getCurrentUser) { writeStrongBinder(cb) }.readInt())
        call(TRANSACTION_setWorkProfile) { writeInt(-1); writeStrongBinder(cb) }
        // The state is written asynchronously, so the setting is awaited before getWorkProfile
        // reads it back.
        await { global("xcmdm_work_profile_state") }
        assertEquals(-1, call(TRANSACTION_getWorkProfile) { writeStrongBinder(cb) }.readInt())
        // Each call sends exactly one message, in call order.
        assertEquals(listOf("getCurrentUserState 1", "setWorkProfile -1", "getWorkProfile -1"), cb.msgs)
    }

    @Test
    fun appStatisticIsAskedForByBroadcast() {
        becomeDeviceOwner()
        // Duplicates and the empty name are dropped before the request broadcast, leaving one
        // package. The bounds travel as startMs and endMs in the data bundle.
        call(TRANSACTION_getAppStatistic) { writeStringList(listOf("com.example.a", "", "com.example.a")); writeLong(1000); writeLong(2000); writeStrongBinder(cb) }
        val data = shadowOf(app).broadcastIntents.single { it.action == "com.iwaylink.rdm.action.APP_STATS_REQUEST" }.getBundleExtra("data")!!
        assertEquals(listOf("com.example.a"), data.getStringArrayList("pkgs"))
        assertEquals(1000L to 2000L, data.getLong("startMs") to data.getLong("endMs"))
        // An empty period asks for nothing.
        call(TRANSACTION_getAppStatistic) { writeStringList(listOf("com.example.a")); writeLong(2000); writeLong(2000); writeStrongBinder(cb) }
        // Start equal to end is an empty period, so there is still only the one broadcast.
        assertEquals(1, shadowOf(app).broadcastIntents.count { it.action == "com.iwaylink.rdm.action.APP_STATS_REQUEST" })
    }

    @Test
    fun refusedCalls() {
        // The bind intent resolves to this service's manifest entry, which is exported and
        // declares no permission.
        val service = app.packageManager.resolveService(bindIntent, 0)!!.serviceInfo
        assertEquals(SkyClientApiService::class.java.name, service.name)
        assertTrue(service.exported)
        assertNull(service.permission)

        // Another interface's token is refused before the call runs.
        try {
            // IDeviceOwnerService's token fails the Stub's interface check with SecurityException.
            call(TRANSACTION_setWorkProfile, token = "zenvilor.com.skymdm.IDeviceOwnerService") { writeInt(-1); writeStrongBinder(cb) }
            throw AssertionError("not refused")
        } catch (e: SecurityException) {
        }
        // Without device ownership the work profile state and the statistics are not touched.
        call(TRANSACTION_setWorkProfile) { writeInt(-1); writeStrongBinder(cb) }
        call(TRANSACTION_getAppStatistic) { writeStringList(listOf("com.example.a")); writeLong(1); writeLong(2); writeStrongBinder(cb) }
        // Neither the setting nor the broadcast appears, yet the callback still receives one
        // message per call.
        assertNull(global("xcmdm_work_profile_state"))
        assertTrue(shadowOf(app).broadcastIntents.none { it.action == "com.iwaylink.rdm.action.APP_STATS_REQUEST" })
        assertEquals(0, call(TRANSACTION_getCurrentUser) { writeStrongBinder(cb) }.readInt())
        assertEquals(listOf("setWorkProfile -1", "getAppStatistic [com.example.a]", "getCurrentUserState 0"), cb.msgs)
    }
}
