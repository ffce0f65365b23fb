/*
 * Carries settings reads and writes, default-dialer selection, and per-slot radio, SIM name, 4G
 * calling, Wi-Fi calling and APN controls between processes over Binder. A client gets this
 * interface from Stub.asInterface, which returns the local object in the same process and
 * otherwise wraps the binder in a Proxy. Each Proxy method writes the interface token and its
 * arguments into a Parcel, makes one blocking transact with a fixed code, then rethrows any remote
 * exception and reads the result. On the service side, Stub.onTransact matches the code, checks
 * the token, reads the arguments in the order they were written, calls the subclass's method and
 * writes the result back.
 */
package zenvilor.com.skymdm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the vendor add-on's platform helper service (bound by common/PlatformHelper),
 * which writes system settings and drives the radio, SIM and APN extras the app cannot reach itself.
 */
public interface IPaltformHelperService extends IInterface {

    /**
     * The settings methods carry both key and value as strings, so a number or flag has to be
     * passed in its string form; writeString and readString also let null pass through.
     */
    void settingsGlobalPut(String key, String value) throws RemoteException;

    /**
     * A Parcel string can be null, so if the service returns null for a key the caller receives
     * null, not an empty string.
     */
    String settingsGlobalGet(String key) throws RemoteException;

    void settingsSecurePut(String key, String value) throws RemoteException;

    String settingsSecureGet(String key) throws RemoteException;

    void settingsSystemPut(String key, String value) throws RemoteException;

    String settingsSystemGet(String key) throws RemoteException;

    /**
     * The package name goes first and the userId second; the boolean result comes back as an int,
     * 1 or 0.
     */
    boolean setDefaultDialerApplication(String packageName, int userId) throws RemoteException;

    /**
     * The state travels as an int, 1 for true and 0 for false, and the service side treats any
     * non-zero value as true.
     */
    boolean setRadioState(int slotId, boolean state) throws RemoteException;

    /**
     * Returns an int rather than a boolean, and no side maps it, so whatever value the service
     * chooses reaches the caller unchanged.
     */
    int getRadioState(int slotId) throws RemoteException;

    boolean setSimDisplayName(int slotId, String displayName) throws RemoteException;

    String getSimDisplayName(int slotId) throws RemoteException;

    boolean set4gCallState(int slotId, boolean state) throws RemoteException;

    int get4gCallState(int slotId) throws RemoteException;

    boolean setWIFICallingState(int slotId, boolean state) throws RemoteException;

    int getWIFICallingState(int slotId) throws RemoteException;

    /**
     * The mode is sent as a raw int with no range check on either end.
     */
    boolean setWIFICallingMode(int slotId, int mode) throws RemoteException;

    int getWIFICallingMode(int slotId) throws RemoteException;

    /**
     * Keyed by subId, unlike the slotId calls above; both ints are written as given, subId first
     * and apnId second.
     */
    boolean setDpcPreferredApn(int subId, int apnId) throws RemoteException;

    int getDpcPreferredApn(int subId) throws RemoteException;

    /**
     * Takes no slot or subscription argument, so the request holds only the token and the flag as
     * 1 or 0.
     */
    void setApnListState(boolean state) throws RemoteException;

    boolean getApnListState() throws RemoteException;

    /**
     * Service-side base class: a subclass implements the twenty-one interface methods, and each
     * incoming call reaches them through onTransact on a Binder thread of the service process.
     */
    abstract class Stub extends Binder implements IPaltformHelperService {
        /**
         * Written first in every request and checked by enforceInterface; it is a literal, so both
         * ends have to hold the same string or the service rejects the call.
         */
        private static final String DESCRIPTOR = "zenvilor.com.skymdm.IPaltformHelperService";
        /**
         * The codes are positional and start at 1, the value of IBinder.FIRST_CALL_TRANSACTION.
         * Both ends need the same number for the same method, so renumbering or inserting a code
         * makes a peer built with the old table call the wrong method.
         */
        static final int TRANSACTION_settingsGlobalPut = 1;
        static final int TRANSACTION_settingsGlobalGet = 2;
        static final int TRANSACTION_settingsSecurePut = 3;
        static final int TRANSACTION_settingsSecureGet = 4;
        static final int TRANSACTION_settingsSystemPut = 5;
        static final int TRANSACTION_settingsSystemGet = 6;
        static final int TRANSACTION_setDefaultDialerApplication = 7;
        static final int TRANSACTION_setRadioState = 8;
        static final int TRANSACTION_getRadioState = 9;
        static final int TRANSACTION_setSimDisplayName = 10;
        static final int TRANSACTION_getSimDisplayName = 11;
        static final int TRANSACTION_set4gCallState = 12;
        static final int TRANSACTION_get4gCallState = 13;
        static final int TRANSACTION_setWIFICallingState = 14;
        static final int TRANSACTION_getWIFICallingState = 15;
        static final int TRANSACTION_setWIFICallingMode = 16;
        static final int TRANSACTION_getWIFICallingMode = 17;
        static final int TRANSACTION_setDpcPreferredApn = 18;
        static final int TRANSACTION_getDpcPreferredApn = 19;
        static final int TRANSACTION_setApnListState = 20;
        static final int TRANSACTION_getApnListState = 21;

