/*
 * Connects to a platform add-on service and caches its binder interface in a static field.
 * getService returns the cached interface if there is one. Otherwise it picks the add-on package
 * from the device model, checks that it is installed, and keeps binding until onServiceConnected
 * fills the field. On disconnect the field is cleared and restartService rebinds from a new
 * thread. Because getService is synchronized, only one caller at a time runs the bind loop.
 */
package zenvilor.com.skymdm.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import zenvilor.com.skymdm.IPaltformHelperService;
import zenvilor.com.skymdm.MyApplication;

public class PlatformHelper {
    private static final String TAG = MyApplication.TAG + "PlatformHelper";
    private static String PKG_ADDON_BASE = "com.zenvilor.skymdmaddon";
    private static String PKG_ADDON = null;

    /**
     * Volatile because the connection callbacks write it while getService's loop reads it on
     * another thread.
     */
    public static volatile IPaltformHelperService iPaltformHelperService = null;

    public static ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.e(TAG, "Service onServiceConnected: " + "thread: "
                    + Thread.currentThread().getName());
            iPaltformHelperService = IPaltformHelperService.Stub.asInterface(service);
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.e(TAG, "Service has unexpectedly disconnected: A " + "thread: "
                    + Thread.currentThread().getName());
            // Clearing the cache makes the next getService call bind again instead of returning
            // the dead interface.
            iPaltformHelperService = null;

            restartService();

            Log.e(TAG, "Service has unexpectedly disconnected: B " + "thread: "
                    + Thread.currentThread().getName());
        }
    };

    public static synchronized IPaltformHelperService getService() {
        Context context = MyApplication.Companion.applicationContext();
        Log.d(TAG, "getService");
        if (iPaltformHelperService != null) {
            return iPaltformHelperService;
        }

        // The package is resolved once per process. For example, model S988 gives
        // com.zenvilor.skymdmaddon.s988, while the bound service class name stays in the base
        // package.
        if (PKG_ADDON == null) {
            String model = Build.MODEL;
            if (model.equals("TC601B_GWL"))
                PKG_ADDON = PKG_ADDON_BASE + ".tc601b";
            else if (model.equals("S988"))
                PKG_ADDON = PKG_ADDON_BASE + ".s988";
            else
                PKG_ADDON = PKG_ADDON_BASE;
        }

        if (!Util.isAppInstalled(PKG_ADDON)) {
            Log.e(TAG, "addon not installed.");
            return null;
        }

        // The connection callbacks arrive on the main thread, so sleeping there in the loop below
        // would keep the field null forever.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("can't execute in Main thread");
        }

        // bindService is called again on each 2-second pass, the loop has no limit and interrupts
        // are ignored, so the call returns only once connected.
        while (iPaltformHelperService == null) {

            Log.d(TAG, "getService trying binding.");

            Intent intent = new Intent();
            intent.setClassName(PKG_ADDON, "com.zenvilor.skymdmaddon.SkyPlatformHelperService");
            context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            try {
                Thread.sleep(2000);
                Log.d(TAG, "addon waiting ...");
            } catch (InterruptedException e) {
            }
        }

        Log.d(TAG, "getService done.");

        return iPaltformHelperService;

    }

    /**
     * Rebinds the add-on service after its connection drops. The disconnect arrives on the main
     * thread, where getService() may not run its bind loop, so it runs on a thread.
     */
    public static void restartService() {
        new Thread(() -> {
            Util.getlogger().debug(TAG + "-->{}", "restartService");
            getService();
        }).start();
    }
}
