/*
 * Turns a raw IBinder into a typed service interface.
 */
package zenvilor.com.skymdm.comp;

import android.os.IBinder;

public interface ServiceInterfaceConverter<T> {
    T convert(IBinder binder);
}
