/*
 * Reads device identifiers: the IMEI and MEID for each SIM slot through TelephonyManager, and the
 * wlan0 MAC address from the network interfaces. getImei and getMeid first ask getPhoneCount. It
 * queries the slot count only on API 23 and up and reports 0 below that, so both methods return an
 * empty string on older releases.
 */
package zenvilor.com.skymdm.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import zenvilor.com.skymdm.MyApplication;

public class PhoneInfoUtil {
    private static final String TAG = MyApplication.TAG + "PhoneInfoUtil-->{}";

    public static String getImei(int slot) {
        String imei = "";
        Context context = MyApplication.Companion.applicationContext();
        int slotCount = getPhoneCount();

        if (slotCount == 0) {
            return "";
        }

        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // On API 26 and up the slot's IMEI is read first, but for slot 0 on a GSM phone the
            // getDeviceId value below replaces it. Any exception, such as a missing permission, is
            // logged and the value gathered so far is returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                imei = telephonyManager.getImei(slot);
            }
            if ((slot == 0) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM)) {
                return telephonyManager.getDeviceId();
            }
        } catch (Exception e) {
            Util.getlogger().debug(TAG, e.getMessage());
            e.printStackTrace();
        }

        return imei;
    }

    public static String getMacAddr() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) {
                    continue;
                }

                // A null address gives an empty string. If there is no wlan0 interface, or any
                // exception is thrown, the method returns the fixed 02:00:00:00:00:00 value below.
                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }
                StringBuilder res = new StringBuilder();
                // Each byte becomes two uppercase hex digits plus a colon, with negative bytes
                // printed unsigned, and the trailing colon is then dropped. For example, bytes
                // 0x0A and 0xFF give "0A:FF:" and then "0A:FF".
                for (Byte b : macBytes) {
                    res.append(String.format("%02X:", b));
                }
                if (res.length() > 0) {
                    res.deleteCharAt(res.length() - 1);
                }
                return res.toString();
            }
        } catch (Exception ex) {
        } // for now eat exceptions
        return "02:00:00:00:00:00";
    }

    @SuppressLint("HardwareIds")
    public static String getMeid(int slot) {
        String meid = "";
        Context context = MyApplication.Companion.applicationContext();
        int slotCount = getPhoneCount();

        if (slotCount == 0) {
            return "";
        }

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Unlike getImei, this path has no try block, so telephony exceptions reach the caller.
        // The CDMA getDeviceId branch can only run on API 23 to 25, because below 23 the slot
        // count is 0 and the method has already returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            meid = telephonyManager.getMeid(slot);
        } else if ((slot == 0) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA)) {
            return telephonyManager.getDeviceId();
        } else {
            Util.getlogger().debug(TAG, "TODO getMeid ...");
        }
        return meid;
    }

    public static int getPhoneCount() {
        Context context = MyApplication.Companion.applicationContext();
        int slotCount = 0;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            slotCount = telephonyManager.getPhoneCount();
        } else {
            Util.getlogger().debug(TAG, "TODO getPhoneCount ...");
        }
        return slotCount;
    }
}
