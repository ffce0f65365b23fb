/*
 * Runs the last step of provisioning in one of two modes, chosen by the boolean "display" extra.
 * Without that extra, SkySignInTask performs its pre-sign-in operations on the intent. If they
 * succeed, the activity reports profile provisioning complete to DeviceAdminReceiver and finishes
 * with RESULT_OK; if not, it only logs. With the extra set, it shows a completion screen with the
 * app's icon and label, the added account if there is one, and text that depends on device-owner
 * versus profile-owner status; the finish button closes it with RESULT_OK.
 */
package zenvilor.com.skymdm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.setupwizardlib.GlifLayout;

import zenvilor.com.skymdm.common.LaunchIntentUtil;
import zenvilor.com.skymdm.common.Util;
import zenvilor.com.skymdm.provision.SkySignInTask;

public class FinalizeActivity extends Activity {

    private static final String TAG = MyApplication.TAG + "FinalizeActivity-->{}";
    private Button mFinishButton;
    private GlifLayout mSetupWizardLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.getlogger().debug(TAG, "onCreate");
        Intent intent = getIntent();
        // A missing extra defaults to false, so an intent without "display" takes the sign-in
        // path.
        if (!intent.getBooleanExtra("display",false)) {
            if (new SkySignInTask(this).performPreSignInOperations(intent))
            {
                DeviceAdminReceiver.profileProvisioningComplete(MyApplication.Companion.applicationContext(), intent);
                setResult(RESULT_OK);
                finish();
            }
            else
                Util.getlogger().debug(TAG, "onProfileProvisioningComplete A");
        }
        else {
            setContentView(R.layout.finalize_activity);
            mSetupWizardLayout = findViewById(R.id.finalize_layout);
            mFinishButton = mSetupWizardLayout.findViewById(R.id.finalize_button);
            mFinishButton.setText(R.string.finish_button);
            mFinishButton.setOnClickListener(this::onNavigateNext);

            ImageView icon = findViewById(R.id.icon);
            TextView title = findViewById(R.id.title);
            try {
                PackageManager pm = getPackageManager();
                // Flag 0 requests no extra metadata; if the lookup fails, only a log is written
                // and the layout's own icon and title stay.
                ApplicationInfo info = pm.getApplicationInfo(getPackageName(),0);
                icon.setImageDrawable(pm.getApplicationIcon(info));
                title.setText(pm.getApplicationLabel(info));
            } catch (PackageManager.NameNotFoundException e) {
                Util.getlogger().debug(TAG, "Couldn't look up our own package?!?!", e);
            }

            String accountName = getAddedAccountName();
            View accountSection = null;
            // Shows the Google section when the name matches an account already on the device,
            // ignoring case, and the generic section otherwise.
            if (accountName != null) {
                if (isAccountMigrated(accountName)) {
                    accountSection = findViewById(R.id.added_account_section_google);
                } else {
                    accountSection = findViewById(R.id.added_account_section_generic);
                }
                accountSection.setVisibility(View.VISIBLE);
                TextView accountView
                        = accountSection.findViewById(R.id.added_account_name);
                accountView.setText(accountName);
            }

            TextView tv = findViewById(R.id.all_done_explanation);
            tv.setText(Util.isDeviceOwner(this)
                    ? R.string.all_done_explanation_device_owner
                    : R.string.all_done_explanation_profile_owner);
        }
    }

    // Account name from the intent, otherwise from the provisioning admin extras bundle.
    private String getAddedAccountName() {
        String accountName = getIntent().getStringExtra("account_name");
        if (accountName != null) {
            return accountName;
        }
        return LaunchIntentUtil.getAddedAccountName((PersistableBundle)getIntent().getParcelableExtra("android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE"));
    }

    /**
     * Returns true at the first device account whose name equals accountName ignoring case, and
     * false when none match or there are no accounts.
     */
    private boolean isAccountMigrated(String accountName) {
        Account[] accounts = AccountManager.get(this).getAccounts();
        for (Account account : accounts) {
            if (accountName.equalsIgnoreCase(account.name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes a View so that it can serve as the finish button's click listener through a method
     * reference.
     */
    public void onNavigateNext(View view) {
        Util.getlogger().debug(TAG, "onNavigateNext begin");
        setResult(RESULT_OK);
        finish();
        Util.getlogger().debug(TAG, "onNavigateNext end");
    }

    /**
     * Back only logs, so the completion screen can be left only through the finish button.
     */
    @Override
    public void onBackPressed() {
        // Do nothing.
        Util.getlogger().debug(TAG,"onBackPressed");
    }
}
