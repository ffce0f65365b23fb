/*
 * Post-provisioning helpers for an app that uses DevicePolicyManager through its
 * DeviceAdminReceiver. The runtime permissions the app requests are listed by keeping only those
 * at the dangerous protection level. That list is used both to auto-grant the permissions and to
 * check that all of them are granted. Affiliation ids can be applied from the provisioning
 * intent's admin extras. Three static methods use the application context to enable or disable
 * login and launcher activities, which changes which entry points appear. Instance methods use the
 * context given to the constructor.
 */
package zenvilor.com.skymdm.provision;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.PersistableBundle;

import androidx.core.os.BuildCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

import zenvilor.com.skymdm.DeviceAdminReceiver;
import zenvilor.com.skymdm.MyApplication;
import zenvilor.com.skymdm.common.Util;

public class PostProvisioningTask {
    private static final String TAG = MyApplication.TAG + PostProvisioningTask.class.getSimpleName() + "-->{}";
    private final Context mContext;

    private final DevicePolicyManager mDevicePolicyManager;


    public PostProvisioningTask(Context context) {
        mContext = context;
        mDevicePolicyManager = (DevicePolicyManager)
                context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * setPermissionGrantState is honoured only for a device or profile owner. Each runtime
     * permission is set to granted one at a time.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void autoGrantRequestedPermissionsToSelf() {
        Util.getlogger().debug(TAG, "autoGrantRequestedPermissionsToSelf start");
        String packageName = mContext.getPackageName();
        ComponentName admin = DeviceAdminReceiver.getComponentName(mContext);
        PackageManager pm = mContext.getPackageManager();
        for (String permission : getRuntimePermissions(pm, packageName)) {
            boolean success = mDevicePolicyManager.setPermissionGrantState(
                    admin, packageName, permission,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
            Logger logger = Util.getlogger();
            logger.debug(TAG, "Auto-granting " + permission + ", success: " + success);

            // A failed grant is logged and the loop carries on with the remaining permissions.
            if (!success) {
                Util.getlogger().error(TAG, "Failed to auto grant permission to self: " + permission);
            }
        }
    }

    /**
     * Enables the two ui.login activities. DONT_KILL_APP keeps the running process alive after the
     * component change.
     */
    public static void enableSignInV2Comp() {
        Util.getlogger().debug(TAG, "enableSignInV2: ");
        Context context = MyApplication.Companion.applicationContext();
        PackageManager pm = context.getPackageManager();
        ComponentName cm1 = new ComponentName(context,
                "zenvilor.com.skymdm.ui.login.SkyLoginLauncherActivity");
        pm.setComponentEnabledSetting(cm1,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);

        ComponentName cm2 = new ComponentName(context,
                "zenvilor.com.skymdm.ui.login.SkyLoginActivity");
        pm.setComponentEnabledSetting(cm2,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Returns the requested permissions at the dangerous protection level, in manifest order, or
     * an empty list if the package cannot be found.
     */
    public static List<String> getRuntimePermissions(
            PackageManager pm, String packageName) {
        List<String> permissions = new ArrayList<>();
        PackageInfo packageInfo;

        try {
            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            Util.getlogger().error(TAG, "Could not retrieve info about the package: " + packageName, e);
            return permissions;
        }

        // requestedPermissions is null when the package declares no uses-permission entries.
        if (packageInfo != null && packageInfo.requestedPermissions != null) {
            for (String permission : packageInfo.requestedPermissions) {
                if (isRuntimePermission(pm, permission)) {
                    permissions.add(permission);
                }
            }
        }

        return permissions;
    }

    /**
     * When hide is true, the four sign-in and login activities are disabled and
     * MainInLaunchActivity is enabled; when it is false, the reverse happens.
     */
    public static void hideSignInLauncherIcon(boolean hide)
    {
        Util.getlogger().debug(TAG, "hideSignInLauncherIcon: ");
        Context context = MyApplication.Companion.applicationContext();

        ComponentName cm1 = new ComponentName(context,
                "zenvilor.com.skymdm.SkySignInLaunchActivity");
        ComponentName cm2 = new ComponentName(context,
                "zenvilor.com.skymdm.ui.login.SkyLoginLauncherActivity");
        ComponentName cm3 = new ComponentName(context,
                "zenvilor.com.skymdm.SkySignInActivity");
        ComponentName cm4 = new ComponentName(context,
                "zenvilor.com.skymdm.ui.login.SkyLoginActivity");
        ComponentName cm5 = new ComponentName(context,
                "zenvilor.com.skymdm.MainInLaunchActivity");

        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(cm1,
                hide == true ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(cm2,
                hide == true ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(cm3,
                hide == true ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(cm4,
                hide == true ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(cm5,
                hide == true ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Masking with PROTECTION_MASK_BASE drops the extra flag bits, so a permission that is
     * dangerous and also carries flags still matches. An unknown permission name yields false.
     */
    private static boolean isRuntimePermission(PackageManager pm, String permission) {
        try {
            PermissionInfo permissionInfo = pm.getPermissionInfo(permission, 0);
            if (permissionInfo != null
                    && (permissionInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) ==
                    PermissionInfo.PROTECTION_DANGEROUS) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Not necessarily an error.
            Util.getlogger().debug(TAG, "Could not retrieve info about the permission: " + permission);
        }

        return false;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void maybeSetAffiliationIds(PersistableBundle adminExtras) {
        // Provisioning may arrive without admin extras; in that case there is nothing to apply.
        if (adminExtras == null) {
            return;
        }

        // Only an "affiliation_id" string is read, and it is applied as a single-element set.
        String affiliationId = adminExtras.getString("affiliation_id");
        if (affiliationId != null) {
            mDevicePolicyManager.setAffiliationIds(
                    DeviceAdminReceiver.getComponentName(mContext),
                    Collections.singleton(affiliationId));
        }
    }

    public static void setSignInLauncherIcon(int status)
    {
        Context context = MyApplication.Companion.applicationContext();
        // Worked cases: status 1 gives V1 true and V2 false; -1 gives both true; any other value,
        // for example 0, gives V1 false and V2 true.
        boolean statusV1 = (status == 1 || status == -1) ? true : false;
        boolean statusV2 = (status != 1) ? true : false;

        Util.getlogger().debug(TAG, "setSignInLauncherIcon: " + status + ", " +
                "statusV1: " + statusV1 + ", statusV2: " + statusV2 + ", "
                + Util.getCurrentUserInfo());

        ComponentName cm1 = new ComponentName(context,
                "zenvilor.com.skymdm.SkySignInLaunchActivity");
        ComponentName cm2 = new ComponentName(context,
                "zenvilor.com.skymdm.ui.login.SkyLoginLauncherActivity");

        PackageManager pm = context.getPackageManager();
        // statusV1 controls SkySignInLaunchActivity and statusV2 controls
        // SkyLoginLauncherActivity.
        pm.setComponentEnabledSetting(cm1,
                statusV1 == true ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(cm2,
                statusV2 == true ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    public void autoGrantPermissions() {
        // Runtime permission grants exist only from Android M onward, so older versions skip the
        // grant step.
        if (Util.isAtLeastM()) {
            autoGrantRequestedPermissionsToSelf();
        }
    }

    /**
     * Returns false at the first runtime permission that is not granted. The only exception is
     * ACCESS_BACKGROUND_LOCATION, which is logged and then ignored. Returns true when every other
     * permission is granted or the list is empty.
     */
    public boolean isAllPermissionGrantedForDpc() {
        Util.getlogger().debug(TAG, "isAllPermissionGrantedForDpc start");
        String packageName = mContext.getPackageName();
        ComponentName admin = DeviceAdminReceiver.getComponentName(mContext);
        PackageManager pm = mContext.getPackageManager();
        for (String permission : getRuntimePermissions(pm, packageName)) {
            /*
             * ACCESS_BACKGROUND_LOCATION is a known issue and is waived here.
             */
            boolean success = (mDevicePolicyManager.getPermissionGrantState(
                    admin, packageName, permission) ==
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
            // Both the default state and the denied state count as not granted here.
            if (!success) {
                Util.getlogger().debug(TAG, "isAllPermissionGrantedForDpc" + permission + ":  false");
                if (permission.equals("android.permission.ACCESS_BACKGROUND_LOCATION")) {
                    Util.getlogger().debug(TAG, "ACCESS_BACKGROUND_LOCATION, known issue, waived...");
                } else {
                    return false;
                }
            }
        }

        Util.getlogger().debug(TAG, "isAllPermissionGrantedForDpc end");
        return true;
    }

    public void setAffiliationIds(Intent intent) {
        Util.getlogger().debug(TAG, "setAffiliationIds");
        // The admin extras bundle may be missing; maybeSetAffiliationIds treats null as nothing to
        // do.
        final PersistableBundle adminExtras = intent
                .getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);

        // setAffiliationIds exists only from Android O onward.
        if (BuildCompat.isAtLeastO()) {
            maybeSetAffiliationIds(adminExtras);
        }
    }
}
