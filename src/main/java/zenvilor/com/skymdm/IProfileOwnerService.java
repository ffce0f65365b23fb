/*
 * Defines a Binder interface for a device-management service and the code that carries its calls
 * across processes. A client gets an instance from Stub.asInterface: inside the service's own
 * process this is the local Stub object, and elsewhere it is a Proxy that writes each call into a
 * Parcel and sends it with a transaction code. On the receiving side, Stub.onTransact uses that
 * code to pick the method, reads the arguments back in the same order and writes a reply. Both
 * sides must agree on the descriptor string, the code for each method and the exact order of every
 * argument.
 */
package zenvilor.com.skymdm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

/**
 * Methods that declare RemoteException pass remote failures back to the caller; the others have
 * their RemoteException wrapped in a RuntimeException by the Proxy.
 */
public interface IProfileOwnerService extends IInterface {

    /**
     * Sent as a one-way call, so the caller never waits for the service or sees its exceptions.
     */
    void setLauncherIconHidden(boolean hidden) throws RemoteException;

    void savePolicyEx(Map policyMap) throws RemoteException;

    /**
     * Returns the long value the service writes into the reply.
     */
    long insertPolicy(int policyId,int policyVersion,int templateVersion,boolean isApplied, String policyJson, long createdTime);

    void enqueCheckDeviceStatusWorker(boolean periodic, long initialDelay,String tag) throws RemoteException;

    void saveCommandEx(Map commandMap) throws RemoteException;

    void saveCommand(String commandJson);

    void applyWorkPolicy(String[] pkgNames);

    void suspendWorkProfileApps(boolean isSuspend) throws RemoteException;

    /**
     * Service implementations subclass this and supply the interface methods; onTransact then
     * calls them with arguments decoded from incoming parcels.
     */
    abstract class Stub extends Binder implements IProfileOwnerService {
        /**
         * Written as the interface token on every outgoing call and checked by enforceInterface on
         * every incoming one, so both sides must use the same string.
         */
        private static final String DESCRIPTOR = "zenvilor.com.skymdm.IProfileOwnerService";
        /**
         * These codes are not consecutive; the Proxy and onTransact must map the same number to
         * the same method, for example 41 to enqueCheckDeviceStatusWorker.
         */
        static final int TRANSACTION_applyWorkPolicy = 11;
        static final int TRANSACTION_enqueCheckDeviceStatusWorker = 41;
        static final int TRANSACTION_insertPolicy = 9;
        static final int TRANSACTION_saveCommand = 16;
        static final int TRANSACTION_saveCommandEx = 21;
        static final int TRANSACTION_savePolicyEx = 26;
        static final int TRANSACTION_setLauncherIconHidden = 6;
        static final int TRANSACTION_suspendWorkProfileApps = 61;
        static final int TRANSACTION_wipeData = 31;

