/*
 * Exposes device-management operations to other apps through a bound AIDL service: a client binds,
 * receives a single shared stub, and calls its methods across processes. Settings, radio, SIM,
 * Wi-Fi calling and preferred-APN calls are passed to the platform helper service from
 * PlatformHelper.getService(). Override-APN, suspension, install, launcher and work-profile calls
 * go to worker companions and Util, and echo a text line to the caller's callback. Policy and
 * proxy calls read the newest stored policy row from the Room database. The "xcmdm_api_proxy"
 * global setting is shared state: restoring the policy proxy writes "0", and setting a proxy from
 * the API writes "1".
 */
package zenvilor.com.skymdm;

import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.telephony.data.ApnSetting;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;

import zenvilor.com.skymdm.common.PlatformHelper;
import zenvilor.com.skymdm.common.Util;
import zenvilor.com.skymdm.db.PolicyTable;
import zenvilor.com.skymdm.db.SkyDatabase;
import zenvilor.com.skymdm.skyserver.PolicyModels;
import zenvilor.com.skymdm.skyserver.command.cmdRemoteLock;
import zenvilor.com.skymdm.skyserver.workers.AppInstallerWorker;
import zenvilor.com.skymdm.skyserver.workers.AppUninstallerWorker;
import zenvilor.com.skymdm.skyserver.workers.ApplyPolicyWorker;

public class SkyClientApiService extends Service {
    /**
     * Ends in a "{}" placeholder, and every debug call passes the message as its argument, so
     * slf4j fills it in. For example, debug(TAG, "onBind x") logs the application prefix followed
     * by "SkyClientApiService-->onBind x". Error logs skip TAG and print only the exception
     * message.
     */
    private final String TAG = MyApplication.TAG + "SkyClientApiService-->{}";

    /**
     * Android creates services through a public no-argument constructor, so this one must stay.
     * Setup belongs in lifecycle callbacks, not here.
     */
    public SkyClientApiService() {
    }

    // The calling package is currently not verified.
    private void checkBindPackageName() {
    }

