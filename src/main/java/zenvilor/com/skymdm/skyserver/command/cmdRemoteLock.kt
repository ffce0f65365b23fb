/*
 * Executes a server lock command: it may show a notification, may replace the device password,
 * records whether the user must set a new one, and then locks the screen. Gson fills the fields
 * from the command JSON, while the two api methods set fields in code and run the same exec. The
 * instance reset saves the admin's password policy, relaxes it to zeros, calls the companion
 * reset, restores the saved policy, and only then rethrows any error. The companion reset uses the
 * token-based call from Android O on and writes its outcome to Config.info.
 */
package zenvilor.com.skymdm.skyserver.command

import android.app.admin.DevicePolicyManager
import android.app.admin.DevicePolicyManager.PASSWORD_QUALITY_COMPLEX
import android.app.admin.DevicePolicyManager.PASSWORD_QUALITY_NUMERIC
import android.app.admin.DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED
import android.content.Context
import android.os.Build
import com.google.gson.annotations.SerializedName
import zenvilor.com.skymdm.DeviceAdminReceiver
import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.R
import zenvilor.com.skymdm.common.NotificationUtil
import zenvilor.com.skymdm.common.ResetPasswordUtil
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.skyserver.Config
import zenvilor.com.skymdm.skyserver.workers.ApplyPolicyWorker

class cmdRemoteLock : cmdBase() {

    /**
     * Passed unchanged as the flags argument of resetPasswordWithToken or resetPassword.
     */
    @SerializedName("reset_password_flag")
    private  var reset_password_flag: Int = 0;

    /**
     * Readable from outside but writable only here; apiAskChangePassword sets it true and exec
     * copies it into Config.info.reqSetNewPassword.
     */
    @SerializedName("set_new_password")
    var set_new_password: Boolean = false
        private set;

    /**
     * Empty means no password change: the instance resetPassword returns before it touches the
     * policy.
     */
    @SerializedName("unlock_password")
    private  var unlock_password: String = "";

    @SerializedName("screen_lock_message")
    private val  screen_lock_message: String = "";

    @SerializedName("message_title")
    private val  messageTitle: String = "";
    private var clientApi = false;