        /**
         * Client end of the interface: it keeps only the remote binder, and each method is one
         * synchronous transact followed by a read of the reply.
         */
        private static class Proxy implements IPaltformHelperService {
            /**
             * Fallback that a Proxy call uses when transact returns false. It is read through
             * Stub.getDefaultImpl and stays null unless something assigns it.
             */
            public static IPaltformHelperService sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            /**
             * Returns the wrapped remote binder so it can be handed on, for example written into
             * another Parcel.
             */
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public void settingsGlobalPut(String key, String value) throws RemoteException {
                // Both parcels come from a pool through obtain and go back in the finally block.
                // The request holds the token, then the key, then the value, and onTransact reads
                // them back in that order.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(key);
                    _data.writeString(value);
                    // Flags 0 makes a two-way call that blocks until the reply arrives. The
                    // condition is true when the service handled the code or no fallback is set,
                    // and then the reply is read. Only when transact returns false and
                    // sDefaultImpl is set does the call go to the fallback instead.
                    if (this.mRemote.transact(Stub.TRANSACTION_settingsGlobalPut, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        // readException rethrows any exception the service recorded at the head of
                        // the reply, so it has to run before any result is read.
                        _reply.readException();
                        return;
                    }
                    // The fallback gets the original arguments, not the parcel, and both parcels
                    // are still recycled by the finally block.
                    Stub.getDefaultImpl().settingsGlobalPut(key, value);
                } finally {
                    // Recycling runs on every path, including a thrown RemoteException, and a
                    // parcel must not be touched after it is recycled.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String settingsGlobalGet(String key) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(key);
                    if (this.mRemote.transact(Stub.TRANSACTION_settingsGlobalGet, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        // The string is read as the return value is evaluated, which happens
                        // before the finally block recycles _reply.
                        return _reply.readString();
                    }
                    return Stub.getDefaultImpl().settingsGlobalGet(key);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void settingsSecurePut(String key, String value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(key);
                    _data.writeString(value);
                    // The layout matches settingsGlobalPut; only the transaction code tells the
                    // service which put method to call.
                    if (this.mRemote.transact(Stub.TRANSACTION_settingsSecurePut, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().settingsSecurePut(key, value);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String settingsSecureGet(String key) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(key);
                    if (this.mRemote.transact(Stub.TRANSACTION_settingsSecureGet, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return _reply.readString();
                    }
                    return Stub.getDefaultImpl().settingsSecureGet(key);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void settingsSystemPut(String key, String value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(key);
                    _data.writeString(value);
                    // The same token, key and value layout again, told apart from the other two
                    // puts only by the code.
                    if (this.mRemote.transact(Stub.TRANSACTION_settingsSystemPut, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().settingsSystemPut(key, value);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String settingsSystemGet(String key) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(key);
                    if (this.mRemote.transact(Stub.TRANSACTION_settingsSystemGet, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return _reply.readString();
                    }
                    return Stub.getDefaultImpl().settingsSystemGet(key);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean setDefaultDialerApplication(String packageName, int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The string is written before the int, and onTransact reads readString before
                    // readInt. Changing the order on one side only would shift every value that
                    // follows.
                    _data.writeString(packageName);
                    _data.writeInt(userId);
                    if (this.mRemote.transact(Stub.TRANSACTION_setDefaultDialerApplication, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        // The service writes 1 or 0; any non-zero int is read back as true.
                        return _reply.readInt() != 0;
                    }
                    return Stub.getDefaultImpl().setDefaultDialerApplication(packageName, userId);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean setRadioState(int slotId, boolean state) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(slotId);
                    // For example, setRadioState(1, true) writes the ints 1 and 1 after the token,
                    // and onTransact reads them back as slot 1 and state true.
                    _data.writeInt(state ? 1 : 0);
                    if (this.mRemote.transact(Stub.TRANSACTION_setRadioState, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return _reply.readInt() != 0;
                    }
                    return Stub.getDefaultImpl().setRadioState(slotId, state);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getRadioState(int slotId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(slotId);
                    if (this.mRemote.transact(Stub.TRANSACTION_getRadioState, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        // The int is returned exactly as the service wrote it, with no mapping.
                        return _reply.readInt();
                    }
                    return Stub.getDefaultImpl().getRadioState(slotId);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean setSimDisplayName(int slotId, String displayName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(slotId);
                    // A null displayName can be written, and the service's readString then yields
                    // null.
                    _data.writeString(displayName);
                    if (this.mRemote.transact(Stub.TRANSACTION_setSimDisplayName, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return _reply.readInt() != 0;
                    }
                    return Stub.getDefaultImpl().setSimDisplayName(slotId, displayName);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getSimDisplayName(int slotId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(slotId);
                    if (this.mRemote.transact(Stub.TRANSACTION_getSimDisplayName, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return _reply.readString();
                    }
                    return Stub.getDefaultImpl().getSimDisplayName(slotId);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean set4gCallState(int slotId, boolean state) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(slotId);
                    _data.writeInt(state ? 1 : 0);
                    if (this.mRemote.transact(Stub.TRANSACTION_set4gCallState, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return _reply.readInt() != 0;
                    }
                    return Stub.getDefaultImpl().set4gCallState(slotId, state);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int get4gCallState(int slotId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(slotId);
                    if (this.mRemote.transact(Stub.TRANSACTION_get4gCallState, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return _reply.readInt();
                    }
                    return Stub.getDefaultImpl().get4gCallState(slotId);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean setWIFICallingState(int slotId, boolean state) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(slotId);
                    _data.writeInt(state ? 1 : 0);
                    if (this.mRemote.transact(Stub.TRANSACTION_setWIFICallingState, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return _reply.readInt() != 0;
                    }
                    return Stub.getDefaultImpl().setWIFICallingState(slotId, state);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getWIFICallingState(int slotId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(slotId);
                    if (this.mRemote.transact(Stub.TRANSACTION_getWIFICallingState, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return _reply.readInt();
                    }
                    return Stub.getDefaultImpl().getWIFICallingState(slotId);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean setWIFICallingMode(int slotId, int mode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(slotId);
                    // The mode is written unchanged, with no check that it is one of any known set
                    // of values.
                    _data.writeInt(mode);
                    if (this.mRemote.transact(Stub.TRANSACTION_setWIFICallingMode, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return _reply.readInt() != 0;
                    }
                    return Stub.getDefaultImpl().setWIFICallingMode(slotId, mode);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getWIFICallingMode(int slotId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(slotId);
                    if (this.mRemote.transact(Stub.TRANSACTION_getWIFICallingMode, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return _reply.readInt();
                    }
                    return Stub.getDefaultImpl().getWIFICallingMode(slotId);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean setDpcPreferredApn(int subId, int apnId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The two ints are written subId first; onTransact evaluates its two readInt
                    // calls left to right, so the first one becomes subId.
                    _data.writeInt(subId);
                    _data.writeInt(apnId);
                    if (this.mRemote.transact(Stub.TRANSACTION_setDpcPreferredApn, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return _reply.readInt() != 0;
                    }
                    return Stub.getDefaultImpl().setDpcPreferredApn(subId, apnId);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getDpcPreferredApn(int subId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(subId);
                    if (this.mRemote.transact(Stub.TRANSACTION_getDpcPreferredApn, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return _reply.readInt();
                    }
                    return Stub.getDefaultImpl().getDpcPreferredApn(subId);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setApnListState(boolean state) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The flag is the only payload. The reply holds just the exception header that
                    // readException consumes, with no value after it.
                    _data.writeInt(state ? 1 : 0);
                    if (this.mRemote.transact(Stub.TRANSACTION_setApnListState, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().setApnListState(state);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean getApnListState() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // With no arguments, the request holds only the interface token.
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (this.mRemote.transact(Stub.TRANSACTION_getApnListState, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return _reply.readInt() != 0;
                    }
                    return Stub.getDefaultImpl().getApnListState();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Exposes the Proxy's static fallback; it is read on each proxied call, both in the
         * condition and again when delegating.
         */
        public static IPaltformHelperService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            // A Stub is its own binder object, so passing it wherever an IBinder is expected makes
            // onTransact the entry point for callers in other processes.
            return this;
        }

        public Stub() {
            // attachInterface records this object under DESCRIPTOR, which lets queryLocalInterface
            // in asInterface return it directly to callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IPaltformHelperService asInterface(IBinder obj) {
            // A null binder gives null rather than a Proxy, so the caller has to check the result
            // before using it.
            if (obj == null) {
                return null;
            }
            // In the same process this finds the attached Stub, and calls go straight to it with
            // no parceling. A binder from another process yields null here, and each asInterface
            // call then wraps it in a new Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IPaltformHelperService)) {
                return new Stub.Proxy(obj);
            }
            return (IPaltformHelperService) iin;
        }

        /**
         * Runs in the service process for each incoming call. Each case first checks the token,
         * then reads the arguments in the Proxy's write order and calls the method. It writes
         * writeNoException before any result, so the Proxy's readException finds the header first.
         * It returns true to report that the code was handled.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // INTERFACE_TRANSACTION is Binder's query for the interface name; it is answered
                // with DESCRIPTOR and no token check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_settingsGlobalPut: {
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the first readString is the key
                    // and the second is the value, matching the Proxy's write order.
                    settingsGlobalPut(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_settingsGlobalGet: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = settingsGlobalGet(data.readString());
                    // The header has to precede the string, because the Proxy calls readException
                    // before readString.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_settingsSecurePut: {
                    data.enforceInterface(DESCRIPTOR);
                    settingsSecurePut(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_settingsSecureGet: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = settingsSecureGet(data.readString());
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_settingsSystemPut: {
                    data.enforceInterface(DESCRIPTOR);
                    settingsSystemPut(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_settingsSystemGet: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = settingsSystemGet(data.readString());
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setDefaultDialerApplication: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = setDefaultDialerApplication(data.readString(), data.readInt());
                    reply.writeNoException();
                    // The boolean result is written as 1 or 0 for the Proxy's != 0 test.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setRadioState: {
                    data.enforceInterface(DESCRIPTOR);
                    // Both ints are read within one argument list; left-to-right evaluation makes
                    // the first the slotId and the second the state, where any non-zero value
                    // counts as true.
                    boolean _result = setRadioState(data.readInt(), data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getRadioState: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getRadioState(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setSimDisplayName: {
                    data.enforceInterface(DESCRIPTOR);
                    // The int is read before the string, matching setSimDisplayName in the Proxy.
                    boolean _result = setSimDisplayName(data.readInt(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getSimDisplayName: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getSimDisplayName(data.readInt());
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_set4gCallState: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = set4gCallState(data.readInt(), data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_get4gCallState: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = get4gCallState(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setWIFICallingState: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = setWIFICallingState(data.readInt(), data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getWIFICallingState: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getWIFICallingState(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setWIFICallingMode: {
                    data.enforceInterface(DESCRIPTOR);
                    // The mode is handed to the implementation exactly as received.
                    boolean _result = setWIFICallingMode(data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getWIFICallingMode: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getWIFICallingMode(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setDpcPreferredApn: {
                    data.enforceInterface(DESCRIPTOR);
                    // The first readInt is subId and the second is apnId, in the order the Proxy
                    // wrote them.
                    boolean _result = setDpcPreferredApn(data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getDpcPreferredApn: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getDpcPreferredApn(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setApnListState: {
                    data.enforceInterface(DESCRIPTOR);
                    // For this void method only the no-exception header is written, which is all
                    // the Proxy reads.
                    setApnListState(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getApnListState: {
                    data.enforceInterface(DESCRIPTOR);
                    // With no arguments, the token check is the only read done before the call.
                    boolean _result = getApnListState();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                default:
                    // Codes not listed here go to Binder's own handling, which deals with its
                    // system codes and returns false for any code it does not know.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
