package zenvilor.com.skymdm.common;

import android.os.PersistableBundle;

/**
 * Values read from the provisioning admin extras bundle.
 */
public class LaunchIntentUtil {
    private static final String EXTRA_ACCOUNT_NAME = "account_name";

    /**
     * The account added during provisioning, or null when the bundle is missing or has none.
     */
    public static String getAddedAccountName(PersistableBundle adminExtras) {
        if (adminExtras == null) {
            return null;
        }
        return adminExtras.getString(EXTRA_ACCOUNT_NAME);
    }
}
