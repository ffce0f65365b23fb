/*
 * Runs the app's background jobs end to end against an HTTP server on the loopback address inside
 * the test, with WorkManager's own scheduling mostly switched off. Setup binds WorkManager and the
 * Room database to the test application. The server records every request's path and body in
 * posted and answers from answers by path, else with a 400 error while refuse is set, else with an
 * empty JSON object. A test triggers a job the way the app does, finds the queued WorkSpec through
 * spec(), runs its worker by hand through run(), then checks the bodies sent and the rows left.
 * await() polls a condition while idling the main looper, so broadcasts and main-thread callbacks
 * move on while a worker runs on its own thread.
 */
package zenvilor.com.skymdm.skyserver.workers

import android.Manifest
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.UserManager
import android.provider.Settings
import org.robolectric.annotation.Config as RConfig
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.provider.OpenableColumns
import org.robolectric.Robolectric
import zenvilor.com.skymdm.ApiInstallReceiver
import zenvilor.com.skymdm.AppInstallIntentService
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDevicePolicyManager
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import zenvilor.com.skymdm.BTStateReceiver
import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.R
import zenvilor.com.skymdm.SkyClientApiServiceTest
import zenvilor.com.skymdm.WifiStateReceiver
import zenvilor.com.skymdm.db.LocationTable
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.location.Location
import android.net.Uri
import android.location.LocationManager
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.background.greedy.GreedyScheduler
import androidx.work.impl.model.WorkSpec
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import com.tonyodev.fetch2.Fetch
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import zenvilor.com.skymdm.AppTestBase
import zenvilor.com.skymdm.DeviceAdminReceiver
import zenvilor.com.skymdm.GpsLocationReceiver
import zenvilor.com.skymdm.PackageMonitorReceiver
import zenvilor.com.skymdm.common.DeviceEventUtil
import zenvilor.com.skymdm.db.DeviceEventTable
import zenvilor.com.skymdm.db.SkyDatabase
import zenvilor.com.skymdm.db.SystemLogTable
import zenvilor.com.skymdm.skyserver.Config
import zenvilor.com.skymdm.skyserver.workers.play.account.AddAFWAccountWorker
import zenvilor.com.skymdm.skyserver.workers.play.account.EnsureEnvironmentWorker
import zenvilor.com.skymdm.skyserver.workers.play.account.UploadAddAFWAccountResultWorker
import java.io.File
import java.net.InetAddress
import java.util.Collections
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

/** The name and size of a file another app offers through a content address (its bytes are registered with the resolver). */
class ApkProvider : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri) = "application/vnd.android.package-archive"
    /**
     * Each query gives one row: the last path segment as the display name and a size of 9, the
     * length of the "apk bytes" stream the install-service test registers for the same address.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>(uri.lastPathSegment!!, 9L)) }
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
}

/** Robolectric's DevicePolicyManager keeps an owner's user restrictions in UserManager but gives none back per admin. */
@Implements(DevicePolicyManager::class)
class UserRestrictionsDpmShadow : ShadowDevicePolicyManager() {
    /**
     * Returns the restrictions UserManager holds for the running user, whatever admin is passed,
     * so code reading restrictions back per admin sees the ones the owner added.
     */
    @Implementation
    protected fun getUserRestrictions(admin: ComponentName): Bundle =
        RuntimeEnvironment.getApplication().getSystemService(UserManager::class.java).userRestrictions
}

/**
 * The jobs the app runs by itself once enrolled, each started where the app starts it, run
 * against a server inside the test. WorkManager starts no job by itself here (but for the v1
 * install chain): each test takes the job the app queued and runs its worker.
 */
class BackgroundJobsTest : AppTestBase() {

    private lateinit var server: MockWebServer
    /**
     * Each entry is request path to body read as UTF-8. The dispatcher adds entries from the
     * server's threads while tests read them, hence the synchronized wrapper; bodiesTo() also
     * takes its lock while iterating.
     */
    private val posted = Collections.synchronizedList(mutableListOf<Pair<String, String>>())
    /**
     * Canned responses keyed by encoded path; an entry here wins over refuse and over the default
     * empty object.
     */
    private val answers = Collections.synchronizedMap(mutableMapOf<String, MockResponse>())
    /**
     * Volatile because the dispatcher reads it on the server's threads after a test sets it; once
     * true, every path without an entry in answers gets a 400.
     */
    @Volatile private var refuse = false

