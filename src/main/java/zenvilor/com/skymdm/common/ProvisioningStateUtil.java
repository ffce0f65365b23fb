package zenvilor.com.skymdm.common;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.provider.Settings;

/**
 * Whether a provisioning action may start now, and whether the device has left setup.
 */
public class ProvisioningStateUtil {

    public static boolean isProvisioningAllowed(Context context, String action) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm.isProvisioningAllowed(action);
    }

    public static boolean isDeviceProvisioned(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0) != 0;
    }
}
