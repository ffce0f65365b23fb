// Stand-in for com.google.android.apps.work.dpcsupport.AndroidForWorkAccountSupport (Google's DPC
// Support Library), which no registry here serves. It rebuilds no Google service: it works through
// the device's AccountManager with the managed Google Play account type "com.google.work". On a
// device without Google's managed-account service no authenticator serves that type, so ensuring
// the environment and adding an account fail through the callbacks (answered at once, on the
// calling thread), and removal finds no account (answered on the main thread).
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class AndroidForWorkAccountSupport {

    private static final String WORK_ACCOUNT_TYPE = "com.google.work";

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public AndroidForWorkAccountSupport(Context context, ComponentName admin) {
        mContext = context.getApplicationContext();
    }

    /** Succeeds when an authenticator for managed Google Play accounts is installed. */
    public void ensureWorkingEnvironment(WorkingEnvironmentCallback callback) {
        if (hasWorkAccountAuthenticator()) {
            callback.onSuccess();
        } else {
            callback.onFailure(WorkingEnvironmentCallback.Error.NO_WORK_ACCOUNT_AUTHENTICATOR);
        }
    }

    /** Asks the managed Google Play account authenticator to add the account for {@code token}. */
    public void addAndroidForWorkAccount(String token, WorkAccountAddedCallback callback) {
        if (!hasWorkAccountAuthenticator()) {
            callback.onFailure(WorkAccountAddedCallback.Error.NO_WORK_ACCOUNT_AUTHENTICATOR);
            return;
        }
        Bundle options = new Bundle();
        options.putString(AccountManager.KEY_AUTHTOKEN, token);
        AccountManager.get(mContext).addAccount(WORK_ACCOUNT_TYPE, null, null, options, null,
                future -> {
                    String name = null;
                    try {
                        name = future.getResult().getString(AccountManager.KEY_ACCOUNT_NAME);
                    } catch (Exception e) {
                        // Reported below as a failure.
                    }
                    if (TextUtils.isEmpty(name)) {
                        callback.onFailure(WorkAccountAddedCallback.Error.EXCEPTION_ADDING_ACCOUNT);
                    } else {
                        callback.onAccountReady(new Account(name, WORK_ACCOUNT_TYPE), null);
                    }
                }, mMainHandler);
    }

    /** Removes every managed Google Play account; answers on the main thread. */
    public void removeAllAndroidForWorkAccounts(WorkAccountsRemovedCallback callback) {
        removeAll(allRemoved -> {
            if (allRemoved) {
                callback.onSuccess();
            } else {
                callback.onFailure(WorkAccountsRemovedCallback.Error.ACCOUNT_NOT_REMOVED);
            }
        });
    }

    /** Removes every managed Google Play account; answers on the main thread. */
    public void removeAllAndroidForWorkAccounts(AccountCallback callback) {
        removeAll(allRemoved -> callback.onResult(allRemoved
                ? AccountCallback.ErrorCode.SUCCESS
                : AccountCallback.ErrorCode.ACCOUNT_NOT_REMOVED));
    }

    private interface RemovalDone {
        void onDone(boolean allRemoved);
    }

    private void removeAll(RemovalDone done) {
        AccountManager accountManager = AccountManager.get(mContext);
        Account[] accounts = accountManager.getAccountsByType(WORK_ACCOUNT_TYPE);
        if (accounts.length == 0) {
            mMainHandler.post(() -> done.onDone(true));
            return;
        }
        // Touched only on the main thread, where every removal result arrives.
        int[] pending = {accounts.length};
        boolean[] allRemoved = {true};
        for (Account account : accounts) {
            Runnable finishOne = () -> {
                if (--pending[0] == 0) {
                    done.onDone(allRemoved[0]);
                }
            };
            try {
                accountManager.removeAccount(account, null, future -> {
                    try {
                        if (!future.getResult().getBoolean(AccountManager.KEY_BOOLEAN_RESULT)) {
                            allRemoved[0] = false;
                        }
                    } catch (Exception e) {
                        allRemoved[0] = false;
                    }
                    finishOne.run();
                }, mMainHandler);
            } catch (SecurityException e) {
                mMainHandler.post(() -> {
                    allRemoved[0] = false;
                    finishOne.run();
                });
            }
        }
    }

    private boolean hasWorkAccountAuthenticator() {
        for (AuthenticatorDescription description
                : AccountManager.get(mContext).getAuthenticatorTypes()) {
            if (WORK_ACCOUNT_TYPE.equals(description.type)) {
                return true;
            }
        }
        return false;
    }
}
