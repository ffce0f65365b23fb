// Stand-in for com.google.android.apps.work.dpcsupport.ManagedConfigurationsSupport (Google's DPC
// Support Library), which no registry here serves: lets the Play Store set managed configurations
// (application restrictions) for the apps it installs, by making it the restrictions-managing
// package of this admin.
package com.google.android.apps.work.dpcsupport;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class ManagedConfigurationsSupport {

    private static final String TAG = "ManagedConfigSupport";
    private static final String PLAY_STORE_PACKAGE = "com.android.vending";

    private final Context mContext;
    private final ComponentName mAdmin;

    public ManagedConfigurationsSupport(Context context, ComponentName admin) {
        mContext = context.getApplicationContext();
        mAdmin = admin;
    }

    public void enableManagedConfigurations() {
        DevicePolicyManager dpm =
                (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        try {
            dpm.setApplicationRestrictionsManagingPackage(mAdmin, PLAY_STORE_PACKAGE);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Play Store is not installed; managed configurations not enabled", e);
        }
    }
}
