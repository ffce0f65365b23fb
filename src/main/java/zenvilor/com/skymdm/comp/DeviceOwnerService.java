/*
 * Runs a bound service that hands every client the same IDeviceOwnerService binder, which is
 * created in onCreate and returned from onBind. Calls arriving on that binder are handled in four
 * ways: they are logged, posted as EventBus events to the sign-in and login screens, forwarded to
 * the platform helper service, or turned into database and worker actions. Configuration values
 * are read from Config.Companion.getInfo() and passed back as a map. Policy rows are copied out of
 * SkyDatabase into a CursorWindow-backed CustomCursor. Incoming policy and command JSON is stored
 * before the matching workers are enqueued.
 */
package zenvilor.com.skymdm.comp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.CrossProcessCursorWrapper;
import android.database.Cursor;
import android.database.CursorWindow;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.UserHandle;
import android.os.UserManager;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import zenvilor.com.skymdm.IDeviceOwnerService;
import zenvilor.com.skymdm.IPaltformHelperService;
import zenvilor.com.skymdm.MyApplication;
import zenvilor.com.skymdm.SkySignInActivity;
import zenvilor.com.skymdm.common.PlatformHelper;
import zenvilor.com.skymdm.common.Util;
import zenvilor.com.skymdm.db.PolicyTable;
import zenvilor.com.skymdm.db.SkyDatabase;
import zenvilor.com.skymdm.skyserver.Config;
import zenvilor.com.skymdm.skyserver.PolicyModels.SkyPolicy;
import zenvilor.com.skymdm.skyserver.workers.ExecToWorkProfileCommandWorker;
import zenvilor.com.skymdm.skyserver.workers.GetCommandWorker;
import zenvilor.com.skymdm.skyserver.workers.GetPolicyWorker;
import zenvilor.com.skymdm.ui.login.LoginFragment;

public class DeviceOwnerService extends Service {

    /**
     * Implements the binder stub. It keeps the service context for cross-profile calls and a
     * UserManager so that user handles can be turned into serial numbers for logging.
     */
    static class DeviceOwnerServiceImpl extends IDeviceOwnerService.Stub {
        private final Context mContext;
        private final UserManager mUserManager;

        private DeviceOwnerServiceImpl(Context context) {
            mContext = context;
            mUserManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        }

        //#region IDeviceOwnerService (working in device_owner)


        @Override
        public void notifyUserIsUnlocked(UserHandle userHandle) {
            // The serial number is used only in the debug log line.
            long serialNumber = mUserManager.getSerialNumberForUser(userHandle);
            Util.getlogger().debug(TAG,"notifyUserIsUnlocked() called for user with serial "
                    + serialNumber);
        }

        // 工作资料开机启动完成，发起一次向工作资料执行命令的任务
        @Override
        public void workprofileBootCompleted() {
            Util.getlogger().debug(TAG, "workprofileBootCompleted");

            // Enqueues the worker that sends commands to the work profile. This follows the
            // existing note that the work profile has finished booting.
            ExecToWorkProfileCommandWorker.Companion.enque(false);
        }

        @Override
        public void notifyWorkProfileBootCompleted(UserHandle userHandle){
            long serialNumber = mUserManager.getSerialNumberForUser(userHandle);
            Util.getlogger().debug(TAG,"notifyWorkProfileBootCompleted() called for user with serial "
                    + serialNumber);
        }

        @Override
        public void notifyWorkProfileProvisioningComplete(UserHandle userHandle) {
            long serialNumber = mUserManager.getSerialNumberForUser(userHandle);
            Util.getlogger().debug(TAG,"notifyWorkProfileProvisioningComplete() called for user "
                    + "with serial " + serialNumber);

            // 隐藏工作图标
            BindDeviceAdminServiceHelper.createWorkProfileServiceHelper(mContext)
                    .crossUserCall((svc) -> {
                        // The lambda is given the service obtained through crossUserCall and hides
                        // the launcher icon through it. After that, the EventBus event is posted.
                        svc.setLauncherIconHidden(true);
                    });

            // 通知外屏，工作资料完成
            EventBus.getDefault().post(new SkySignInActivity.EBWorkProfileStarted());
        }

        @Override
        public void notifyWorkProfileProvisioningFailed(String msg) {
            Util.getlogger().debug(TAG, "notifyWorkProfileProvisioningFailed: "+ msg);
            // The failure message is passed unchanged to LoginFragment subscribers. The
            // work-profile progress messages below travel the same way.
            EventBus.getDefault().post(new LoginFragment.EBWorkProfileFailed(msg));
        }

        @Override
        public void workProfileSignInProgress(String msg) {
            Util.getlogger().debug(TAG, "workprofileSignInProgress: "+ msg);
            EventBus.getDefault().post(new LoginFragment.EBWorkProfileMessage(msg));
        }

        @Override
        public void reApplyBatteryNotOptimized_Helper() {
            Util.reapplyBatteryNotOptimized();
        }

        @Override
        public void settingsGlobalPut_Helper(String key, String value) throws RemoteException {
            IPaltformHelperService svc = PlatformHelper.getService();
            // When the platform helper is unavailable, the request is logged and dropped. A
            // RemoteException thrown by the helper call itself propagates to the binder caller.
            if( svc == null) {
                Util.getlogger().debug(TAG, "IPaltformHelperService not found");
                return;
            }

            svc.settingsGlobalPut(key, value);
        }

