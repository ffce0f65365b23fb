package zenvilor.com.skymdm

/*
 * Stand-ins for two parts of the device that Robolectric 4.18.1 on SDK 35 lacks, used by the tests
 * and the launcher through @Config(shadows = [...]):
 * - the package installer finishing a committed session (Robolectric's own answers with no status,
 *   which the app reads as a failure), and
 * - the wallpaper service (Robolectric's own shadow needs an SDK 36 class and fails to load), and
 * - the CA certificates and override APNs of DevicePolicyManager, which Robolectric leaves to a
 *   missing system service (installCaCert answers false, getOverrideApns null);
 * and, for the cross-user calls one process plays both sides of, a binder of the other user;
 * - CrossProcessCursorWrapper.fillWindow, which reads the wrapped cursor from a field Robolectric's
 *   CursorWrapper shadow leaves empty.
 */

import android.app.WallpaperManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentSender
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.database.CrossProcessCursorWrapper
import android.database.CursorWindow
import android.database.DatabaseUtils
import android.graphics.Rect
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.telephony.data.ApnSetting
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCursorWrapper
import org.robolectric.shadows.ShadowDevicePolicyManager
import org.robolectric.shadows.ShadowPackageInstaller
import java.io.InputStream
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.ConcurrentHashMap

/** A committed session installs the package it names and reports success, as the device's installer does. */
@Implements(PackageInstaller.Session::class)
class InstallingSessionShadow : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    override fun commit(sender: IntentSender) {
        val app = RuntimeEnvironment.getApplication()
        val id = ShadowPackageInstaller.ShadowSession::class.java.getDeclaredField("sessionId")
            .apply { isAccessible = true }.getInt(this)
        val pkg = app.packageManager.packageInstaller.getSessionInfo(id)?.appPackageName
        if (pkg != null) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg; enabled = true }
            })
        }
        sender.sendIntent(app, 0, Intent()
            .putExtra(PackageInstaller.EXTRA_SESSION_ID, id)
            .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, pkg)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null)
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
