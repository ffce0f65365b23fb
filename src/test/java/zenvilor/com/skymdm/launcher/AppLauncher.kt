package zenvilor.com.skymdm.launcher

import android.accounts.AccountManager
import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.PersistableBundle
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import com.zenvilor.skymdmaddon.SkyPlatformHelperService
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import zenvilor.com.skymdm.DeviceAdminReceiver
import zenvilor.com.skymdm.DeviceDpmShadow
import zenvilor.com.skymdm.InstallingSessionShadow
import zenvilor.com.skymdm.ManagedAccountShadow
import zenvilor.com.skymdm.UninstallingInstallerShadow
import zenvilor.com.skymdm.installPackage
import zenvilor.com.skymdm.WallpaperShadow
import zenvilor.com.skymdm.MyFirebaseMessagingService
import zenvilor.com.skymdm.common.PlatformHelper
import zenvilor.com.skymdm.skyserver.Config as AppConfig
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * Starts the app in Robolectric as Android would and prints what its screens show; not a test, and
 * kept out of the default test run. Robolectric creates the manifest's application; the launcher
 * opens the activity the package manager's launch intent resolves to, and then every activity the
 * app starts, on top of it. Each printed screen is also drawn to target/launcher/screen-N.png.
 *
 * System properties (-D on the mvn command line):
 *   skymdm.launch=true        required, else nothing runs
 *   skymdm.server=URL         written to the xcmdm_server_url global setting the app reads its
 *                             server from (Config.crackServerUrlByCompanyId, sign-in V1) and
 *                             passed in the provisioning admin extras (serverUrl, sign-in V2)
 *   skymdm.deviceOwner=false  skip provisioning: by default the app is made device owner and
 *                             handed ADMIN_POLICY_COMPLIANCE with admin extras {serverUrl}
 *   skymdm.adminExtras=k=v,k2=v2          added to those admin extras: true/false as booleans, the
 *                             int extras the app reads (signin) as ints, the rest as strings
 *   skymdm.addon=false        leave the vendor add-on (com.zenvilor.skymdmaddon) uninstalled
 *   skymdm.playStore=true     install Google Play (com.android.vending) with the managed Google Play
 *                             account authenticator, as on a device that has them
 *   skymdm.location=lat,lon[;lat,lon...]  fixes the GPS provider reports in turn, one a second
 *                             of the device's clock, while the run goes on
 *   skymdm.fcmToken=T         hand MyFirebaseMessagingService.onNewToken this token, as FCM would
 *   skymdm.companyId=C, skymdm.userId=U   type them into the form and press sign in
 *   skymdm.fcmMessage=k=v,k2=v2[;...]     data messages handed to onMessageReceived afterwards,
 *                             each followed by skymdm.messageWait (10) seconds of running
 *   skymdm.wait=60            seconds to wait for the screen to settle after sign in
 *   skymdm.broadcast=ACTION[,k=v...][;...]  sent afterwards as the system would, each followed by
 *                             skymdm.messageWait seconds: data=URI and type=MIME set the intent's
 *                             data, other pairs are extras (numbers as ints, true/false as booleans)
 *   skymdm.open=A,B           activities (class names) opened on top afterwards, one by one
 *   skymdm.tap=A,B            then clicks, in turn, the visible view whose text or content
 *                             description is A (case aside) or whose id is #A, waiting up to
 *                             skymdm.wait seconds for it to show, each followed by the
 *                             screen once it settles; a view that takes no clicks hands them to the
 *                             nearest ancestor that does (a drawer item's or list row's text);
 *                             the system's set-password screen the app may start sets a password
 *                             the policy accepts; A*N taps A N times in a row, as a quick user
 *                             does, and waits for the screen once after them
 *   skymdm.log=true           the app's log on stdout
 *
 * The system's managed-provisioning screen, which the app starts to make a work profile, is a
 * stand-in: it prints the request and answers RESULT_OK.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [InstallingSessionShadow::class, UninstallingInstallerShadow::class, WallpaperShadow::class,
    DeviceDpmShadow::class, ManagedAccountShadow::class])