    /**
     * Created once with the service and returned for every bind, so all clients share this
     * instance. Binder calls run on binder pool threads, so methods may run at the same time for
     * different callers.
     */
    private final ISkyClientApiService.Stub remoteBinder =
            new ISkyClientApiService.Stub() {

                // The key gets a "_do" suffix when this app is device owner, so device-owner and
                // non-owner modes keep separate lists.
                @Override
                public String[] getAppWhitelist() {
                    checkBindPackageName();
                    Context context = MyApplication.Companion.applicationContext();
                    String key = null;
                    if (Util.isDeviceOwner(context))
                        key = "xcmdm_InstallableWhitelistApps" + "_do";
                    else
                        key = "xcmdm_InstallableWhitelistApps";
                    // Read directly through the content resolver, not through the helper service
                    // used for writes below.
                    String value = Settings.Global.getString(context.getContentResolver(),
                            key);
                    // An unset key is treated as empty, so the caller gets an array holding a
                    // single empty entry instead of null.
                    if (value == null) {
                        value = "";
                    }
                    Logger log = Util.getlogger();
                    log.debug(TAG, "getAppWhitelist " + Util.getCurrentUserInfo() + ": " + value);

                    // Entries are separated by ';'. Trailing empty entries are dropped by
                    // String.split, so "a;b;" gives ["a", "b"].
                    return value.split(";");
                }

                // Forwards the write to the helper service. If the helper is unavailable, nothing
                // is written. A RemoteException is logged and not rethrown, so the caller cannot
                // tell whether the write took place.
                @Override
                public void settingsGlobalPut(String key, String value) {
                    try {
                        IPaltformHelperService svr = PlatformHelper.getService();
                        if (svr != null) {
                            svr.settingsGlobalPut(key, value);
                        }
                    } catch (RemoteException e) {
                        Util.getlogger().error(e.getMessage(), e);
                    }
                    // Runs on every path, including when no helper was found or the call threw.
                    Util.getlogger().debug(TAG, "settingsGlobalPut OK");
                }

                // Returns null when the helper is unavailable or the remote call fails, and also
                // when the helper itself returns null.
                @Override
                public String settingsGlobalGet(String key) {
                    checkBindPackageName();
                    String ret = null;
                    try {
                        IPaltformHelperService svr = PlatformHelper.getService();
                        if (svr != null) {
                            ret = svr.settingsGlobalGet(key);
                        }
                    } catch (RemoteException e) {
                        Util.getlogger().error(e.getMessage(), e);
                    }
                    Util.getlogger().debug(TAG, String.format("settingsGlobalGet %s, result: %s", key, ret));
                    return ret;
                }


                // Same pattern as settingsGlobalPut, applied to the system settings table through
                // the helper.
                @Override
                public void settingsSystemPut(String key, String value) {
                    try {
                        IPaltformHelperService svr = PlatformHelper.getService();
                        if (svr != null) {
                            svr.settingsSystemPut(key, value);
                        }
                    } catch (RemoteException e) {
                        Util.getlogger().error(e.getMessage(), e);
                    }
                    Util.getlogger().debug(TAG, "settingsSystemPut OK");
                }

                // Same contract as settingsGlobalGet for the system table: null means unavailable,
                // failed or unset.
                @Override
                public String settingsSystemGet(String key) {
                    String ret = null;
                    try {
                        IPaltformHelperService svr = PlatformHelper.getService();
                        if (svr != null) {
                            ret = svr.settingsSystemGet(key);
                        }
                    } catch (RemoteException e) {
                        Util.getlogger().error(e.getMessage(), e);
                    }
                    Util.getlogger().debug(TAG, String.format("settingsSystemGet %s, result: %s", key, ret));
                    return ret;
                }


                // Same pattern as settingsGlobalPut, applied to the secure settings table.
                @Override
                public void settingsSecurePut(String key, String value) {
                    try {
                        IPaltformHelperService svr = PlatformHelper.getService();
                        if (svr != null) {
                            svr.settingsSecurePut(key, value);
                        }
                    } catch (RemoteException e) {
                        Util.getlogger().error(e.getMessage(), e);
                    }
                    Util.getlogger().debug(TAG, "settingsSecurePut OK");
                }

                // Same contract as settingsGlobalGet for the secure table.
                @Override
                public String settingsSecureGet(String key) {
                    String ret = null;
                    try {
                        IPaltformHelperService svr = PlatformHelper.getService();
                        if (svr != null) {
                            ret = svr.settingsSecureGet(key);
                        }
                    } catch (RemoteException e) {
                        Util.getlogger().error(e.getMessage(), e);
                    }
                    Util.getlogger().debug(TAG, String.format("settingsSecureGet %s, result: %s", key, ret));
                    return ret;
                }

                // Returns the raw JSON params of the newest policy row, or "" when no policy is
                // stored. The JSON is parsed only to log its name and version.
                @Override
                public String getCurrentPolicy() {
                    checkBindPackageName();
                    String json = "";
                    Util.getlogger().debug(TAG, "getCurrentPolicy");
                    Context ctx = MyApplication.Companion.applicationContext();
                    SkyDatabase appDb = SkyDatabase.getDatabase(ctx);
                    // Passing 1 asks the DAO for just the newest policy.
                    List<PolicyTable> policies = appDb.policyDao().getMostRecentPolicies(1);
                    if (policies.size() <= 0)
                        return json;
                    // Captured before parsing, so the JSON is returned even if parsing or logging
                    // fails.
                    json = policies.get(0).params;
                    // Any parse failure is caught and logged, including a null pointer from a
                    // missing policyVersion. This stops it from reaching the binder caller.
                    try {
                        Gson gson = new Gson();
                        PolicyModels.SkyPolicy policy = gson.fromJson(json, PolicyModels.SkyPolicy.class);

                        Util.getlogger().debug(TAG,"getCurrentPolicy: "+policy.getPolicyVersion().getName()+
                                " : "+ policy.getPolicyVersion().getVersion());

                    } catch (Exception e) {
                        Util.getlogger().error(e.getMessage(), e);
                    }
                    // Reached after a parse failure too, so the caller gets the stored text
                    // unchanged.
                    return json;
                }

                // Reapplies the recommended global proxy from the newest stored policy. When no
                // policy or no proxy section is found, it applies null, which clears the proxy. It
                // then marks the proxy as policy-controlled.
                @Override
                public void restoreDefaultRecommendedGlobalProxy(){
                    checkBindPackageName();
                    Util.getlogger().debug(TAG,"restoreDefaultRecommendedGlobalProxy");
                    Context ctx = MyApplication.Companion.applicationContext();
                    android.net.ProxyInfo proxyInfo = null;

                    ComponentName componentName = DeviceAdminReceiver.getComponentName(ctx);
                    DevicePolicyManager dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);

                    // The DevicePolicyManager proxy call is only made when this app is device
                    // owner. Otherwise the method returns early and leaves both the proxy and the
                    // "xcmdm_api_proxy" flag untouched.
                    if(!Util.isDeviceOwner(ctx)){
                        Util.getlogger().debug(TAG,"not DO ... quit.");
                        // not DO, quit this mode.
                        return;
                    }

                    // Unlike getCurrentPolicy, nothing below is wrapped in a try. A malformed
                    // policy, or a missing android, deviceOwner or system section, throws out of
                    // this call before the proxy is changed.
                    SkyDatabase appDb = SkyDatabase.getDatabase(ctx);
                    List<PolicyTable> policies = appDb.policyDao().getMostRecentPolicies(1);
                    if (policies.size() > 0) {

                        String json = policies.get(0).params;
                        Gson gson = new Gson();
                        PolicyModels.SkyPolicy policy = gson.fromJson(json, PolicyModels.SkyPolicy.class);

                        // recommendedGlobalProxy and its proxyInfo may be absent; both cases fall
                        // through with proxyInfo still null.
                        PolicyModels.RecommendedGlobalProxy rgp = policy.getAndroid().getDeviceOwner().getSystem().getRecommendedGlobalProxy();
                        if (rgp != null && rgp.getProxyInfo() != null) {
                            PolicyModels.ProxyInfo policyProxyInfo = rgp.getProxyInfo();
                            // A PAC URL takes priority. The direct proxy is only read when no PAC
                            // URL is set.
                            if (policyProxyInfo.getPacProxy() != null) {
                                Util.getlogger().debug(TAG,"policy proxy is pac proxy");
                                proxyInfo = android.net.ProxyInfo.buildPacProxy(Uri.parse(policyProxyInfo.getPacProxy()));
                            } else if (policyProxyInfo.getDirectProxy() != null) {
                                // If the policy has neither a PAC nor a direct proxy, proxyInfo
                                // stays null and the proxy is cleared.
                                PolicyModels.DirectProxy dp = policyProxyInfo.getDirectProxy();
                                // Chooses the buildDirectProxy overload with or without an
                                // exclusion list, depending on whether one is present.
                                if (dp.getExclList() == null) {
                                    Util.getlogger().debug(TAG,"policy proxy is direct proxy without exclude list");
                                    proxyInfo = android.net.ProxyInfo.buildDirectProxy(dp.getHost(), dp.getPort());
                                } else {
                                    Util.getlogger().debug(TAG,"policy proxy is direct proxy with exclude list");
                                    proxyInfo = android.net.ProxyInfo.buildDirectProxy(dp.getHost(), dp.getPort(), dp.getExclList());
                                }
                            }
                        }else{
                            Util.getlogger().debug(TAG,"policy proxy is null");
                        }


                    }// else proxyInfo is null ... 清除代理设置 !

                    // Runs for every device-owner path, so a null proxyInfo removes any proxy set
                    // earlier through setRecommendedGlobalProxy.
                    dpm.setRecommendedGlobalProxy(componentName, proxyInfo);

                    // "0" records that the proxy now follows the policy; setRecommendedGlobalProxy
                    // writes "1". The flag is only written when the helper service is available.
                    try {
                        IPaltformHelperService svr = PlatformHelper.getService();
                        if (svr != null) {
                            svr.settingsGlobalPut("xcmdm_api_proxy", "0");
                        }
                    } catch (RemoteException e) {
                        Util.getlogger().error(e.getMessage(), e);
                    }
                }

