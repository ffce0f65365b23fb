// Stand-in for com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback (Google's DPC
// Support Library), which no registry here serves: the answer to whether the device can hold
// managed Google Play accounts.
package com.google.android.apps.work.dpcsupport;

public abstract class WorkingEnvironmentCallback {

    public enum Error {
        /** No account authenticator for managed Google Play accounts is installed. */
        NO_WORK_ACCOUNT_AUTHENTICATOR
    }

    public abstract void onSuccess();

    public abstract void onFailure(Error error);

    public void onProgressChange(float progress) {
    }
}