class AppLauncher {

    private class Screen(val controller: ActivityController<out Activity>, var state: String)

    private val stack = ArrayList<Screen>()
    private var shots = 0
    private val app get() = RuntimeEnvironment.getApplication()
    private val main get() = shadowOf(Looper.getMainLooper())

    private fun prop(name: String): String? = System.getProperty("skymdm.$name")?.takeIf { it.isNotEmpty() }

    /** Seconds to wait for a screen to settle or a view to show, and to run after a message or broadcast. */
    private val wait get() = (prop("wait") ?: "60").toLong()
    private val messageWait get() = (prop("messageWait") ?: "10").toLong()

    private val fixes by lazy {
        prop("location")?.split(';')?.map { fix -> fix.split(',').map { it.trim().toDouble() } } ?: emptyList()
    }
    private var fixesReported = 0
    private var lastFixAt = 0L

    /** The admin extras that SkySignInTask reads with getInt. */
    private val intAdminExtras = setOf("signin")

    /** "k=v" pairs as key and value. */
    private fun pairs(list: List<String>) = list.map { it.substringBefore('=').trim() to it.substringAfter('=', "").trim() }

    @Test
    fun launch() {
        assumeTrue(prop("launch") == "true")
        if (prop("log") == "true") ShadowLog.stream = System.out
        println("application: ${app.javaClass.name} (created from the manifest)")
        // The device is on a validated network, as WorkManager's CONNECTED constraint asks.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)

        if (fixes.isNotEmpty()) println("location: the GPS provider reports $fixes in turn")
        prop("server")?.let {
            Settings.Global.putString(app.contentResolver, "xcmdm_server_url", it)
            println("server: xcmdm_server_url = $it")
        }
        // The system's managed-provisioning screen, which the app starts to make a work profile.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.managedprovisioning"; name = "Provisioning" } })
        if (prop("playStore") == "true") offerPlayStore()
        if (prop("addon") != "false") offerAddon()
        if (prop("deviceOwner") != "false") {
            val dpm = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            shadowOf(dpm).setDeviceOwner(DeviceAdminReceiver.getComponentName(app))
            println("device owner: ${DeviceAdminReceiver.getComponentName(app).flattenToShortString()}")
            // Provisioning ends by handing the device owner its admin extras, the server among them.
            val extras = PersistableBundle().apply { prop("server")?.let { putString(AppConfig.prefServerUrl, it) } }
            pairs(prop("adminExtras")?.split(',') ?: emptyList()).forEach { (k, v) ->
                when {
                    v == "true" || v == "false" -> extras.putBoolean(k, v.toBoolean())
                    k in intAdminExtras -> extras.putInt(k, v.toInt())
                    else -> extras.putString(k, v)
                }
            }
            open(Intent(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE).setPackage(app.packageName)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras))
            println("provisioning: ADMIN_POLICY_COMPLIANCE with admin extras $extras to ${stack.lastOrNull()?.controller?.get()?.javaClass?.simpleName}")
            runUntil(2000) { false }
        }
        prop("fcmToken")?.let {
            println("FCM: new token handed to MyFirebaseMessagingService")
            Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onNewToken(it)
        }

        // Setup has finished when the user opens the app from the home screen.
        Settings.Global.putInt(app.contentResolver, Settings.Global.DEVICE_PROVISIONED, 1)
        println("setup complete: device_provisioned = 1")
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        println("launcher activity: ${launch.component!!.className}")
        open(launch)
        runUntil(3000) { false }
        show()

