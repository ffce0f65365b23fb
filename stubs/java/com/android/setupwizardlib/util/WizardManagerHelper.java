// Stand-in for com.android.setupwizardlib.util.WizardManagerHelper (AOSP setup-wizard-lib), which
// no registry here serves: whether the device has finished its setup wizard.
package com.android.setupwizardlib.util;

import android.content.Context;
import android.provider.Settings;

public class WizardManagerHelper {

    public static boolean isDeviceProvisioned(Context context) {
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.DEVICE_PROVISIONED, 0) == 1;
    }
}
