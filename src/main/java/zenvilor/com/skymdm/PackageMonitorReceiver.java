/*
 * Keeps device management settings in force when packages change, the user unlocks or becomes
 * present, or Wi-Fi or Bluetooth switch state. Every broadcast first initializes the application
 * if user storage is unlocked, then is dropped while the user is still locked or when mdm type 1
 * has no ready work profile. Package adds and removals refresh the lock task allowlist in custom
 * or single kiosk mode. Add, remove and replace events then queue permission, device-status and
 * whitelist work and report installs to the in-house app screen. All other actions run only when
 * this app is device owner.
 */
package zenvilor.com.skymdm;

import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import zenvilor.com.skymdm.common.Util;
import zenvilor.com.skymdm.comp.BindDeviceAdminServiceHelper;
import zenvilor.com.skymdm.skyserver.Config;
import zenvilor.com.skymdm.skyserver.workers.ApplyAppPermissionWorker;
import zenvilor.com.skymdm.skyserver.workers.ApplyPolicyWorker;
import zenvilor.com.skymdm.skyserver.workers.CheckDeviceStatusWorker;
import zenvilor.com.skymdm.skyserver.workers.CheckWhitelistAppWorker;

public class PackageMonitorReceiver extends BroadcastReceiver {
    private final String TAG = MyApplication.TAG + this.getClass().getSimpleName() + "-->{}";

    /**
     * Package broadcasts carry a package URI whose scheme-specific part is the bare package name;
     * with no data this returns null, which the caller treats like an empty name and ignores.
     */
    private String getPackageNameFromIntent(Intent intent) {
        if (intent.getData() == null) return null;
        return intent.getData().getSchemeSpecificPart();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Util.getlogger().info(TAG, "onReceive0: " + Util.getCurrentUserInfo() + action);


        MyApplication mMyApplication = MyApplication.Companion.getInstance();
        // Initialization runs only once user storage is unlocked; while still locked, the check
        // below returns early.
        if (!mMyApplication.isNormalBootInitialized()) {
            if (Util.isUserUnlocked()) // device encrypted storage readable
                mMyApplication.initialize();
        }

        if (!Util.isUserUnlocked()) { // user locked means in DirectBootMode
            Util.getlogger().info(TAG, "onReceive0: in direct boot mode ... quit : " + Util.getCurrentUserInfo() + action);
            return;
        }

        // With mdm type 1 and the work profile not yet ready, every action is skipped, including
        // package events.
        if (Config.Companion.getInfo().getMdmType() == 1 && (!Config.Companion.getInfo().getWorkProfileReady())) {
            Util.getlogger().info(TAG, "onReceive0: packageMonitorStarted work not ready SKIP ..." + Util.getCurrentUserInfo() + ", " + intent.getAction());
            return;
        }

        if (Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            String mode = Config.Companion.getInfo().getKioskMode();
            Util.getlogger().info(TAG, "onReceive0: " + "in kiosk: " + mode);
            if (mode.equals("custom") || mode.equals("single")) {
                String apps = Config.Companion.getInfo().getKioskApps();
                Util.getlogger().info(TAG, "onReceive0: " + "in kiosk apps: " + apps);
                // The length check alone does not ensure real entries: ";;" passes it but splits
                // into an empty array, which the packages.length check below keeps from reaching
                // setLockTaskPackages.
                if (apps.length() > 1) {
                    String[] packages = apps.split(";");
                    // setLockTaskPackages replaces the whole allowlist, so it is re-sent after
                    // each add or remove to cover newly installed kiosk apps.
                    DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) MyApplication.Companion.applicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
                    ComponentName mComponentName = DeviceAdminReceiver.getComponentName(MyApplication.Companion.applicationContext());
                    if (packages.length >= 1) {
                        mDevicePolicyManager.setLockTaskPackages(mComponentName, packages);
                    }
                }
            }
        }

