/*
 * Opens each screen the way the app does and drives its controls against a MockWebServer running
 * inside the test. Before each test a new Sky.db is bound to this application,
 * InHouseAppActivity's static dao is pointed at it, and the server is started and stored as the
 * enrolled device dev1's server. The dispatcher records every request and answers from answers by
 * path, so a test sets its answers before it opens a screen. Server calls finish on other threads,
 * so tests wait with await, which idles the main looper until the condition holds or 30 seconds
 * pass.
 */
package zenvilor.com.skymdm

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.location.LocationManager
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.GridView
import androidx.work.WorkManager
import zenvilor.com.skymdm.common.ResetPasswordUtil
import zenvilor.com.skymdm.locktask.KioskModeActivity
import zenvilor.com.skymdm.skyserver.workers.AppInstallerWorker
import zenvilor.com.skymdm.ui.login.DummyActivity
import java.util.zip.ZipFile
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import zenvilor.com.skymdm.db.PolicyTable
import zenvilor.com.skymdm.db.SkyDatabase
import zenvilor.com.skymdm.fragment.StatusFragment
import zenvilor.com.skymdm.fragment.WebViewFragment
import zenvilor.com.skymdm.skyserver.Config
import java.io.File
import java.net.InetAddress
import java.util.Collections
import java.util.concurrent.TimeUnit

/**
 * Each screen opened as the app opens it, with its resources, doing its job; the screens that
 * talk to the server talk to one inside the test.
 */
class ScreensJobTest : AppTestBase() {

    private lateinit var server: MockWebServer
    /**
     * The dispatcher adds requests on the server's threads while the test reads them on the main
     * thread, so the list is synchronized.
     */
    private val requests = Collections.synchronizedList(mutableListOf<RecordedRequest>())
    /**
     * Keyed by encoded path; a test may replace an answer partway through, as the version check
     * does.
     */
    private val answers = Collections.synchronizedMap(mutableMapOf<String, MockResponse>())