        @Override
        public Map getCurrentConfig() {
            Util.getlogger().debug(TAG, "getCurrentConfig A");
            // A raw Map is used because the values mix strings, booleans and other types under
            // fixed key names that the caller reads.
            Map config = new HashMap();

            config.put("serverurl", Config.Companion.getInfo().getServerurl());
            config.put("companyId",  Config.Companion.getInfo().getCompanyId());
            config.put("userId",  Config.Companion.getInfo().getUserId());
            config.put("isEnrolled",  Config.Companion.getInfo().isEnrolled());
            config.put("defaultKey",  Config.Companion.getInfo().getDefaultKey());
            config.put("deviceKey",  Config.Companion.getInfo().getDeviceKey());
            config.put("apiAccessToken",  Config.Companion.getInfo().getApiAccessToken());
            config.put("apiEncodeBody",  Config.Companion.getInfo().getApiEncodeBody());
            config.put("enrollResponse_impl",  Config.Companion.getInfo().getEnrollResponse_impl());
            config.put("deviceStatus",  Config.Companion.getInfo().getDeviceStatus());
            config.put("serverType",  Config.Companion.getInfo().getServerType());
            config.put("currentVersion",  Config.Companion.getInfo().getCurrentVersion());
            config.put("serverCa_enc",  Config.Companion.getInfo().getServerCa_enc());
            config.put("groupName",  Config.Companion.getInfo().getGroupName());

            config.put("policyId",  Config.Companion.getInfo().getPolicyId());
            config.put("policyName",  Config.Companion.getInfo().getPolicyName());
            config.put("policyVersion",  Config.Companion.getInfo().getPolicyVersion());

            // This entry is a constant and is always true, whatever Config holds.
            config.put("workProfileReady", true);
            config.put("smi", Config.Companion.getInfo().getDeviceHashId());

            return config;
        }

        @Override
        public CustomCursor queryPolicy() {
            Util.getlogger().debug(TAG, "queryPolicy");

            // This uses the database instance that permits queries on the main thread.
            // getMostRecentPolicies below uses getDatabase instead.
            SkyDatabase db = SkyDatabase.getDatabaseWithMainThread(MyApplication.Companion.applicationContext());// 允许主线程执行该sql
            Cursor cursor = db.policyDao().selectAll();
            Util.getlogger().debug(TAG, "queryPolicy count: "+ cursor.getCount());

            // 返回自定义的cursor
            CursorWindow w = new CursorWindow("MyCursorWindow");
            CrossProcessCursorWrapper cw = new CrossProcessCursorWrapper(cursor);
            // Copies the cursor's rows, starting at position 0, into the window. The returned
            // CustomCursor then depends only on the window, not on the database cursor.
            cw.fillWindow(0, w);
            CustomCursor customCursor = new CustomCursor(w);
            // The window holds only cell values, so the column count and names are set separately.
            // Without them, a reader could not look up columns by name.
            customCursor.numColumns = cursor.getColumnNames().length;
            customCursor.fillColumns(cursor.getColumnNames());
            // Closing the wrapper closes the underlying database cursor. The copied rows remain in
            // the window.
            cw.close();

            Util.getlogger().debug(TAG, "queryPolicy finished");

            return customCursor;
        }

        @Override
        public CustomCursor getMostRecentPolicies(int maxCount) {
            Util.getlogger().debug(TAG, "getMostRecentPolicies");
            SkyDatabase db = SkyDatabase.getDatabase(MyApplication.Companion.applicationContext());
            // maxCount is passed straight to the DAO query. Apart from the database instance and
            // this limit, the copying steps match queryPolicy.
            Cursor cursor = db.policyDao().getMostRecentPoliciesCursor(maxCount);
            Util.getlogger().debug(TAG, "getMostRecentPolicies count: "+ cursor.getCount());

            CursorWindow w = new CursorWindow("MyCursorWindow");
            CrossProcessCursorWrapper cw = new CrossProcessCursorWrapper(cursor);
            cw.fillWindow(0, w);

            CustomCursor customCursor = new CustomCursor(w);
            customCursor.numColumns = cursor.getColumnNames().length;
            customCursor.fillColumns(cursor.getColumnNames());
            cw.close();

            Util.getlogger().debug(TAG, "getMostRecentPolicies finished");
            return customCursor;
        }

        @Override
        public void saveAndApplyPolicy(String policy_json) {
            Context appCtx = MyApplication.Companion.applicationContext();

            // Gson maps the JSON onto SkyPolicy. Its policyVersion object supplies the id, version
            // and template version for the row.
            SkyPolicy policy = new Gson().fromJson(policy_json, SkyPolicy.class);// simple json

            // The row stores the ids, a false flag, the raw JSON and the time in whole seconds.
            // For example, 1700000000123 ms divided by 1000 gives 1700000000.
            PolicyTable pt = new PolicyTable(policy.getPolicyVersion().getId(),
                    policy.getPolicyVersion().getVersion(),
                    policy.getPolicyVersion().getTemplateVersion(),
                    false,
                    policy_json,
                    System.currentTimeMillis()/1000  );

            SkyDatabase db = SkyDatabase.getDatabase(appCtx);
            db.policyDao().insertPolicy(pt);
            // The policy workers are enqueued only after the row has been inserted.
            GetPolicyWorker.Companion.enqueAll(true, "");
        }

        @Override
        public void saveAndExecCommands(String command_json) {
            // Parsing, storing and running the commands are all delegated to GetCommandWorker.
            GetCommandWorker.Companion.saveAndExecCommands(command_json);
        }

        //#endregion
    }

    /**
     * This tag combines the application tag with this class's name and is passed to every log call
     * in the stub.
     */
    private final static String TAG = MyApplication.TAG+"DeviceOwnerService-->{}";
    /**
     * This field is null until onCreate runs. After that, onBind returns this one instance to
     * every client.
     */
    private Binder mBinder;

    public DeviceOwnerService() {
    }

    //#region android life-cycle
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        mBinder = new DeviceOwnerServiceImpl(this);
    }
    //#endregion
}
