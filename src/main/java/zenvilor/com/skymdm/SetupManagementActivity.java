/*
 * Answers a provisioning-mode query, or runs managed-profile provisioning and returns its outcome.
 * A GET_PROVISIONING_MODE intent is answered at once in onCreate. Any other launch builds an
 * ACTION_PROVISION_MANAGED_PROFILE request naming this app's admin receiver and starts it for a
 * result. onActivityResult then passes that result code on as this activity's own result and
 * finishes. getAffiliationId runs only when the app is device owner, to put an affiliation id into
 * the request's admin extras.
 */
package zenvilor.com.skymdm;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;

import zenvilor.com.skymdm.common.Util;

/**
 * Creates the work profile: starts managed-profile provisioning and hands its result back to the
 * caller. As the answer to GET_PROVISIONING_MODE it picks a fully managed device.
 */
public class SetupManagementActivity extends Activity {
    private static final String TAG = MyApplication.TAG + "SetupManagementActivity-->{}";
    private static final int REQUEST_PROVISION_MANAGED_PROFILE = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Util.getlogger().debug(TAG, "onCreate " + intent.getAction() + ", " + Util.getCurrentUserInfo());

        if (DevicePolicyManager.ACTION_GET_PROVISIONING_MODE.equals(intent.getAction())) {
            Intent result = new Intent();
            result.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE,
                    DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE);
            result.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE,
                    (PersistableBundle) intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE));
            setResult(RESULT_OK, result);
            finish();
            return;
        }
        // Recreated while provisioning runs: its result still comes here.
        if (savedInstanceState != null) {
            return;
        }

        Intent provisioning = new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
        provisioning.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME,
                DeviceAdminReceiver.getComponentName(this));
        // Skip-consent is forwarded only when the caller set it; otherwise the provisioning
        // request carries no such extra.
        if (intent.hasExtra(DevicePolicyManager.EXTRA_PROVISIONING_SKIP_USER_CONSENT)) {
            provisioning.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_SKIP_USER_CONSENT,
                    intent.getBooleanExtra(DevicePolicyManager.EXTRA_PROVISIONING_SKIP_USER_CONSENT, false));
        }
        if (Util.isDeviceOwner(this)) {
            // The profile sets the device owner's affiliation id on itself (in
            // DeviceAdminReceiver.profileProvisioningComplete), so each side can bind the other.
            PersistableBundle adminExtras = new PersistableBundle();
            adminExtras.putString("affiliation_id", getAffiliationId());
            provisioning.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, adminExtras);
        }

        // No activity on the device handles the action, so the caller gets RESULT_CANCELED instead
        // of the ActivityNotFoundException that startActivityForResult would throw.
        if (provisioning.resolveActivity(getPackageManager()) == null) {
            Util.getlogger().error(TAG, "managed profile provisioning not available");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        startActivityForResult(provisioning, REQUEST_PROVISION_MANAGED_PROFILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Util.getlogger().debug(TAG, "onActivityResult requestCode: " + requestCode + ", resultCode: " + resultCode);
        if (requestCode == REQUEST_PROVISION_MANAGED_PROFILE) {
            // Only the result code is passed on; the data intent from provisioning is dropped.
            setResult(resultCode);
            finish();
        }
    }

    // The device owner's first affiliation id; one is made up and set when it has none.
    private String getAffiliationId() {
        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        ComponentName admin = DeviceAdminReceiver.getComponentName(this);
        Set<String> ids = dpm.getAffiliationIds(admin);
        // Collections.singleton gives a one-element set that is both stored and read below, so the
        // id returned is the one just set.
        if (ids.isEmpty()) {
            ids = Collections.singleton(UUID.randomUUID().toString());
            dpm.setAffiliationIds(admin, ids);
        }
        // When several ids are stored, the set's iteration order decides which one is returned.
        return ids.iterator().next();
    }
}
