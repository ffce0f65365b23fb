package zenvilor.com.skymdm

/*
 * Stand-ins for parts of the device that Robolectric 4.18.1 on SDK 35 lacks, used by the tests
 * and the launcher through @Config(shadows = [...]):
 * - the package installer finishing a committed session (Robolectric's own answers with no status,
 *   which the app reads as a failure) with a package that has a launcher activity, and, for the
 *   launcher, answering an uninstall (Robolectric's own keeps the status receiver and never answers),
 *   each followed by the system's package broadcasts;
 * - the wallpaper service (Robolectric's own shadow needs an SDK 36 class and fails to load);
 * - the CA certificates and override APNs of DevicePolicyManager, which Robolectric leaves to a
 *   missing system service (installCaCert answers false, getOverrideApns null);
 * - for the cross-user calls one process plays both sides of, a binder of the other user;
 * - CrossProcessCursorWrapper.fillWindow, which reads the wrapped cursor from a field Robolectric's
 *   CursorWrapper shadow leaves empty;
 * and, for the sign-in service this device lacks, Google's managed Google Play account
 * authenticator (the AccountManager of Robolectric adds no account without an activity).
 */

import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.AccountManagerCallback
import android.accounts.AccountManagerFuture
import android.app.Activity
import android.app.WallpaperManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentSender
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.database.CrossProcessCursorWrapper
import android.database.CursorWindow
import android.database.DatabaseUtils
import android.graphics.Rect
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.IBinder
import android.os.Parcel
import android.telephony.data.ApnSetting
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAccountManager
import org.robolectric.shadows.ShadowCursorWrapper
import org.robolectric.shadows.ShadowDevicePolicyManager
import org.robolectric.shadows.ShadowPackageInstaller
import java.io.InputStream
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/** A committed session installs the package it names and reports success, as the device's installer does. */
@Implements(PackageInstaller.Session::class)
class InstallingSessionShadow : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    override fun commit(sender: IntentSender) {
        val app = RuntimeEnvironment.getApplication()
        val id = ShadowPackageInstaller.ShadowSession::class.java.getDeclaredField("sessionId")
            .apply { isAccessible = true }.getInt(this)
        val pkg = app.packageManager.packageInstaller.getSessionInfo(id)?.appPackageName
        val replacing = pkg != null && isInstalled(pkg)
        if (pkg != null) {
            val main = ComponentName(pkg, "$pkg.MainActivity")
            installPackage(pkg)
            shadowOf(app.packageManager).addActivityIfNotPresent(main)
            shadowOf(app.packageManager).addIntentFilterForActivity(main,
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        sender.sendIntent(app, 0, Intent()
            .putExtra(PackageInstaller.EXTRA_SESSION_ID, id)
            .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, pkg)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null)
        if (pkg != null) packageBroadcasts(pkg, replacing,
            if (replacing) listOf(Intent.ACTION_PACKAGE_REMOVED, Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REPLACED)
            else listOf(Intent.ACTION_PACKAGE_ADDED))
    }
}

/** Installs a package of that name, as the device has it after an install. */
fun installPackage(pkg: String) = shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply {
    packageName = pkg
    applicationInfo = ApplicationInfo().apply { packageName = pkg; enabled = true }
})

private fun isInstalled(pkg: String) =
    RuntimeEnvironment.getApplication().packageManager.getInstalledPackages(0).any { it.packageName == pkg }

/**
 * The system's broadcasts of a package change, with the package as data. Robolectric registers the
 * manifest's receivers without their <data>, so those whose filters take it hear it by name.
 */
private fun packageBroadcasts(pkg: String, replacing: Boolean, actions: List<String>) = actions.forEach { action ->
    val app = RuntimeEnvironment.getApplication()
    val intent = Intent(action, Uri.fromParts("package", pkg, null)).putExtra(Intent.EXTRA_REPLACING, replacing)
    app.sendBroadcast(intent)
    app.packageManager.queryBroadcastReceivers(intent, 0).forEach {
        app.sendBroadcast(Intent(intent).setClassName(it.activityInfo.packageName, it.activityInfo.name))
    }
}

