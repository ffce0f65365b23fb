/*
 * Creates a 32-byte random token and registers it with DevicePolicyManager as the password reset
 * token for this app's admin component. The token is saved Base64-encoded in Config only if
 * registration succeeds, so the stored value always matches a token the system accepted. The load
 * method reverses that encoding.
 */
package zenvilor.com.skymdm.common;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.util.Base64;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import zenvilor.com.skymdm.DeviceAdminReceiver;
import zenvilor.com.skymdm.MyApplication;
import zenvilor.com.skymdm.skyserver.Config;

public class ResetPasswordUtil {

    public static void createNewPasswordToken() {
        byte[] token = generateRandomPasswordToken();

        Context context = MyApplication.Companion.applicationContext();
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        boolean success = dpm.setResetPasswordToken(DeviceAdminReceiver.getComponentName(context), token);

        // When the system rejects the token, the method returns without saving, so any previously
        // saved token stays as it was.
        if( !success ) {
            return;
        }

        // success ,保存之
        savePasswordResetTokenToPreference(token);
    }

    // 一个随机数
    private static byte[] generateRandomPasswordToken() {
        SecureRandom generator = null;
        try {
            generator = SecureRandom.getInstance("SHA1PRNG");
            // generateSeed(32) returns exactly 32 bytes.
            return generator.generateSeed(32);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }

    }

    public static byte[] loadPasswordResetTokenFromPreference(){
        String tokenStr = Config.Companion.getInfo().getResetPwdToken();
        // An empty stored string means no token was ever saved, and it is reported as null rather
        // than as an empty array.
        if (tokenStr.isEmpty())
            return null;
        return Base64.decode(tokenStr, Base64.DEFAULT);
    }

    private static void savePasswordResetTokenToPreference(byte[] token){
        // NO_WRAP keeps the encoded token on one line, and the DEFAULT decoder in the load method
        // reads it back unchanged.
        Config.Companion.getInfo().setResetPwdToken(Base64.encodeToString(token, Base64.NO_WRAP));
    }
}
