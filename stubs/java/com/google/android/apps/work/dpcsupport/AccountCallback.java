// Stand-in for com.google.android.apps.work.dpcsupport.AccountCallback (Google's DPC Support
// Library), which no registry here serves: the result-code form of the account-removal answer.
package com.google.android.apps.work.dpcsupport;

public interface AccountCallback {

    enum ErrorCode {
        SUCCESS,
        ACCOUNT_NOT_REMOVED
    }

    void onResult(ErrorCode errorCode);
}