/** An uninstall removes the package and reports it to the status receiver, a failure where it is not there. */
@Implements(PackageInstaller::class)
class UninstallingInstallerShadow : ShadowPackageInstaller() {
    @Implementation
    override fun uninstall(packageName: String, statusReceiver: IntentSender) {
        val app = RuntimeEnvironment.getApplication()
        val installed = isInstalled(packageName)
        if (installed) shadowOf(app.packageManager).removePackage(packageName)
        statusReceiver.sendIntent(app, 0, Intent()
            .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, packageName)
            .putExtra(PackageInstaller.EXTRA_STATUS,
                if (installed) PackageInstaller.STATUS_SUCCESS else PackageInstaller.STATUS_FAILURE), null, null)
        if (installed) packageBroadcasts(packageName, false, listOf(Intent.ACTION_PACKAGE_REMOVED))
    }
}

/** Keeps the image last set for each wallpaper flag (FLAG_SYSTEM, FLAG_LOCK). */
@Implements(WallpaperManager::class)
class WallpaperShadow {
    companion object { val images = ConcurrentHashMap<Int, ByteArray>() }

    @Implementation
    protected fun setStream(stream: InputStream, crop: Rect?, allowBackup: Boolean, which: Int): Int {
        val bytes = stream.readBytes()
        for (flag in listOf(WallpaperManager.FLAG_SYSTEM, WallpaperManager.FLAG_LOCK)) {
            if (which and flag != 0) images[flag] = bytes
        }
        return images.size
    }
}

/** A device owner's CA certificates and override APNs, kept as the device keeps them. */
@Implements(DevicePolicyManager::class)
open class DeviceDpmShadow : ShadowDevicePolicyManager() {
    val caCerts = mutableListOf<ByteArray>()
    private val apns = sortedMapOf<Int, ApnSetting>()

    @Implementation
    protected fun installCaCert(admin: ComponentName?, cert: ByteArray): Boolean = caCerts.add(cert)

    @Implementation
    protected fun addOverrideApn(admin: ComponentName, apn: ApnSetting): Int =
        ((apns.keys.maxOrNull() ?: 0) + 1).also { apns[it] = apn }

    @Implementation
    protected fun removeOverrideApn(admin: ComponentName, id: Int): Boolean = apns.remove(id) != null

    @Implementation
    protected fun getOverrideApns(admin: ComponentName): List<ApnSetting> = apns.values.toList()
}

/** A service of the other user: its calls run on a binder thread, not on the caller's main thread. */
class OtherUserBinder(private val service: IBinder) : Binder() {
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean =
        Executors.newSingleThreadExecutor().submit(Callable { service.transact(code, data, reply, flags) }).get()
}

/** Fills the window from the wrapped cursor, which Robolectric keeps in the shadow. */
@Implements(CrossProcessCursorWrapper::class)
class CrossProcessCursorWrapperShadow : ShadowCursorWrapper() {
    @Implementation
    protected fun fillWindow(position: Int, window: CursorWindow) = DatabaseUtils.cursorFillWindow(wrappedCursor, position, window)
}

/** Google's managed Google Play account service: adds the account a token stands for, without a screen. */
@Implements(AccountManager::class)
class ManagedAccountShadow : ShadowAccountManager() {
    @Implementation
    override fun addAccount(accountType: String, authTokenType: String?, requiredFeatures: Array<String>?,
                            options: Bundle?, activity: Activity?, callback: AccountManagerCallback<Bundle>?,
                            handler: Handler?): AccountManagerFuture<Bundle> {
        val account = Account("${options?.getString(AccountManager.KEY_AUTHTOKEN)}@managed.test", accountType)
        addAccount(account)
        val result = Bundle().apply {
            putString(AccountManager.KEY_ACCOUNT_NAME, account.name)
            putString(AccountManager.KEY_ACCOUNT_TYPE, account.type)
        }
        val future = object : AccountManagerFuture<Bundle> {
            override fun cancel(mayInterruptIfRunning: Boolean) = false
            override fun isCancelled() = false
            override fun isDone() = true
            override fun getResult() = result
            override fun getResult(timeout: Long, unit: TimeUnit?) = result
        }
        if (callback != null) (handler ?: Handler(Looper.getMainLooper())).post { callback.run(future) }
        return future
    }
}
