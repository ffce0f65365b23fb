/*
 * Turns incoming broadcasts into background work. The test push action goes through handlePush,
 * which enqueues a peek job while the user has not yet unlocked the device. Otherwise it holds a
 * shared wake lock and enqueues a command fetch, but only once the device is enrolled. The policy
 * action calls GetPolicyWorker's enqueAll directly.
 */
package zenvilor.com.skymdm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import zenvilor.com.skymdm.common.Util;
import zenvilor.com.skymdm.skyserver.Config;
import zenvilor.com.skymdm.skyserver.SkyPeekCommandJobService;
import zenvilor.com.skymdm.skyserver.workers.GetCommandWorker;
import zenvilor.com.skymdm.skyserver.workers.GetPolicyWorker;

public class SkyPushReceiver extends BroadcastReceiver {
    private static final String TAG = MyApplication.TAG + "SkyPushReceiver-->{}";

    // Wake lock for waking up device
    private static PowerManager.WakeLock sWakeLock = null;

    /**
     * The unlock check comes first, so no wake lock is taken in direct boot mode. The lock is
     * acquired before the enrollment check and is not released here, so even a skipped push keeps
     * the device awake until the 60-second timeout ends it.
     */
    private void handlePush(Intent intent) {
        boolean isUserUnlocked = Util.isUserUnlocked();
        if (!isUserUnlocked){
            Util.getlogger().info(TAG, "handlePush in direct boot mode.");
            SkyPeekCommandJobService.Companion.enque();
            return;
        }
        PowerManager powerManager = (PowerManager) MyApplication.Companion.applicationContext()
                .getSystemService(Context.POWER_SERVICE);
        // The lock is created once and kept in a static field. With reference counting off,
        // repeated pushes do not stack acquisitions, so one timeout or release frees it.
        if (sWakeLock == null) {
            sWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP, "SkyPushReceiver:ActivityWakeLock");
            sWakeLock.setReferenceCounted(false);
        }
        // Make sure the operation will not be interrupted.
        sWakeLock.acquire(60000L);
        boolean isEnrolled = Config.Companion.getInfo().isEnrolled();
        if (!isEnrolled) {
            Util.getlogger().info(TAG, "got push, but not enrolled yet ... skip.");
            return;
        }

        GetCommandWorker.Companion.enque();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without an action return here, which keeps the equals calls below from
        // failing on null.
        if (intent.getAction() == null) {
            return;
        }

        Util.getlogger().debug(TAG, "onReceive0: "+ intent.getAction());

        if(intent.getAction().equals("com.asus.cm.testAction")){
            handlePush(intent);
        }else if (intent.getAction().equals("action.get_policy")){
            GetPolicyWorker.Companion.enqueAll(false, "");
        }
    }

}
