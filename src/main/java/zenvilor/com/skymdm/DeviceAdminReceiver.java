package zenvilor.com.skymdm;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.greenrobot.eventbus.EventBus;

import zenvilor.com.skymdm.common.Util;
import zenvilor.com.skymdm.provision.PostProvisioningTask;
import zenvilor.com.skymdm.skyserver.Config;
import zenvilor.com.skymdm.ui.login.LoginFragment;
import zenvilor.com.skymdm.ui.login.WorkProfileLoginService;

/**
 * The admin component that makes this app a device or profile owner. Its callbacks are passed on
 * to the sign-in screens through EventBus; the static helpers serve the rest of the app.
 */
public class DeviceAdminReceiver extends android.app.admin.DeviceAdminReceiver {
    private static final String TAG = MyApplication.TAG + "DeviceAdminReceiver-->{}";

    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context.getApplicationContext(), DeviceAdminReceiver.class);
    }

    /**
     * Post-provisioning step shared by FinalizeActivity and onProfileProvisioningComplete: the
     * affiliation id from the admin extras makes the device owner and its work profile bind
     * targets of each other.
     */
    public static void profileProvisioningComplete(Context context, Intent intent) {
        Util.getlogger().debug(TAG, "profileProvisioningComplete " + Util.getCurrentUserInfo());
        new PostProvisioningTask(context).setAffiliationIds(intent);
    }

    /**
     * Opens ChangePwdActivity once enrollment is done and a new password is asked for, the
     * password has expired or it no longer meets the policy.
     */
    public static void passwordPolicyCheck(Context context, Intent intent) {
        if (!Config.Companion.getInfo().getPost_prov_done()) {
            Util.getlogger().debug(TAG, "passwordPolicyCheck: not finished enrolled.");
            return;
        }
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        long timeout = dpm.getPasswordExpiration(getComponentName(context));
        boolean pwdExp = (System.currentTimeMillis() >= timeout) && (timeout != 0);
        boolean isSufficient = dpm.isActivePasswordSufficient();
        boolean reqNewPwd = Config.Companion.getInfo().getReqSetNewPassword();
        Util.getlogger().debug(TAG, "passwordPolicyCheck " + (intent != null ? intent.getAction() : null)
                + ", expired: " + pwdExp + ", isActivePasswordSufficient: " + isSufficient
                + ", reqNewPwd: " + reqNewPwd + ", " + Util.getCurrentUserInfo());

        if (reqNewPwd || pwdExp || !isSufficient) {
            Intent changePwd = new Intent(context, ChangePwdActivity.class);
            changePwd.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(changePwd);
        }
    }

    public static void startMainActivity(Context context) {
        Util.getlogger().debug(TAG, "startMainActivity");
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        super.onEnabled(context, intent);
        boolean isDeviceOwner = Util.isDeviceOwner(context);
        Util.getlogger().debug(TAG, "onEnabled, device owner: " + isDeviceOwner);
        if (isDeviceOwner) {
            EventBus.getDefault().post(new SkySignInActivity.EBBecomeDeviceOwner());
        }
    }

    @Override
    public void onProfileProvisioningComplete(Context context, Intent intent) {
        Util.getlogger().debug(TAG, "onProfileProvisioningComplete " + Util.getCurrentUserInfo());
        profileProvisioningComplete(context, intent);
        // The work profile of a managed device signs in through the device owner.
        if (Util.isWorkProfileInManagedDevice()) {
            context.startService(new Intent(context, WorkProfileLoginService.class));
        }
    }

    @Override
    public void onLockTaskModeEntering(Context context, Intent intent, String pkg) {
        Util.getlogger().debug(TAG, "onLockTaskModeEntering " + pkg);
        EventBus.getDefault().post(new LoginFragment.EBLockTaskEntering());
    }

    @Override
    public void onLockTaskModeExiting(Context context, Intent intent) {
        Util.getlogger().debug(TAG, "onLockTaskModeExiting");
        EventBus.getDefault().post(new LoginFragment.EBLockTaskExiting());
    }
}
