/*
 * Carries calls to a device-owner service across a Binder link. A caller gets an object from
 * Stub.asInterface: either the service itself, when it lives in the same process, or a Proxy. Each
 * Proxy method writes the interface token and its arguments into a pooled Parcel, then sends them
 * under a fixed transaction code. Stub.onTransact checks the token, reads the arguments in the
 * same order, calls the implementation and writes the no-exception marker before any result. Both
 * sides must agree on the descriptor, each code and the exact order and form of every value.
 */
package zenvilor.com.skymdm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.UserHandle;

import java.util.Map;

import zenvilor.com.skymdm.comp.CustomCursor;

/**
 * Binder interface of comp/DeviceOwnerService, which runs as the device owner and is called from
 * the work profile across users (see comp/BindDeviceAdminServiceHelper).
 */
public interface IDeviceOwnerService extends IInterface {

    /**
     * A null handle is sent as a 0 flag with no body and reaches the implementation as null.
     */
    void notifyUserIsUnlocked(UserHandle userHandle) throws RemoteException;

    void workprofileBootCompleted() throws RemoteException;

    void notifyWorkProfileBootCompleted(UserHandle userHandle) throws RemoteException;

    void notifyWorkProfileProvisioningComplete(UserHandle userHandle) throws RemoteException;

    /**
     * The message is sent as a Parcel string, so null is carried and arrives as null.
     */
    void notifyWorkProfileProvisioningFailed(String msg) throws RemoteException;

    void workProfileSignInProgress(String msg) throws RemoteException;

    void reApplyBatteryNotOptimized_Helper() throws RemoteException;

    /**
     * The key and value travel in that order; onTransact reads them back in the same order.
     */
    void settingsGlobalPut_Helper(String key, String value) throws RemoteException;

    /**
     * Raw Map: the proxy rebuilds it with readHashMap and its own class loader, so the values must
     * be types Parcel can write and that loader can find.
     */
    Map getCurrentConfig() throws RemoteException;

    /**
     * May return null; the reply carries a 1 or 0 presence flag before any cursor data.
     */
    CustomCursor queryPolicy() throws RemoteException;

    /**
     * maxCount is sent as a plain int with no range check on either side.
     */
    CustomCursor getMostRecentPolicies(int maxCount) throws RemoteException;

    /**
     * The policy text crosses as one string; what it must contain is up to the implementation.
     */
    void saveAndApplyPolicy(String policy_json) throws RemoteException;

    void saveAndExecCommands(String command_json) throws RemoteException;

    /**
     * Implementations extend Stub. The constructor registers the object under DESCRIPTOR, so
     * asInterface in the same process returns it directly and no parceling takes place.
     */
    abstract class Stub extends Binder implements IDeviceOwnerService {
        /**
         * Written first in every request and checked by enforceInterface on receipt, so a request
         * sent with any other token is refused before any argument is read.
         */
        private static final String DESCRIPTOR = "zenvilor.com.skymdm.IDeviceOwnerService";
        /**
         * Codes 1 to 13 start at FIRST_CALL_TRANSACTION (1) and are shared by Proxy and
         * onTransact; renumbering only one side sends each call to a different method.
         */
        static final int TRANSACTION_notifyUserIsUnlocked = 1;
        static final int TRANSACTION_workprofileBootCompleted = 2;
        static final int TRANSACTION_notifyWorkProfileBootCompleted = 3;
        static final int TRANSACTION_notifyWorkProfileProvisioningComplete = 4;
        static final int TRANSACTION_notifyWorkProfileProvisioningFailed = 5;
        static final int TRANSACTION_workProfileSignInProgress = 6;
        static final int TRANSACTION_reApplyBatteryNotOptimized_Helper = 7;
        static final int TRANSACTION_settingsGlobalPut_Helper = 8;
        static final int TRANSACTION_getCurrentConfig = 9;
        static final int TRANSACTION_queryPolicy = 10;
        static final int TRANSACTION_getMostRecentPolicies = 11;
        static final int TRANSACTION_saveAndApplyPolicy = 12;
        static final int TRANSACTION_saveAndExecCommands = 13;