        private static class Proxy implements IProfileOwnerService {
            /**
             * When a transaction reports that it was not handled and this is non-null, the Proxy
             * forwards the call to it instead.
             */
            public static  IProfileOwnerService sDefaultImpl;
            /**
             * Binder for the remote service; every call is sent through it.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }


            public void enqueCheckDeviceStatusWorker(boolean periodic, long initialDelay,String tag) throws RemoteException {
                // Parcels come from a shared pool and go back in the finally block, even when the
                // call throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // Must be written first, because the receiver checks it before it reads any
                    // argument.
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Booleans travel as an int, where 1 means true; the receiver treats any
                    // nonzero value as true.
                    _data.writeInt(periodic?1:0);
                    _data.writeLong(initialDelay);
                    _data.writeString(tag);
                    // If transact returns true, or there is no default implementation, the reply
                    // is read; the default implementation is used only when transact returns false
                    // and one is set.
                    if (this.mRemote.transact(Stub.TRANSACTION_enqueCheckDeviceStatusWorker, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        // Rethrows an exception that the service recorded in the reply, so a
                        // failure on the remote side reaches this caller.
                        _reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().enqueCheckDeviceStatusWorker(periodic, initialDelay, tag);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void saveCommandEx(Map commandMap) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The map is sent with writeMap, and the service reads it back as a HashMap.
                    _data.writeMap(commandMap);
                    if (this.mRemote.transact(Stub.TRANSACTION_saveCommandEx, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().saveCommandEx(commandMap);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void savePolicyEx(Map policyMap) throws RemoteException {

                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeMap(policyMap);
                    if (this.mRemote.transact(Stub.TRANSACTION_savePolicyEx, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().savePolicyEx(policyMap);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setLauncherIconHidden(boolean isHidden) throws RemoteException {
                // Only a data parcel is needed, because a one-way transaction (flag 1) returns no
                // reply.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeInt(isHidden ?1:0);
                    // one-way call: no reply parcel
                    if (this.mRemote.transact(TRANSACTION_setLauncherIconHidden, data, null, 1) || Stub.getDefaultImpl() == null) {
                        return;
                    }
                    Stub.getDefaultImpl().setLauncherIconHidden(isHidden);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void suspendWorkProfileApps(boolean isSuspend) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(isSuspend?1:0);
                    if (this.mRemote.transact(Stub.TRANSACTION_suspendWorkProfileApps, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().suspendWorkProfileApps(isSuspend);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public long insertPolicy(int policyId,int policyVersion,int templateVersion,boolean isApplied, String policyJson, long createdTime) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(policyId);
                    _data.writeInt(policyVersion);
                    _data.writeInt(templateVersion);
                    _data.writeInt(isApplied?1:0);
                    _data.writeString(policyJson);
                    _data.writeLong(createdTime);
                    // The reply holds the exception status first and then the result, so
                    // readException must run before readLong.
                    if (this.mRemote.transact(Stub.TRANSACTION_insertPolicy, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return _reply.readLong();
                    }
                    return Stub.getDefaultImpl().insertPolicy(policyId, policyVersion, templateVersion, isApplied, policyJson, createdTime);
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void saveCommand(String commandJson) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(commandJson);
                    if (this.mRemote.transact(Stub.TRANSACTION_saveCommand, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().saveCommand(commandJson);
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void applyWorkPolicy(String[] pkgNames) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // A null array is written as a length of -1 and comes back as null from
                    // createStringArray on the service side.
                    _data.writeStringArray(pkgNames);
                    if (this.mRemote.transact(Stub.TRANSACTION_applyWorkPolicy, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().applyWorkPolicy(pkgNames);
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sends the flags and then the reason under code 31, and onTransact reads them in that
             * order.
             */
            @Override
            public void wipeData(int flags, String reason) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(flags);
                    _data.writeString(reason);
                    if (this.mRemote.transact(Stub.TRANSACTION_wipeData, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().wipeData(flags, reason);
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Shares the Proxy's static field, so every Proxy instance uses the same fallback.
         */
        public static IProfileOwnerService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Attaching the descriptor lets queryLocalInterface find this object when a client is in
         * the same process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object when the binder lives in this process,
         * and otherwise a Proxy that parcels each call.
         */
        public static IProfileOwnerService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local interface that does not implement IProfileOwnerService is handled like a
            // remote binder and wrapped in a Proxy.
            if (iin == null || !(iin instanceof IProfileOwnerService)) {
                return new Stub.Proxy(obj);
            }
            return (IProfileOwnerService) iin;
        }

        /**
         * Returns true when the code matches one of this interface's methods; any other code is
         * passed to Binder's default handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Always false; it stands for the boolean value chosen when the received int is zero.
            boolean _arg0 = false;

            switch (code) {
                // The Binder framework uses this code to ask for the interface name, so the reply
                // is just the descriptor.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_insertPolicy:
                    // Throws if the caller's token does not match DESCRIPTOR, before any argument
                    // is read.
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments from left to right, so the reads match the Proxy's
                    // write order: three ints, the boolean int, the string, then the long.
                    long result = insertPolicy(data.readInt(),data.readInt(), data.readInt(),data.readInt()!=0,data.readString(),data.readLong());
                    // The status goes first so that the Proxy's readException finds it before it
                    // reads the long result.
                    reply.writeNoException();
                    reply.writeLong(result);
                    return true;
                case TRANSACTION_applyWorkPolicy:
                    data.enforceInterface(DESCRIPTOR);
                    applyWorkPolicy(data.createStringArray());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_enqueCheckDeviceStatusWorker:
                    data.enforceInterface(DESCRIPTOR);
                    enqueCheckDeviceStatusWorker(data.readInt() != 0 ? true : _arg0, data.readLong(),data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_saveCommand:
                    data.enforceInterface(DESCRIPTOR);
                    saveCommand(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_saveCommandEx:
                    data.enforceInterface(DESCRIPTOR);
                    // Values in the map are rebuilt with the class loader of the concrete Stub
                    // subclass.
                    saveCommandEx(data.readHashMap(getClass().getClassLoader()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setLauncherIconHidden:
                    data.enforceInterface(DESCRIPTOR);
                    // No reply is written, because the Proxy sends this call as one-way and passes
                    // no reply parcel.
                    setLauncherIconHidden(data.readInt() != 0 ? true : _arg0);
                    return true;
                case TRANSACTION_savePolicyEx:
                    data.enforceInterface(DESCRIPTOR);
                    savePolicyEx(data.readHashMap(getClass().getClassLoader()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_wipeData:
                    data.enforceInterface(DESCRIPTOR);
                    wipeData(data.readInt(),data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_suspendWorkProfileApps:
                    data.enforceInterface(DESCRIPTOR);
                    suspendWorkProfileApps(data.readInt() != 0 ? true : _arg0);
                    reply.writeNoException();
                    return true;
                default:
                    // Any code not listed here, including an unknown number, is passed to Binder's
                    // default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    /**
     * Sent by the Proxy under code 31; like the other methods without a throws clause, a remote
     * failure comes back as a RuntimeException.
     */
    void wipeData(int flags, String reason);
}
