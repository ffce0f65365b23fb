/*
 * Exposes a bound service whose AIDL stub carries out device-management requests: hiding the
 * sign-in entry activities, suspending apps, scheduling device-status checks, storing commands and
 * policies in the local database, and wiping data. onCreate builds one stub that onBind hands to
 * every client. The stub looks up the DevicePolicyManager and PackageManager once, at
 * construction, and reuses them. The command and policy save paths share one order: parse the
 * input, build a table row, insert it, then enqueue the matching worker, so the worker can find
 * the row when it runs.
 */
package zenvilor.com.skymdm.comp;

import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

import zenvilor.com.skymdm.IProfileOwnerService;
import zenvilor.com.skymdm.MyApplication;
import zenvilor.com.skymdm.common.Util;
import zenvilor.com.skymdm.db.CommandTable;
import zenvilor.com.skymdm.db.PolicyTable;
import zenvilor.com.skymdm.db.SkyDatabase;
import zenvilor.com.skymdm.skyserver.Config;
import zenvilor.com.skymdm.skyserver.PolicyModels;
import zenvilor.com.skymdm.skyserver.SkyCommandsDeserializer;
import zenvilor.com.skymdm.skyserver.SkyModels;
import zenvilor.com.skymdm.skyserver.workers.CheckDeviceStatusWorker;
import zenvilor.com.skymdm.skyserver.workers.ExecCommandWorker;
import zenvilor.com.skymdm.skyserver.workers.GetPolicyWorker;

public class ProfileOwnerService extends Service {
    private final static  String TAG = MyApplication.TAG + "DeviceOwnerService-->{}";


    /**
     * One stub instance shared by all bindings; the framework runs onCreate before onBind, so it
     * is set by the time it is returned.
     */
    private Binder mBinder;
    @Override
    public void onCreate() {
        super.onCreate();
        mBinder = new ProfileOwnerServiceImpl(this);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The intent is ignored; every client gets the same binder.
        return mBinder;
    }

    /**
     * AIDLのIProfileOwnerService.Stub実装クラス
     */
    static class ProfileOwnerServiceImpl extends IProfileOwnerService.Stub{
        /**
         * The context is the owning service; the two manager handles are fetched once in the
         * constructor and kept for the stub's lifetime.
         */
        private Context mContext;
        private DevicePolicyManager mDpm;
        private PackageManager mPm;

        public ProfileOwnerServiceImpl(Context ctx){
            mContext = ctx;
            mDpm = (DevicePolicyManager)mContext.getSystemService(DEVICE_POLICY_SERVICE);
            mPm = mContext.getPackageManager();
        }