                // Applies the caller's proxy as given; null clears it. There is no device-owner
                // check here, and DevicePolicyManager throws a SecurityException when the app is
                // not device owner. In that case the flag below is not written.
                @Override
                public void setRecommendedGlobalProxy(android.net.ProxyInfo proxyInfo) {
                    checkBindPackageName();
                    Util.getlogger().debug(TAG, "setRecommendedGlobalProxy");
                    Context ctx = MyApplication.Companion.applicationContext();
                    ComponentName componentName = DeviceAdminReceiver.getComponentName(ctx);
                    DevicePolicyManager dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
                    dpm.setRecommendedGlobalProxy(componentName, proxyInfo);

                    // "1" marks the proxy as set through this API, until
                    // restoreDefaultRecommendedGlobalProxy writes "0".
                    try {
                        IPaltformHelperService svr = PlatformHelper.getService();
                        if (svr != null) {
                            svr.settingsGlobalPut("xcmdm_api_proxy", "1");
                        }
                    } catch (RemoteException e) {
                        Util.getlogger().error(e.getMessage(), e);
                    }
                }

                // The APN methods follow one order: send a message to the caller's callback, log
                // it, then delegate to the ApplyPolicyWorker companion. A null callback, or a
                // RemoteException from it, ends the call before the worker runs.
                @Override
                public int addOverrideApn(final ApnSetting apnConfig,
                                          final ISkyClientApiServiceCallback cb) throws RemoteException {
                    checkBindPackageName();
                    cb.handleMsg("addOverrideApn apnConfig= " + apnConfig);
                    Util.getlogger().debug(TAG, "addOverrideApn apnConfig= " + apnConfig);
                    // The int result comes from the worker unchanged.
                    return ApplyPolicyWorker.Companion.addOverrideApn(apnConfig);
                }

