package zenvilor.com.skymdm.comp;

import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.UserHandle;

import java.util.List;

import zenvilor.com.skymdm.DeviceAdminReceiver;
import zenvilor.com.skymdm.IDeviceOwnerService;
import zenvilor.com.skymdm.IProfileOwnerService;
import zenvilor.com.skymdm.MyApplication;
import zenvilor.com.skymdm.common.Util;

/**
 * Binds a service of this app in the other user of the device owner / work profile pair
 * (DevicePolicyManager.bindDeviceAdminServiceAsUser), hands the converted interface to the
 * listener, then unbinds. Both sides must be affiliated for the other user to be a bind target.
 */
public class BindDeviceAdminServiceHelper<T> {
    private static final String TAG = MyApplication.TAG + "BindDeviceAdminServiceHelper-->{}";

    private final Context mContext;
    private final DevicePolicyManager mDevicePolicyManager;
    private final Intent mServiceIntent;
    private final ServiceInterfaceConverter<T> mServiceInterfaceConverter;
    private final UserHandle mTargetUser;

    public BindDeviceAdminServiceHelper(Context context, Class<? extends Service> serviceClass,
                                        ServiceInterfaceConverter<T> serviceInterfaceConverter,
                                        UserHandle targetUser) {
        mContext = context.getApplicationContext();
        mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        mServiceIntent = new Intent(mContext, serviceClass);
        mServiceInterfaceConverter = serviceInterfaceConverter;
        mTargetUser = targetUser;
    }

    /**
     * Helper for the device-owner side, used from the work profile. Null when there is no bind
     * target user.
     */
    public static BindDeviceAdminServiceHelper<IDeviceOwnerService> createDeviceOwnerServiceHelper(Context context) {
        UserHandle targetUser = getTargetUser(context);
        if (targetUser == null) {
            return null;
        }
        return new BindDeviceAdminServiceHelper<>(context, DeviceOwnerService.class,
                IDeviceOwnerService.Stub::asInterface, targetUser);
    }

    /**
     * Helper for the work-profile side, used from the device owner. Null when there is no bind
     * target user.
     */
    public static BindDeviceAdminServiceHelper<IProfileOwnerService> createWorkProfileServiceHelper(Context context) {
        UserHandle targetUser = getTargetUser(context);
        if (targetUser == null) {
            return null;
        }
        return new BindDeviceAdminServiceHelper<>(context, ProfileOwnerService.class,
                IProfileOwnerService.Stub::asInterface, targetUser);
    }

    // A device owner and its affiliated work profile each see the other as the only target.
    private static UserHandle getTargetUser(Context context) {
        List<UserHandle> targetUsers = Util.getBindDeviceAdminTargetUsers(context);
        if (targetUsers.isEmpty()) {
            Util.getlogger().debug(TAG, "no bind target user " + Util.getCurrentUserInfo());
            return null;
        }
        return targetUsers.get(0);
    }

    /**
     * Binds the service in the target user; the listener runs on the main thread once it is
     * connected. Returns false when the bind could not be started.
     */
    public boolean crossUserCall(OnServiceConnectedListener<T> listener) {
        ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                Util.getlogger().debug(TAG, "onServiceConnected " + name);
                T service = mServiceInterfaceConverter.convert(binder);
                try {
                    listener.onServiceConnected(service);
                } catch (RemoteException e) {
                    Util.getlogger().error(TAG, "crossUserCall failed", e);
                } finally {
                    mContext.unbindService(this);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Util.getlogger().debug(TAG, "onServiceDisconnected " + name);
            }
        };
        boolean bound = mDevicePolicyManager.bindDeviceAdminServiceAsUser(
                DeviceAdminReceiver.getComponentName(mContext), mServiceIntent, serviceConnection,
                Context.BIND_AUTO_CREATE, mTargetUser);
        Util.getlogger().debug(TAG, "crossUserCall to " + mTargetUser + ", bound: " + bound);
        return bound;
    }
}