    companion object {
        private val TAG = MyApplication.TAG + cmdRemoteLock::class.java.simpleName + "-->{}"
        /**
         * Returns whether the platform accepted the new password. From Android O it needs a token
         * from ResetPasswordUtil; with no token it returns false without calling the platform and
         * records that in resetPasswordType. Below O it uses the older resetPassword. Exceptions
         * from the platform calls are not caught here.
         */
        public fun resetPassword(unlock_password:String, reset_password_flag:Int):Boolean {
            var unlock_result = false;
            val ctx = MyApplication.applicationContext()
            val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager;
            val me = DeviceAdminReceiver.getComponentName(ctx)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val token = ResetPasswordUtil.loadPasswordResetTokenFromPreference();
                if (token != null) {
                    unlock_result = dpm.resetPasswordWithToken(me, unlock_password, token, reset_password_flag);
                    val result_str = if (unlock_result) "success" else "fail";
                    Config.info.resetPasswordType = "Administrator changes password result: $result_str"
                    Util.getlogger().info(TAG,  "server resetPasswordWithToken result: ${result_str}")
                }else{
                    Config.info.resetPasswordType = "Administrator changes password but fail with token not set"
                    Util.getlogger().debug(TAG,  "reset password token not set")
                }
            }else{
                unlock_result = dpm.resetPassword(unlock_password, reset_password_flag)
                val result_str = if (unlock_result) "success" else "fail";
                Config.info.resetPasswordType = "Administrator changes password result: $result_str"
                Util.getlogger().info(TAG,  "server resetPassword: ${result_str}")
            }

            // On an enrolled device the stored MD5 is cleared whatever the reset result, and the
            // policy check is queued only while the user is unlocked.
            if (Config.info.isEnrolled) {
                if (Util.isUserUnlocked()) {
                    ApplyPolicyWorker.enque_check_specific_policy(1)
                }
                Config.info.passwordMD5 = "";
            }

            return unlock_result;
        }


    }

    /**
     * With an empty unlock_password it only logs, and only when set_new_password is true. The
     * order save, relax, reset, restore lets a password the current policy might reject be set,
     * and then puts the policy back.
     */
    private fun resetPassword() {
        if (unlock_password.isNullOrEmpty()) {
            if (set_new_password) {
                Util.getlogger().debug(TAG, "server request user set new password")
            }
            return;
        }


        val ctx = MyApplication.applicationContext()
        val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager;
        val me = DeviceAdminReceiver.getComponentName(ctx)

        // save current password policy
        val c_PasswordQuality = dpm.getPasswordQuality(me)
        val c_PasswordExpirationTimeout = dpm.getPasswordExpirationTimeout(me);
        val c_PasswordHistoryLength = dpm.getPasswordHistoryLength(me);
        val c_PasswordMinimumLength = dpm.getPasswordMinimumLength(me);
        val c_PasswordMinimumLetters = dpm.getPasswordMinimumLetters(me)
        val c_PasswordMinimumNumeric = dpm.getPasswordMinimumNumeric(me)
        val c_PasswordMinimumLowerCase = dpm.getPasswordMinimumLowerCase(me)
        val c_PasswordMinimumUpperCase = dpm.getPasswordMinimumUpperCase(me)
        val c_PasswordMinimumSymbols = dpm.getPasswordMinimumSymbols(me)
        val c_PasswordMinimumNonLetter = dpm.getPasswordMinimumNonLetter(me)

        // set default password policy
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            dpm.setPasswordQuality(me, PASSWORD_QUALITY_UNSPECIFIED)
        }else{
            dpm.setPasswordQuality(me, PASSWORD_QUALITY_COMPLEX)
        }
        dpm.setPasswordExpirationTimeout(me, 0)
        dpm.setPasswordHistoryLength(me, 0)
        dpm.setPasswordMinimumLength(me, 0)
        dpm.setPasswordMinimumLetters(me, 0)
        dpm.setPasswordMinimumNumeric(me, 0)
        dpm.setPasswordMinimumLowerCase(me, 0)
        dpm.setPasswordMinimumUpperCase(me, 0)
        dpm.setPasswordMinimumSymbols(me, 0)
        dpm.setPasswordMinimumNonLetter(me, 0)


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // clear policy
            dpm.setPasswordQuality(me, PASSWORD_QUALITY_UNSPECIFIED);
        }

        // set new password; an error is thrown on only after the saved policy is back
        var error: Exception? = null
        // Catching here makes the restore below run in every case; unlock_result is false on an
        // exception, and the error is rethrown at the end.
        val unlock_result = try { resetPassword(unlock_password, reset_password_flag) } catch (e: Exception) { error = e; false }


        // restore saved password policy
        dpm.setPasswordQuality(me, c_PasswordQuality)
        dpm.setPasswordExpirationTimeout(me, c_PasswordExpirationTimeout)
        dpm.setPasswordHistoryLength(me, c_PasswordHistoryLength)

        // Quality constants rise from unspecified through numeric to complex. A saved numeric
        // quality restores the minimum length but leaves the letter, digit, case, symbol and
        // non-letter counts at zero; a saved complex quality restores all of them.
        if (c_PasswordQuality >= PASSWORD_QUALITY_NUMERIC) {
            dpm.setPasswordMinimumLength(me, c_PasswordMinimumLength)
        }
        if (c_PasswordQuality >= PASSWORD_QUALITY_COMPLEX) {
            dpm.setPasswordMinimumLetters(me, c_PasswordMinimumLetters)
            dpm.setPasswordMinimumNumeric(me, c_PasswordMinimumNumeric)
            dpm.setPasswordMinimumLowerCase(me, c_PasswordMinimumLowerCase)
            dpm.setPasswordMinimumUpperCase(me, c_PasswordMinimumUpperCase)
            dpm.setPasswordMinimumSymbols(me, c_PasswordMinimumSymbols)
            dpm.setPasswordMinimumNonLetter(me, c_PasswordMinimumNonLetter)
        }

        Util.getlogger().debug(TAG, "resetPassword: $unlock_result");
        if (error != null) throw error
    }

    /**
     * Returns null on success, or else the exception message with "unknown error" as fallback.
     * unlock_password keeps its current value, so when it is empty no password changes and only
     * the flag and the lock apply.
     */
    public fun apiAskChangePassword(): String? {
        Util.getlogger().error(TAG, "apiAskChangePassword")
        clientApi = true;
        set_new_password = true;
        try {
            exec();
            return null;
        }catch (e: Exception){
            Util.getlogger().error(TAG, e.message)
            return e.message ?: "unknown error";
        }
    }

    /**
     * Same return contract as apiAskChangePassword; set_new_password keeps its current value.
     */
    public fun apiResetPassword(newPassword:String): String? {
        Util.getlogger().error(TAG, "apiResetPassword");
        clientApi = true;
        unlock_password = newPassword;
        try {
            exec();
            return null;
        }catch (e: Exception){
            Util.getlogger().error(TAG, e.message)
            return e.message ?: "unknown error";
        }
    }


    /**
     * The notification and the password reset run before the flag write and the lock, so an
     * exception from resetPassword skips both and propagates to the caller.
     */
    override fun exec() {
        Util.getlogger().debug(TAG,  "cmdRemoteLock ... set_new_password: ${set_new_password}");

        val ctx = MyApplication.applicationContext()

        // show message to user
        val title = if (messageTitle.isNotEmpty()) messageTitle else ctx.getString(R.string.remote_messages);
        // Nothing is shown for an empty message; an empty messageTitle falls back to the
        // remote_messages string.
        if (!screen_lock_message.isNullOrEmpty()) {
            NotificationUtil.showNotification(MyApplication.applicationContext(), title, screen_lock_message, NotificationUtil.getRemoteMessageNumber());
        }

        resetPassword();

        Config.info.reqSetNewPassword = set_new_password;
        // lock screen
        dpm.lockNow()
    }

}
