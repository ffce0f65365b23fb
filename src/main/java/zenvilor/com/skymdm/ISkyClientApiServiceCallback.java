/*
 * Lets the service call back into a client with a single string message. asInterface turns a
 * received IBinder into this interface: it returns the object itself when it lives in the same
 * process and otherwise wraps it in Proxy. Proxy's handleMsg writes the descriptor token and the
 * string into a Parcel and transacts with TRANSACTION_handleMsg.
 */
package zenvilor.com.skymdm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISkyClientApiServiceCallback extends IInterface {
    public static abstract class Stub extends Binder implements ISkyClientApiServiceCallback {
        private static class Proxy implements ISkyClientApiServiceCallback {
            public static ISkyClientApiServiceCallback sDefaultImpl;
            private IBinder mRemote;

            public IBinder asBinder() {
                return this.mRemote;
            }

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }
            @Override
            public void handleMsg(String msg) throws RemoteException {
                // Both parcels are taken from the pool and are recycled in finally, even when
                // transact throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("zenvilor.com.skymdm.ISkyClientApiServiceCallback");
                    _data.writeString(msg);
                    // Flag 0 makes the call synchronous, so it waits for the reply. transact
                    // returns false when the remote does not handle the code; in that case, if a
                    // default implementation is set, the message goes to it locally instead.
                    boolean _status = this.mRemote.transact(ISkyClientApiServiceCallback.Stub.TRANSACTION_handleMsg, _data, _reply, 0);
                    if (!_status && ISkyClientApiServiceCallback.Stub.getDefaultImpl() != null) {
                        ISkyClientApiServiceCallback.Stub.getDefaultImpl().handleMsg(msg);
                        return;
                    }
                    // Rethrows any exception the remote side wrote into the reply header.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
        public static ISkyClientApiServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("zenvilor.com.skymdm.ISkyClientApiServiceCallback");
                // queryLocalInterface returns a non-null object only for a binder in this process
                // that is registered under this descriptor.
                return (ISkyClientApiServiceCallback) ((iin == null || !(iin instanceof ISkyClientApiServiceCallback)) ? new ISkyClientApiServiceCallback.Stub.Proxy(obj) : iin);
            }
        }

        public static ISkyClientApiServiceCallback getDefaultImpl() {
            return ISkyClientApiServiceCallback.Stub.Proxy.sDefaultImpl;
        }

        static final int TRANSACTION_handleMsg = (6);
    }

     void handleMsg(String msg) throws RemoteException;
}