                // The worker is queried twice, once for the log and once for the return value, so
                // the two lists can differ if the APNs change between the calls.
                @Override
                public List<ApnSetting> getOverrideApns(final ISkyClientApiServiceCallback cb) throws RemoteException {
                    checkBindPackageName();
                    cb.handleMsg("getOverrideApns");
                    Util.getlogger().debug(TAG, "getOverrideApns\n" + ApplyPolicyWorker.Companion.getOverrideApns());
                    return ApplyPolicyWorker.Companion.getOverrideApns();
                }

                // Returns the worker's boolean for the given id without any check here.
                @Override
                public boolean removeOverrideApn(int apnId,
                                                 final ISkyClientApiServiceCallback cb) throws RemoteException {
                    checkBindPackageName();
                    cb.handleMsg("removeOverrideApn apnId= " + apnId);
                    Util.getlogger().debug(TAG, "removeOverrideApn apnId= " + apnId);
                    return ApplyPolicyWorker.Companion.removeOverrideApn(apnId);

                }

                // Turns the override APNs on or off through the worker; nothing is reported back
                // except the callback echo.
                @Override
                public void setOverrideApnsEnabled(boolean enabled,
                                                   final ISkyClientApiServiceCallback cb) throws RemoteException {
                    checkBindPackageName();
                    cb.handleMsg("setOverrideApnsEnabled= " + enabled);
                    Util.getlogger().debug(TAG, "setOverrideApnsEnabled= " + enabled);
                    ApplyPolicyWorker.Companion.setOverrideApnsEnabled(enabled);
                }

                // Reads the worker's current override-APN state after echoing the request to the
                // callback.
                @Override
                public boolean isOverrideApnEnabled(final ISkyClientApiServiceCallback cb) throws RemoteException {
                    checkBindPackageName();
                    cb.handleMsg("isOverrideApnEnabled");
                    Util.getlogger().debug(TAG, "isOverrideApnEnabled");
                    return ApplyPolicyWorker.Companion.isOverrideApnEnabled();
                }

                // Passes both the id and the new settings to the worker, and returns its boolean.
                @Override
                public boolean updateOverrideApn(int apnId, final ApnSetting apnConfig,
                                                 final ISkyClientApiServiceCallback cb) throws RemoteException {
                    checkBindPackageName();
                    cb.handleMsg("updateOverrideApn apnId= " + apnId + " apnConfig= " + apnConfig);
                    Util.getlogger().debug(TAG, "updateOverrideApn apnId= " + apnId + " apnConfig= " + apnConfig);
                    return ApplyPolicyWorker.Companion.updateOverrideApn(apnId, apnConfig);

                }

                // Toggles the worker's custom APN API flag; isCustomApnApiEnabled reads the same
                // flag back.
                @Override
                public void setCustomApnApiEnabled(boolean enabled,
                                                   final ISkyClientApiServiceCallback cb) throws RemoteException {
                    checkBindPackageName();
                    cb.handleMsg("setCustomApnApiEnabled= " + enabled);
                    Util.getlogger().debug(TAG, "setCustomApnApiEnabled= " + enabled);
                    ApplyPolicyWorker.Companion.setCustomApnApiEnabled(enabled);

                }

                // Returns the flag set by setCustomApnApiEnabled, as reported by the worker.
                @Override
                public boolean isCustomApnApiEnabled(final ISkyClientApiServiceCallback cb) throws RemoteException {
                    checkBindPackageName();
                    cb.handleMsg("isCustomApnApiEnabled");
                    Util.getlogger().debug(TAG, "isCustomApnApiEnabled");
                    return ApplyPolicyWorker.Companion.isCustomApnApiEnabled();
                }

                // A new cmdRemoteLock is made for each call, so no state is kept between calls.
                // The password itself is never logged, only the returned result string.
                @Override
                public String resetPassword(String password) {
                    Util.getlogger().debug(TAG, String.format("resetPassword begin"));

                    cmdRemoteLock cmd = new cmdRemoteLock();
                    String result = cmd.apiResetPassword(password);

                    Util.getlogger().debug(TAG, String.format("resetPassword result: " + result));

                    return result;
                }