        /**
         * Toggles four activities by class name, the same way for each: hidden=true disables them
         * and false re-enables them, and DONT_KILL_APP asks the system to leave the running
         * process alone.
         */
        public void setLauncherIconHidden(boolean hidden){
            Util.getlogger().debug(TAG,"setLauncherIconHidden");

            // Component names are plain strings, so the compiler does not check them; they must
            // match the declared activity class names exactly.
            ComponentName cn = new ComponentName(mContext, "zenvilor.com.skymdm.SkySignInLaunchActivity");
            mContext.getPackageManager().setComponentEnabledSetting(cn,
                    hidden? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            cn = new ComponentName(mContext, "zenvilor.com.skymdm.SkySignInActivity");
            mContext.getPackageManager().setComponentEnabledSetting(cn,
                    hidden? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

            cn = new ComponentName(mContext, "zenvilor.com.skymdm.ui.login.SkyLoginLauncherActivity");
            mContext.getPackageManager().setComponentEnabledSetting(cn,
                    hidden? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            cn = new ComponentName(mContext, "zenvilor.com.skymdm.ui.login.SkyLoginActivity");
            mContext.getPackageManager().setComponentEnabledSetting(cn,
                    hidden? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);


        }


        /// work profile
        @Override
        public void applyWorkPolicy(String[] pkgNames) {

        }
        @Override
        public void suspendWorkProfileApps(boolean isSuspend) {
                // Passes the flag straight through; the suspend work happens in Util.suspendApps.
                Util.suspendApps(isSuspend);
        }



        //---------------------------
        /// for service check
        //---------------------------
        @Override
        public void enqueCheckDeviceStatusWorker(boolean periodic,long initialDelay,  String tag) {
            Util.getlogger().info(TAG,"enqueCheckDeviceStatusWorker" + " : " + Util.getCurrentUserInfo()
                    + ", isNormalBootInitialized: " + MyApplication.Companion.getInstance().isNormalBootInitialized());

            var myApp = MyApplication.Companion.getInstance();
            // Runs the app's initialization only if it has not run yet and the user is unlocked;
            // while locked it is skipped, but the worker below is still scheduled.
            if(!myApp.isNormalBootInitialized() && Util.isUserUnlocked()){
                myApp.initialize();
            }

            // Periodic takes precedence over the tag, so "installed" matters only for one-shot
            // requests. For example, periodic=false with tag "installed" calls
            // appInstalled(initialDelay), while tag "x" calls enque(initialDelay). The tag must be
            // non-null whenever periodic is false, because equals is called on it.
            if(periodic){
                CheckDeviceStatusWorker.Companion.enquePeriodicRequest(initialDelay,tag);
            }else if(tag.equals("installed")){
                CheckDeviceStatusWorker.Companion.appInstalled(initialDelay);
            }else{
                CheckDeviceStatusWorker.Companion.enque(initialDelay);
            }
        }

        /**
         * Builds a row from the arguments as given and returns whatever the DAO insert returns.
         */
        public long insertPolicy(int policyId, int policyVersion,  int templateVersion, boolean isApplied, String policyJson, long createdTime) {
            var db = SkyDatabase.getDatabase(MyApplication.Companion.applicationContext());

            var policy = new PolicyTable(policyId,policyVersion,templateVersion,isApplied,policyJson,createdTime);
            return db.policyDao().insertPolicy(policy);
        }

        public void saveCommand(String commandJson) {

            JsonParser parser = new JsonParser();
            // getAsJsonObject throws IllegalStateException when the text is valid JSON but not an
            // object, for example an array.
            JsonObject json = parser.parse(commandJson).getAsJsonObject();
            SkyModels.SkyCommand command = SkyCommandsDeserializer.createSkyCommand(json);

            var item = new CommandTable(command.getMessageId(),command.getOrder(),command.getCommandVersion()
                    ,command.getCreatedTime(),command.getCommandType(),command.getParameter()
            );
            // Both command save paths set this field to 0 before inserting.
            item.to_work_profile = 0;


            // save db
            var db = SkyDatabase.getDatabase(MyApplication.Companion.applicationContext());
            // The insert comes before the enqueue so that the execution worker sees the new row.
            db.commandDao().insertCommand(item);


            // exec command worker のキューイング
            ExecCommandWorker.Companion.enque();
        }

        public void saveCommandEx(Map commandMap) {
            // The casts require exact boxed types: order and commandVersion must be Integer, and
            // createdTime must be Long. For example, a createdTime sent as an Integer throws
            // ClassCastException.
            var item = new CommandTable((String)commandMap.get("messageId"),(Integer)commandMap.get("order"),(Integer)commandMap.get("commandVersion")
                    ,(Long)commandMap.get("createdTime"),(String)commandMap.get("commandType"),(String)commandMap.get("parameter")
            );
            item.to_work_profile = 0;
            // raw_json and intParam are optional; each field is set only when its key is present
            // in the map.
            if (commandMap.containsKey("raw_json")) {
                item.raw_json = (String) commandMap.get("raw_json");
            }
            if (commandMap.containsKey("intParam")) item.intParam = (Integer) commandMap.get("intParam");

            // save db
            var db = SkyDatabase.getDatabase(MyApplication.Companion.applicationContext());
            db.commandDao().insertCommand(item);

            // exec command worker のキューイング
            ExecCommandWorker.Companion.enque();
        }

        public void savePolicyEx(Map policyMap) {

            Util.getlogger().debug(TAG,Util.getCurrentUserInfo() + "savePolicyEx A : " + MyApplication.Companion.getInstance().isNormalBootInitialized());
            // The policy body arrives as a file descriptor inside the map, not as a string.
            ParcelFileDescriptor parcelFileDescriptor = (ParcelFileDescriptor)policyMap.get("policy_file");
            // AutoCloseInputStream closes the descriptor when the try block exits, on success or
            // on error.
            try (FileInputStream fileInputStream =
                    new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor)) {
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // read returns -1 at end of stream, and a read may fill only part of the buffer,
                // so only length bytes are copied each pass.
                for (int length; (length = fileInputStream.read(buffer)) != -1; ) {
                    result.write(buffer, 0, length);
                }
                String bufferString = result.toString("UTF-8");

                Context context = MyApplication.Companion.applicationContext();

                // save db
                var policy = new Gson().fromJson(bufferString,PolicyModels.SkyPolicy.class);
                // Re-serializing keeps only the fields SkyPolicy maps, because Gson skips unknown
                // JSON keys when parsing; the stored JSON is therefore the normalized form.
                String pString = new Gson().toJson(policy);
                // Stored as not yet applied, with the creation time in whole seconds; for example,
                // 1700000000123 ms becomes 1700000000.
                var policyItem = new PolicyTable(policy.getPolicyVersion().getId(),
                        policy.getPolicyVersion().getVersion(),
                        policy.getPolicyVersion().getTemplateVersion(),
                        false,
                        pString,
                        System.currentTimeMillis() / 1000);
                var db  = SkyDatabase.getDatabase(context);
                db.policyDao().insertPolicy(policyItem);


                var info = Config.Companion.getInfo();
                // The group name comes from the same map as the policy file and is set on the
                // shared Config info object.
                info.setGroupName((String)policyMap.get("groupName"));


                Util.getlogger().debug(TAG,"savePolicyEx B");

                // exec policy worker のキューイング
                GetPolicyWorker.Companion.enqueAllForWorkProfile();


            } catch (IOException e) {
                // An IOException is printed and the method returns. If the read fails, nothing is
                // inserted and no worker is queued.
                e.printStackTrace();
            }
        }


        public void wipeData(int flags, String reason)
        {
            Util.getlogger().debug(TAG,Util.getCurrentUserInfo() + "wipeData");
            // API 28 (P) and later use the overload that takes a reason string; on older releases
            // the reason is dropped.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            {
                mDpm.wipeData(flags,reason);
            }
            else
            {
                mDpm.wipeData(flags);
            }
        }

    }
}