        val companyId = prop("companyId")
        val form = stack.lastOrNull()?.controller?.get()?.findViewById<View?>(zenvilor.com.skymdm.R.id.companyId) as? EditText
        if (companyId != null && form == null) println("no sign-in form on the screen")
        if (companyId != null && form != null) {
            val top = top()
            form.setText(companyId)
            top.findViewById<EditText>(zenvilor.com.skymdm.R.id.userId).setText(prop("userId") ?: "")
            main.idle()
            val signIn = top.findViewById<Button>(zenvilor.com.skymdm.R.id.sign_in_button)
            println("typed company id \"$companyId\", user id \"${prop("userId") ?: ""}\"; " +
                if (signIn.isEnabled) "pressing sign in" else "sign in is disabled")
            if (signIn.isEnabled) {
                val before = dump()
                signIn.performClick()
                settle { it != before }
                show()
            }
        }

        prop("fcmMessage")?.split(';')?.forEach { message ->
            val data = message.split(',').associate { it.substringBefore('=').trim() to it.substringAfter('=', "") }
            println("FCM: message $data handed to MyFirebaseMessagingService")
            Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
                .onMessageReceived(RemoteMessage.Builder("launcher@fcm.googleapis.com").setData(data).build())
            runUntil(messageWait * 1000) { false }
            show()
        }

        prop("broadcast")?.split(';')?.forEach { spec ->
            val intent = Intent(spec.substringBefore(',').trim())
            var data: Uri? = null
            var type: String? = null
            pairs(spec.split(',').drop(1)).forEach { (k, v) ->
                when {
                    k == "data" -> data = Uri.parse(v)
                    k == "type" -> type = v
                    v.toIntOrNull() != null -> intent.putExtra(k, v.toInt())
                    v == "true" || v == "false" -> intent.putExtra(k, v.toBoolean())
                    else -> intent.putExtra(k, v)
                }
            }
            intent.setDataAndType(data, type)
            println("broadcast: $intent ${intent.extras?.let { "$it " } ?: ""}sent as the system would")
            app.sendBroadcast(intent)
            runUntil(messageWait * 1000) { false }
        }

        prop("open")?.split(',')?.forEach { name ->
            println("opening ${name.trim()}")
            open(Intent().setClassName(app, name.trim()))
            runUntil(3000) { false }
            show()
        }

