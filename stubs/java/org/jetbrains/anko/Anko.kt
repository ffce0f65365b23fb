// Stand-in for Anko (org.jetbrains.anko, anko-commons and anko-sdk), which no registry here serves:
// the Context system-service properties, Context.runOnUiThread and TextView.textColor that the app
// calls.
package org.jetbrains.anko

import android.app.ActivityManager
import android.app.WallpaperManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.net.wifi.WifiManager
import android.nfc.NfcManager
import android.os.Handler
import android.os.Looper
import android.os.UserManager
import android.widget.TextView

val Context.devicePolicyManager: DevicePolicyManager
    get() = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

val Context.activityManager: ActivityManager
    get() = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

val Context.userManager: UserManager
    get() = getSystemService(Context.USER_SERVICE) as UserManager

val Context.wifiManager: WifiManager
    get() = getSystemService(Context.WIFI_SERVICE) as WifiManager

val Context.wallpaperManager: WallpaperManager
    get() = getSystemService(Context.WALLPAPER_SERVICE) as WallpaperManager

val Context.nfcManager: NfcManager
    get() = getSystemService(Context.NFC_SERVICE) as NfcManager

/** Runs [f] at once on the main thread, otherwise posts it to the main looper. */
fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.myLooper() === Looper.getMainLooper()) {
        f()
    } else {
        Handler(Looper.getMainLooper()).post { f() }
    }
}

var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)