    @Before
    fun enrolledDeviceAndServer() {
        // A fresh process: WorkManager (unless the application's start made one for it) and Sky.db
        // bound to this application; WorkManager's own in-process scheduler stays idle, so each test
        // runs the jobs the app queued.
        if (WorkManagerImpl.getInstance(app)?.applicationContext !== app) {
            // Clearing both static instances lets initialize() run again for this application
            // instead of keeping an instance bound to another context.
            setStatic(WorkManagerImpl::class.java, "sDelegatedInstance", null)
            setStatic(WorkManagerImpl::class.java, "sDefaultInstance", null)
            WorkManager.initialize(app, Configuration.Builder().build())
        }
        for (scheduler in WorkManagerImpl.getInstance(app).schedulers.filterIsInstance<GreedyScheduler>()) {
            // With mInDefaultProcess false the greedy scheduler starts nothing, so every job stays
            // ENQUEUED until run() executes it; letWorkManagerRun() sets it back to true.
            GreedyScheduler::class.java.getDeclaredField("mInDefaultProcess").apply { isAccessible = true }.set(scheduler, false)
        }
        freshDatabase()

        server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The path is recorded before the response is chosen, so refused requests also
                // count in bodiesTo(); reading the body consumes it.
                posted.add(request.requestUrl!!.encodedPath to request.body.readUtf8())
                // Order of choice: the canned answer for the path, then the 400 whose
                // error_message refused is what later failure outputs are checked for, then an
                // empty object.
                return answers[request.requestUrl!!.encodedPath] ?: if (refuse) MockResponse().setResponseCode(400).setHeader("Content-Type", "application/json")
                    .setBody("""{"error_code":"E400","error_message":"refused"}""")
                else MockResponse().setBody("{}")
            }
        }
        // Port 0 lets the system pick a free port; server.url() later builds addresses with it.
        server.start(InetAddress.getLoopbackAddress(), 0)
        enrolledWith(server)
    }

    @After
    fun stopServer() {
        server.shutdown()
    }

    @Test
    fun deviceStatusCommandIsAnsweredAtOnceAndThePeriodicUploadStartsOneIntervalLater() {
        becomeDeviceOwner()
        // With a first argument of 0 and msg id m1 this queues both the periodic upload and a
        // one-off run named UNIQUE_WORK_NAME plus ":m1".
        CheckDeviceStatusWorker.enquePeriodicRequest(0, "m1")

        val periodic = spec(CheckDeviceStatusWorker.UNIQUE_WORK_NAME_PERIODIC)
        // Twelve hours is 43,200,000 ms for both interval and initial delay, so the periodic job
        // first fires one full interval after being queued.
        assertEquals(TimeUnit.HOURS.toMillis(12), periodic.intervalDuration)
        assertEquals(TimeUnit.HOURS.toMillis(12), periodic.initialDelay)
        assertEquals(ListenableWorker.Result.success(), run(spec(CheckDeviceStatusWorker.UNIQUE_WORK_NAME + ":m1")))
        // single() also proves the one-off run made exactly one request to the status path.
        assertTrue(bodiesTo("/api/v1/device/dev1/status").single().contains("\"template_version\":1"))
        // Status 1 marks the command as done; the refused run below reports 0.
        assertEquals(1, spec(UploadCommandExecResultWorker::class.java.name).input.getInt("status", -1))

        // A refusal from the server ends the run and reports the command as failed.
        refuse = true
        CheckDeviceStatusWorker.enquePeriodicRequest(0, "m2")
        assertEquals(ListenableWorker.Result.failure(), run(spec(CheckDeviceStatusWorker.UNIQUE_WORK_NAME + ":m2")))
        // The m1 report is still ENQUEUED because run() never updates WorkManager's records, so
        // the m2 report is picked out by its msg_id.
        val report = specs(UploadCommandExecResultWorker::class.java.name).map { it.input }
            .single { it.getString("msg_id") == "m2" }
        assertEquals(0, report.getInt("status", -1))
    }

    @Test
    fun gpsSwitchedOnIsStoredAsAnEventAndUploaded() {
        becomeDeviceOwner()
        // Default state off with the provider now on is the combination under which the receiver
        // stores a GPS_OPEN event.
        Config.info.gpsDefaultState = false
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        GpsLocationReceiver().onReceive(app, Intent(LocationManager.PROVIDERS_CHANGED_ACTION))

        val dao = SkyDatabase.getDatabaseWithMainThread(app).deviceEventDao()
        // The row can appear after onReceive returns, so the test polls for it.
        await { dao.getAllDeviceEvent().isNotEmpty() }
        assertEquals(DeviceEventUtil.GPS_OPEN, dao.getAllDeviceEvent().single().name)
        assertEquals(ListenableWorker.Result.success(), run(spec(UploadDeviceEventWorker::class.java.name)))
        assertTrue(bodiesTo("/api/v1/device/dev1/events").single().contains("Open GPS"))
        // An empty table afterwards shows the worker deletes what it uploaded.
        assertTrue(dao.getAllDeviceEvent().isEmpty())
    }

    @Test
    fun eventsOver10MiBGoInBatchesOldestFirstWithNoneLost() {
        val dao = SkyDatabase.getDatabaseWithMainThread(app).deviceEventDao()
        // 1 shl 20 is 1,048,576 characters, so the twelve events carry about 12 MiB of messages.
        val big = "x".repeat(1 shl 20)
        for (i in 0 until 12) {
            // Times 1000 to 1011 make E0 the oldest and E11 the newest.
            dao.insertDeviceEvent(DeviceEventTable(0, 1000L + i, "", "E$i", 1, big, "", "", 0, 0, 0.0, 0.0, "null", -1))
        }
        UploadDeviceEventWorker.enque()
        val first = spec(UploadDeviceEventWorker::class.java.name)
        assertEquals(ListenableWorker.Result.success(), run(first))
        val batch = bodiesTo("/api/v1/device/dev1/events").single()
        // 10 * 1024 * 1024 is 10,485,760 characters; about six of the 1 MiB messages fit under it.
        assertTrue(batch.length < 10 * 1024 * 1024)
        assertTrue(batch.contains("\"E0\"") && !batch.contains("\"E11\""))
        // E0 to E5 went in the first batch and E6 to E11 are left, in insertion order.
        assertEquals((6..11).map { "E$it" }, dao.getAllDeviceEvent().map { it.name })

        // The rest follows in the next run the worker queued.
        assertEquals(ListenableWorker.Result.success(), run(spec(UploadDeviceEventWorker::class.java.name, first.id)))
        // Index 1 is the second request to the events path, the one carrying the remaining batch.
        assertTrue(bodiesTo("/api/v1/device/dev1/events")[1].contains("\"E11\""))
        assertTrue(dao.getAllDeviceEvent().isEmpty())
    }

    @Test
    fun trackedLocationsAreStoredAndUploadedOnTheirSchedule() {
        becomeDeviceOwner()
        Config.info.locationTracking = true
        Config.info.locationDefaultTracking = true
        Config.info.gpsDefaultState = true
        Config.info.locationOnTimeTracking = false
        // This period of 30 is where the 30-minute interval checked below comes from.
        Config.info.locationUploadPeriod = 30
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Called after the flags and the GPS provider are set, so tracking starts with them.
        app.initLocationTrack()

        // The fix's latitude 25.033 is the value looked for in the upload body.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 25.033; longitude = 121.565; time = 1_700_000_000_000
        })
        val dao = SkyDatabase.getDatabaseWithMainThread(app).locationDao()
        await { dao.loadAllLocation().isNotEmpty() }
        val upload = spec(UploadLocationWorker.UNIQUE_WORK_NAME_PERIODIC)
        // Thirty minutes is 1,800,000 ms.
        assertEquals(TimeUnit.MINUTES.toMillis(30), upload.intervalDuration)
        assertEquals(ListenableWorker.Result.success(), run(upload))
        assertTrue(bodiesTo("/api/v1/device/dev1/locations").single().contains("25.033"))
        assertTrue(dao.loadAllLocation().isEmpty())
    }

    @Test
    fun systemLogsOver10MiBGoInBatchesOldestFirst() {
        val dao = SkyDatabase.getDatabaseWithMainThread(app).systemLogDao()
        val big = "x".repeat(1 shl 20)
        // Each row starts with its marker L0 to L11 and a semicolon before 1 MiB of padding, so
        // L1; never matches inside L11;.
        for (i in 0 until 12) dao.insertSystemLog(SystemLogTable("L$i;$big"))
        UploadSystemLogWorker.enque()
        val first = spec(UploadSystemLogWorker::class.java.name)
        assertEquals(ListenableWorker.Result.success(), run(first))
        val batch = bodiesTo("/api/v1/device/dev1/logcat").single()
        assertTrue(batch.length < 10 * 1024 * 1024 && batch.contains("L0;") && !batch.contains("L11;"))
        // Six of the twelve rows remain after the first batch.
        assertEquals(6, dao.getAllSystemLog().size)
        // first.id is skipped for the same reason as with the events: the first spec is still
        // ENQUEUED.
        assertEquals(ListenableWorker.Result.success(), run(spec(UploadSystemLogWorker::class.java.name, first.id)))
        assertTrue(dao.getAllSystemLog().isEmpty())
    }

    @Test
    fun deviceLogFileGoesToTheServerOrToTheUrlTheUserGives() {
        val toServer = File(app.cacheDir, "a.log").apply { writeText("line for the server") }
        // Given only a path, the upload goes to the server's deviceLogs path.
        UploadDeviceLogWorker.enque(toServer.path)
        val first = spec(UploadDeviceLogWorker::class.java.name)
        assertTrue(run(first) is ListenableWorker.Result.Success)
        assertTrue(bodiesTo("/api/v1/device/dev1/deviceLogs").single().contains("line for the server"))
        // The log file is deleted once it is uploaded.
        assertFalse(toServer.exists())

        val toUrl = File(app.cacheDir, "b.log").apply { writeText("line for the user's url") }
        // The second argument sends the upload to /collect/ on the same server instead.
        UploadDeviceLogWorker.enque(toUrl.path, server.url("/collect/").toString())
        val second = spec(UploadDeviceLogWorker::class.java.name, first.id)
        assertTrue(run(second) is ListenableWorker.Result.Success)
        assertTrue(bodiesTo("/collect/").single().contains("line for the user's url"))

        // A refused upload fails and says where it went.
        refuse = true
        val refused = File(app.cacheDir, "c.log").apply { writeText("x") }
        UploadDeviceLogWorker.enque(refused.path)
        val result = run(spec(UploadDeviceLogWorker::class.java.name, second.id))
        assertTrue(result is ListenableWorker.Result.Failure)
        // The message carries the server's error_message, refused, taken from the 400 body.
        assertTrue(result.outputData.getString("msg")!!.contains("refused"))
    }

    @Test
    fun logSetV2IsZippedAndUploaded() {
        // No file path is given here, unlike the enque() calls above.
        UploadDeviceLogWorker.enqueV2()
        assertEquals(ListenableWorker.Result.success(), run(spec(UploadDeviceLogWorker::class.java.name)))
        val zip = bodiesTo("/api/v1/device/dev1/deviceLogs").single()
        // The body is read as UTF-8 text, yet the zip signature PK and the entry name inst.data
        // survive as plain characters.
        assertTrue(zip.contains("PK") && zip.contains("inst.data"))
    }

    @Test
    fun whitelistCheckHidesListedAppsAndUninstallsTheAppsTheListsDoNotAllow() {
        becomeDeviceOwner()
        Config.info.mdmType = 0
        Config.info.post_prov_done = true
        Config.info.hidelistApps = "com.hide"
        // Lists are package names separated by semicolons; com.black is both whitelisted and
        // blacklisted.
        Config.info.installableWhitelistApps = "com.black;com.old;com.waived;com.good;com.hide;"
        Config.info.installableBlacklistApps = "com.black;"
        // com.waived, like com.old, targets API 22, but only com.waived is listed here.
        Config.info.installableSDK23Apps = "com.waived;"
        val pm = shadowOf(app.packageManager)
        // Expected outcome: com.black (blacklisted), com.stranger (unlisted), com.old (old target,
        // not listed here) and m.good (unlisted) are uninstalled; com.waived, com.good, com.sys
        // with FLAG_SYSTEM and com.hide, hidden instead, stay.
        for ((name, target, flags) in listOf(Triple("com.black", 30, 0), Triple("com.stranger", 30, 0),
                Triple("com.old", 22, 0), Triple("com.waived", 22, 0), Triple("com.good", 30, 0),
                Triple("com.sys", 30, ApplicationInfo.FLAG_SYSTEM), Triple("com.hide", 30, 0), Triple("m.good", 30, 0))) {
            pm.installPackage(PackageInfo().apply {
                packageName = name
                applicationInfo = ApplicationInfo().apply { packageName = name; targetSdkVersion = target; this.flags = flags }
            })
        }

        CheckWhitelistAppWorker.enque()
        val installer = shadowOf(app.packageManager.packageInstaller)
        val uninstalled = mutableListOf<String>()
        val result = run(spec(CheckWhitelistAppWorker::class.java.name)) {
            // The platform answers each uninstall through the status receiver the worker gave.
            for (name in listOf("com.black", "com.stranger", "com.old", "com.waived", "com.good", "com.sys", "com.hide", "m.good")) {
                // run() calls this block on every poll, so a package already answered is skipped
                // through the uninstalled list.
                val sender = installer.getLastUninstalledStatusReceiver(name)
                if (sender != null && name !in uninstalled) {
                    Thread.sleep(200)
                    uninstalled.add(name)
                    sender.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
                        .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, name), null, null)
                }
            }
        }
        assertEquals(ListenableWorker.Result.success(), result)
        // m.good is no entry of the whitelist, though com.good ends with its name.
        assertEquals(listOf("com.black", "com.old", "com.stranger", "m.good"), uninstalled.sorted())
        // com.hide is hidden through the device policy, with this app's admin component.
        assertTrue(app.getSystemService(DevicePolicyManager::class.java)
            .isApplicationHidden(DeviceAdminReceiver.getComponentName(app), "com.hide"))
        val events = SkyDatabase.getDatabaseWithMainThread(app).deviceEventDao().getAllDeviceEvent()
        // One event per uninstalled package, its message the package name with 0 appended.
        assertEquals(listOf("com.black0", "com.old0", "com.stranger0", "m.good0"), events.map { it.message }.sorted())
        assertTrue(events.all { it.name == DeviceEventUtil.CHECK_WHITE_LIST_APP })
        // spec() fails after 30 s if the upload was never queued, and through single() if it was
        // queued twice.
        spec(UploadDeviceEventWorker::class.java.name)
    }

    @Test
    fun packageAddedQueuesTheStatusUploadTheWhitelistCheckAndItsPermissions() {
        becomeDeviceOwner()
        Config.info.mdmType = 0
        Config.info.post_prov_done = true
        // One ACTION_PACKAGE_ADDED for package:com.added is expected to queue all three jobs
        // below.
        PackageMonitorReceiver().onReceive(app, Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.added")))
        // 30 s is 30,000 ms of initial delay for the status check after an install.
        assertEquals(TimeUnit.SECONDS.toMillis(30), spec(CheckDeviceStatusWorker.UNIQUE_WORK_NAME_INSTALLED).initialDelay)
        spec(CheckWhitelistAppWorker::class.java.name)
        // The package name reaches the permission worker as one of its input values.
        assertTrue(spec(ApplyAppPermissionWorker::class.java.name).input.keyValueMap.containsValue("com.added"))
    }

    @Test
    fun managedPlayAccountChainStopsWithoutTheServiceAndReportsItOnlyForAStoredAccount() {
        becomeDeviceOwner()
        // With no stored account the first job fails and no report is queued.
        Config.info.afwAccountId = null
        AddAFWAccountWorker.enqueAll()
        val ensure = spec(AddAFWAccountWorker.UNIQUE_WORK_NAME)
        // The unique work's first runnable job is EnsureEnvironmentWorker, not
        // AddAFWAccountWorker.
        assertEquals(EnsureEnvironmentWorker::class.java.name, ensure.workerClassName)
        assertEquals(ListenableWorker.Result.failure(), run(ensure))
        assertTrue(specs(UploadAddAFWAccountResultWorker::class.java.name).isEmpty())

        Config.info.afwAccountId = "work@example.com"
        AddAFWAccountWorker.enqueAll()
        // ensure.id is excluded because the first chain's spec is still ENQUEUED after being run
        // by hand.
        assertEquals(ListenableWorker.Result.failure(), run(spec(AddAFWAccountWorker.UNIQUE_WORK_NAME, ensure.id)))
        val report = spec(UploadAddAFWAccountResultWorker::class.java.name)
        assertEquals(UploadAddAFWAccountResultWorker.ERROR_EnsureWorkingEnvironment.toString(), report.input.getString("error_code"))
        assertEquals(ListenableWorker.Result.success(), run(report))
        // The error code reaches the server as the quoted string -2.
        assertTrue(bodiesTo("/api/v1/device/dev1/emmUserRegistrationResult").single().contains("\"-2\""))
    }

    @Test
    @RConfig(shadows = [SkyClientApiServiceTest.HeldSession::class])
    fun appUpdateIsDownloadedAndInstalledThroughAnInstallerSession() {
        becomeDeviceOwner()
        // HeldSession is a shadow from another test class that exposes the status sender of the
        // last committed session as committed.
        val held = SkyClientApiServiceTest.HeldSession
        // Cleared first so a sender left by an earlier test is not answered.
        held.committed = null
        checkForNotesUpdate(MockResponse().setBody("apk bytes"))
        // The same Intent goes along as EXTRA_INTENT, so its action can be matched against the
        // activity started later.
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        assertTrue(run(spec(AppInstallerWorkerV2::class.java.name)) {
            // The platform asks the user to confirm the install, then answers that it went in.
            held.committed?.let {
                // Nulled before answering, so later polls of this block do nothing.
                held.committed = null
                it.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                    .putExtra(Intent.EXTRA_INTENT, confirm), null, null)
                it.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null)
            }
        } is ListenableWorker.Result.Success)
        // The pending-user-action status made the app start the confirmation activity it carried.
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity?.action)
        val session = app.packageManager.packageInstaller.allSessions.single()
        assertEquals("com.notes", session.appPackageName)
        // No pending-install row is left for com.notes once it went in; the query runs on another
        // thread through background().
        assertEquals(null, background { SkyDatabase.getDatabase(app).pendingInstallAppDao().getByPackageName("com.notes", false) })
    }

    @Test
    fun appUpdateWhoseDownloadFailsIsReportedAsAFailedInstall() {
        val failed = Collections.synchronizedList(mutableListOf<Intent>())
        // Install failures arrive through the app's local broadcast, not a system broadcast.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { failed.add(intent) }
        }, IntentFilter("zenvilor.com.skymdm.INSTALL_FAILED"))
        checkForNotesUpdate(MockResponse().setResponseCode(404))
        await { failed.isNotEmpty() }
        assertEquals(3, bodiesTo("/files/notes.apk").size) // the first try and two automatic retries
        assertEquals("com.notes", failed.single().getStringExtra("packagename"))
        assertEquals("Notes", failed.single().getStringExtra("appname"))
    }

    @Test
    @RConfig(shadows = [SkyClientApiServiceTest.HeldSession::class])
    fun appInstallsV1RunningTogetherEachEndOnTheirOwnSessionsAnswer() {
        val held = installNotesV1()
        // com.notes' sender is kept before committed is cleared, so the second install's sender
        // can be told apart.
        val notes = held.committed!!
        held.committed = null
        // An install that names no package, whose failure names none either.
        AppInstallerWorker.enque(server.url("/files/notes.apk").toString(), null)
        // WorkManager has been running jobs by itself since installNotesV1, so a new committed
        // sender shows the second install reached its session.
        await { held.committed != null }
        // Both installs carry the APK_INSTALLER_UNIQUE_NAME tag, so this lists them with the
        // states WorkManager tracks.
        fun installers() = WorkManager.getInstance(app).getWorkInfosByTag(AppInstallerWorker.APK_INSTALLER_UNIQUE_NAME).get()
        held.committed!!.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE), null, null)
        // Exactly one finished: the failure ended only the nameless install, while com.notes still
        // waits on its own sender.
        await { installers().count { it.state.isFinished } == 1 }
        notes.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null)
        await { installers().all { it.state.isFinished } }
        // After the success answer the package manager records this app as the installer of
        // com.notes.
        assertEquals(app.packageName, app.packageManager.getInstallerPackageName("com.notes"))
    }

    @Test
    @RConfig(shadows = [UserRestrictionsDpmShadow::class])
    fun receiversTheApplicationRegistersOnAnOwnedDeviceActOnTheirBroadcasts() {
        becomeDeviceOwner()
        val dpm = app.getSystemService(DevicePolicyManager::class.java)
        val wifi = app.getSystemService(WifiManager::class.java)
        // The receivers keep the context of the application that first loaded them: this one, as in a fresh process.
        freshStatic(WifiStateReceiver::class.java, "appContext", app)
        freshStatic(WifiStateReceiver::class.java, "wifiManager", wifi)
        // dpm$delegate is the backing field of a by-lazy property, so lazyOf(dpm) gives it an
        // already computed Lazy over this test's manager.
        freshStatic(WifiStateReceiver::class.java, "dpm\$delegate", lazyOf(dpm))
        freshStatic(BTStateReceiver::class.java, "appContext", app)
        // Set through the admin component, so the shadow returns it from getUserRestrictions for
        // that admin.
        dpm.addUserRestriction(DeviceAdminReceiver.getComponentName(app), UserManager.DISALLOW_CONFIG_WIFI)
        // The policy allows one SSID, stored with its quotes as the platform writes SSIDs.
        Config.info.configuredSsidJson = """{"list":["\"Office\""]}"""
        for (ssid in listOf("\"Office\"", "\"Cafe\"")) wifi.addNetwork(WifiConfiguration().apply { SSID = ssid })
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // Granted before the adapter is enabled and remote devices are queried.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val bluetooth = app.getSystemService(BluetoothManager::class.java).adapter
        bluetooth.enable()
        // The application registers them as it starts on a device it owns.
        MyApplication::class.java.getDeclaredField("isNormalBootInitialized").apply { isAccessible = true }.setBoolean(app, false)
        app.initialize()

        // Wi-Fi settings locked: on a Wi-Fi connection the saved networks outside the policy's list go.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // Idling the main looper delivers the broadcast to the receivers registered above.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("\"Office\""), wifi.configuredNetworks.map { it.SSID })

        // Bluetooth: a paired phone loses its pairing, an unpaired headset connects, an unpaired phone turns Bluetooth off.
        fun device(address: String, major: Int, paired: Boolean) = bluetooth.getRemoteDevice(address).also {
            // BluetoothClass is built through its int constructor with the major class as the
            // value, which is what getMajorDeviceClass reads back.
            shadowOf(it).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass::class.java,
                ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, major)))
            shadowOf(it).setBondState(if (paired) BluetoothDevice.BOND_BONDED else BluetoothDevice.BOND_NONE)
            shadowOf(it).setCreatedBond(paired)
        }
        val phone = device("00:00:00:00:00:01", BluetoothClass.Device.Major.PHONE, true)
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, phone)
            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED))
        shadowOf(Looper.getMainLooper()).idle()
        // The paired phone's bond is removed.
        assertEquals(BluetoothDevice.BOND_NONE, phone.bondState)
        // Each step first checks Bluetooth is still on: the headset leaves it on, the unpaired
        // phone turns it off.
        for ((address, major) in listOf("00:00:00:00:00:02" to BluetoothClass.Device.Major.AUDIO_VIDEO, "00:00:00:00:00:03" to BluetoothClass.Device.Major.PHONE)) {
            assertTrue(bluetooth.isEnabled)
            app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device(address, major, false)))
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertFalse(bluetooth.isEnabled)

        // A new picture is stored as an event with its address and queued for upload.
        app.sendBroadcast(Intent("android.hardware.action.NEW_PICTURE").setDataAndType(Uri.parse("content://media/external/images/media/7"), "image/jpeg"))
        val dao = SkyDatabase.getDatabaseWithMainThread(app).deviceEventDao()
        await { dao.getAllDeviceEvent().isNotEmpty() }
        val event = dao.getAllDeviceEvent().single()
        // The event's message is the picture's content address.
        assertEquals(DeviceEventUtil.CAMERA_NEW_PICTURE to "content://media/external/images/media/7", event.name to event.message)
        spec(UploadDeviceEventWorker::class.java.name)
    }

    @Test
    fun skyDbLeftAtSchema6AfterAnUpdateOpensThroughTheMainThreadInstanceToo() {
        // Dropping appInfo and setting user_version to 6 leaves the file like an older schema
        // without that table.
        SkyDatabase.getDatabaseWithMainThread(app).openHelper.writableDatabase.apply { execSQL("DROP TABLE appInfo"); version = 6 }
        // Closing releases the open instance, so freshDatabase() opens the file again at version
        // 6.
        SkyDatabase.getDatabaseWithMainThread(app).close()
        freshDatabase()
        // An empty result rather than an exception shows the appInfo table exists again.
        assertTrue(SkyDatabase.getDatabaseWithMainThread(app).appInfoDao().loadAllAppInfo().isEmpty())
    }

    @Test
    fun policyTheDeviceOwnerHandsItsWorkProfileIsSavedAndItsFileClosed() {
        // The policy JSON names id 5 at version 2.
        val file = File(app.filesDir, "policy.txt").apply { writeText("""{"policy":{"id":5,"name":"P","template_version":1,"version":2},"android":{}}""") }
        val pfd = android.os.ParcelFileDescriptor.open(file, android.os.ParcelFileDescriptor.MODE_READ_ONLY)
        // asInterface on a local binder returns the service object itself, so the call runs in
        // this process.
        val profile = zenvilor.com.skymdm.IProfileOwnerService.Stub.asInterface(
            Robolectric.setupService(zenvilor.com.skymdm.comp.ProfileOwnerService::class.java).onBind(Intent()))
        background { profile.savePolicyEx(mapOf("policy_file" to pfd, "groupName" to "Sales")) }
        // Version 2 is read back for policy id 5, as in the file.
        assertEquals(2, background { SkyDatabase.getDatabase(app).policyDao().getPolicyIdVersion(5) })
        // valid() false shows the service closed the descriptor it was given.
        assertFalse(pfd.fileDescriptor.valid())
    }

    @Test
    fun managedPlayAccountResultCarriesTheGsfIdAndClosesItsCursor() {
        // One row with key android_id and the decimal value 255.
        val gsf = MatrixCursor(arrayOf("key", "value")).apply { addRow(arrayOf<Any>("android_id", "255")) }
        // Every query gets this same cursor, so the test can later check that the worker closed
        // it.
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("com.google.android.gsf.gservices", object : ContentProvider() {
            override fun onCreate() = true
            override fun getType(uri: Uri): String? = null
            override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor = gsf
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
            override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        })
        UploadAddAFWAccountResultWorker.enqueRequest(UploadAddAFWAccountResultWorker.createResult(0, "0", null, "work@example.com", "com.google.work", "alice"))
        assertEquals(ListenableWorker.Result.success(), run(spec(UploadAddAFWAccountResultWorker::class.java.name)))
        // Decimal 255 comes out as ff, so the id is sent in hexadecimal.
        assertTrue(bodiesTo("/api/v1/device/dev1/emmUserRegistrationResult").single().contains("\"emm_device_id\":\"ff\""))
        assertTrue(gsf.isClosed)
    }

    @Test
    fun systemAppsSavedBeforeProvisioningStayForTheUploadWhenProvisioningStartsAgain() {
        val camera = ComponentName("com.android.camera", "com.android.camera.Main")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = camera.packageName; applicationInfo = ApplicationInfo().apply { packageName = camera.packageName; flags = ApplicationInfo.FLAG_SYSTEM }
        })
        shadowOf(app.packageManager).addActivityIfNotPresent(camera)
        // A MAIN and LAUNCHER filter makes the system camera a launchable app.
        shadowOf(app.packageManager).addIntentFilterForActivity(camera, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        // Saving twice must not lose the list saved the first time.
        repeat(2) { zenvilor.com.skymdm.common.Util.saveSystemApps() }
        UploadDeviceSystemAppsWorker.enqueRequest()
        assertEquals(ListenableWorker.Result.success(), run(spec(UploadDeviceSystemAppsWorker::class.java.name)))
        assertTrue(bodiesTo("/api/v1/device/dev1/systemapps").single().contains(camera.packageName))
    }

    @Test
    fun statusUploadReportsTheRootFindingsOfThatRunOnly() {
        becomeDeviceOwner()
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = "com.topjohnwu.magisk"; applicationInfo = ApplicationInfo().apply { packageName = "com.topjohnwu.magisk" }
        })
        // The localized root-apps text is what the status body names while a root manager is
        // installed.
        val rootApps = app.getString(R.string.root_apps)
        CheckDeviceStatusWorker.enquePeriodicRequest(0, "r1")
        assertEquals(ListenableWorker.Result.success(), run(spec(CheckDeviceStatusWorker.UNIQUE_WORK_NAME + ":r1")))
        val first = bodiesTo("/api/v1/device/dev1/status").single()
        assertTrue(first.contains("\"compromised\":true") && first.contains(rootApps))

        // The root manager removed, the next upload no longer names it.
        pm.removePackage("com.topjohnwu.magisk")
        CheckDeviceStatusWorker.enquePeriodicRequest(0, "r2")
        assertEquals(ListenableWorker.Result.success(), run(spec(CheckDeviceStatusWorker.UNIQUE_WORK_NAME + ":r2")))
        // Index 1 is the second status upload, made after the package was removed.
        assertFalse(bodiesTo("/api/v1/device/dev1/status")[1].contains(rootApps))
    }

    @Test
    fun packageAddedReappliesTheBatteryListThroughTheOemConfigOfTheModel() {
        becomeDeviceOwner()
        Config.info.mdmType = 0
        // Serial 4 is the starting point the profile ids are checked against.
        Config.info.oemconfig_serial = 4
        // A semicolon-separated list read from a global setting.
        Settings.Global.putString(app.contentResolver, "xcmdm_batteryNotOptimizedList", "com.a;com.b")
        val dpm = app.getSystemService(DevicePolicyManager::class.java)
        val admin = DeviceAdminReceiver.getComponentName(app)
        val added = Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.added"))

        // TC601: the list goes to the OEM config app's restrictions, under the next profile id, and its service starts.
        ShadowBuild.setModel("TC601_GWL")
        PackageMonitorReceiver().onReceive(app, added)
        // The restrictions are written off the receiver's call, so the test waits for the key.
        await { dpm.getApplicationRestrictions(admin, "com.iwaylink.oemconfig")?.containsKey("battery_wlist_array") == true }
        val oem = dpm.getApplicationRestrictions(admin, "com.iwaylink.oemconfig")
        // Each array entry is a Bundle holding one package under battery_wlist_app, in list order.
        assertEquals(listOf("com.a", "com.b"), oem.getParcelableArray("battery_wlist_array")!!.map { (it as Bundle).getString("battery_wlist_app") })
        assertEquals("app_add_4", oem.getString("profileId"))
        // nextStartedService shows the config app's service was started.
        assertEquals("com.iwaylink.oemconfig.MainService", shadowOf(app).nextStartedService.component!!.className)

        // S988: its OEM app keeps no restrictions; only the profile serial moves on.
        ShadowBuild.setModel("S988")
        PackageMonitorReceiver().onReceive(app, added)
        // The wait ends at 6, two past the starting 4, since this model's restrictions are not
        // written.
        await { Config.info.oemconfig_serial == 6 }
        // The profile id is still the one written for the first model.
        assertEquals("app_add_4", dpm.getApplicationRestrictions(admin, "com.iwaylink.oemconfig").getString("profileId"))
    }

    @Test
    @RConfig(shadows = [SkyClientApiServiceTest.HeldSession::class])
    fun appInstallV1DownloadsTheApkThenInstallsItAndAFailedDownloadIsShown() {
        val held = installNotesV1()
        // The session is for com.notes and the APK was fetched once.
        assertEquals("com.notes", app.packageManager.packageInstaller.allSessions.single().appPackageName)
        assertEquals(1, bodiesTo("/files/notes.apk").size)

        // The platform answers that the update went in: the app is recorded as installed by this agent.
        held.committed!!.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null)
        // The single job under the tag finishes after the success answer.
        await { WorkManager.getInstance(app).getWorkInfosByTag(AppInstallerWorker.APK_INSTALLER_UNIQUE_NAME).get().single().state.isFinished }
        assertEquals(app.packageName, app.packageManager.getInstallerPackageName("com.notes"))

        // A download the server refuses installs nothing and says so.
        answers["/files/notes.apk"] = MockResponse().setResponseCode(404)
        AppInstallerWorker.enque(server.url("/files/notes.apk").toString(), "com.notes")
        await { ShadowToast.getTextOfLatestToast() == "install com.notes failed: download failure" }
        // The first try with Fetch's two automatic retries, then six more from the worker, whose error shows first.
        assertEquals(9, bodiesTo("/files/notes.apk").size - 1)
        // Two toasts: the HTTP_NOT_FOUND error first, then the install failure awaited above.
        assertTrue(ShadowToast.shownToastCount() == 2 && ShadowToast.showedToast("HTTP_NOT_FOUND"))
        // Still one session: the failed download opened none.
        assertEquals(1, app.packageManager.packageInstaller.allSessions.size)
    }

    @Test
    @RConfig(shadows = [SkyClientApiServiceTest.HeldSession::class])
    fun installServiceWritesTheApkItIsGivenIntoAnInstallerSession() {
        // Registers ApkProvider under test.apks, the authority of the address below.
        Robolectric.setupContentProvider(ApkProvider::class.java, "test.apks")
        val apk = Intent().setData(Uri.parse("content://test.apks/notes.apk"))
        // The 9 bytes of "apk bytes" match the size the provider reports.
        shadowOf(app.contentResolver).registerInputStream(apk.data, "apk bytes".byteInputStream())
        // The receiver only reads the file's name and size.
        ApiInstallReceiver().onReceive(app, apk)
        SkyClientApiServiceTest.HeldSession.committed = null
        // Started with the same intent, the service reads the content and commits it into a
        // session the shadow holds.
        Robolectric.buildService(AppInstallIntentService::class.java, apk).create().startCommand(0, 1)
        await { SkyClientApiServiceTest.HeldSession.committed != null }
        assertEquals(1, app.packageManager.packageInstaller.allSessions.size)
    }

    @Test
    fun skyDbOver100MiBHasItsStoredEventsLocationsAndLogsCleared() {
        val db = SkyDatabase.getDatabaseWithMainThread(app)
        // One row in each of the three tables the size check clears.
        db.deviceEventDao().insertDeviceEvent(DeviceEventTable(0, 1000L, "", "E0", 1, "m", "", "", 0, 0, 0.0, 0.0, "null", -1))
        db.locationDao().insertLocation(LocationTable("g", 25.0, 121.0, 1L, 0.0, 0f))
        db.systemLogDao().insertSystemLog(SystemLogTable("L0"))
        fun stored() = listOf(db.deviceEventDao().getAllDeviceEvent().size, db.locationDao().loadAllLocation().size, db.systemLogDao().getAllSystemLog().size)
        CheckDatabaseSizeWorker.enqueCheckSize()
        val check = spec(CheckDatabaseSizeWorker.UNIQUE_WORK_NAME)
        // Twenty-three hours is 82,800,000 ms.
        assertEquals(TimeUnit.HOURS.toMillis(23), check.intervalDuration)
        assertEquals(ListenableWorker.Result.success(), run(check))
        // Under the limit nothing is cleared.
        assertEquals(listOf(1, 1, 1), stored())

        // Past 100 MiB the stored rows go, table by table, until there is nothing left to clear.
        val sql = db.openHelper.writableDatabase
        sql.execSQL("CREATE TABLE pad(b BLOB)")
        // 101 shl 20 is 105,906,176 bytes of zeros, just over the 104,857,600 of 100 MiB.
        sql.execSQL("INSERT INTO pad VALUES (zeroblob(?))", arrayOf<Any>(101 shl 20))
        // A full WAL checkpoint moves the pages into Sky.db itself, so the file length counts
        // them.
        sql.query("PRAGMA wal_checkpoint(FULL)").close()
        // Sky.db sits in the databases folder beside filesDir.
        assertTrue(File(app.filesDir.parent, "databases/Sky.db").length() > 100 shl 20)
        assertEquals(ListenableWorker.Result.success(), run(check))
        assertEquals(listOf(0, 0, 0), stored())

        // Not enrolled, the check fails.
        Config.info.isEnrolled = false
        // The same WorkSpec runs again; only the enrolled flag changed.
        assertEquals(ListenableWorker.Result.failure(), run(check))
    }

    /** On a device owner, AppInstallerWorker downloads the com.notes update and commits it to an installer session, which is held. */
    private fun installNotesV1(): SkyClientApiServiceTest.HeldSession.Companion {
        becomeDeviceOwner()
        // Clearing Fetch's default instance lets initFetchDownloader build a new one for this
        // application.
        setStatic(Fetch::class.java, "defaultInstance", null)
        app.initFetchDownloader()
        // From here WorkManager runs the install job itself.
        letWorkManagerRun()
        // com.notes is installed beforehand, so the install is an update of it.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.notes"; applicationInfo = ApplicationInfo().apply { packageName = "com.notes" }
        })
        val held = SkyClientApiServiceTest.HeldSession
        held.committed = null
        answers["/files/notes.apk"] = MockResponse().setBody("apk bytes")
        AppInstallerWorker.enque(server.url("/files/notes.apk").toString(), "com.notes")
        // Returns once the worker has committed its session and the shadow holds the sender.
        await { held.committed != null }
        return held
    }

    /** The server offers version 5 of com.notes; the app checks for it as its update screen does. */
    private fun checkForNotesUpdate(apk: MockResponse) {
        setStatic(Fetch::class.java, "defaultInstance", null)
        app.initFetchDownloader()
        // The store answer offers version code 5 with a download_url on this server.
        answers["/api/v1/device/dev1/appStore/AppInfo"] = MockResponse().setBody("""
            {"app_id":"7","name":"Notes","icon":"","app_version":{"versionString":"2","versionCode":5},
             "pkgName":"com.notes","description":"","download_url":"${server.url("/files/notes.apk")}",
             "screenshots":[],"permissions":[],"support_manage_configurations":"","website":"","email":""}""")
        answers["/files/notes.apk"] = apk
        // Queued off the test thread through background().
        background { CheckUpdateAppWorkerV2.enqueByPackageName("com.notes") }
        assertEquals(ListenableWorker.Result.success(), run(spec(CheckUpdateAppWorkerV2.APK_CHECK_UPDATE_UNIQUE_NAME)))
    }

    /**
     * Filters by exact path, in arrival order, while holding the list's lock.
     */
    private fun bodiesTo(path: String) = synchronized(posted) { posted.filter { it.first == path }.map { it.second } }

    /**
     * Each call uses a new single-thread executor and shuts it down; get() blocks and wraps any
     * exception from block in ExecutionException.
     */
    private fun <T> background(block: () -> T): T = Executors.newSingleThreadExecutor().let {
        try { it.submit(Callable { block() }).get() } finally { it.shutdown() }
    }

    /** The queued work under a unique name or tag, waiting to run (other than the one given). */
    private fun specs(nameOrTag: String, other: String? = null): List<WorkSpec> = background {
        // Name and tag lookups are merged, deduplicated by id and cut to ENQUEUED specs; run()
        // never changes states, so jobs already run by hand still match and other skips one.
        val dao = WorkManagerImpl.getInstance(app).workDatabase.workSpecDao()
        (dao.getWorkSpecIdAndStatesForName(nameOrTag).map { it.id } + dao.getUnfinishedWorkWithTag(nameOrTag))
            .distinct().mapNotNull { dao.getWorkSpec(it) }
            .filter { it.state == WorkInfo.State.ENQUEUED && it.id != other }
    }

    /**
     * Waits up to 30 s for a match, then single() throws if more than one is queued.
     */
    private fun spec(nameOrTag: String, other: String? = null): WorkSpec {
        var found: List<WorkSpec> = emptyList()
        await { specs(nameOrTag, other).also { found = it }.isNotEmpty() }
        return found.single()
    }

    /** Runs the worker of a queued job off the main thread, as WorkManager would. */
    private fun run(spec: WorkSpec, whileRunning: () -> Unit = {}): ListenableWorker.Result {
        val wm = WorkManagerImpl.getInstance(app)
        // Run attempt 0, no tags and default runtime extras; executors and updaters come from the
        // live WorkManager, so progress calls land in its database.
        val params = WorkerParameters(UUID.fromString(spec.id), spec.input, emptyList(), WorkerParameters.RuntimeExtras(), 0,
            wm.configuration.executor, wm.workTaskExecutor, wm.configuration.workerFactory,
            WorkProgressUpdater(wm.workDatabase, wm.workTaskExecutor),
            WorkForegroundUpdater(wm.workDatabase, wm.processor, wm.workTaskExecutor))
        // The cast limits this to synchronous Worker subclasses; doWork() is then called directly,
        // outside WorkManager's state tracking.
        val worker = wm.configuration.workerFactory.createWorkerWithDefaultFallback(app, spec.workerClassName, params) as Worker
        val result = AtomicReference<ListenableWorker.Result>()
        // A separate thread keeps the test thread free to idle the main looper, which a worker
        // waiting on main-thread callbacks needs.
        thread { result.set(worker.doWork()) }
        // whileRunning runs on every poll, before the result is checked, so it can answer
        // callbacks the worker waits on.
        await { whileRunning(); result.get() != null }
        return result.get()
    }

    private fun await(cond: () -> Boolean) {
        // Every wait has the same 30-second deadline.
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30)
        while (!cond()) {
            // Throws IllegalStateException with timed out only once the deadline has passed and
            // the condition is still false.
            check(System.nanoTime() < end) { "timed out" }
            // Idling delivers queued main-thread messages, such as broadcasts, between checks.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun setStatic(owner: Class<*>, name: String, value: Any?) {
        // Plain reflection, for non-final fields; freshStatic covers final ones.
        owner.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
    }

    /** A static final set to what a fresh process gives it. */
    private fun freshStatic(owner: Class<*>, name: String, value: Any?) {
        // Unsafe's single instance is read through its private field theUnsafe.
        val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
        val field = owner.getDeclaredField(name)
        // Writes at the static field's base and offset, which ignores final.
        unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), value)
    }

    /** WorkManager runs the work queued from here on by itself, as on a device. */
    private fun letWorkManagerRun() {
        for (scheduler in WorkManagerImpl.getInstance(app).schedulers.filterIsInstance<GreedyScheduler>()) {
            // True makes the greedy scheduler start newly queued work in this process.
            GreedyScheduler::class.java.getDeclaredField("mInDefaultProcess").apply { isAccessible = true }.set(scheduler, true)
        }
    }
}
