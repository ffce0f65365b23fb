// Stand-in for com.google.android.apps.work.dpcsupport.WorkAccountAddedCallback (Google's DPC
// Support Library), which no registry here serves: the answer to adding a managed Google Play
// account.
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;

public abstract class WorkAccountAddedCallback {

    public enum Error {
        /** No account authenticator for managed Google Play accounts is installed. */
        NO_WORK_ACCOUNT_AUTHENTICATOR,
        /** The authenticator did not add the account. */
        EXCEPTION_ADDING_ACCOUNT
    }

    public abstract void onAccountReady(Account account, String deviceHint);

    public abstract void onFailure(Error error);
}
