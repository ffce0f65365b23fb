/*
 * Static helpers for a device-management agent that runs either as device owner or inside a work
 * profile. Package suspension is applied through DevicePolicyManager, and the lists are stored in
 * Settings.Global: setPackagesSuspended2 writes them and reApplySuspendedApp, suspendApps and the
 * work-profile state logic read them back. The helpers also build device identity info, snapshot
 * launchable system apps into the JSON file system_app.dat for getDefaultSystemApps, toggle Wi-Fi
 * and Bluetooth, reconfigure logback, and send broadcasts to a launcher and other packages. Every
 * method takes its Context from MyApplication, and most read shared settings from
 * Config.Companion.getInfo().
 */
package zenvilor.com.skymdm.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;

import androidx.core.os.BuildCompat;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zenvilor.com.skymdm.DeviceAdminReceiver;
import zenvilor.com.skymdm.IDeviceOwnerService;
import zenvilor.com.skymdm.IPaltformHelperService;
import zenvilor.com.skymdm.IProfileOwnerService;
import zenvilor.com.skymdm.MyApplication;
import zenvilor.com.skymdm.SkySignInActivity;
import zenvilor.com.skymdm.comp.BindDeviceAdminServiceHelper;
import zenvilor.com.skymdm.comp.OnServiceConnectedListener;
import zenvilor.com.skymdm.skyserver.Config;
import zenvilor.com.skymdm.skyserver.PolicyModels;
import zenvilor.com.skymdm.skyserver.SkyModels;
import zenvilor.com.skymdm.skyserver.oenconfig.OemConfigBase;
import zenvilor.com.skymdm.ui.login.SkyLoginActivity;

public class Util {

    /**
     * The trailing "{}" makes TAG usable as an slf4j format string: calls pass TAG first and the
     * message as the argument, so the message is printed after the prefix.
     */
    private static final String TAG = MyApplication.TAG + "Util-->{}";

    /**
     * Below API N this returns false without asking UserManager, so older devices always report
     * the user as locked.
     */
    public static boolean isUserUnlocked() {
        Context context = MyApplication.Companion.applicationContext();
        UserManager userManager;
        boolean isUnlocked = false;

        userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            isUnlocked = userManager.isUserUnlocked();
        } else {
            isUnlocked = false;
        }