        /**
         * Client side used when the binder belongs to another process or user. Every call is
         * synchronous (flags 0) and blocks until the service's onTransact returns.
         */
        private static class Proxy implements IDeviceOwnerService {
            /**
             * Public and initially null. When it is set, it receives any call the remote side does
             * not handle; while it is null, a false transact result falls through to
             * readException.
             */
            public static IDeviceOwnerService sDefaultImpl;
            /**
             * The remote binder every transaction goes to; it is fixed at construction.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            /**
             * Returns the remote binder, not this Proxy, so callers can link to its death or
             * compare it.
             */
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public void notifyUserIsUnlocked(UserHandle userHandle) throws RemoteException {
                // Both parcels come from the system pool and go back in finally on every path, so
                // neither may be used after the method returns.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The 1 or 0 flag tells onTransact whether a UserHandle body follows.
                    if (userHandle != null) {
                        _data.writeInt(1);
                        userHandle.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // transact returns false only when the remote does not handle the code. The
                    // call then goes to the default implementation, if one exists. Otherwise
                    // readException rethrows any exception the service side recorded in the reply.
                    if (this.mRemote.transact(Stub.TRANSACTION_notifyUserIsUnlocked, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().notifyUserIsUnlocked(userHandle);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void workprofileBootCompleted() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // No arguments: the request holds only the interface token.
                    if (this.mRemote.transact(Stub.TRANSACTION_workprofileBootCompleted, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().workprofileBootCompleted();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void notifyWorkProfileBootCompleted(UserHandle userHandle) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The same presence flag as in notifyUserIsUnlocked; reading and writing must
                    // stay paired.
                    if (userHandle != null) {
                        _data.writeInt(1);
                        userHandle.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (this.mRemote.transact(Stub.TRANSACTION_notifyWorkProfileBootCompleted, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().notifyWorkProfileBootCompleted(userHandle);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void notifyWorkProfileProvisioningComplete(UserHandle userHandle) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // A null handle sends 0, and the service receives null rather than an empty
                    // handle.
                    if (userHandle != null) {
                        _data.writeInt(1);
                        userHandle.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (this.mRemote.transact(Stub.TRANSACTION_notifyWorkProfileProvisioningComplete, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().notifyWorkProfileProvisioningComplete(userHandle);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void notifyWorkProfileProvisioningFailed(String msg) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Null strings are written and later read back as null.
                    _data.writeString(msg);
                    if (this.mRemote.transact(Stub.TRANSACTION_notifyWorkProfileProvisioningFailed, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().notifyWorkProfileProvisioningFailed(msg);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void workProfileSignInProgress(String msg) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The order is token, then msg; onTransact reads nothing else for this code.
                    _data.writeString(msg);
                    if (this.mRemote.transact(Stub.TRANSACTION_workProfileSignInProgress, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().workProfileSignInProgress(msg);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void reApplyBatteryNotOptimized_Helper() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The outcome of the call is seen only through readException; no value comes
                    // back.
                    if (this.mRemote.transact(Stub.TRANSACTION_reApplyBatteryNotOptimized_Helper, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().reApplyBatteryNotOptimized_Helper();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void settingsGlobalPut_Helper(String key, String value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Key before value; onTransact's two readString calls are evaluated left to
                    // right, so they rebuild the pair in this order.
                    _data.writeString(key);
                    _data.writeString(value);
                    if (this.mRemote.transact(Stub.TRANSACTION_settingsGlobalPut_Helper, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().settingsGlobalPut_Helper(key, value);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Map getCurrentConfig() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The exception is read before the map because the service writes the
                    // no-exception marker first.
                    if (this.mRemote.transact(Stub.TRANSACTION_getCurrentConfig, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        // A null map written by the service comes back as null; otherwise a new
                        // HashMap is built with the Proxy's class loader.
                        return _reply.readHashMap(getClass().getClassLoader());
                    }
                    return Stub.getDefaultImpl().getCurrentConfig();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public CustomCursor queryPolicy() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (this.mRemote.transact(Stub.TRANSACTION_queryPolicy, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        // For example, a flag of 1 means CustomCursor.CREATOR parses the rest of
                        // the reply, and 0 means null with no further data.
                        return _reply.readInt() != 0 ? CustomCursor.CREATOR.createFromParcel(_reply) : null;
                    }
                    return Stub.getDefaultImpl().queryPolicy();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public CustomCursor getMostRecentPolicies(int maxCount) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Written after the token and read by onTransact as the first and only int.
                    _data.writeInt(maxCount);
                    if (this.mRemote.transact(Stub.TRANSACTION_getMostRecentPolicies, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return _reply.readInt() != 0 ? CustomCursor.CREATOR.createFromParcel(_reply) : null;
                    }
                    return Stub.getDefaultImpl().getMostRecentPolicies(maxCount);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void saveAndApplyPolicy(String policy_json) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(policy_json);
                    // As in every Proxy method, a false transact with no default implementation
                    // still calls readException, which finds no exception in the empty reply and
                    // returns.
                    if (this.mRemote.transact(Stub.TRANSACTION_saveAndApplyPolicy, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().saveAndApplyPolicy(policy_json);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void saveAndExecCommands(String command_json) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(command_json);
                    // The command text is sent unchanged; any parsing or running happens in the
                    // service.
                    if (this.mRemote.transact(Stub.TRANSACTION_saveAndExecCommands, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().saveAndExecCommands(command_json);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Returns the fallback that each Proxy method uses when the remote does not handle its
         * code.
         */
        public static IDeviceOwnerService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * A local Stub is its own binder, so handing it out passes this object.
         */
        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * attachInterface records this object and DESCRIPTOR, which queryLocalInterface later
         * matches in asInterface.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder yields null. A binder from this process yields the Stub itself, so calls
         * are direct Java calls. Any other binder is wrapped in a new Proxy that parcels each
         * call.
         */
        public static IDeviceOwnerService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IDeviceOwnerService)) {
                return new Stub.Proxy(obj);
            }
            return (IDeviceOwnerService) iin;
        }

        /**
         * Runs in the service's process on a Binder thread for remote calls, so the implementation
         * must handle calls arriving concurrently. Each case reads arguments in exactly the order
         * its Proxy method wrote them.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers descriptor queries from the other side with this interface's name,
                // without checking a token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_notifyUserIsUnlocked: {
                    // enforceInterface throws if the token does not match DESCRIPTOR, so the
                    // implementation is never called for such a request.
                    data.enforceInterface(DESCRIPTOR);
                    // A 1 flag means a UserHandle follows; 0 passes null.
                    notifyUserIsUnlocked(data.readInt() != 0 ? UserHandle.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_workprofileBootCompleted: {
                    data.enforceInterface(DESCRIPTOR);
                    workprofileBootCompleted();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_notifyWorkProfileBootCompleted: {
                    data.enforceInterface(DESCRIPTOR);
                    notifyWorkProfileBootCompleted(data.readInt() != 0 ? UserHandle.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_notifyWorkProfileProvisioningComplete: {
                    data.enforceInterface(DESCRIPTOR);
                    notifyWorkProfileProvisioningComplete(data.readInt() != 0 ? UserHandle.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_notifyWorkProfileProvisioningFailed: {
                    data.enforceInterface(DESCRIPTOR);
                    notifyWorkProfileProvisioningFailed(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_workProfileSignInProgress: {
                    data.enforceInterface(DESCRIPTOR);
                    workProfileSignInProgress(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_reApplyBatteryNotOptimized_Helper: {
                    data.enforceInterface(DESCRIPTOR);
                    reApplyBatteryNotOptimized_Helper();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_settingsGlobalPut_Helper: {
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the first string read becomes the
                    // key and the second the value.
                    settingsGlobalPut_Helper(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getCurrentConfig: {
                    data.enforceInterface(DESCRIPTOR);
                    // The marker is written before the map so that the Proxy's readException runs
                    // before readHashMap.
                    Map _result = getCurrentConfig();
                    reply.writeNoException();
                    // A null result is written as a null map and reaches the caller as null.
                    reply.writeMap(_result);
                    return true;
                }
                case TRANSACTION_queryPolicy: {
                    data.enforceInterface(DESCRIPTOR);
                    CustomCursor _result = queryPolicy();
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE tells the cursor that it is being written
                        // as a return value; how it uses that hint is up to CustomCursor.
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getMostRecentPolicies: {
                    data.enforceInterface(DESCRIPTOR);
                    // maxCount is read here and passed to the implementation unchanged.
                    CustomCursor _result = getMostRecentPolicies(data.readInt());
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_saveAndApplyPolicy: {
                    data.enforceInterface(DESCRIPTOR);
                    saveAndApplyPolicy(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_saveAndExecCommands: {
                    data.enforceInterface(DESCRIPTOR);
                    // The command string is read as written and handed over; the reply holds only
                    // the no-exception marker.
                    saveAndExecCommands(data.readString());
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Binder.onTransact returns false for codes it does not know, so the Proxy's
                    // transact returns false and its default-implementation fallback applies.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
