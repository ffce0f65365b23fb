package zenvilor.com.skymdm.skyserver.workers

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
import zenvilor.com.skymdm.skyserver.SkyModels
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

/**
 * The jobs the app runs by itself once enrolled, each started where the app starts it, run
 * against a server inside the test. WorkManager starts no job by itself here: each test takes the
 * job the app queued and runs its worker.
 */
class BackgroundJobsTest : AppTestBase() {

    private lateinit var server: MockWebServer
    private val posted = Collections.synchronizedList(mutableListOf<Pair<String, String>>())
    private val answers = Collections.synchronizedMap(mutableMapOf<String, MockResponse>())
    @Volatile private var refuse = false

    @Before
    fun enrolledDeviceAndServer() {
        // A fresh process: WorkManager (unless the application's start made one for it) and Sky.db
        // bound to this application; WorkManager's own in-process scheduler stays idle, so each test
        // runs the jobs the app queued.
        if (WorkManagerImpl.getInstance(app)?.applicationContext !== app) {
            setStatic(WorkManagerImpl::class.java, "sDelegatedInstance", null)
            setStatic(WorkManagerImpl::class.java, "sDefaultInstance", null)
            WorkManager.initialize(app, Configuration.Builder().build())
        }
        for (scheduler in WorkManagerImpl.getInstance(app).schedulers.filterIsInstance<GreedyScheduler>()) {
            GreedyScheduler::class.java.getDeclaredField("mInDefaultProcess").apply { isAccessible = true }.set(scheduler, false)
        }
        freshDatabase()

        server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                posted.add(request.requestUrl!!.encodedPath to request.body.readUtf8())
                return answers[request.requestUrl!!.encodedPath] ?: if (refuse) MockResponse().setResponseCode(400).setHeader("Content-Type", "application/json")
                    .setBody("""{"error_code":"E400","error_message":"refused"}""")
                else MockResponse().setBody("{}")
            }
        }
        server.start(InetAddress.getLoopbackAddress(), 0)
        Config.info.serverurl = server.url("/").toString()
        Config.info.serverCa_enc = TEST_CA
        Config.info.apiAccessToken = "token"
        Config.info.isEnrolled = true
        Config.info.enrollResponse = SkyModels.EnrollResponse(skyDeviceId = "dev1")
        freshSkyApiService()
    }

    @After
    fun stopServer() {
        server.shutdown()
    }

    @Test
    fun deviceStatusCommandIsAnsweredAtOnceAndThePeriodicUploadStartsOneIntervalLater() {
        becomeDeviceOwner()
        CheckDeviceStatusWorker.enquePeriodicRequest(0, "m1")

        val periodic = spec(CheckDeviceStatusWorker.UNIQUE_WORK_NAME_PERIODIC)
        assertEquals(TimeUnit.HOURS.toMillis(12), periodic.intervalDuration)
        assertEquals(TimeUnit.HOURS.toMillis(12), periodic.initialDelay)
        assertEquals(ListenableWorker.Result.success(), run(spec(CheckDeviceStatusWorker.UNIQUE_WORK_NAME + ":m1")))
        assertTrue(bodiesTo("/api/v1/device/dev1/status").single().contains("\"template_version\":1"))
        assertEquals(1, spec(UploadCommandExecResultWorker::class.java.name).input.getInt("status", -1))

        // A refusal from the server ends the run and reports the command as failed.
        refuse = true
        CheckDeviceStatusWorker.enquePeriodicRequest(0, "m2")
        assertEquals(ListenableWorker.Result.failure(), run(spec(CheckDeviceStatusWorker.UNIQUE_WORK_NAME + ":m2")))
        val report = specs(UploadCommandExecResultWorker::class.java.name).map { it.input }
            .single { it.getString("msg_id") == "m2" }
        assertEquals(0, report.getInt("status", -1))
    }

    @Test
    fun gpsSwitchedOnIsStoredAsAnEventAndUploaded() {
        becomeDeviceOwner()
        Config.info.gpsDefaultState = false
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        GpsLocationReceiver().onReceive(app, Intent(LocationManager.PROVIDERS_CHANGED_ACTION))

        val dao = SkyDatabase.getDatabaseWithMainThread(app).deviceEventDao()
        await { dao.getAllDeviceEvent().isNotEmpty() }
        assertEquals(DeviceEventUtil.GPS_OPEN, dao.getAllDeviceEvent().single().name)
        assertEquals(ListenableWorker.Result.success(), run(spec(UploadDeviceEventWorker::class.java.name)))
        assertTrue(bodiesTo("/api/v1/device/dev1/events").single().contains("Open GPS"))
        assertTrue(dao.getAllDeviceEvent().isEmpty())
    }

    @Test
    fun eventsOver10MiBGoInBatchesOldestFirstWithNoneLost() {
        val dao = SkyDatabase.getDatabaseWithMainThread(app).deviceEventDao()
        val big = "x".repeat(1 shl 20)
        for (i in 0 until 12) {
            dao.insertDeviceEvent(DeviceEventTable(0, 1000L + i, "", "E$i", 1, big, "", "", 0, 0, 0.0, 0.0, "null", -1))
        }
        UploadDeviceEventWorker.enque()
        val first = spec(UploadDeviceEventWorker::class.java.name)
        assertEquals(ListenableWorker.Result.success(), run(first))
        val batch = bodiesTo("/api/v1/device/dev1/events").single()
        assertTrue(batch.length < 10 * 1024 * 1024)
        assertTrue(batch.contains("\"E0\"") && !batch.contains("\"E11\""))
        assertEquals((6..11).map { "E$it" }, dao.getAllDeviceEvent().map { it.name })

        // The rest follows in the next run the worker queued.
        assertEquals(ListenableWorker.Result.success(), run(spec(UploadDeviceEventWorker::class.java.name, first.id)))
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
        Config.info.locationUploadPeriod = 30
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        app.initLocationTrack()

        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 25.033; longitude = 121.565; time = 1_700_000_000_000
        })
        val dao = SkyDatabase.getDatabaseWithMainThread(app).locationDao()
        await { dao.loadAllLocation().isNotEmpty() }
        val upload = spec(UploadLocationWorker.UNIQUE_WORK_NAME_PERIODIC)
        assertEquals(TimeUnit.MINUTES.toMillis(30), upload.intervalDuration)
        assertEquals(ListenableWorker.Result.success(), run(upload))
        assertTrue(bodiesTo("/api/v1/device/dev1/locations").single().contains("25.033"))
        assertTrue(dao.loadAllLocation().isEmpty())
    }

    @Test
    fun systemLogsOver10MiBGoInBatchesOldestFirst() {
        val dao = SkyDatabase.getDatabaseWithMainThread(app).systemLogDao()
        val big = "x".repeat(1 shl 20)
        for (i in 0 until 12) dao.insertSystemLog(SystemLogTable("L$i;$big"))
        UploadSystemLogWorker.enque()
        val first = spec(UploadSystemLogWorker::class.java.name)
        assertEquals(ListenableWorker.Result.success(), run(first))
        val batch = bodiesTo("/api/v1/device/dev1/logcat").single()
        assertTrue(batch.length < 10 * 1024 * 1024 && batch.contains("L0;") && !batch.contains("L11;"))
        assertEquals(6, dao.getAllSystemLog().size)
        assertEquals(ListenableWorker.Result.success(), run(spec(UploadSystemLogWorker::class.java.name, first.id)))
        assertTrue(dao.getAllSystemLog().isEmpty())
    }

    @Test
    fun deviceLogFileGoesToTheServerOrToTheUrlTheUserGives() {
        val toServer = File(app.cacheDir, "a.log").apply { writeText("line for the server") }
        UploadDeviceLogWorker.enque(toServer.path)
        val first = spec(UploadDeviceLogWorker::class.java.name)
        assertTrue(run(first) is ListenableWorker.Result.Success)
        assertTrue(bodiesTo("/api/v1/device/dev1/deviceLogs").single().contains("line for the server"))
        assertFalse(toServer.exists())

        val toUrl = File(app.cacheDir, "b.log").apply { writeText("line for the user's url") }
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
        assertTrue(result.outputData.getString("msg")!!.contains("refused"))
    }

    @Test
    fun logSetV2IsZippedAndUploaded() {
        UploadDeviceLogWorker.enqueV2()
        assertEquals(ListenableWorker.Result.success(), run(spec(UploadDeviceLogWorker::class.java.name)))
        val zip = bodiesTo("/api/v1/device/dev1/deviceLogs").single()
        assertTrue(zip.contains("PK") && zip.contains("inst.data"))
    }

    @Test
    fun whitelistCheckHidesListedAppsAndUninstallsTheAppsTheListsDoNotAllow() {
        becomeDeviceOwner()
        Config.info.mdmType = 0
        Config.info.post_prov_done = true
        Config.info.hidelistApps = "com.hide"
        Config.info.installableWhitelistApps = "com.black;com.old;com.waived;com.good;com.hide;"
        Config.info.installableBlacklistApps = "com.black;"
        Config.info.installableSDK23Apps = "com.waived;"
        val pm = shadowOf(app.packageManager)
        for ((name, target, flags) in listOf(Triple("com.black", 30, 0), Triple("com.stranger", 30, 0),
                Triple("com.old", 22, 0), Triple("com.waived", 22, 0), Triple("com.good", 30, 0),
                Triple("com.sys", 30, ApplicationInfo.FLAG_SYSTEM), Triple("com.hide", 30, 0))) {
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
            for (name in listOf("com.black", "com.stranger", "com.old", "com.waived", "com.good", "com.sys", "com.hide")) {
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
        assertEquals(listOf("com.black", "com.old", "com.stranger"), uninstalled.sorted())
        assertTrue(app.getSystemService(DevicePolicyManager::class.java)
            .isApplicationHidden(DeviceAdminReceiver.getComponentName(app), "com.hide"))
        val events = SkyDatabase.getDatabaseWithMainThread(app).deviceEventDao().getAllDeviceEvent()
        assertEquals(listOf("com.black0", "com.old0", "com.stranger0"), events.map { it.message }.sorted())
        assertTrue(events.all { it.name == DeviceEventUtil.CHECK_WHITE_LIST_APP })
        spec(UploadDeviceEventWorker::class.java.name)
    }

    @Test
    fun packageAddedQueuesTheStatusUploadTheWhitelistCheckAndItsPermissions() {
        becomeDeviceOwner()
        Config.info.mdmType = 0
        Config.info.post_prov_done = true
        PackageMonitorReceiver().onReceive(app, Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.added")))
        assertEquals(TimeUnit.SECONDS.toMillis(30), spec(CheckDeviceStatusWorker.UNIQUE_WORK_NAME_INSTALLED).initialDelay)
        spec(CheckWhitelistAppWorker::class.java.name)
        assertTrue(spec(ApplyAppPermissionWorker::class.java.name).input.keyValueMap.containsValue("com.added"))
    }

    @Test
    fun managedPlayAccountChainStopsWithoutTheServiceAndReportsItOnlyForAStoredAccount() {
        becomeDeviceOwner()
        Config.info.afwAccountId = null
        AddAFWAccountWorker.enqueAll()
        val ensure = spec(AddAFWAccountWorker.UNIQUE_WORK_NAME)
        assertEquals(EnsureEnvironmentWorker::class.java.name, ensure.workerClassName)
        assertEquals(ListenableWorker.Result.failure(), run(ensure))
        assertTrue(specs(UploadAddAFWAccountResultWorker::class.java.name).isEmpty())

        Config.info.afwAccountId = "work@example.com"
        AddAFWAccountWorker.enqueAll()
        assertEquals(ListenableWorker.Result.failure(), run(spec(AddAFWAccountWorker.UNIQUE_WORK_NAME, ensure.id)))
        val report = spec(UploadAddAFWAccountResultWorker::class.java.name)
        assertEquals(UploadAddAFWAccountResultWorker.ERROR_EnsureWorkingEnvironment.toString(), report.input.getString("error_code"))
        assertEquals(ListenableWorker.Result.success(), run(report))
        assertTrue(bodiesTo("/api/v1/device/dev1/emmUserRegistrationResult").single().contains("\"-2\""))
    }

    @Test
    fun appUpdateIsDownloadedAndInstalledThroughAnInstallerSession() {
        becomeDeviceOwner()
        checkForNotesUpdate(MockResponse().setBody("apk bytes"))
        assertTrue(run(spec(AppInstallerWorkerV2::class.java.name)) is ListenableWorker.Result.Success)
        val session = app.packageManager.packageInstaller.allSessions.single()
        assertEquals("com.notes", session.appPackageName)
        assertEquals(null, background { SkyDatabase.getDatabase(app).pendingInstallAppDao().getByPackageName("com.notes", false) })
        // The installer stays busy until the platform answers, which this test leaves out; a fresh
        // process starts with it free.
        setStatic(AppInstallerWorkerV2::class.java, "lock", false)
    }

    @Test
    fun appUpdateWhoseDownloadFailsIsReportedAsAFailedInstall() {
        val failed = Collections.synchronizedList(mutableListOf<Intent>())
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { failed.add(intent) }
        }, IntentFilter("zenvilor.com.skymdm.INSTALL_FAILED"))
        checkForNotesUpdate(MockResponse().setResponseCode(404))
        await { failed.isNotEmpty() }
        assertEquals(3, bodiesTo("/files/notes.apk").size) // the first try and two automatic retries
        assertEquals("com.notes", failed.single().getStringExtra("packagename"))
        assertEquals("Notes", failed.single().getStringExtra("appname"))
    }

    /** The server offers version 5 of com.notes; the app checks for it as its update screen does. */
    private fun checkForNotesUpdate(apk: MockResponse) {
        setStatic(Fetch::class.java, "defaultInstance", null)
        app.initFetchDownloader()
        answers["/api/v1/device/dev1/appStore/AppInfo"] = MockResponse().setBody("""
            {"app_id":"7","name":"Notes","icon":"","app_version":{"versionString":"2","versionCode":5},
             "pkgName":"com.notes","description":"","download_url":"${server.url("/files/notes.apk")}",
             "screenshots":[],"permissions":[],"support_manage_configurations":"","website":"","email":""}""")
        answers["/files/notes.apk"] = apk
        background { CheckUpdateAppWorkerV2.enqueByPackageName("com.notes") }
        assertEquals(ListenableWorker.Result.success(), run(spec(CheckUpdateAppWorkerV2.APK_CHECK_UPDATE_UNIQUE_NAME)))
    }

    private fun bodiesTo(path: String) = synchronized(posted) { posted.filter { it.first == path }.map { it.second } }

    private fun <T> background(block: () -> T): T = Executors.newSingleThreadExecutor().let {
        try { it.submit(Callable { block() }).get() } finally { it.shutdown() }
    }

    /** The queued work under a unique name or tag, waiting to run (other than the one given). */
    private fun specs(nameOrTag: String, other: String? = null): List<WorkSpec> = background {
        val dao = WorkManagerImpl.getInstance(app).workDatabase.workSpecDao()
        (dao.getWorkSpecIdAndStatesForName(nameOrTag).map { it.id } + dao.getUnfinishedWorkWithTag(nameOrTag))
            .distinct().mapNotNull { dao.getWorkSpec(it) }
            .filter { it.state == WorkInfo.State.ENQUEUED && it.id != other }
    }

    private fun spec(nameOrTag: String, other: String? = null): WorkSpec {
        var found: List<WorkSpec> = emptyList()
        await { specs(nameOrTag, other).also { found = it }.isNotEmpty() }
        return found.single()
    }

    /** Runs the worker of a queued job off the main thread, as WorkManager would. */
    private fun run(spec: WorkSpec, whileRunning: () -> Unit = {}): ListenableWorker.Result {
        val wm = WorkManagerImpl.getInstance(app)
        val params = WorkerParameters(UUID.fromString(spec.id), spec.input, emptyList(), WorkerParameters.RuntimeExtras(), 0,
            wm.configuration.executor, wm.workTaskExecutor, wm.configuration.workerFactory,
            WorkProgressUpdater(wm.workDatabase, wm.workTaskExecutor),
            WorkForegroundUpdater(wm.workDatabase, wm.processor, wm.workTaskExecutor))
        val worker = wm.configuration.workerFactory.createWorkerWithDefaultFallback(app, spec.workerClassName, params) as Worker
        val result = AtomicReference<ListenableWorker.Result>()
        thread { result.set(worker.doWork()) }
        await { whileRunning(); result.get() != null }
        return result.get()
    }

    private fun await(cond: () -> Boolean) {
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30)
        while (!cond()) {
            check(System.nanoTime() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun setStatic(owner: Class<*>, name: String, value: Any?) {
        owner.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
    }

    companion object {
        // A self-signed test certificate: the app's HTTP client is built from the server CA it stored.
        private const val TEST_CA = "MIIBezCCASGgAwIBAgIUOzRkktHpJba6wHB33BeQRu59cTQwCgYIKoZIzj0EAwIwEjEQMA4GA1UEAwwHdGVzdC1jYTAgFw0yNjEyMTcwOTQzMzJaGA8yMTI2MTEyMzA5NDMzMlowEjEQMA4GA1UEAwwHdGVzdC1jYTBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABGjnI5xR1VjXXZLEFNpucW+RkXaudOO2ccB8pRxEQQPsUfc11BxvZBlUBwl9956Ic4muO0sHT6oxWrQGIRLZHhmjUzBRMB0GA1UdDgQWBBTRqUB+lPe75dGiHXouHT5qG1fLbjAfBgNVHSMEGDAWgBTRqUB+lPe75dGiHXouHT5qG1fLbjAPBgNVHRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0gAMEUCIQDiFN3y2uEK1QBl5IlqAVE25N+vpEBXX+F3ja262tatlwIgYWMBzmum2BIsqzRW4BmIu1IBXpd+VqZGtfv0V2feCOA="
    }
}