                // Same per-call cmdRemoteLock pattern as resetPassword; the result string is
                // passed back unchanged.
                @Override
                public String askChangePassword() {
                    Util.getlogger().debug(TAG, String.format("askChangePassword begin"));

                    cmdRemoteLock cmd = new cmdRemoteLock();
                    String result = cmd.apiAskChangePassword();

                    Util.getlogger().debug(TAG, String.format("askChangePassword result: " + result));

                    return result;
                }

                // Suspends one list and unsuspends another in a single call. Both lists are logged
                // and echoed before Util does the work, and Util's String[] result is returned.
                @Override
                public String[] setPackagesSuspended2(final String[] suspendPackageNames, String[] unsuspendPackageNames,
                                                      final ISkyClientApiServiceCallback cb) throws RemoteException {
                    checkBindPackageName();
                    cb.handleMsg("setPackagesSuspended2 " + Arrays.toString(suspendPackageNames) + Arrays.toString(unsuspendPackageNames));
                    Util.getlogger().debug(TAG, "setPackagesSuspended2 " + Arrays.toString(suspendPackageNames) + Arrays.toString(unsuspendPackageNames));

                    return Util.setPackagesSuspended2(suspendPackageNames, unsuspendPackageNames);
                }

                // Always returns null without touching any package; the callback only receives the
                // not-supported message.
                @Override
                public String[] setPackagesSuspended(final String[] packageNames, boolean suspended,
                                                     final ISkyClientApiServiceCallback cb) throws RemoteException {
                    checkBindPackageName();
                    cb.handleMsg("setPackagesSuspended not supported");
                    Util.getlogger().debug(TAG, "setPackagesSuspended not supported");
                    return null;
                }

                // Unlike the APN methods, the work runs before the callback echo, so a callback
                // failure is reported after all apps have already been unsuspended.
                @Override
                public void unSuspendedAllApps(final ISkyClientApiServiceCallback cb) throws RemoteException {
                    checkBindPackageName();
                    Util.unSuspendAllApps();
                    cb.handleMsg("unSuspendedAllApps");
                    Util.getlogger().debug(TAG, "unSuspendedAllApps");
                }

                // Returns Util's answer for a single package after echoing the name to the
                // callback.
                @Override
                public boolean isPackageSuspended(final String packageName,
                                                  final ISkyClientApiServiceCallback cb) throws RemoteException {
                    checkBindPackageName();
                    cb.handleMsg("isPackageSuspended " + packageName);
                    Util.getlogger().debug(TAG, "isPackageSuspended " + packageName);
                    return Util.isPackageSuspended(packageName);
                }

                // Both the file path and the package name are echoed and logged. The installer
                // worker's int result is returned as is.
                @Override
                public int installApp(final String packageAbsolutePath, String newPackageName,
                                      final ISkyClientApiServiceCallback cb) throws RemoteException {
                    checkBindPackageName();
                    cb.handleMsg("\ninstallApp path= " + packageAbsolutePath
                            + "\npackageName= " + newPackageName);
                    Util.getlogger().debug(TAG, "\ninstallApp path= " + packageAbsolutePath
                            + "\npackageName= " + newPackageName);
                    return AppInstallerWorker.Companion.installApp(packageAbsolutePath, newPackageName);
                }

                // Returns the uninstaller worker's int result for the named package.
                @Override
                public int uninstallApp(final String packageName,
                                        final ISkyClientApiServiceCallback cb) throws RemoteException {
                    checkBindPackageName();
                    cb.handleMsg("uninstallApp packageName= " + packageName);
                    Util.getlogger().debug(TAG, "uninstallApp packageName= " + packageName);
                    return AppUninstallerWorker.Companion.uninstallApp(packageName);
                }

                // The icon is added before the message is built and sent, so a failing callback
                // does not undo the launcher change.
                @Override
                public void addLauncherIcon(final String packageName, final String packageNameActivity, int type, int screenId, int cellX, int cellY,
                                            final ISkyClientApiServiceCallback cb) throws RemoteException {
                    checkBindPackageName();
                    Util.addLauncherIcon(packageName, packageNameActivity, type, screenId, cellX, cellY);
                    String msg = "launcherAddApp packageName:" + packageName + " packageNameActivity:" + packageNameActivity + " type:" + type
                            + " screenId:" + screenId + " cellX:" + cellX + " cellY:" + cellY;
                    cb.handleMsg(msg);
                    Util.getlogger().debug(TAG, msg);
                }