        if (Intent.ACTION_PACKAGE_ADDED.equals(action)
                || Intent.ACTION_PACKAGE_REMOVED.equals(action)
                || Intent.ACTION_PACKAGE_REPLACED.equals(action)) {

            final String packageName = getPackageNameFromIntent(intent);
            if (TextUtils.isEmpty(packageName)) {
                return;
            }
            // During an update the platform sends REMOVED and ADDED with replacing set, then
            // REPLACED; reporting only REPLACED in that case counts an update once as an install
            // and never as an uninstall.
            boolean replacing = Util.getIntentBoolean(intent, Intent.EXTRA_REPLACING, Boolean.FALSE);
            Util.getlogger().debug(TAG, "app_changed -> " + packageName + " , " + action + " : , replacing: " + replacing + ", User: " + Util.getCurrentUserInfo());


            // Permissions are queued for every add, remove and replace, updates included.
            ApplyAppPermissionWorker.Companion.enque(packageName);


            if (replacing) {
                if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                    InHouseAppActivity.Companion.appInstalled(packageName, 0);
                }
            } else {
                if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                    InHouseAppActivity.Companion.appInstalled(packageName, 0);
                } else {
                    InHouseAppActivity.Companion.appUninstalled(packageName, 1);
                }

            }


            // Runs for each package event whether or not it is an update.
            CheckDeviceStatusWorker.Companion.appInstalled(30L);

            CheckWhitelistAppWorker.Companion.enque();
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                // Suspended apps are re-applied only on API 26 and above.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    Util.reApplySuspendedApp();
                }
                // As device owner the battery exemption is re-applied directly; otherwise the
                // request is sent to the device owner service across users.
                if(Util.isDeviceOwner(MyApplication.Companion.applicationContext())) {
                    Util.reapplyBatteryNotOptimized();
                }else {
                    BindDeviceAdminServiceHelper<IDeviceOwnerService> bindDeviceAdminServiceHelper = BindDeviceAdminServiceHelper.createDeviceOwnerServiceHelper(context);
                    // Null where no device owner serves this profile (a work profile of its own).
                    if (bindDeviceAdminServiceHelper != null) bindDeviceAdminServiceHelper.crossUserCall(deviceOwnerService -> {
                        deviceOwnerService.reApplyBatteryNotOptimized_Helper();
                    });
                }
            }

        } else if (!Util.isDeviceOwner(MyApplication.Companion.applicationContext())) {
            Util.getlogger().info(TAG, "onReceive0: ..." + Util.getCurrentUserInfo() + ", " + intent.getAction() + " ... quit. not DO");
            return;
        }
        else if (Intent.ACTION_USER_PRESENT.equals(action)) {
            Util.getlogger().info(TAG, "onReceive0: A1" );
            Util.startKioskLauncherFirstTime();
            Util.sendBroadcastForCMClientRetry();
            DeviceAdminReceiver.passwordPolicyCheck(context, intent);
            // Only the location policy is rechecked here, not the full policy set.
            ApplyPolicyWorker.Companion.enque_check_specific_policy(ApplyPolicyWorker.Companion.getOPTION_LOCATION());
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {

        } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            // A missing extra gives 0, which matches neither case, so nothing is applied.
            int state = Util.getIntentInt(intent, WifiManager.EXTRA_WIFI_STATE, 0);
            switch (state) {
                case WifiManager.WIFI_STATE_DISABLED:
                // Both settled states force the configured Wi-Fi state back, so a user toggle is
                // reverted; transitional states are ignored.
                case WifiManager.WIFI_STATE_ENABLED:// re-apply the configured Wi-Fi state
                {
                    Util.setWifiEnabled(Config.Companion.getInfo().getWifiState());
                }
                break;
            }
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // A missing extra gives -1, which matches neither case, so the configured state is not
            // pushed.
            int state = Util.getIntentInt(intent, BluetoothAdapter.EXTRA_STATE, -1);
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                case BluetoothAdapter.STATE_ON:
                    Util.setBluetoothEnabled(Config.Companion.getInfo().getBluetoothState());
                    break;
            }
        }

    }
}