        return isUnlocked;
    }

    /**
     * Rewrites only the "allowed_accounts" entry of the Play Store's managed configuration. The
     * current restrictions are copied into a new Bundle first, so every other key set for that
     * package is written back unchanged.
     */
    public static void applyRestrictPlayAccount() {
        Context context = MyApplication.Companion.applicationContext();
        ComponentName admin = DeviceAdminReceiver.getComponentName(context);
        DevicePolicyManager dpm = getDevicePolicyManager(context);

        getlogger().debug(TAG, "applyRestrictPlayAccount.");
        Bundle restrictions = dpm.getApplicationRestrictions(admin, "com.android.vending");
        Bundle r = new Bundle(restrictions);
        String allowed_accounts = "";


        PolicyModels.RestrictPlayAccountSetting obj = Config.Companion.getInfo().getRestrictPlayAccountSetting();
        // When no setting exists, or it is marked as not specified, the key is removed rather than
        // set to an empty string. That leaves Play without an account restriction.
        if (obj == null || obj.getNotSpecified()) {
            r.remove("allowed_accounts");
            dpm.setApplicationRestrictions(admin, "com.android.vending", r);
            return;
        }

        String afwAccount = Config.Companion.getInfo().getAfwAccountId();
        // Example: with the work account allowed, an id of "w@x" and a personal list whose string
        // form is "p@y", the result is "w@x,p@y". With only the personal list, no leading comma is
        // added.
        if (obj.getAllowWorkAccount() && afwAccount != null && !afwAccount.isEmpty()) {
            allowed_accounts = afwAccount;
        }

        if (!obj.getPersonalAccountList().isEmpty()) {
            if (!allowed_accounts.isEmpty()) allowed_accounts += ",";
            allowed_accounts += obj.getPersonalAccountList();
        }

        r.putString("allowed_accounts", allowed_accounts);
        dpm.setApplicationRestrictions(admin, "com.android.vending", r);
    }

    /**
     * Returns true when the PackageManager resolves the package for the calling user.
     * NameNotFoundException is mapped to false.
     */
    public static Boolean isAppInstalled(String appName) {
        try {
            Context context = MyApplication.Companion.applicationContext();
            context.getPackageManager().getApplicationInfo(appName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Unsuspends the packages in remove, then suspends those in add, and stores both lists under
     * the Settings.Global keys for the caller's role. The result combines the package names the
     * platform reported as failed. A null argument skips that half.
     */
    public static String[] setPackagesSuspended2(String[] add, String[] remove) {
        Context context = MyApplication.Companion.applicationContext();
        BindDeviceAdminServiceHelper helper;
        DevicePolicyManager dpm = getDevicePolicyManager(context);
        ComponentName admin = DeviceAdminReceiver.getComponentName(context);
        String key_suspend_names;
        String key_unsuspend_names;
        boolean isDO = Util.isDeviceOwner(context);

        // Device owner and work profile each use their own pair of keys, so the stored lists of
        // one role are not read back by the other.
        if (isDO) {
            key_suspend_names = "xcmdm_suspend_names_do";
            key_unsuspend_names = "xcmdm_unsuspend_names_do";
        } else {
            key_suspend_names = "xcmdm_suspend_names";
            key_unsuspend_names = "xcmdm_unsuspend_names";
        }

        // Outside device-owner mode, the lists stored by the previous call are first re-applied
        // according to the work profile state. State -1 suspends the stored unsuspend list, and
        // any other state (including the unset default 0) unsuspends the stored suspend list.
        // String.split never returns null, so an empty stored value arrives as a single
        // empty-string entry.
        if (!isDO) {
            String sAdd = Settings.Global.getString(context.getContentResolver(), key_suspend_names);
            if (sAdd == null) {
                sAdd = "";
            }
            String sRemove = Settings.Global.getString(context.getContentResolver(), key_unsuspend_names);
            if (sRemove == null) {
                sRemove = "";
            }
            int state = Util.getWorkProfileState();

            getlogger().debug(TAG, "setPackagesSuspended2: , state: " + state);

            if (state == -1) {
                String[] appRemove = sRemove.split(";");
                if (appRemove != null) {
                    dpm.setPackagesSuspended(admin, appRemove, true);
                }
            } else {
                String[] appAdd = sAdd.split(";");
                if (appAdd != null) {
                    dpm.setPackagesSuspended(admin, appAdd, false);
                }
            }
        }

        // Unsuspend runs before suspend. A package named in both remove and add therefore ends up
        // suspended.
        String[] unsuspendFailed = null;
        // The timestamps are used only for logging. The "C" figure is measured from t1, so it
        // covers both DPM calls together.
        long t1 = System.currentTimeMillis();

        getlogger().debug(TAG, "setPackagesSuspended2 A");

        if (remove != null) {
            unsuspendFailed = dpm.setPackagesSuspended(admin, remove, false);
        }

        long t2 = System.currentTimeMillis();

        getlogger().debug(TAG, "setPackagesSuspended2 B: " + (t2 - t1));

        String[] suspendFailed = null;
        if (add != null) {
            suspendFailed = dpm.setPackagesSuspended(admin, add, true);
        }

        long t3 = System.currentTimeMillis();

        getlogger().debug(TAG, "setPackagesSuspended2 C: " + (t3 - t1));


        String suspendPkgNamesCfgNew = "";
        String unSuspendPkgNamesCfgNew = "";

        // Names are joined with ";" plus a trailing ";". For example, {"a","b"} becomes "a;b;",
        // which split(";") turns back into ["a","b"] because trailing empty strings are dropped. A
        // null or empty array is stored as "".
        if (add != null && add.length != 0) {
            suspendPkgNamesCfgNew = String.join(";", add) + ";";
        }

        if (remove != null && remove.length != 0) {
            unSuspendPkgNamesCfgNew = String.join(";", remove) + ";";
        }

        // Persist the new lists in global settings
        if (isDO) {
            // The values are copied into effectively final locals so the anonymous thread can
            // capture them. The device-owner write goes through the platform helper service on a
            // new thread, so this method returns before the settings are stored. If the service is
            // null, or a call throws, nothing is written and no error is reported.
            String suspendPkgNamesCfgNew2 = suspendPkgNamesCfgNew;
            String unSuspendPkgNamesCfgNew2 = unSuspendPkgNamesCfgNew;
            new Thread() {
                public void run() {
                    try {
                        getlogger().debug(TAG, "setPackagesSuspended2 Do: A" + suspendPkgNamesCfgNew2 + ", " + unSuspendPkgNamesCfgNew2);
                        IPaltformHelperService iPaltformHelperService = PlatformHelper.getService();
                        if (iPaltformHelperService != null) {
                            iPaltformHelperService.settingsGlobalPut(key_suspend_names, suspendPkgNamesCfgNew2);
                            iPaltformHelperService.settingsGlobalPut(key_unsuspend_names, unSuspendPkgNamesCfgNew2);
                        }

                        getlogger().debug(TAG, "setPackagesSuspended2 Do B");
                    } catch (Exception e) {
                    }
                }
            }.start();
        } else {
            getlogger().debug(TAG, "setPackagesSuspended2 work: " + suspendPkgNamesCfgNew + ", " + unSuspendPkgNamesCfgNew);

            String suspendPkgNamesCfgNew2 = suspendPkgNamesCfgNew;
            String unSuspendPkgNamesCfgNew2 = unSuspendPkgNamesCfgNew;
            // In a work profile the write is made by the device owner's service through a
            // cross-user call. requireNonNull throws a NullPointerException when no helper could
            // be created, which also skips the return below.
            helper = BindDeviceAdminServiceHelper.createDeviceOwnerServiceHelper(context);
            Objects.requireNonNull(helper).crossUserCall(
                (OnServiceConnectedListener<IDeviceOwnerService>) iDeviceOwnerService -> {
                    iDeviceOwnerService.settingsGlobalPut_Helper(key_suspend_names, suspendPkgNamesCfgNew2);
                    iDeviceOwnerService.settingsGlobalPut_Helper(key_unsuspend_names, unSuspendPkgNamesCfgNew2);
                });
        }

        // Example: remove fails for ["x"] and add fails for ["y"], so the result is ["x","y"] with
        // unsuspend failures first. When neither call ran, or both returned null, the result is
        // null rather than an empty array.
        if (unsuspendFailed == null && suspendFailed == null) {
            return null;
        }

        if (unsuspendFailed == null) return suspendFailed;

        if (suspendFailed == null) return unsuspendFailed;

        return Stream.concat(Arrays.stream(unsuspendFailed), Arrays.stream(suspendFailed)).toArray(String[]::new);
    }

    /**
     * Replays the lists stored under the current role's keys through setPackagesSuspended2, which
     * stores them again unchanged. A missing or empty value stays null, so that half is skipped.
     * When both halves are absent, no call is made.
     */
    public static void reApplySuspendedApp() {
        getlogger().debug(TAG, "reApplySuspendedApp: " + getCurrentUserInfo());
        Context context = MyApplication.Companion.applicationContext();
        String key_suspend_names;
        String key_unsuspend_names;
        String[] appAdd = null;
        String[] appRemove = null;

        if (isDeviceOwner(context)) {
            key_suspend_names = "xcmdm_suspend_names_do";
            key_unsuspend_names = "xcmdm_unsuspend_names_do";
        } else {
            key_suspend_names = "xcmdm_suspend_names";
            key_unsuspend_names = "xcmdm_unsuspend_names";
        }

        String sAdd = Settings.Global.getString(context.getContentResolver(), key_suspend_names);
        if (sAdd != null && !sAdd.isEmpty()) {
            appAdd = sAdd.split(";");
        }
        String sRemove = Settings.Global.getString(context.getContentResolver(), key_unsuspend_names);
        if (sRemove != null && !sRemove.isEmpty()) {
            appRemove = sRemove.split(";");
        }

        if (appAdd != null || appRemove != null) {
            getlogger().debug(TAG, "reApplySuspendedApp: B " + getCurrentUserInfo());
            setPackagesSuspended2(appAdd, appRemove);
        }
    }

    /**
     * Builds the diagnostic fragment that is appended to many log lines. Each call queries
     * DevicePolicyManager twice and UserManager once.
     */
    public static String getCurrentUserInfo() {
        Context context = MyApplication.Companion.applicationContext();

        return " isDo: " + isDeviceOwner(context) + ", Work: "+ isProfileOwner(context) + ", isUnlocked: " + isUserUnlocked() + " - ";
    }

    /**
     * 0: no setup
     * 1: Managed Device
     * 2: Work Profile
     */
    public static int getCurrentUserState() {
        // The managed-profile check runs first, so a managed profile reports 2 before the
        // device-owner check. Any exception from either check falls through to 0.
        Context context = MyApplication.Companion.applicationContext();
        ComponentName admin = DeviceAdminReceiver.getComponentName(context);
        DevicePolicyManager mDevicePolicyManager = getDevicePolicyManager(context);
        try {
            if (mDevicePolicyManager.isManagedProfile(admin)) {
                return 2;
            }

            if (mDevicePolicyManager.isDeviceOwnerApp(context.getPackageName())) {
                return 1;
            }
        } catch (Exception ex) {
        }

        return 0;
    }

    /**
     * Collects every installed package flagged FLAG_SUSPENDED and passes it as the remove list
     * with a null add list. Through setPackagesSuspended2 this also stores "" as the suspend list
     * and these names as the unsuspend list. When nothing is suspended, an empty array is passed
     * and both stored lists become "".
     */
    public static void unSuspendAllApps() {
        Context context = MyApplication.Companion.applicationContext();
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> apps = pm.getInstalledApplications(0);
        ArrayList<String> plist = new ArrayList<String>();
        long t1 = System.currentTimeMillis();

        for (ApplicationInfo app : apps) {
            if ((app.flags & ApplicationInfo.FLAG_SUSPENDED) != 0) {
                plist.add(app.packageName);
            }
        }
        String[] suspendedPackages = plist.toArray(new String[plist.size()]);
        long t2 = System.currentTimeMillis();
        setPackagesSuspended2(null, suspendedPackages);
        long t3 = System.currentTimeMillis();

        getlogger().debug(TAG, "unSuspendAllApps size: " + plist.size() + getCurrentUserInfo() + ", t1: " + (t2 - t1) + ", t2: " + (t3 - t2));
    }

    /**
     * screenID 1 selects the work key, and any other value selects the personal key. A missing
     * setting yields an array holding one empty string, not an empty array.
     */
    public static String[] getManagedPlayStoreLayout(int screenID) {
        String key = "xcmdm_store_apps_personal";
        if (screenID == 1) {
            key = "xcmdm_store_apps_work";
        }
        Context context = MyApplication.Companion.applicationContext();
        String s = Settings.Global.getString(context.getContentResolver(), key);
        if (s == null) {
            s = "";
        }
        return s.split(";");
    }

    @SuppressLint("MissingPermission")
    public static SkyModels.DeviceInfo createDeviceInfo() {
        String IMEI = PhoneInfoUtil.getImei(0);
        String MEID = PhoneInfoUtil.getMeid(0);
        String SN = null;
        String MAC = "";
        String RMAC;
        String IMEI2 = "";

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            RMAC = getRandomizedMacAddr();
        } else {
            RMAC = PhoneInfoUtil.getMacAddr();
        }

        if (PhoneInfoUtil.getPhoneCount() > 1) {
            IMEI2 = PhoneInfoUtil.getImei(1);
        }

        Context context = MyApplication.Companion.applicationContext();
        DevicePolicyManager mDevicePolicyManager = getDevicePolicyManager(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N  && isDeviceOwner(context)) {
            MAC = mDevicePolicyManager.getWifiMacAddress(DeviceAdminReceiver.getComponentName(context));
        } else {
            MAC = RMAC;
        }
        // elapsedRealtime counts milliseconds since boot, including deep sleep, so bootTime is an
        // uptime value and not a wall-clock time.
        long bootTime = SystemClock.elapsedRealtime();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Build.getSerial needs phone-state or privileged access from API O. Older releases
            // expose the static Build.SERIAL field instead.
            SN = Build.getSerial();
        } else {
            SN = Build.SERIAL;
        }
        getlogger().debug(TAG, "deviceInfo: Mac: " + MAC + ", RMAC: " + RMAC);

        String build_id;

        build_id = getBuildId();
        SkyModels.AppInfos device_appInfos = new SkyModels.AppInfos(
            Build.MODEL, Build.MANUFACTURER, Build.VERSION.RELEASE, Build.ID, Build.FINGERPRINT, build_id, null);

        SkyModels.DeviceInfo deviceInfo = new SkyModels.DeviceInfo("android",
            SN, MAC, RMAC, IMEI, MEID, IMEI2, null, bootTime, device_appInfos);

        return deviceInfo;
    }

    /**
     * Hashes SN, MAC and IMEI (each skipped when null) followed by the current time in
     * milliseconds as decimal text, using SHA-256. The 32-byte digest is Base64-encoded without
     * line breaks into 44 characters. Because the time is part of the input, each call returns a
     * different value. It returns "" if SHA-256 is unavailable.
     */
    public static String getDeviceHashId() {
        String hash = "";
        SkyModels.DeviceInfo deviceInfo = createDeviceInfo();
        String SN = deviceInfo.getSN();
        String MAC = deviceInfo.getMAC();
        String IMEI = deviceInfo.getIMEI();
        long currentTimeMillis = System.currentTimeMillis();

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            if (SN != null) {
                md.update(SN.getBytes());
            }
            if (MAC != null) {
                md.update(MAC.getBytes());
            }
            if (IMEI != null) {
                md.update(IMEI.getBytes());
            }
            md.update((currentTimeMillis + "").getBytes());
            hash = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        getlogger().debug(TAG, "getDeviceHashId: " + hash);
        return hash;
    }

    /**
     * Build.DISPLAY is used, except on the one model string checked here, which reports
     * Build.VERSION.INCREMENTAL.
     */
    public static String getBuildId() {
        String build_id = Build.DISPLAY;
        if (Build.MODEL.equals("TC601B_GWL")) {
            build_id = Build.VERSION.INCREMENTAL;
        }
        return build_id;
    }

    /**
     * Only the device owner acts. It compares the request with the stored state and returns when
     * they are equal. Because an unset value reads as 0, a first request for 0 is also a no-op.
     * The new state is stored before the profile owner is asked to suspend or unsuspend its apps.
     * Both steps run on a background thread, and their exceptions are swallowed.
     */
    public static void setWorkProfileState(int newState) {
        getlogger().debug(TAG, "setWorkProfileState: "+newState + ": " + getCurrentUserInfo());
        Context appContext = MyApplication.Companion.applicationContext();
        if (!isDeviceOwner(appContext)) {
            getlogger().debug(TAG, "setWorkProfileState: not do ... quit.");
            return;
        }

        int state = getWorkProfileState();
        getlogger().debug(TAG, "setWorkProfileState: " + newState + ", state0: " + state);
        if (state == newState) {
            getlogger().debug(TAG, "setWorkProfileState: not changed ... quit.");
            return;
        }

        new Thread() {
            public void run() {
                try {
                    getlogger().debug(TAG, "setWorkProfileState: " + newState);
                    IPaltformHelperService iPaltformHelperService = PlatformHelper.getService();
                    if (iPaltformHelperService != null) {
                        iPaltformHelperService.settingsGlobalPut("xcmdm_work_profile_state", String.valueOf(newState));
                    }

                    BindDeviceAdminServiceHelper helper = BindDeviceAdminServiceHelper.createWorkProfileServiceHelper(appContext);
                    // Only -1 suspends the work profile apps; 1, 0 or any other value unsuspends
                    // them.
                    boolean newSuspend = (newState == -1) ?  true : false;
                    helper.crossUserCall((OnServiceConnectedListener<IProfileOwnerService>) iProfileOwnerService -> {
                        iProfileOwnerService.suspendWorkProfileApps(newSuspend);
                    });
                } catch (Exception e) {
                }
            }
        }.start();
    }

    /**
     * -1: Disable
     * 1: Enable
     */
    public static int getWorkProfileState() {
        // Reads 0 when the key was never written, a value outside the documented -1 and 1. Callers
        // that test only for -1 treat it like enabled.
        Context context = MyApplication.Companion.applicationContext();
        return Settings.Global.getInt(context.getContentResolver(), "xcmdm_work_profile_state",0);
    }

    /**
     * Sends one shortcut request as JSON under the "shortcutInfo" extra, shaped as
     * {"data":[{...}]}. Container 1 produces an entry with the fixed container value -101 and only
     * cellX. Any other container produces -100 with screenId, cellX and cellY.
     */
    public static void addLauncherIcon(String app_package, String app_class, int container, int screenId, int cellX, int cellY) {
        Context context = MyApplication.Companion.applicationContext();
        Intent shortcutIntent = new Intent("xcmdm.launcher.action.CREATE_SHORTCUT");
        Bundle bundleInfo = new Bundle();

        try {
            // Create the shortcut data.
            JSONArray data = new JSONArray();

            if (container == 1) {
                JSONObject info = new JSONObject();
                info.put("pkg", app_package);
                info.put("cls", app_class);
                info.put("container", -101);
                info.put("cellX", cellX);
                data.put(info);
            } else {
                JSONObject info = new JSONObject();
                info.put("pkg", app_package);
                info.put("cls", app_class);
                info.put("screenId", screenId);
                info.put("container", -100);
                info.put("cellX", cellX);
                info.put("cellY", cellY);
                data.put(info);
            }

            // Create the main object
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("data", data);
            bundleInfo.putString("shortcutInfo", jsonObj.toString());
        } catch (JSONException je) {
            // A JSON failure is only logged. The broadcast below is still sent, then without the
            // "shortcutInfo" extra.
            getlogger().error(TAG, "parseData(): exception:" + je);
        }

        shortcutIntent.putExtras(bundleInfo);
        context.sendBroadcast(shortcutIntent);
    }

    /**
     * Matches the current connection's network id against the configured networks and returns that
     * network's randomized MAC. When not connected, the id is -1, nothing matches, and "" is
     * returned. The all-zero placeholder address that Android reports when the address is withheld
     * is also turned into "".
     */
    private static String getRandomizedMacAddr() {
        Context context = MyApplication.Companion.applicationContext();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int id = (wifiInfo != null) ? wifiInfo.getNetworkId() : -1;

        for (WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
            if (config.networkId == id) {
                String addr = config.getRandomizedMacAddress().toString();
                if ("02:00:00:00:00:00".equals(addr)) {
                    return "";
                }
                return addr;
            }
        }

        return "";
    }

    /**
     * Packages that getAllSuspendApps keeps out of bulk suspension: this app itself and the system
     * Settings app.
     */
    public static ArrayList<String> getSuspendWhiteList(Context context) {
        String pkgName = context.getPackageName();
        ArrayList<String> whiteList = new ArrayList<String> ();
        whiteList.add(pkgName);
        whiteList.add("com.android.settings");
        return whiteList;
    }

    public static ArrayList<String> getAllSuspendApps(PackageManager pm, Context c) {
        ArrayList<String> apps = getAllLauncherApps(pm, c);
        ArrayList<String> whiteList = getSuspendWhiteList(c);

        // The whitelist is removed only when every entry is present. For example, if Settings is
        // listed but this app's package is not, Settings stays in the result.
        if (apps.containsAll(whiteList)) {
            apps.removeAll(whiteList);
            for (int i = 0 ; i < whiteList.size(); i++) {
                getlogger().debug(TAG, "no suspendApp:" + whiteList.get(i));
            }
        }
        return apps;
    }

    public static List<ResolveInfo> getAllLauncherIntentResolvers(PackageManager pm) {
        // Matches every activity that declares MAIN with the LAUNCHER category, the set a home
        // screen would show.
        Intent launcherIntent = new Intent("android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER");
        return pm.queryIntentActivities(launcherIntent, 0);
    }

    /**
     * Returns the union of packages with a launcher activity and installed packages that are
     * neither system nor updated-system apps. Duplicates are skipped, and launcher packages come
     * first in discovery order.
     */
    public static ArrayList<String> getAllLauncherApps(PackageManager pm, Context c) {
        ArrayList<String> listPackageName = new ArrayList<>();

        List<ResolveInfo> activities = getAllLauncherIntentResolvers(pm);
        for (ResolveInfo info: activities) {
            String packageName = info.activityInfo.packageName;
            if (!listPackageName.contains(packageName)) {
                listPackageName.add(packageName);
            }
        }

        List<ApplicationInfo> packages = c.getPackageManager().getInstalledApplications(0);
        for (ApplicationInfo app : packages) {
            // Only apps that are neither system apps nor updated system apps are added.
            boolean notSystemApp = (app.flags & ApplicationInfo.FLAG_SYSTEM) ==  0;
            boolean notUpdatedSystemApp = (app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0;

            if (notSystemApp && notUpdatedSystemApp) {
                if (!listPackageName.contains(app.packageName)) {
                    listPackageName.add(app.packageName);
                }
            }
        }
        return listPackageName;
    }

    /**
     * MATCH_SYSTEM_ONLY limits the query to system apps, and each result must also carry
     * FLAG_SYSTEM and have a launch intent. Packages without a launchable activity are left out.
     */
    public static List<ApplicationInfo> getSystemLaunchableApps() {
        PackageManager pm = MyApplication.Companion.applicationContext().getPackageManager();
        List<ApplicationInfo> applications = pm.getInstalledApplications(PackageManager.MATCH_SYSTEM_ONLY);
        List<ApplicationInfo> launchableApps = new ArrayList<>();

        for (ApplicationInfo app : applications) {
            if (pm.getLaunchIntentForPackage(app.packageName) != null && (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                launchableApps.add(app);
            }
        }

        return launchableApps;
    }

    /**
     * Any audio mode other than MODE_NORMAL counts as a call. That includes ringing and
     * in-communication modes.
     */
    public static boolean isCallActive(Context context) {
        return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getMode() != AudioManager.MODE_NORMAL;
    }

    /**
     * A sign-in version of 1 opens SkySignInActivity, and any other value opens SkyLoginActivity.
     * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
     * context.
     */
    public static void startSignInActivity() {
        Context context = MyApplication.Companion.applicationContext();
        int signInVer = Config.Companion.getInfo().getSignInVer();
        Intent intent;

        if (signInVer == 1) {
            intent = new Intent(context, SkySignInActivity.class);
        } else {
            intent = new Intent(context, SkyLoginActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getlogger().debug(TAG, "startSignInActivity, signInVer: " + signInVer);
        context.startActivity(intent);
    }

    /**
     * Resolves to the current home app. NEW_TASK allows starting it from a non-activity context
     * such as the application context here.
     */
    public static Intent getHomeIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_HOME);
        return intent;
    }

    /**
     * Unlike getHomeIntent, this filter also carries CATEGORY_DEFAULT, which an activity filter
     * needs to match implicit starts.
     */
    public static IntentFilter getHomeIntentFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * status -1 turns Wi-Fi off and 1 turns it on. Any other value, or a radio already in or
     * moving toward the requested state, returns true without a call. Example: status 1 while the
     * state is ENABLING returns true immediately.
     */
    public static Boolean setWifiEnabled(int status) {
        Context context = MyApplication.Companion.getInstance().getApplicationContext();
        WifiManager wifiManager = (WifiManager) context.getSystemService(context.WIFI_SERVICE);
        int wifiState = wifiManager.getWifiState();

        if (status == -1 &&
            ( wifiState != WifiManager.WIFI_STATE_DISABLED) && ( wifiState != WifiManager.WIFI_STATE_DISABLING)) {
            return wifiManager.setWifiEnabled(false);
        } else if (status == 1 &&
            ((wifiState != WifiManager.WIFI_STATE_ENABLED) && (wifiState != WifiManager.WIFI_STATE_ENABLING))) {
            return wifiManager.setWifiEnabled(true);
        } else {
            return true;
        }
    }

    /**
     * Same rules as setWifiEnabled, applied to the Bluetooth adapter's state: -1 disables, 1
     * enables, and anything else or an already matching state returns true.
     */
    public static Boolean setBluetoothEnabled(int status) {
        Context context = MyApplication.Companion.getInstance().getApplicationContext();
        BluetoothManager btm = (BluetoothManager) context.getSystemService(context.BLUETOOTH_SERVICE);
        BluetoothAdapter btAdapter = btm.getAdapter();
        int btState = btAdapter.getState();
        if (status == -1 &&
            ( btState != BluetoothAdapter.STATE_OFF) && ( btState != BluetoothAdapter.STATE_TURNING_OFF)) {
            return btAdapter.disable();
        } else if (status == 1 &&
           ((btState != BluetoothAdapter.STATE_ON) && (btState != BluetoothAdapter.STATE_TURNING_ON))) {
            return btAdapter.enable();
        } else {
            return true;
        }
    }

    /**
     * Device owner only. It suspends the ";"-separated packages stored under the default suspend
     * key, then sends a custom boot-completed broadcast to a component stored as "package/class".
     * All failures are printed and swallowed.
     */
    public static void suspendedDefaultApp() {
        try {
            Context context = MyApplication.Companion.applicationContext();
            DevicePolicyManager dpm = Util.getDevicePolicyManager(context);
            ComponentName admin = DeviceAdminReceiver.getComponentName(context);

            if (!Util.isDeviceOwner(context)) {
                getlogger().debug(TAG, "suspendedDefaultApp: " + Util.getCurrentUserInfo() + " ... quit.");
                return;
            }

            String pkgNames = Settings.Global.getString(context.getContentResolver(),"xcmdm_defaultSuspendlistApps_do");
            if (pkgNames == null) pkgNames = "";

            String defaultHomePkgName = Settings.Global.getString(context.getContentResolver(),"xcmdm_dpcBootedCompletedReceiver_do");
            if (defaultHomePkgName == null) defaultHomePkgName = "";

            getlogger().debug(TAG, "suspendedDefaultApp: " + Util.getCurrentUserInfo() + "; " + pkgNames + " --- " + defaultHomePkgName);

            if (!pkgNames.isEmpty()) {
                String[] packages = pkgNames.split(";");
                if (packages != null) {
                    dpm.setPackagesSuspended(admin, packages, true);
                }
            }

            // The stored value must contain "/". Only the first two segments are used, so "p/c/x"
            // targets package p and class c. The explicit class name delivers the broadcast to
            // that receiver alone.
            if (!defaultHomePkgName.isEmpty() && defaultHomePkgName.contains("/")) {
                String[] parts = defaultHomePkgName.split("/");
                Intent intent = new Intent("com.zenvilor.dpc.action.BOOT_COMPLETED");
                intent.setClassName(parts[0], parts[1]);
                context.sendBroadcast(intent);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs on its own thread. It pushes the stored ";"-separated package list into the OEM
     * configuration as battery-optimization exceptions. It returns early when the list is missing
     * or empty, or when no OEM configuration can be created.
     */
    public static void reapplyBatteryNotOptimized() {
        new Thread() {
            public void run() {
                Context context = MyApplication.Companion.applicationContext();
                getlogger().debug(TAG, "battNotOmpimizedApps start ... " + Util.getCurrentUserInfo());

                String pkgNames = Settings.Global.getString(context.getContentResolver(), "xcmdm_batteryNotOptimizedList");
                if (pkgNames == null || pkgNames.isEmpty()) {
                    return;
                }

                String[] list = pkgNames.split(";");
                if (list == null || list.length == 0) {
                    getlogger().debug(TAG, "battNotOmpimizedApps is empty");
                    return;
                }

                OemConfigBase oem = OemConfigBase.Companion.create();
                if (oem == null) {
                    getlogger().debug(TAG, "no OemConfig installed.");
                    return;
                }

                try {
                    int policyVersion = Config.Companion.getInfo().getPolicyVersion();
                    // Example: policy id "p1" with version 3 gives "p1_3". A version of -1 gives
                    // the fixed id "app_add".
                    String policyID = (policyVersion != -1) ? Config.Companion.getInfo().getPolicyId() + "_" + policyVersion : "app_add";
                    // The steps run in order under the OEM lock: load the current restrictions,
                    // tag them with the policy id, replace the app list, then save. The finally
                    // block releases the lock on every path through the try.
                    oem.lock();
                    oem.getApplicationRestrictions();
                    oem.setPolicyId(policyID);
                    oem.setBatteryOptimizedApps(Arrays.asList(list));
                    oem.save();
                } finally {
                    oem.unlock();
                    getlogger().debug(TAG, "battNotOmpimizedApps end ...");
                }
            }
        }.start();
    }

    /**
     * Rebuilds logback from assets/logback.xml. The old context is stopped and reset first, then
     * EXT_DIR, PACKAGE_NAME and DATA_DIR are set before doConfigure, so the file can refer to them
     * as properties. Any failure, including a null external directory, is logged and leaves
     * logging as the reset left it.
     */
    public static void reloadLogback() {
        Context context = MyApplication.Companion.applicationContext();

        getlogger().info(TAG, "reloadLogback");
        try {
            LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
            loggerContext.stop();
            JoranConfigurator jc = new JoranConfigurator();
            jc.setContext(loggerContext);
            loggerContext.reset();
            File externalDir = context.getExternalFilesDir(null);
            // Walk up out of the app-specific "/Android/..." directory
            do {
                // Example: from /storage/emulated/0/Android/data/pkg/files the loop climbs through
                // pkg, data and Android. It stops at /storage/emulated/0, the first path without
                // "/Android", which becomes EXT_DIR.
                externalDir = externalDir.getParentFile();
            } while (externalDir.getAbsolutePath().contains("/Android"));
            Log.d(TAG, "EXT_DIR: " + externalDir.getAbsolutePath());
            loggerContext.putProperty("EXT_DIR", externalDir.getAbsolutePath());
            loggerContext.putProperty("PACKAGE_NAME", context.getPackageName());
            File filesDir = context.getFilesDir();
            loggerContext.putProperty("DATA_DIR", filesDir.getAbsolutePath());
            InputStream is = context.getAssets().open("logback.xml");
            jc.doConfigure(is);
        } catch (Exception e) {
            getlogger().error(TAG, e.getMessage(), e);
        }
    }

    /**
     * Clears the "no_nearby_sharing" user restriction, but only for the device owner on the single
     * model string checked below. Any other role or model returns after logging.
     */
    public static void customNearByState(boolean enabled) {
        Context context = MyApplication.Companion.applicationContext();
        ComponentName admin = DeviceAdminReceiver.getComponentName(context);
        DevicePolicyManager mDevicePolicyManager = getDevicePolicyManager(context);

        getlogger().debug(TAG, "customDisableNearByState clear... " + Util.getCurrentUserInfo() + ", " + Build.MODEL);

        if (!Util.isDeviceOwner(context)) {
            return;
        }

        if (!Build.MODEL.equals("TC601B_GWL")) {
            return;
        }

        mDevicePolicyManager.clearUserRestriction(admin, "no_nearby_sharing");
    }

    /**
     * From API 22, loadUnbadgedIcon returns the icon without the work-profile badge overlay.
     * Earlier releases fall back to the standard loadIcon.
     */
    public static Drawable loadIcon(PackageManager pm, ApplicationInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return info.loadUnbadgedIcon(pm);
        }
        return info.loadIcon(pm);
    }

    /**
     * Writes a one-time JSON snapshot of launchable system apps to system_app.dat in internal
     * storage. It stores the build info plus, for each app, its name, flags, category, SDK, uid,
     * PNG icon in Base64 and version. Write failures are only logged.
     */
    public static void saveSystemApps() {
        getlogger().debug(TAG, "saveSystemApps");
        Context context = MyApplication.Companion.applicationContext();
        String path = context.getFilesDir().getAbsolutePath();
        File f = new File(path, "system_app.dat");
        // An existing file is kept and the method returns without writing, so the first snapshot
        // stays.
        if (f.exists()) {
            getlogger().debug(TAG, "file existed ... quit.");
            return;
        }

        Configuration configuration = new Configuration();
        // An English configuration is passed to getApplicationName, so stored labels do not depend
        // on the device's current language.
        configuration.locale = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ?
            new Locale("en") : Locale.ENGLISH;

        List<ApplicationInfo> list = getSystemLaunchableApps();

        SkyModels.AppInfos appInfos = new SkyModels.AppInfos(
            Build.MODEL, Build.MANUFACTURER, Build.VERSION.RELEASE, Build.ID, Build.FINGERPRINT, getBuildId(), new ArrayList<SkyModels.AppInfo>(8));

        PackageManager pm = context.getPackageManager();
        for(ApplicationInfo appInfo : list) {
            String  packageName = appInfo.packageName;
            String appName = getApplicationName(context, pm, appInfo, configuration);
            String iconInBase64 = bitmapToBase64(drawableToBitmap(loadIcon(pm, appInfo)));
            // ApplicationInfo.category exists from API O; older releases store -1. Version fields
            // are read only from API P, where getLongVersionCode exists; otherwise they stay -1
            // and null.
            int category = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ?
                appInfo.category : -1;
            long versionCode = -1;
            String versionName = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    PackageInfo info = pm.getPackageInfo(packageName, 0);
                    versionCode = info.getLongVersionCode();
                    versionName = pm.getPackageInfo(packageName, 0).versionName;

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            SkyModels.AppInfo systemApp = new SkyModels.AppInfo(
                packageName, appInfo.enabled, appInfo.flags, appName, category, appInfo.targetSdkVersion, appInfo.uid, iconInBase64, versionCode, versionName);
            appInfos.getSystem_apps().add(systemApp);
        }

        try {
            FileWriter writer = new FileWriter(f, false);
            Gson gson = new GsonBuilder().create();
            gson.toJson(appInfos, writer);
            writer.flush();
            writer.close();
        } catch (IOException e) {
            getlogger().error("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Reads back the snapshot written by saveSystemApps. A missing file or invalid JSON is logged
     * and yields null, as does an empty file, because Gson returns null for empty input.
     */
    public static SkyModels.AppInfos getDefaultSystemApps() {
        SkyModels.AppInfos obj = null;
        try {
            Context context = MyApplication.Companion.applicationContext();
            File file = new File(context.getFilesDir(), "system_app.dat");
            try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {
                Gson gson = new Gson();
                obj = gson.fromJson(bufferedReader, SkyModels.AppInfos.class);
            }
        } catch (Exception ex) {
            getlogger().error(TAG, ex.getMessage(), ex);
        }
        return obj;
    }

    /**
     * A BitmapDrawable returns its own Bitmap. Vector and other drawables are rendered onto a new
     * ARGB_8888 bitmap at their intrinsic size. A drawable without an intrinsic size reports -1,
     * and Bitmap.createBitmap rejects sizes that are not positive with an
     * IllegalArgumentException.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }

        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        if (drawable instanceof VectorDrawable) {
            getlogger().debug(TAG, "drawableToBitmap ... " + drawable.getClass().getName());
            return getBitmapFromVectorDrawable(drawable);
        }

        getlogger().debug(TAG, "drawableToBitmap unsupported ... " + drawable.getClass().getName());
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
            Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Draws the drawable into a bitmap of its intrinsic width and height. setBounds must cover the
     * whole canvas, or the drawable would draw at its previous bounds.
     */
    public static Bitmap getBitmapFromVectorDrawable(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * PNG is lossless, so the quality value 90 has no effect. NO_WRAP keeps the Base64 text on one
     * line for JSON storage. A null bitmap returns null, and so does a failed close.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream(4 * 1024);
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, baos);

            result = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Opens the home screen once after full enrollment, and only in "custom" or "single" kiosk
     * mode. The flag is saved before startActivity, so later calls return early even if that start
     * fails.
     */
    public static void startKioskLauncherFirstTime() {
        Context context = MyApplication.Companion.applicationContext();
        String kioskMode = Config.Companion.getInfo().getKioskMode();
        boolean enrollFullComplete = Config.Companion.getInfo().getEnrollFullComplete();
        getlogger().info(TAG, "startKioskLauncherFirstTime: " + kioskMode + ", enrollFullComplete: " + enrollFullComplete);

        if (!enrollFullComplete) {
            return;
        }
        if (kioskMode.equals("custom") || kioskMode.equals("single")) {
            if (Config.Companion.getInfo().getKioskLauncherFirstTimeStart()) {
                return;
            }
            Config.Companion.getInfo().setKioskLauncherFirstTimeStart(true);
            getlogger().info(TAG, "startKioskLauncherFirstTime start");
            Intent intent = getHomeIntent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Falls back to defaultValue both when the intent has no extras and when the key is absent.
     */
    public static boolean getIntentBoolean(Intent intent, String name, Boolean defaultValue) {
        Bundle bundle = intent.getExtras();

        return bundle != null ? bundle.getBoolean(name, defaultValue) : defaultValue;
    }

    /**
     * Returns "" when the intent has no extras at all, but null when extras exist without this
     * key.
     */
    public static String getIntentString(Intent intent, String name) {
        Bundle bundle = intent.getExtras();

        return bundle != null ? bundle.getString(name) : "";
    }

    public static int getIntentInt(Intent intent, String name, int defaultValue) {
        Bundle bundle = intent.getExtras();

        return bundle != null ? bundle.getInt(name, defaultValue) : defaultValue;
    }

    /**
     * Returns -1 unless exactly one bindable target user exists. Otherwise it returns the hashCode
     * of that user's handle.
     */
    public static int workProfileId() {
        UserManager userManager;
        List<UserHandle> profiles;
        Context context = MyApplication.Companion.applicationContext();
        DevicePolicyManager mDevicePolicyManager = getDevicePolicyManager(context);
        ComponentName admin = DeviceAdminReceiver.getComponentName(context);

        profiles = mDevicePolicyManager.getBindDeviceAdminTargetUsers(admin);

        if (profiles.size() != 1) {
            return -1;
        }

        userManager = (UserManager) context.getSystemService(context.USER_SERVICE);

        return profiles.get(0).hashCode();
    }

    /**
     * Create a {@link InetAddress} for the input string address.
     * <p/>
     * This method will return {@code null} if the address can't be parsed.
     *
     * @param address the address that need to be parsed.
     */
    public static InetAddress inetAddressFromString(String address) {
        // Empty or null input returns null without a lookup. A host name triggers DNS resolution,
        // while a literal IP address is parsed without network access.
        if (TextUtils.isEmpty(address)) {
            return null;
        }
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            getlogger().error(TAG, "Can't parse InetAddress from string: unknown host.", e);
            return null;
        }
    }

    public static boolean isKeyguardLocked(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // A null KeyguardManager is treated as unlocked.
        boolean locked = (keyguardManager != null) ? keyguardManager.isKeyguardLocked() : false;

        getlogger().debug(TAG, "isKeyguardLocked: " + locked);
        return locked;
    }

    public static String getDate(long timeMillis, String pattern) {
        // Formats with the default locale and the default time zone via Calendar.getInstance. An
        // invalid pattern makes the SimpleDateFormat constructor throw IllegalArgumentException.
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        return format.format(calendar.getTime());
    }

    public static Uri UriFromString(String uriString) {
        // Null or empty input gives null instead of Uri.EMPTY. Any other text is parsed without
        // validation.
        if (TextUtils.isEmpty(uriString)) {
            return null;
        }
        return Uri.parse(uriString);
    }

    private static DevicePolicyManager getDevicePolicyManager(Context context) {
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * True only when exactly one bindable target user exists, its quiet mode is off, and it is
     * unlocked. A locked profile that is not in quiet mode also gives false.
     */
    public static boolean isWorkProfileInManagedDeviceOn() {
        Context context = MyApplication.Companion.applicationContext();
        DevicePolicyManager mDevicePolicyManager = getDevicePolicyManager(context);
        ComponentName admin = DeviceAdminReceiver.getComponentName(context);
        List<UserHandle> profiles = mDevicePolicyManager.getBindDeviceAdminTargetUsers(admin);
        if (profiles.size() == 1) {
            UserManager userManager = (UserManager) context.getSystemService(context.USER_SERVICE);
            UserHandle handle = profiles.get(0);
            if (userManager.isQuietModeEnabled(handle)) {
                return false;
            } else if (userManager.isUserUnlocked(handle)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasWorkProfileInManagedDevice() {
        Context context = MyApplication.Companion.applicationContext();
        // True when this admin can bind into at least one other user. Below API O the wrapper
        // returns an empty list, so the result is false there.
        return getBindDeviceAdminTargetUsers(context).size() > 0;
    }

    public static boolean isWorkProfileInManagedDevice() {
        Context context = MyApplication.Companion.applicationContext();
        // Device owner returns false first. Any other role with at least one bindable target user,
        // meaning an affiliated work profile on a managed device, returns true.
        if (Util.isDeviceOwner(context)) {
            return false;
        }
        return getBindDeviceAdminTargetUsers(context).size() != 0;
    }

    public static boolean isBYODProfile() {
        Context context = MyApplication.Companion.applicationContext();
        // A profile with no bindable device owner counterpart counts as a personally owned work
        // profile. The device owner itself always returns false.
        if (Util.isDeviceOwner(context)) {
            return false;
        }
        return getBindDeviceAdminTargetUsers(context).size() == 0;
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static boolean isManagedProfileOwner(Context context) {
        // From API N, isManagedProfile throws SecurityException when this admin is not active,
        // which is reported as false. Older releases fall back to the profile-owner check.
        DevicePolicyManager mDevicePolicyManager = getDevicePolicyManager(context);
        if (BuildCompat.isAtLeastN()) {
            try {
                return mDevicePolicyManager.isManagedProfile(DeviceAdminReceiver.getComponentName(context));
            } catch (SecurityException e) {
                // Ignore.
                return false;
            }
        } else {
            return isProfileOwner(context);
        }
    }

    /**
     * True when this package is the profile owner of the calling user.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean isProfileOwner(Context context) {
        DevicePolicyManager mDevicePolicyManager = getDevicePolicyManager(context);
        return mDevicePolicyManager.isProfileOwnerApp(context.getPackageName());
    }

    /**
     * True when this package is the device owner; the result is per device, not per user.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean isDeviceOwner(Context context) {
        DevicePolicyManager mDevicePolicyManager = getDevicePolicyManager(context);
        return mDevicePolicyManager.isDeviceOwnerApp(context.getPackageName());
    }

    /**
     * Device owner only, and endMs must be greater than startMs. With a null or empty pkgs, the
     * package names come from the configured ";"-separated whitelist. The names pass through a
     * HashSet, so duplicates collapse and the order of the "pkgs" list is not kept. The request
     * travels as a Bundle under the "data" extra.
     */
    public static void appStatistic(List<String> pkgs, long startMs, long endMs) {
        Context context = MyApplication.Companion.applicationContext();
        ArrayList<String> packageList = new ArrayList<>();
        Set<String> pkgSet = new HashSet<>();

        if(!isDeviceOwner(context)) {
            getlogger().info(TAG, "Not Support Work Profile.");
            return;
        }

        if (endMs <= startMs) {
            getlogger().info(TAG, "Time period setting error.");
            return;
        }

        if (pkgs == null || pkgs.size() == 0){

            String s = Config.Companion.getInfo().getInstallableWhitelistDualApps();
            // If the configured string is null, split throws and the catch only logs. The
            // broadcast is still sent, with an empty package list.
            try {
                String[] pkgArr = s.split(";");
                for (String app : pkgArr) {
                    if (!app.isEmpty() & !app.equals("")){
                        pkgSet.add(app);
                        getlogger().debug(TAG, "AppSet: " + app);
                    }
                }
            } catch (Exception ex) {
                getlogger().error(TAG, ex);
            }
        } else {
            for (String app : pkgs) {
                if (!app.isEmpty() & !app.equals("")){
                    pkgSet.add(app);
                    getlogger().debug(TAG, "AppSet: " + app);
                }
            }
        }

        packageList.addAll(pkgSet);
        Bundle bundle = new Bundle();
        Intent intent = new Intent("com.iwaylink.rdm.action.APP_STATS_REQUEST");
        bundle.putString("vendor", "zenvilor");
        bundle.putLong("startMs", startMs);
        bundle.putLong("endMs", endMs);
        bundle.putStringArrayList("pkgs", packageList);
        intent.putExtra("data", bundle);
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the receiving package get the broadcast even before
        // it has ever been launched.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND (hidden API)
        intent.addFlags(16777216);
        context.sendBroadcast(intent);

    }

    /**
     * Sends an explicit broadcast to a fixed receiver class in a separate client package. Naming
     * the class means only that receiver gets it.
     */
    public static void sendBroadcastForCMClientRetry() {
        Context context = MyApplication.Companion.applicationContext();
        String cmPkgName = "com.zenvilor.adam";

        Intent intent = new Intent("com.zenvilor.adam.retry");
        intent.setClassName(cmPkgName, cmPkgName + ".push.PushControlReceiver");
        context.sendBroadcast(intent);
    }

    public static void startPush() {
        String mqttUrl = Config.Companion.getInfo().getMqtturl();
        if (mqttUrl.startsWith("adam://")) {
            sendBroadcastForCMClientRetry();
        }
    }

    /**
     * Returns null instead of throwing when the package is not installed.
     */
    public static PackageInfo getPackageInfo(String pkgName) {
        PackageInfo info = null;
        Context context = MyApplication.Companion.applicationContext();
        try {
            info = context.getPackageManager().getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {

        }
        return info;
    }

    public static void updateImageView(Context context, ImageView imageView, Uri uri) {
    }

    /**
     * Resolves the label through the target package's own Resources after applying the given
     * configuration, so it uses that locale rather than the device's. Any failure, such as a
     * labelRes of 0, falls back to the package name.
     */
    public static String getApplicationName( Context context, PackageManager packageManager, ApplicationInfo applicationInfo, Configuration configuration) {
        String applicationName = "";
        try {
            Resources resources = packageManager.getResourcesForApplication(applicationInfo);
            resources.updateConfiguration(configuration, context.getResources().getDisplayMetrics());
            applicationName = resources.getString(applicationInfo.labelRes);
        } catch (Exception e) {
            applicationName = applicationInfo.packageName;
            e.printStackTrace();
        }
        return applicationName;
    }

    public static Locale getCurrentLocale() {
        Context context = MyApplication.Companion.applicationContext();

        // From API N the configuration holds a locale list, and the first entry is the user's
        // primary choice. Earlier releases expose a single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Configuration configuration = context.getResources().getConfiguration();
            return configuration.getLocales().get(0);
        }
        return context.getResources().getConfiguration().locale;
    }

    public static boolean isPackageSuspended(String pkgName) {
        Context context = MyApplication.Companion.applicationContext();
        ComponentName admin = DeviceAdminReceiver.getComponentName(context);
        DevicePolicyManager dpm = getDevicePolicyManager(context);

        // The installed check runs first, so an absent package reports false without a
        // DevicePolicyManager call. A NameNotFoundException from the query also gives false.
        if (!isAppInstalled(pkgName)) {
            getlogger().debug(TAG, "isPackageSuspended: " + Util.getCurrentUserInfo() + ", " + pkgName + " : not installed.");
            return false;
        }

        try {
            boolean ret = dpm.isPackageSuspended(admin, pkgName);
            getlogger().debug(TAG, "isPackageSuspended: " + Util.getCurrentUserInfo() + ", " + pkgName + " : " + ret);
            return ret;
        } catch (PackageManager.NameNotFoundException e) {
            getlogger().debug(TAG, "isPackageSuspended: " + Util.getCurrentUserInfo() + ", " + pkgName + " : not found.");
            return false;
        }
    }

    public static boolean isAtLeastM() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * getBindDeviceAdminTargetUsers exists only from API O. Earlier releases get an empty list,
     * which the hasWorkProfile and BYOD checks read as no target users.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static List<UserHandle> getBindDeviceAdminTargetUsers(Context context) {
        if (!BuildCompat.isAtLeastO()) {
            return Collections.emptyList();
        }
        DevicePolicyManager dpm = getDevicePolicyManager(context);
        ComponentName admin = DeviceAdminReceiver.getComponentName(context);
        return dpm.getBindDeviceAdminTargetUsers(admin);
    }

    /**
     * Suspends (true) or unsuspends (false) every candidate from getAllSuspendApps except the Play
     * Store. Packages named in either stored non-device-owner list are skipped, so their explicit
     * state is not overridden. Those keys are read whatever the caller's role. Failed package
     * names returned by the platform are discarded.
     */
    public static void suspendApps(boolean status) {
        getlogger().debug(TAG, Util.getCurrentUserInfo() + "suspendApps: " + status);
        Context context = MyApplication.Companion.applicationContext();
        ComponentName admin = DeviceAdminReceiver.getComponentName(context);
        DevicePolicyManager dpm = getDevicePolicyManager(context);

        ArrayList<String> listPackageName = getAllSuspendApps(context.getPackageManager(), context);
        listPackageName.remove("com.android.vending");

        String sSuspend = Settings.Global.getString(context.getContentResolver(), "xcmdm_suspend_names");
        if (sSuspend == null) sSuspend = "";
        if (!sSuspend.isEmpty()) {
            String[] appsSuspend = sSuspend.split(";");
            listPackageName.removeAll(Arrays.asList(appsSuspend));
        }

        String sUnsuspend = Settings.Global.getString(context.getContentResolver(), "xcmdm_unsuspend_names");
        if (sUnsuspend == null) sUnsuspend = "";
        if (!sUnsuspend.isEmpty()) {
            String[] appsUnsuspend = sUnsuspend.split(";");
            listPackageName.removeAll(Arrays.asList(appsUnsuspend));
        }

        dpm.setPackagesSuspended(admin, listPackageName.toArray(new String[listPackageName.size()]), status);
    }

    /**
     * All logging in this class goes through the application-wide slf4j logger, which
     * reloadLogback reconfigures.
     */
    public static Logger getlogger() {
        return MyApplication.Companion.logger();
    }
}
