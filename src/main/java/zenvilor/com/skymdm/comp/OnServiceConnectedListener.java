/*
 * A callback that receives a connected service of type T, and may throw RemoteException from calls
 * made on it.
 */
package zenvilor.com.skymdm.comp;

import android.os.RemoteException;

public interface OnServiceConnectedListener<T> {
    void onServiceConnected(T svc) throws RemoteException;
}