                // Util.getCurrentUserState is called three times: for the echo, the log and the
                // return. The value returned is from the last call.
                @Override
                public int getCurrentUser(final ISkyClientApiServiceCallback cb) throws RemoteException {
                    checkBindPackageName();
                    cb.handleMsg("getCurrentUserState " + Util.getCurrentUserState());
                    Util.getlogger().debug(TAG, "getCurrentUserState " + Util.getCurrentUserState());
                    return Util.getCurrentUserState();
                }

                // Applies the state first, then echoes it, so the callback only hears about it
                // after the change was made.
                @Override
                public void setWorkProfile(int state,
                                           final ISkyClientApiServiceCallback cb) throws RemoteException {
                    checkBindPackageName();
                    Util.setWorkProfileState(state);
                    cb.handleMsg("setWorkProfile " + state);
                    Util.getlogger().debug(TAG, "setWorkProfile " + state);
                }

                // Like getCurrentUser, this reads the state three times, and the value returned
                // comes from the last read.
                @Override
                public int getWorkProfile(final ISkyClientApiServiceCallback cb) throws RemoteException {
                    checkBindPackageName();
                    cb.handleMsg("getWorkProfile " + Util.getWorkProfileState());
                    Util.getlogger().debug(TAG, "getWorkProfile " + Util.getWorkProfileState());
                    return Util.getWorkProfileState();
                }

                // Passes the layout number through to Util and returns its array unchanged.
                @Override
                public String[] getManagedPlayStoreLayout(int layout,
                                                          final ISkyClientApiServiceCallback cb) throws RemoteException {
                    checkBindPackageName();
                    cb.handleMsg("getManagedPlayStoreLayout " + layout);
                    Util.getlogger().debug(TAG, "getManagedPlayStoreLayout " + layout);
                    return Util.getManagedPlayStoreLayout(layout);
                }

                // Util's statistics are not returned here; the callback only gets the package
                // list. A null list throws when building the message, after Util.appStatistic has
                // already run.
                @Override
                public void getAppStatistic(List<String> packages, long timeStart, long timeEnd,
                                            final ISkyClientApiServiceCallback cb) throws RemoteException {
                    checkBindPackageName();
                    Util.appStatistic(packages, timeStart, timeEnd);
                    cb.handleMsg("getAppStatistic " + packages.toString());
                    Util.getlogger().debug(TAG, "getAppStatistic " + packages.toString());

                }

                // Reads the device-owner list key every time, whether or not the app is device
                // owner, unlike getAppWhitelist.
                @Override
                public String[] getDefaultPackagesSuspended(final ISkyClientApiServiceCallback cb)
                        throws RemoteException {
                    checkBindPackageName();

                    Context ctx = MyApplication.Companion.applicationContext();
                    String key = "xcmdm_defaultSuspendlistApps_do";

                    String value = Settings.Global.getString(ctx.getContentResolver(), key);
                    if (value == null) {
                        value = "";
                    }
                    cb.handleMsg("getDefaultPackagesSuspended: " + value);
                    Util.getlogger().debug(TAG,
                            "getDefaultPackagesSuspended " + Util.getCurrentUserInfo() + ": " + value);

                    // Uses the same ';' format that setDefaultPackagesSuspended writes; an unset
                    // key gives a single empty entry.
                    return value.split(";");
                }

                // Stores the default suspend list and a receiver component name as two global
                // settings through the helper. getDefaultPackagesSuspended reads the list back
                // from the first key.
                @Override
                public void setDefaultPackagesSuspended(String cmpReceiverName, String[] susPackageNames, final ISkyClientApiServiceCallback cb)
                        throws RemoteException {
                    checkBindPackageName();
                    String pkgs = "";
                    cb.handleMsg("setDefaultPackagesSuspended \ncmpReceiverName: "
                            + cmpReceiverName + "\nsusPackageNames: "
                            + Arrays.toString(susPackageNames));
                    // A null or empty array stores an empty list. Otherwise the names are joined,
                    // so ["a", "b"] is stored as "a;b".
                    if (susPackageNames != null && susPackageNames.length > 0) {
                        pkgs = String.join(";", susPackageNames);
                    }
                    Util.getlogger().debug(TAG,
                            "setDefaultPackagesSuspended " + Util.getCurrentUserInfo() + ": " + pkgs);

                    // The two writes run in order, so a RemoteException on the list write skips
                    // the receiver write. With no helper, neither key is written and no error is
                    // raised.
                    try {
                        IPaltformHelperService svr = PlatformHelper.getService();
                        if (svr != null) {
                            svr.settingsGlobalPut("xcmdm_defaultSuspendlistApps_do", pkgs);
                            svr.settingsGlobalPut("xcmdm_dpcBootedCompletedReceiver_do", cmpReceiverName);
                        }
                    } catch (RemoteException e) {
                        Util.getlogger().error(e.getMessage(), e);
                    }

                }