    @Before
    fun enrolledDeviceAndServer() {
        // A fresh process: Sky.db and SkyApiService bound to this application and this server.
        freshDatabase()
        // InHouseAppActivity keeps the dao of the first application that loaded it (a static final).
        val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
        // Field.set cannot write a static final field, so the new dao is written through Unsafe at
        // the field's static base and offset.
        val dao = InHouseAppActivity::class.java.getDeclaredField("appInfoDao")
        // The dao comes from this test's database, which freshDatabase made the next to be built.
        unsafe.putObject(unsafe.staticFieldBase(dao), unsafe.staticFieldOffset(dao), SkyDatabase.getDatabaseWithMainThread(app).appInfoDao())
        server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                // A path with no answer gets status 200 with an empty JSON object.
                return answers[request.requestUrl!!.encodedPath] ?: MockResponse().setBody("{}")
            }
        }
        // Port 0 lets the system pick a free loopback port.
        server.start(InetAddress.getLoopbackAddress(), 0)
        // This runs after start, because enrolledWith reads the server's URL.
        enrolledWith(server)
    }

    @After
    fun stopServer() {
        server.shutdown()
    }

    @Test
    fun mainActivityDrawerHeaderAndHiddenLogoTaps() {
        // With this company id the drawer shows the secondary-profile item; with "42" below it
        // does not.
        Config.info.companyId = "777777701"
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val nav = main.findViewById<NavigationView>(R.id.nav_view)
        assertEquals("777777701", nav.getHeaderView(0).findViewById<TextView>(R.id.companyId).text.toString())
        assertTrue(nav.menu.findItem(R.id.nav_secondary_profile).isVisible)
        assertTrue(fragment(main) is StatusFragment)

        nav.menu.performIdentifierAction(R.id.nav_connect, 0)
        idle()
        assertTrue(fragment(main) is WebViewFragment)
        nav.menu.performIdentifierAction(R.id.nav_inhouse_app, 0)
        // The in-house store is started through the application context and the profile setup
        // through the activity, so each one is read from its own queue.
        assertEquals(InHouseAppActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        nav.menu.performIdentifierAction(R.id.nav_secondary_profile, 0)
        val setup = shadowOf(main).nextStartedActivity
        assertEquals(SetupManagementActivity::class.java.name, setup.component!!.className)
        // Setup is asked to skip the user-consent step.
        assertTrue(setup.getBooleanExtra(DevicePolicyManager.EXTRA_PROVISIONING_SKIP_USER_CONSENT, false))

        // Six taps on the logo do nothing; the seventh opens the device log.
        val logo = nav.getHeaderView(0).findViewById<View>(R.id.companyLogo)
        repeat(6) { logo.performClick() }
        // Nothing is started before the seventh tap.
        assertNull(shadowOf(main).nextStartedActivity)
        logo.performClick()
        assertEquals(DeviceLogActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // Any other company has no secondary-profile item.
        Config.info.companyId = "42"
        val other = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        assertFalse(other.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_secondary_profile).isVisible)
    }

    /**
     * The tall screen lets the RecyclerView bind every status row, because row() finds only bound
     * holders and gives "" for the others.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w480dp-h1600dp")
    fun statusRowsFromConfigAndTheAgentUpdateCheck() {
        becomeDeviceOwner()
        Config.info.deviceStatus = Config.DEVICE_STATUS_APPROVED
        Config.info.groupName = "Sales"
        Config.info.afwAccountId = "afw-1"
        Config.info.policyName = "Base"
        Config.info.policyVersion = 3
        // A stored policy row fills the last status row, and the test waits for that row before
        // comparing.
        SkyDatabase.getDatabaseWithMainThread(app).policyDao().insertPolicy(PolicyTable(1, 3, 1, true, "{}", 86400L))
        answers["/api/v1/device/dev1/appStore/AppInfo"] = MockResponse().setBody("""{"app_version":{"versionCode":10504}}""")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = fragment(main)!!.view as RecyclerView
        await { row(list, 7).startsWith("02/01/1970") }
        // Rows 0 to 6 in order: the managed type, the managed state, the version name, the device
        // id from enrolledWith, the group, the account id, and the policy name with its version.
        assertEquals(listOf(R.string.status_managed_type_device_owner, R.string.status_managed).map { app.getString(it) } +
                listOf("1.5.3-public", "dev1", "Sales", "afw-1", "Base (V. 3)"), (0..6).map { row(list, it) })

        // The group name row follows the stored value.
        Config.info.groupName = "Support"
        // A change to Config shows in the list without reopening the screen.
        await { row(list, 4) == "Support" }

        // The version row asks the server; a newer build is offered and OK queues its install.
        val check = list.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.icon_end)
        // The button stays disabled while the request is in flight and is enabled again once the
        // dialog is answered.
        check.performClick()
        assertFalse(check.isEnabled)
        await { ShadowDialog.getLatestDialog() is MaterialDialog }
        // The check names this app's package in the package_name query parameter.
        assertTrue(requests.any { it.requestUrl!!.queryParameter("package_name") == app.packageName })
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        assertTrue(check.isEnabled)
        val pending = SkyDatabase.getDatabaseWithMainThread(app).pendingInstallAppDao()
        // The install is queued by a pending-install row for this package, which appears
        // asynchronously.
        await { pending.getByPackageName(app.packageName, false) != null }

        // The same version is up to date: a toast, no dialog.
        answers["/api/v1/device/dev1/appStore/AppInfo"] = MockResponse().setBody("""{"app_version":{"versionCode":10503}}""")
        // The old dialog is cleared so the null check below only sees a dialog raised by this
        // click.
        ShadowDialog.reset()
        check.performClick()
        // versionCode 10503 counts as current here, while 10504 above counted as newer.
        await { ShadowToast.getTextOfLatestToast() == app.getString(R.string.app_up_to_date) }
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(check.isEnabled)
    }

    @Test
    fun connectPageShowsTheTermsFromAssets() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_connect, 0)
        idle()
        val web = fragment(main)!!.requireView().findViewById<WebView>(R.id.Butterfly_webView)
        // The terms are loaded as data, with the images folder in assets as the base URL, so
        // relative image paths resolve there.
        val page = shadowOf(web).lastLoadDataWithBaseURL
        assertEquals("file:///android_asset/images/", page.baseUrl)
        assertTrue(page.data.contains("<h1>Terms of Service</h1>"))
    }

    @Test
    fun inHouseStoreFromTheServerAndItsInstallAndUpdateButtons() {
        becomeDeviceOwner()
        install("com.example.old", 1)
        // This device-owner test answers storeLayout/0, and the test below, which never becomes
        // device owner, answers storeLayout/1.
        answers["/api/v1/device/dev1/appStore/storeLayout/0"] = MockResponse().setBody(storeLayout("com.example.old" to 2, "com.example.new" to 5))
        val store = Robolectric.buildActivity(InHouseAppActivity::class.java).setup().get()
        await { store.supportFragmentManager.findFragmentById(R.id.sample_content_fragment) != null }
        idle()
        val tabs = store.findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf(R.string.app_list_all, R.string.app_installed, R.string.app_list_updatable).map { app.getString(it) },
            (0..2).map { tabs.getTabAt(it)!!.text.toString() })
        // The store's lists are static on InHouseAppActivity and keep the layout's order.
        assertEquals(listOf("com.example.old", "com.example.new"), InHouseAppActivity.allAppList.map { it.pkgName })
        assertEquals(listOf("com.example.old"), InHouseAppActivity.installedAppList.map { it.pkgName })
        // com.example.old is installed at version 1 and offered at 2, so it is updatable;
        // com.example.new is not installed.
        assertEquals(listOf("com.example.old"), InHouseAppActivity.updateAppList.map { it.pkgName })
        val dao = SkyDatabase.getDatabaseWithMainThread(app).appInfoDao()
        // The stored states are 3 for the updatable app and 1 for the uninstalled one. Below, the
        // new app moves to 2 on Install and to 0 once installed, and the old one moves to 4 on
        // Update.
        assertEquals(listOf(3, 1), listOf("com.example.old", "com.example.new").map { dao.selectAppState(it) })

        // A tap on an app in the grid opens its details; Install queues the download and installer.
        val grid = store.findViewById<ViewPager>(R.id.pager).findViewById<RecyclerView>(R.id.recyclerView)
        // Position 1 in the All grid is com.example.new, the layout's second app.
        grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val details = shadowOf(app).nextStartedActivity
        assertEquals("com.example.new", details.getStringExtra("appPackageName"))
        val infoScreen = Robolectric.buildActivity(AppInfoActivity::class.java, details).setup()
        val info = infoScreen.get()
        assertEquals("App com.example.new", info.findViewById<TextView>(R.id.app_info_appname).text.toString())
        val button = info.findViewById<Button>(R.id.app_info_install)
        assertEquals(app.getString(R.string.app_install), button.text.toString())
        button.performClick()
        assertEquals(View.GONE, button.visibility)
        assertEquals(View.VISIBLE, info.findViewById<View>(R.id.app_info_loading).visibility)
        assertEquals(2, dao.selectAppState("com.example.new"))
        // The download and install run as work tagged with the installer's unique name.
        assertFalse(WorkManager.getInstance(app).getWorkInfosByTag(AppInstallerWorker.APK_INSTALLER_UNIQUE_NAME).get().isEmpty())

        // The package arrives: the screen shows it installed.
        install("com.example.new", 5)
        // The receiver is called directly with the package URI, as the system broadcast would be.
        PackageMonitorReceiver().onReceive(app, Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.new")))
        idle()
        assertEquals(app.getString(R.string.app_installed), button.text.toString())
        assertFalse(button.isEnabled)
        assertEquals(0, dao.selectAppState("com.example.new"))
        assertEquals(listOf("com.example.old", "com.example.new"), InHouseAppActivity.installedAppList.map { it.pkgName })

        // The older installed app offers an update.
        infoScreen.pause().stop()
        // The first info screen is stopped before a second one opens for the older app.
        val update = Robolectric.buildActivity(AppInfoActivity::class.java, Intent(app, AppInfoActivity::class.java)
            .putExtra("appPackageName", "com.example.old")).setup().get().findViewById<Button>(R.id.app_info_install)
        assertEquals(app.getString(R.string.app_update), update.text.toString())
        update.performClick()
        // Tapping Update moves the old app from state 3 to 4.
        assertEquals(4, dao.selectAppState("com.example.old"))
    }

    @Test
    fun inHouseStoreRefusesAnEmptyLayoutAndAServerError() {
        // A layout with no apps is refused with the empty-list message.
        answers["/api/v1/device/dev1/appStore/storeLayout/1"] = MockResponse().setBody(storeLayout())
        Robolectric.buildActivity(InHouseAppActivity::class.java).setup()
        await { ShadowDialog.getLatestDialog() is MaterialDialog }
        assertTrue(dialogText().contains(app.getString(R.string.app_list_null)))
        ShadowDialog.reset()
        // A 500 with an error body shows the store error, and its OK button closes the store.
        answers["/api/v1/device/dev1/appStore/storeLayout/1"] = MockResponse().setResponseCode(500).setBody("""{"error_code":"E500","error_message":"down"}""")
        val store = Robolectric.buildActivity(InHouseAppActivity::class.java).setup().get()
        await { ShadowDialog.getLatestDialog() is MaterialDialog }
        assertTrue(dialogText().contains(app.getString(R.string.store_error_msg)))
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        assertTrue(store.isFinishing)
    }

    @Test
    fun deviceLogIsSavedAndAnEmptyAddressRefused() {
        // Without enrollment the upload is refused before anything is saved or sent.
        Config.info.isEnrolled = false
        val unenrolled = Robolectric.buildActivity(DeviceLogActivity::class.java).setup().get()
        unenrolled.findViewById<Button>(R.id.devide_log_upload).performClick()
        assertTrue(result(unenrolled).contains(app.getString(R.string.device_log_not_enroll)))

        Config.info.isEnrolled = true
        val log = Robolectric.buildActivity(DeviceLogActivity::class.java).setup().get()
        val url = log.findViewById<EditText>(R.id.ed_url)
        // The address field defaults to the server's deviceLogs path for device dev1.
        assertEquals(server.url("/api/v1/device/dev1/deviceLogs").toString(), url.text.toString())
        val upload = log.findViewById<Button>(R.id.devide_log_upload)
        log.findViewById<View>(R.id.radio_btn_save_sd).performClick()
        upload.performClick()
        assertTrue(result(log).contains(app.getString(R.string.device_log_save_sd_success)))
        // Exactly one zip is expected on external storage, and its entries must include a file
        // named password.txt.
        val saved = Environment.getExternalStorageDirectory().listFiles()!!.single { it.name.endsWith(".zip") }
        assertTrue(ZipFile(saved).use { zip -> zip.entries().toList().any { it.name.endsWith("/password.txt") } })

        // An empty address is refused.
        log.findViewById<View>(R.id.radio_btn_upload_url).performClick()
        // The clear button empties the address field, and an upload is then refused.
        log.findViewById<View>(R.id.btn_ed_clear).performClick()
        upload.performClick()
        assertTrue(result(log).contains(app.getString(R.string.device_log_url_empty)))
    }

    @Test
    fun deviceLogArchiveLeavesNoFileOfTheDataFolderOpen() {
        // The databases that work running meanwhile opens are not the archive's files.
        fun openInData() = File("/proc/self/fd").listFiles()!!.map { it.canonicalPath }
            .filter { it.startsWith(app.dataDir.canonicalPath) && "/databases/" !in it }.toSet()
        val log = Robolectric.buildActivity(DeviceLogActivity::class.java).setup().get()
        log.findViewById<View>(R.id.radio_btn_save_sd).performClick()
        // The files open before the click are the baseline; any descriptor under the data folder
        // that the archive step leaves open would show in the difference.
        val before = openInData()

        log.findViewById<Button>(R.id.devide_log_upload).performClick()

        assertTrue(result(log).contains(app.getString(R.string.device_log_save_sd_success)))
        assertEquals(emptySet<String>(), openInData() - before)
    }

    @Test
    fun deviceLogIsUploadedToTheServerOrToTheAddressTyped() {
        // The network is marked validated, which AppTestBase notes CONNECTED work waits for.
        validatedNetwork()
        val log = Robolectric.buildActivity(DeviceLogActivity::class.java).setup().get()
        val upload = log.findViewById<Button>(R.id.devide_log_upload)
        fun uploads(path: String) = requests.filter { it.requestUrl!!.encodedPath == path }
        // Counts the success messages in the result text: a text holding two of them splits into
        // three parts, giving 2.
        fun done() = result(log).split(app.getString(R.string.device_log_upload_success)).size - 1

        // The server is the default choice: the zipped data folder goes to the device's log address.
        upload.performClick()
        await { done() == 1 }
        // The one upload to the default address carries the archive, whose bytes include the
        // password.txt entry name.
        assertTrue(uploads("/api/v1/device/dev1/deviceLogs").single().body.readUtf8().contains("password.txt"))
        // The button is enabled again after the upload finishes.
        assertTrue(upload.isEnabled)

        // A typed address gets the same archive, with the closing slash the screen adds.
        log.findViewById<View>(R.id.radio_btn_upload_url).performClick()
        log.findViewById<EditText>(R.id.ed_url).setText(server.url("/collect").toString())
        upload.performClick()
        // The typed /collect address is requested as /collect/, and the test waits for both the
        // second success and that request.
        await { done() >= 2 && uploads("/collect/").isNotEmpty() }
        assertTrue(uploads("/collect/").single().body.readUtf8().contains("password.txt"))
    }

    @Test
    fun highAccuracyPromptListsThePermissionAndTheAnswerTurnsItOn() {
        becomeDeviceOwner()
        val prompt = Robolectric.buildActivity(RequestPermissonActivity::class.java).setup()
        idle()
        // Row 0 is the high-accuracy location permission, still unchecked.
        val row = prompt.get().findViewById<RecyclerView>(R.id.per_recyclerView).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(app.getString(R.string.permission_high_accuracy_title), row.findViewById<TextView>(R.id.tv_title).text.toString())
        assertFalse(row.findViewById<CheckBox>(R.id.cb_button).isChecked)
        assertTrue(RequestPermissonActivity.isCheck())
        assertFalse(prompt.get().isFinishing)

        // The system dialog answered OK: location goes on, and the screen leaves when it comes back.
        shadowOf(prompt.get()).callOnActivityResult(app.REQUEST_CHECK_SETTINGS, Activity.RESULT_OK, null)
        // OK from the settings dialog turns on the flag and device location at once; the row's
        // checkbox only updates on resume.
        assertTrue(Config.info.highAccuracuy)
        assertTrue(app.getSystemService(LocationManager::class.java).isLocationEnabled)
        // The screen checks again when it resumes, ticks the row and finishes.
        prompt.pause().resume()
        idle()
        assertTrue(row.findViewById<CheckBox>(R.id.cb_button).isChecked)
        assertTrue(prompt.get().isFinishing)
    }

    @Test
    fun changePasswordScreenStaysUntilTheNewPasswordIsSet() {
        becomeDeviceOwner()
        val dpm = app.getSystemService(DevicePolicyManager::class.java)
        val admin = DeviceAdminReceiver.getComponentName(app)
        // Before enrollment has finished the screen leaves at once.
        assertTrue(Robolectric.buildActivity(ChangePwdActivity::class.java).setup().get().isFinishing)

        // With enrollment done and a new password required, the policy check starts the password
        // screen, which is read from the application's queue.
        Config.info.post_prov_done = true
        Config.info.reqSetNewPassword = true
        DeviceAdminReceiver.passwordPolicyCheck(app, null)
        val screen = Robolectric.buildActivity(ChangePwdActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        assertFalse(screen.get().isFinishing)
        screen.get().findViewById<Button>(R.id.setup_password_button).performClick()
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, shadowOf(app).nextStartedActivity.action)

        // The password was changed (its expiration moved): the request is cleared and the screen leaves.
        shadowOf(dpm).setPasswordExpiration(admin, System.currentTimeMillis() + 60_000)
        // On resume the screen sees the later expiration, clears the request and finishes.
        screen.pause().resume()
        assertFalse(Config.info.reqSetNewPassword)
        assertTrue(screen.get().isFinishing)

        // The token ResetPasswordUtil stores is the one the device accepts a new password with.
        ResetPasswordUtil.createNewPasswordToken()
        // The device takes the stored token, and the password it set is the one passed in.
        assertTrue(dpm.resetPasswordWithToken(admin, "2468", ResetPasswordUtil.loadPasswordResetTokenFromPreference(), 0))
        assertEquals("2468", shadowOf(dpm).lastSetPassword)
    }

    @Test
    fun finalizePageShowsTheAddedAccountAndFinishes() {
        becomeDeviceOwner()
        // The extras make the screen show the added account's section with its name.
        val done = Robolectric.buildActivity(FinalizeActivity::class.java, Intent()
            .putExtra("display", true).putExtra("account_name", "user@example.com")).setup().get()
        val section = done.findViewById<View>(R.id.added_account_section_generic)
        assertEquals(View.VISIBLE, section.visibility)
        assertEquals("user@example.com", section.findViewById<TextView>(R.id.added_account_name).text.toString())
        assertEquals(app.getString(R.string.all_done_explanation_device_owner), done.findViewById<TextView>(R.id.all_done_explanation).text.toString())
        // Back is ignored; only the finish button closes the page with RESULT_OK.
        done.onBackPressed()
        assertFalse(done.isFinishing)
        done.findViewById<Button>(R.id.finalize_button).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(done).resultCode)
        assertTrue(done.isFinishing)
    }

    @Test
    fun dummyClosesAtOnceAndTheDebugPageOpens() {
        // DummyActivity finishes during setup.
        assertTrue(Robolectric.buildActivity(DummyActivity::class.java).setup().get().isFinishing)
        val page = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // performClick returns true only when a click listener ran, so every debug button must
        // have one.
        for (id in listOf(R.id.button_queue, R.id.button_tirgger, R.id.butto_network, R.id.button_purge_work)) {
            assertTrue(page.findViewById<Button>(id).performClick())
        }
    }

    @Test
    fun kioskHomeOffersThePolicyAppsAndStartsThem() {
        becomeDeviceOwner()
        install("com.example.till", 1)
        Config.info.kioskMode = "custom"
        // kioskApps names two packages but only com.example.till is installed and in kioskConfig,
        // and the grid shows one entry.
        Config.info.kioskApps = "com.example.till;com.example.absent"
        Config.info.kioskConfig = """{"mode":"custom","kiosk_apps":[{"pkgName":"com.example.till","label":"Till"}],"version":1}"""
        // Starting the kiosk launcher enables the KioskModeActivity component that the home intent
        // below targets.
        zenvilor.com.skymdm.skyserver.Util.startKioskLauncher()
        val kiosk = ComponentName(app, KioskModeActivity::class.java)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(kiosk))
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setComponent(kiosk)

        val screen = Robolectric.buildActivity(KioskModeActivity::class.java, home).setup().get()
        // The screen's content view is the grid itself.
        val grid = screen.window.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as GridView
        assertEquals(1, grid.adapter.count)
        assertEquals("Till", (grid.adapter.getView(0, null, grid) as TextView).text.toString())
        val dpm = app.getSystemService(DevicePolicyManager::class.java)
        // Lock task allows the kiosk app and this app's own package, and not the absent package.
        assertEquals(listOf("com.example.till", app.packageName), dpm.getLockTaskPackages(DeviceAdminReceiver.getComponentName(app)).toList())
        // A tap on the grid entry starts the app's launcher activity.
        grid.performItemClick(null, 0, 0)
        assertEquals("com.example.till", shadowOf(app).nextStartedActivity.component!!.packageName)

        // "single" starts its app at once; any other mode closes the home screen.
        Config.info.kioskMode = "single"
        // In single mode, setup starts the kiosk app without showing the grid.
        Robolectric.buildActivity(KioskModeActivity::class.java, home).setup()
        assertEquals("com.example.till", shadowOf(app).nextStartedActivity.component!!.packageName)
        Config.info.kioskMode = "default"
        assertTrue(Robolectric.buildActivity(KioskModeActivity::class.java, home).setup().get().isFinishing)
    }

    /** Installs a launchable package with that version code. */
    private fun install(pkg: String, version: Long) {
        // The version is set as longVersionCode, which the store compares with the layout's
        // versionCode.
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            longVersionCode = version
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
        })
        // A launcher activity named pkg.Main makes the package show as launchable.
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /**
     * Builds a store layout JSON with one app per pair. Each download_url points at the mock
     * server, which gives {} because no answer is set for the file paths.
     */
    private fun storeLayout(vararg apps: Pair<String, Int>) = """{"deviceMode":"0","layout":{"version":1,"apps":[""" +
        apps.joinToString(",") { (pkg, code) ->
            """{"app_id":"$pkg","name":"App $pkg","icon":"","app_version":{"versionString":"v$code","versionCode":$code},
            "pkgName":"$pkg","description":"d","download_url":"${server.url("/files/$pkg.apk")}","screenshots":[],"permissions":[],
            "support_manage_configurations":"","website":"","email":""}"""
        } + "]}}"

    /**
     * Reads the message text from the latest MaterialDialog; it fails if that dialog is of another
     * type.
     */
    private fun dialogText() = (ShadowDialog.getLatestDialog() as MaterialDialog).view.contentLayout
        .findViewById<TextView>(com.afollestad.materialdialogs.R.id.md_text_message).text.toString()

    private fun result(log: DeviceLogActivity) = log.findViewById<TextView>(R.id.tv_result).text.toString()

    private fun fragment(main: MainActivity) = main.supportFragmentManager.findFragmentById(R.id.main_fragment_container)

    /**
     * Gives "" when the row is not bound or has no text, so await conditions built on it stay
     * false rather than throwing.
     */
    private fun row(list: RecyclerView, position: Int): String =
        list.findViewHolderForAdapterPosition(position)?.itemView?.findViewById<TextView>(R.id.txt_primary)?.text?.toString() ?: ""

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls for up to 30 seconds, idling the main looper and then sleeping 20 ms each round, so
     * callbacks posted from background threads run. Past the limit, check throws
     * IllegalStateException with "timed out".
     */
    private fun await(cond: () -> Boolean) {
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30)
        while (!cond()) {
            check(System.nanoTime() < end) { "timed out" }
            idle()
            Thread.sleep(20)
        }
    }
}
