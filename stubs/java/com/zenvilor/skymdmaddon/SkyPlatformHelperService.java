/*
 * Stand-in for the platform helper service of the vendor add-on app (com.zenvilor.skymdmaddon),
 * which is installed on the device and not part of this build. common/PlatformHelper binds it by
 * this package and class name. It writes and reads Settings.Global/Secure/System for the app and
 * answers the radio, SIM, 4G/Wi-Fi calling and APN calls as a device without those vendor extras.
 */
package com.zenvilor.skymdmaddon;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import zenvilor.com.skymdm.IPaltformHelperService;

public class SkyPlatformHelperService extends Service {
    private static final String TAG = "SkyPlatformHelperService";
    // Where the platform keeps the default dialer package (Settings.Secure, hidden constant).
    private static final String DIALER_DEFAULT_APPLICATION = "dialer_default_application";
    // What a device without the vendor extras answers to the int queries.
    private static final int NOT_SUPPORTED = -1;

    private final IBinder mBinder = new IPaltformHelperService.Stub() {
        private ContentResolver resolver() {
            return getContentResolver();
        }

        @Override
        public void settingsGlobalPut(String key, String value) {
            Settings.Global.putString(resolver(), key, value);
        }

        @Override
        public String settingsGlobalGet(String key) {
            return Settings.Global.getString(resolver(), key);
        }

        @Override
        public void settingsSecurePut(String key, String value) {
            Settings.Secure.putString(resolver(), key, value);
        }

        @Override
        public String settingsSecureGet(String key) {
            return Settings.Secure.getString(resolver(), key);
        }

        @Override
        public void settingsSystemPut(String key, String value) {
            Settings.System.putString(resolver(), key, value);
        }

        @Override
        public String settingsSystemGet(String key) {
            return Settings.System.getString(resolver(), key);
        }

        @Override
        public boolean setDefaultDialerApplication(String packageName, int userId) {
            return Settings.Secure.putString(resolver(), DIALER_DEFAULT_APPLICATION, packageName);
        }

        @Override
        public boolean setRadioState(int slotId, boolean state) {
            Log.d(TAG, "setRadioState not supported, slot " + slotId);
            return false;
        }

        @Override
        public int getRadioState(int slotId) {
            return NOT_SUPPORTED;
        }

        @Override
        public boolean setSimDisplayName(int slotId, String displayName) {
            Log.d(TAG, "setSimDisplayName not supported, slot " + slotId);
            return false;
        }

        @Override
        public String getSimDisplayName(int slotId) {
            return null;
        }

        @Override
        public boolean set4gCallState(int slotId, boolean state) {
            Log.d(TAG, "set4gCallState not supported, slot " + slotId);
            return false;
        }

        @Override
        public int get4gCallState(int slotId) {
            return NOT_SUPPORTED;
        }

        @Override
        public boolean setWIFICallingState(int slotId, boolean state) {
            Log.d(TAG, "setWIFICallingState not supported, slot " + slotId);
            return false;
        }

        @Override
        public int getWIFICallingState(int slotId) {
            return NOT_SUPPORTED;
        }

        @Override
        public boolean setWIFICallingMode(int slotId, int mode) {
            Log.d(TAG, "setWIFICallingMode not supported, slot " + slotId);
            return false;
        }

        @Override
        public int getWIFICallingMode(int slotId) {
            return NOT_SUPPORTED;
        }

        @Override
        public boolean setDpcPreferredApn(int subId, int apnId) {
            Log.d(TAG, "setDpcPreferredApn not supported, sub " + subId);
            return false;
        }

        @Override
        public int getDpcPreferredApn(int subId) {
            return NOT_SUPPORTED;
        }

        @Override
        public void setApnListState(boolean state) {
            Log.d(TAG, "setApnListState not supported");
        }

        @Override
        public boolean getApnListState() {
            return false;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