                // The radio and call methods below all follow one pattern: forward to the helper
                // and return its result. When the helper is missing or throws, a fixed default is
                // returned instead. Here that default is false.
                @Override
                public boolean setRadioState(int slotId, boolean state) {
                    boolean result = false;
                    try {
                        IPaltformHelperService svr = PlatformHelper.getService();
                        if (svr != null) {
                            result = svr.setRadioState(slotId, state);
                        }
                    } catch (RemoteException e) {
                        Util.getlogger().error(e.getMessage(), e);
                    }
                    Util.getlogger().debug(TAG,
                            String.format("setRadioState %d, %b, result: %s", slotId, state, result));
                    return result;
                }

                @Override
                public int getRadioState(int slotId) {
                    // -2 is returned unchanged when the helper is unavailable or the call throws,
                    // so callers can't tell those cases from a helper that returns -2.
                    int result = -2;
                    try {
                        IPaltformHelperService svr = PlatformHelper.getService();
                        if (svr != null) {
                            result = svr.getRadioState(slotId);
                        }
                    } catch (RemoteException e) {
                        Util.getlogger().error(e.getMessage(), e);
                    }
                    Util.getlogger().debug(TAG,
                            String.format("getRadioState %d, result: %d", slotId, result));
                    return result;
                }

                // Forwards the APN list state. If no helper is found, it does nothing and gives no
                // error.
                @Override
                public void setApnListState(boolean state) {
                    try {
                        IPaltformHelperService svr = PlatformHelper.getService();
                        if (svr != null) {
                            svr.setApnListState(state);
                        }
                    } catch (RemoteException e) {
                        Util.getlogger().error(e.getMessage(), e);
                    }
                    Util.getlogger().debug(TAG,
                            String.format("setApnListState state: %b", state));
                }

                // Falls back to false when no helper is available, the same value as a real false
                // state.
                @Override
                public boolean getApnListState() {
                    boolean result = false;
                    try {
                        IPaltformHelperService svr = PlatformHelper.getService();
                        if (svr != null) {
                            result = svr.getApnListState();
                        }
                    } catch (RemoteException e) {
                        Util.getlogger().error(e.getMessage(), e);
                    }
                    Util.getlogger().debug(TAG,
                            String.format("getApnListState result: %b", result));
                    return result;
                }

                // Returns false unless the helper is reached and reports success for the slot.
                @Override
                public boolean set4gCallState(int slotId, boolean radioEnable) {
                    boolean result = false;
                    try {
                        IPaltformHelperService svr = PlatformHelper.getService();
                        if (svr != null) {
                            result = svr.set4gCallState(slotId, radioEnable);
                        }
                    } catch (RemoteException e) {
                        Util.getlogger().error(e.getMessage(), e);
                    }
                    Util.getlogger().debug(TAG,
                            String.format("set4gCallState %d, %b, result: %b", slotId, radioEnable, result));
                    return result;
                }

                @Override
                public int get4gCallState(int slotId) {
                    // -1 is the fallback for a missing helper or a failed call.
                    int result = -1;
                    try {
                        IPaltformHelperService svr = PlatformHelper.getService();
                        if (svr != null) {
                            result = svr.get4gCallState(slotId);
                        }
                    } catch (RemoteException e) {
                        Util.getlogger().error(e.getMessage(), e);
                    }
                    Util.getlogger().debug(TAG,
                            String.format("get4gCallState %d, result: %d", slotId, result));
                    return result;
                }

                // Returns false when the helper is missing or the call throws.
                @Override
                public boolean setSimDisplayName(int slotId, String displayName) {
                    boolean result = false;
                    try {
                        IPaltformHelperService svr = PlatformHelper.getService();
                        if (svr != null) {
                            result = svr.setSimDisplayName(slotId, displayName);
                        }
                    } catch (RemoteException e) {
                        Util.getlogger().error(e.getMessage(), e);
                    }
                    Util.getlogger().debug(TAG,
                            String.format("setSimDisplayName %d, %s, result: %s", slotId, displayName, result));
                    return result;
                }

