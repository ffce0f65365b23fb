// Stand-in for com.google.android.apps.work.dpcsupport.WorkAccountsRemovedCallback (Google's DPC
// Support Library), which no registry here serves: the answer to removing all managed Google Play
// accounts.
package com.google.android.apps.work.dpcsupport;

public abstract class WorkAccountsRemovedCallback {

    public enum Error {
        /** An account of the type was left on the device (refused, failed or not permitted). */
        ACCOUNT_NOT_REMOVED
    }

    public abstract void onSuccess();

    public abstract void onFailure(Error error);
}
