/*
 * Sets the managed profile's display name from a string resource and then enables the profile
 * through DevicePolicyManager.
 */
package zenvilor.com.skymdm.provision;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import zenvilor.com.skymdm.DeviceAdminReceiver;
import zenvilor.com.skymdm.R;

public class ProvisioningUtil {
    public static void enableProfile(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager)
                context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = DeviceAdminReceiver.getComponentName(context);
        dpm.setProfileName(admin, context.getString(R.string.profile_name));
        // Enabling the profile is a separate step that follows naming it.
        dpm.setProfileEnabled(admin);
    }
}