        prop("tap")?.split(',')?.forEach { spec ->
            val times = spec.substringAfterLast('*', "").trim().toIntOrNull()
            val target = if (times != null) spec.substringBeforeLast('*').trim() else spec.trim()
            var view: View? = null
            runUntil(wait * 1000) { find(target).also { view = it } != null }
            val found = view ?: run {
                println("tap \"$target\": no such view on the screen in $wait s")
                return@forEach
            }
            val clicked = generateSequence(found) { it.parent as? View }.firstOrNull { it.isClickable } ?: found
            println("tapping \"$target\" (${clicked.javaClass.simpleName})" + if (times != null) " $times times in a row" else "")
            // Quick taps, as a user's: each runs what it posted, the clock moves on by a tenth of a second.
            repeat(times ?: 1) {
                if (it > 0) main.idleFor(Duration.ofMillis(100))
                clicked.performClick()
            }
            settle { true }
            show()
        }
    }

    /** Installs Google Play with its managed Google Play account authenticator, as on a device that has them. */
    private fun offerPlayStore() {
        val pkg = "com.android.vending"
        installPackage(pkg)
        shadowOf(app.getSystemService(AccountManager::class.java)).addAuthenticator("com.google.work")
        println("Google Play: $pkg installed, with the managed Google Play account authenticator")
    }

    /** The GPS provider reports the next of the fixes given, once a second of the device's clock. */
    private fun reportFix() {
        if (fixes.isEmpty() || (fixesReported > 0 && SystemClock.elapsedRealtime() - lastFixAt < 1000)) return
        lastFixAt = SystemClock.elapsedRealtime()
        val (lat, lon) = fixes[fixesReported++ % fixes.size]
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lon
            accuracy = 5f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    /** The first visible view, in a showing dialog first, with that text, content description or #id. */
    private fun find(target: String): View? {
        fun match(v: View): View? {
            if (v.visibility != View.VISIBLE) return null
            val id = if (v.id > 0) runCatching { "#" + v.resources.getResourceEntryName(v.id) }.getOrNull() else null
            if (id == target || (v is TextView && v.text.toString().equals(target, true)) ||
                v.contentDescription?.toString().equals(target, true)) return v
            if (v is ViewGroup) for (i in 0 until v.childCount) match(v.getChildAt(i))?.let { return it }
            return null
        }
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
        return dialog?.let { match(it) } ?: stack.lastOrNull()?.let { match(top().window.decorView) }
    }

    /** Installs the add-on package and lets its service be bound, as on a device that carries it. */
    private fun offerAddon() {
        val pkg = "com.zenvilor.skymdmaddon"
        val component = ComponentName(pkg, SkyPlatformHelperService::class.java.name)
        installPackage(pkg)
        val intent = Intent().setComponent(component)
        val binder = Robolectric.buildService(SkyPlatformHelperService::class.java, intent).create().get().onBind(intent)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder)
        // The application bound it from onCreate before the package was there; the app's own
        // rebind runs on a thread and waits for the connection the main looper delivers.
        PlatformHelper.restartService()
        val bound = runUntil(10000) { PlatformHelper.iPaltformHelperService != null }
        println("vendor add-on: $pkg installed, ${component.shortClassName} " + if (bound) "bound" else "NOT bound")
    }

    /** The system's set-password screen: the user sets a password the policy accepts and comes back. */
    private fun setNewPassword() {
        val back = stack.lastOrNull()?.takeIf { it.state == "resumed" }
        back?.controller?.pause()
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setActivePasswordSufficient(true)
        println("(system's set-password screen: the user sets a password the policy accepts)")
        back?.controller?.resume()
    }

    /**
     * The system's managed-provisioning screen: it shows the request and, once the work profile
     * exists, answers RESULT_OK. The profile's own side runs in another user, which one process
     * cannot hold.
     */
    private fun provisionManagedProfile(intent: Intent) {
        val extras = intent.extras?.let { b -> b.keySet().sorted().joinToString { "$it=${b.get(it)}" } }
        println("(system's managed-provisioning screen: ${intent.action} {$extras}; the work profile is made, RESULT_OK)")
        val caller = stack.lastOrNull() ?: return
        if (caller.state == "resumed") caller.controller.pause()
        shadowOf(caller.controller.get()).receiveResult(intent, Activity.RESULT_OK, null)
        if (caller.state == "resumed") caller.controller.resume()
        println("(${caller.controller.get().javaClass.simpleName} got the result" + if (caller.controller.get().isFinishing) " and finished)" else ")")
    }

    private fun top(): Activity = stack.last().controller.get()

    /** Opens an activity on top: the one below pauses, and stops once the new one is shown. */
    private fun open(intent: Intent) {
        val info = app.packageManager.resolveActivity(intent, 0)?.activityInfo
        if (info == null || info.packageName != app.packageName) {
            when (intent.action) {
                DevicePolicyManager.ACTION_SET_NEW_PASSWORD -> setNewPassword()
                DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE -> provisionManagedProfile(intent)
                else -> println("(started outside the app: $intent)")
            }
            return
        }
        val below = stack.lastOrNull()
        if (below?.state == "resumed") { below.controller.pause(); below.state = "paused" }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(info.targetActivity ?: info.name) as Class<Activity>
        val screen = Screen(Robolectric.buildActivity(cls, intent).create(), "created")
        stack.add(screen)
        if (!screen.controller.get().isFinishing) {
            screen.controller.start().postCreate(null).resume().visible()
            screen.state = "resumed"
            if (below != null) { below.controller.stop(); below.state = "stopped" }
        }
    }

    /** Opens what the app started, closes what finished and brings back the one below. */
    private fun followActivities() {
        generateSequence { shadowOf(app).nextStartedActivity }.toList().reversed().forEach { open(it) }
        while (stack.isNotEmpty() && top().isFinishing) {
            val gone = stack.removeAt(stack.size - 1)
            if (gone.state == "resumed") gone.controller.pause()
            if (gone.state != "stopped" && gone.state != "created") gone.controller.stop()
            gone.controller.destroy()
            val back = stack.lastOrNull() ?: break
            if (back.state == "stopped") back.controller.restart()
            if (back.state != "resumed") { back.controller.resume(); back.state = "resumed" }
        }
    }

    /** Runs the main looper in step with the clock until done() holds or the time is up. */
    private fun runUntil(timeoutMs: Long, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            reportFix()
            main.idleFor(Duration.ofMillis(100))
            followActivities()
            frame()
            if (done()) return true
            Thread.sleep(100)
        }
        return false
    }

    private var frameBitmap: Bitmap? = null

    /** Draws the top screen as the display does each frame, which moves what animates on draw (a drawer). */
    private fun frame() {
        val root = stack.lastOrNull()?.controller?.get()?.window?.decorView ?: return
        if (root.width == 0 || root.height == 0) return
        val bitmap = frameBitmap?.takeIf { it.width == root.width && it.height == root.height }
            ?: Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { frameBitmap = it }
        root.draw(Canvas(bitmap))
    }

    /** Waits until the screen meets changed, shows no progress bar and stays the same for 2 s. */
    private fun settle(changed: (String) -> Boolean) {
        var last = ""
        var since = System.currentTimeMillis()
        val ok = runUntil(wait * 1000) {
            val now = dump()
            if (now != last) { last = now; since = System.currentTimeMillis() }
            changed(now) && "[progress]" !in now && System.currentTimeMillis() - since >= 2000
        }
        if (!ok) println("(screen not settled in $wait s)")
    }

    private fun dump(): String {
        if (stack.isEmpty()) return "(no activity open)\n"
        val out = StringBuilder("${top().javaClass.simpleName} \"${top().title}\"\n")
        walk(top().window.decorView, out)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            out.append("  dialog:\n")
            walk(it.window!!.decorView, out)
        }
        ShadowToast.getTextOfLatestToast()?.let { out.append("  toast: \"$it\"\n") }
        return out.toString()
    }

    private fun walk(v: View, out: StringBuilder) {
        if (v.visibility != View.VISIBLE) return
        val id = if (v.id > 0) runCatching { "#" + v.resources.getResourceEntryName(v.id) }.getOrDefault("") else ""
        val off = if (v.isEnabled) "" else " (disabled)"
        when {
            v is EditText -> out.append("  [edit] $id \"${v.text}\" hint \"${v.hint ?: ""}\"$off\n")
            v is CompoundButton -> out.append("  [${if (v.isChecked) "x" else " "}] $id \"${v.text}\"$off\n")
            v is Button -> if (v.text.isNotEmpty()) out.append("  [button] $id \"${v.text}\"$off\n")
            v is TextView && v.text.isNotEmpty() -> out.append("  [text] $id \"${v.text}\"\n")
            v is ProgressBar && v.isIndeterminate -> out.append("  [progress] $id\n")
            v is ImageView && v.isClickable && v.contentDescription != null -> out.append("  [image] $id \"${v.contentDescription}\"\n")
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i), out)
    }

    private fun show() {
        val text = dump()
        println("---- screen ${++shots} ----\n$text")
        if (stack.isEmpty()) return
        val root = top().window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { d ->
            canvas.drawColor(Color.argb(128, 0, 0, 0))
            canvas.translate((root.width - d.width) / 2f, (root.height - d.height) / 2f)
            d.draw(canvas)
        }
        val file = File("target/launcher/screen-$shots.png").absoluteFile
        file.parentFile.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $file (${bitmap.width}x${bitmap.height})\n")
    }
}