                // Returns null when no helper is available, when the call fails, or when the
                // helper returns null.
                @Override
                public String getSimDisplayName(int slotId) {
                    String result = null;
                    try {
                        IPaltformHelperService svr = PlatformHelper.getService();
                        if (svr != null) {
                            result = svr.getSimDisplayName(slotId);
                        }
                    } catch (RemoteException e) {
                        Util.getlogger().error(e.getMessage(), e);
                    }
                    Util.getlogger().debug(TAG,
                            String.format("getSimDisplayName %d, result: %s", slotId, result));
                    return result;
                }

                // Defaults to false when the helper cannot be reached.
                @Override
                public boolean setWIFICallingState(int slotId, boolean state) {
                    boolean result = false;
                    try {
                        IPaltformHelperService svr = PlatformHelper.getService();
                        if (svr != null) {
                            result = svr.setWIFICallingState(slotId, state);
                        }
                    } catch (RemoteException e) {
                        Util.getlogger().error(e.getMessage(), e);
                    }
                    Util.getlogger().debug(TAG,
                            String.format("setWIFICallingState %d, %b, result: %b", slotId, state, result));
                    return result;
                }


                // Returns -1 when the helper is missing or throws.
                @Override
                public int getWIFICallingState(int slotId) {
                    int result = -1;
                    try {
                        IPaltformHelperService svr = PlatformHelper.getService();
                        if (svr != null) {
                            result = svr.getWIFICallingState(slotId);
                        }
                    } catch (RemoteException e) {
                        Util.getlogger().error(e.getMessage(), e);
                    }
                    Util.getlogger().debug(TAG,
                            String.format("getWIFICallingState %d, result: %d", slotId, result));
                    return result;
                }


                // Returns false when the helper is unavailable.
                @Override
                public boolean setWIFICallingMode(int slotId, int defaultMode) {
                    boolean result = false;
                    try {
                        IPaltformHelperService svr = PlatformHelper.getService();
                        if (svr != null) {
                            result = svr.setWIFICallingMode(slotId, defaultMode);
                        }
                    } catch (RemoteException e) {
                        Util.getlogger().error(e.getMessage(), e);
                    }
                    // Logged under the setWIFICallingState label, so log searches for this call
                    // need that text.
                    Util.getlogger().debug(TAG,
                            String.format("setWIFICallingState %d, %d, result: %b", slotId, defaultMode, result));
                    return result;
                }

                @Override
                public int getWIFICallingMode(int slotId) {
                    int result = -1;
                    try {
                        IPaltformHelperService svr = PlatformHelper.getService();
                        if (svr != null) {
                            result = svr.getWIFICallingMode(slotId);
                        }
                    } catch (RemoteException e) {
                        Util.getlogger().error(e.getMessage(), e);
                    }
                    Util.getlogger().debug(TAG,
                            String.format("getWIFICallingMode %d, result: %d", slotId, result));
                    return result;
                }

                // Keyed by subscription id, not slot index like the methods above; returns false
                // when the helper is missing or throws.
                @Override
                public boolean setDpcPreferredApn(int subId, int apnId) {
                    boolean result = false;
                    try {
                        IPaltformHelperService svr = PlatformHelper.getService();
                        if (svr != null) {
                            result = svr.setDpcPreferredApn(subId, apnId);
                        }
                    } catch (RemoteException e) {
                        Util.getlogger().error(e.getMessage(), e);
                    }
                    Util.getlogger().debug(TAG,
                            String.format("setDpcPreferredApn %d, %d, result: %b", subId, apnId, result));
                    return result;
                }

                // Returns -1 for a missing helper or a failed call, and otherwise the helper's APN
                // id.
                @Override
                public int getDpcPreferredApn(int subId) {
                    int result = -1;
                    try {
                        IPaltformHelperService svr = PlatformHelper.getService();
                        if (svr != null) {
                            result = svr.getDpcPreferredApn(subId);
                        }
                    } catch (RemoteException e) {
                        Util.getlogger().error(e.getMessage(), e);
                    }
                    Util.getlogger().debug(TAG,
                            String.format("getDpcPreferredApn %d, result: %d", subId, result));
                    return result;
                }


            };


    /**
     * Returns the same stub for every intent, so the intent only affects the log line.
     */
    public IBinder onBind(Intent intent) {
        Util.getlogger().debug(TAG, "onBind " + intent);
        return remoteBinder;
    }

    /**
     * Defers to Service.onUnbind, whose default return of false means onRebind is not called for
     * later binds.
     */
    public boolean onUnbind(Intent intent) {
        Util.getlogger().debug(TAG, "onUnbind " + intent);
        return super.onUnbind(intent);
    }

}
