/*
 * Shows a full-screen prompt that keeps the user on a password setup screen until the device
 * password satisfies policy. onCreate saves the admin's current password expiration in a static
 * field. Each onResume compares the current expiration with that saved value. A change, or a
 * password that is sufficient, unexpired and not requested anew, ends the activity through quit.
 * Otherwise onResume registers a phone-state receiver and, half a second later, pins the task in
 * lock task mode; an incoming call still active three seconds after ringing also calls quit.
 */
package zenvilor.com.skymdm;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import zenvilor.com.skymdm.common.Util;
import zenvilor.com.skymdm.skyserver.Config;

public class ChangePwdActivity extends Activity {
    /**
     * Static, so it is shared across instances; it is -1 until onCreate first reads the
     * expiration, and onResume treats any other value as a password change.
     */
    public static long lastPasswordExpiration = -1;
    private final String TAG = MyApplication.TAG + this.getClass().getSimpleName() + "-->{}";
    private TextView mSetupPassword;
    /**
     * Non-null only while registered; onPause unregisters it and resets it to null so that
     * onResume can register a new one.
     */
    private PwdActivityMyReceiver receiver = null;
    /**
     * Runs the delayed lock-task start and the call check on the thread that created the activity.
     */
    final Handler handler = new Handler();

    /**
     * Leaves lock task mode before finishing and removing the task, so the device is not left
     * pinned once this screen closes.
     */
    private void quit() {
        stopLockTask();
        Util.getlogger().debug(TAG,"stopLockTask");
        finishAndRemoveTask();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pwd);

        Util.getlogger().debug(TAG, "onCreate");

        DevicePolicyManager dpm = (DevicePolicyManager) this.getSystemService(Context.DEVICE_POLICY_SERVICE);

        // Baseline for onResume: setting a new password changes the admin's expiration time, so it
        // will no longer equal this value.
        lastPasswordExpiration = dpm.getPasswordExpiration(DeviceAdminReceiver.getComponentName(this));

        mSetupPassword = findViewById(R.id.account_confirm);
        mSetupPassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Util.getlogger().debug(TAG, "onClick A");
                    // The account_confirm view and the button below both open the system screen
                    // for choosing a new password.
                    Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
                    startActivity(intent);
               }
            });

        Button setupPwdBtn = findViewById(R.id.setup_password_button);
        setupPwdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.getlogger().debug(TAG, "onClick B");
                Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Util.getlogger().debug(TAG, "onDestroy");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Util.getlogger().debug(TAG, "onPause");
        // Pairs with the registration in onResume, so repeated resume and pause cycles do not
        // stack receivers.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Until the post-provisioning step is done there is no policy to enforce here, so the
        // screen exits at once.
        if (!Config.Companion.getInfo().getPost_prov_done()) {
            Util.getlogger().debug(TAG, "onResume not finished enrolled.");
            quit();
        } else {
            DevicePolicyManager dpm = (DevicePolicyManager) this.getSystemService(Context.DEVICE_POLICY_SERVICE);
            long current = System.currentTimeMillis();
            long timeout = dpm.getPasswordExpiration(DeviceAdminReceiver.getComponentName(this));
            // An expiration of 0 means none is set, so only a nonzero time that has passed counts;
            // for example, timeout 1000 with current 1500 is expired, while timeout 0 never is.
            boolean pwdExp = ((current >= timeout) && (timeout != 0));
            boolean isSufficient = dpm.isActivePasswordSufficient();
            boolean reqNewPwd = Config.Companion.getInfo().getReqSetNewPassword();
            Util.getlogger().debug(TAG, "onResume passwordPolicyCheck, expiredBySelf: " + pwdExp + ", isActivePasswordSufficient: "
                    + isSufficient + ", reqNewPwd: " + reqNewPwd + ", " + Util.getCurrentUserInfo() + "timeoutLast:" + lastPasswordExpiration + ", timeoutCurrent: " + timeout);

            // A new expiration time means a password was just set, so the stored request for a new
            // password is cleared before leaving.
            if (lastPasswordExpiration != timeout) {
                Util.getlogger().debug(TAG, "onResume password changed!");
                Config.Companion.getInfo().setReqSetNewPassword(false);
                quit();
                return;
            }

            // The screen exits only when no change is requested, the password has not expired and
            // the active password passes policy.
            if (!reqNewPwd && !pwdExp && isSufficient) {
                quit();
            } else {
                if (receiver == null) {
                    receiver = new PwdActivityMyReceiver();
                    IntentFilter filter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
                    registerReceiver(receiver, filter);
                }
                // The lock task starts 500 ms later; if the task is not in the foreground by then,
                // the call throws and the runnable only logs it.
                handler.postDelayed(lockTaskRun, 500);
            }
        }
    }

    private Runnable lockTaskRun = new Runnable() {
        @Override
        public void run() {
            DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            try {
                // If this package is not allowed to use lock task, it is added first;
                // setLockTaskPackages replaces the whole allow-list with just this package.
                if (dpm.isLockTaskPermitted(ChangePwdActivity.this.getPackageName())) {
                    ChangePwdActivity.this.startLockTask();
                    Util.getlogger().debug(TAG, "startLockTask");
                } else {
                    dpm.setLockTaskPackages(DeviceAdminReceiver.getComponentName(ChangePwdActivity.this), new String[]{ChangePwdActivity.this.getPackageName()});
                    ChangePwdActivity.this.startLockTask();
                    Util.getlogger().debug(TAG, "startLockTask setLockTaskPackages");
                }
            } catch (Exception e) {
                Util.getlogger().debug(TAG, "startLockTask - Invalid task, not in foreground");
            }
        }
    };

    /**
     * Returning true consumes the back key so it cannot dismiss the prompt; all other keys get
     * default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // Leaves the screen when an incoming call becomes active
    class PwdActivityMyReceiver extends BroadcastReceiver {
        /**
         * Only ACTION_PHONE_STATE_CHANGED is acted on; the idle and off-hook states pass through
         * with no action.
         */
        @Override
        public void onReceive(final Context context, Intent intent) {
            Util.getlogger().debug(TAG, "onReceive: " + intent.getAction());
            switch (intent.getAction()) {
                case TelephonyManager.ACTION_PHONE_STATE_CHANGED:
                    String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);//获取电话状态
                    Util.getlogger().debug(TAG, "EXTRA_STATE: " + state);
                    if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                        //接到来电
                        Runnable quitIfCallActive = new Runnable() {
                            public void run() {
                            if (Util.isCallActive(context))
                                quit();
                            }
                        };
                        // Three seconds after ringing, the screen quits only if Util.isCallActive
                        // reports a call, so an answered call is not trapped behind the locked
                        // screen.
                        handler.postDelayed(quitIfCallActive, 3000);
                    } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                        //挂断或空闲
                    } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
                    }
                    break;
            }
        }
    }
}
